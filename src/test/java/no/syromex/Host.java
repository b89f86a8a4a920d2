package no.syromex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import no.syromex.gps.LocationService;

/**
 * What a device gives the app that the host leaves out: the device's id; the platform's
 * compatibility changes as an app that targets SDK 22 gets them (each is gated on a later target,
 * so all are off: GpsStatus listeners, PendingIntents without a mutability flag); and the bound
 * LocationService that the screens bind to (the host would hand them a null binder). The
 * FileProvider's roots are read afresh: on a device the app's directories stay put for the life of
 * the process, while the host gives each test new ones and the provider keeps the first it saw.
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
        Intent intent = new Intent(app, LocationService.class);
        LocationService service = Robolectric.buildService(LocationService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(intent));
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
