package no.syromex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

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
 * storage for the whole run, and the local broadcasts' receivers of earlier tests: each test starts
 * them anew, as each start of the app does.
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
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Intent intent = new Intent(app, LocationService.class);
        LocationService service = Robolectric.buildService(LocationService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(intent));
    }

    /**
     * Runs the main looper until the background threads of the loaders and tasks have nothing left
     * to do and their results are delivered.
     */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor loaders = ReflectionHelpers.getStaticField(
                ReflectionHelpers.loadClass(Host.class.getClassLoader(), "android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR");
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // idle for a tenth of a second on end: a task handed to a new pool thread is not counted
        // until the thread has started
        int idle = 0;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty() || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
            idle = busy ? 0 : idle + 1;
            if (idle == 10)
                return;
        }
        throw new AssertionError("the background work did not finish");
    }

    /** A new process: the error reporter's singleton and the main thread's handler as before it. */
    public static void newProcess() throws Exception {
        Field instance = ErrorReporter.class.getDeclaredField("theInstance_");
        Field previous = ErrorReporter.class.getDeclaredField("prevUncaughtExceptionHandler_");
        instance.setAccessible(true);
        previous.setAccessible(true);
        if (previous.get(null) != null)
            Thread.currentThread().setUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) previous.get(null));
        instance.set(null, null);
        previous.set(null, null);
    }

    /** Runs the main looper until the condition holds: loaders work on background threads. */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call())
                    return;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }
}
