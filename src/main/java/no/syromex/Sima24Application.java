/*
 * Application subclass that keeps a static reference to itself, applies the stored night mode when
 * the process starts, and reports memory-pressure and termination callbacks through the native
 * trace method.
 */
package no.syromex;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;

import java.util.Locale;

public class Sima24Application extends Application {

    /**
     * Set in onCreate, so getInstance returns null until the application's onCreate has run.
     */
    private static Sima24Application instance_;

    @Override
    public void onCreate() {
        super.onCreate();
        instance_=this;
        setNightMode();
    }

    public static Sima24Application getInstance() {
        return instance_;
    }

    public void setNightMode() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a string with default "0" and parsed by Integer.valueOf; a
        // non-numeric value throws NumberFormatException.
        String value = prefs.getString("nightmode", "0");

        AppCompatDelegate.setDefaultNightMode(Integer.valueOf(value));
    }

    @Override
    public void onLowMemory() {
        Sima24Manager.trace("Sima24Application.onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        Sima24Manager.trace("Sima24Application.onTerminate()");
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        // Locale.US keeps the level written in ASCII digits on any device locale.
        Sima24Manager.trace(String.format(Locale.US,"Sima24Application.onTrimMemory(%d)",level));
        super.onTrimMemory(level);
    }
}
