package no.syromex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.MediaStore;
import android.provider.Settings;

import android.support.v4.content.FileProvider;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import no.syromex.gps.LocationService;

/**
 * What a device gives the app that the host leaves out: the device's id; the platform's
 * compatibility changes as an app that targets SDK 22 gets them (each is gated on a later target,
 * so all are off: GpsStatus listeners, PendingIntents without a mutability flag); the media store
 * as such an app finds it, taking the file path (_data) of the pictures it adds (the host's
 * stand-in refuses that path to every app); and the bound LocationService that the screens bind to
 * (the host would hand them a null binder). The host keeps FileProvider's roots of the first test's
 * storage for the whole run: each test starts them anew, as each start of the app does.
 */
public class Host {

    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1d7a24c0ffee42");
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return false;
            }
        });
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        Intent intent = new Intent(app, LocationService.class);
        LocationService service = Robolectric.buildService(LocationService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(intent));
    }
}
