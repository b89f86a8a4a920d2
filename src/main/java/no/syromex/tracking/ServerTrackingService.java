/*
 * A service that tracks the device's position and reports it through ProjectManager while it runs
 * in the foreground. On creation it reads the interval in seconds from the default shared
 * preference "track_position" and stops itself if that is 0; otherwise it requests balanced-power
 * fused location updates at that interval and posts an ongoing notification. From each location
 * batch it takes the newest fix and sends it on a background thread, but only when not paused,
 * when a network is connected, and when at least 80% of the interval has passed since the last
 * accepted fix. The static instance field lets the static stop, restart and notification-action
 * methods reach the live service; onCreate sets it and onDestroy clears it. The notification
 * buttons broadcast to ActionReceiver, which either toggles pause or clears the preference and
 * stops the service.
 */
package no.syromex.tracking;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.Calendar;
import java.util.Locale;

import no.syromex.DateTimeHelper;
import no.syromex.ProjectManager;
import no.syromex.R;
import no.syromex.Sima;
import no.syromex.Utils.Utils;

public class ServerTrackingService extends Service
{
    /**
     * The live service or null; isRunning and every static entry point rely on onDestroy clearing
     * it.
     */
    private static ServerTrackingService instance;

    /**
     * Fixed for the process, so repeated showNotification calls replace one foreground
     * notification instead of adding new ones.
     */
    private static final int NOTIFICATION_ID = Utils.getNextInt();

    /**
     * Seconds between updates as read from preferences, where 0 means tracking is off; being
     * static, it keeps its value across service instances until readSettings runs again.
     */
    private static int tracking_interval_;

    private final IBinder binder_ = new TrackingBinder();

    private FusedLocationProviderClient fusedLocationProviderClient_;
    private ConnectivityManager connectivityManager_;

    private ProjectManager projectManager_;
    /**
     * Flipped by the notification's pause action; while true, incoming location results are
     * dropped, but the updates themselves keep arriving.
     */
    private boolean pause_;

    /**
     * Fix time in epoch millis of the last position that trackPosition accepted; it starts at 0,
     * so the first fix always passes the interval check.
     */
    private long previous_location_time_;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before startGps, because readSettings reads preferences through instance.
        instance = this;

        projectManager_ = new ProjectManager(this);
        fusedLocationProviderClient_ = LocationServices.getFusedLocationProviderClient(this);
        connectivityManager_ = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        // May call stopSelf straight away when the interval preference is 0.
        startGps();
    } /* onCreate */

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cleared before teardown, so isRunning already reports false while stopGps runs.
        instance = null;

        stopGps();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return START_REDELIVER_INTENT;
    } /* onStartCommand */

    @Override
    public IBinder onBind(Intent unused)
    {
        return binder_;
    } /* onBind */

    @Override
    public boolean onUnbind(Intent unused)
    {
        return super.onUnbind(unused);
    } /* onUnbind */

    @Override
    public void onRebind(Intent intent)
    {
        super.onRebind(intent);
    } /* onRebind */

    /**
     * Declares no methods, so binding only ties the client to the service's lifetime.
     */
    private class TrackingBinder extends Binder
    {

    } /* TrackingBinder */

    public static boolean isRunning()
    {
        return instance != null;
    }

    protected void readSettings()
    {
        // Reads through the static instance, so this only works after onCreate has set it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        // The preference is stored as a string; a value that is not a whole number makes
        // Integer.valueOf throw NumberFormatException.
        tracking_interval_ = Integer.valueOf(prefs.getString("track_position", "0"));
    } /* readSettings */

    protected void startGps()
    {
        readSettings();

        if (tracking_interval_ == 0)
        {
            stopSelf();
        }
        else
        {
            LocationRequest locationRequest = new LocationRequest();
            // Seconds become milliseconds, so a preference of "300" requests updates every 300000
            // ms.
            locationRequest.setInterval(tracking_interval_ * 1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            // With a null looper, callbacks arrive on the calling thread's looper, which here is
            // the service's main thread.
            fusedLocationProviderClient_.requestLocationUpdates(locationRequest, locationCallback_, null);
            // Puts the service in the foreground, with the current pause state and interval shown
            // in the notification.
            showNotification();
        }
    } /* startGps */

    protected void stopGps()
    {
        if (fusedLocationProviderClient_ != null)
        {
            fusedLocationProviderClient_.removeLocationUpdates(locationCallback_);
        }
        removeNotification();
    } /* stopGps */

    public static void stop()
    {
        if (isRunning())
        {
            // Drops updates and the notification before asking the system to stop; onDestroy then
            // calls stopGps a second time.
            instance.stopGps();
            instance.stopSelf();
        }
    } /* stop */

    public static void restart()
    {
        if (isRunning())
        {
            // startGps reads the preference again, so a changed interval takes effect, and a new
            // value of 0 stops the service.
            instance.stopGps();
            instance.startGps();
        }
    } /* restart */

    protected static void onActionPause()
    {
        if (isRunning())
        {
            // Only the flag changes, and location updates keep running; the notification is
            // rebuilt so its button label and text match the new state.
            instance.pause_ = !instance.pause_;
            instance.showNotification();
        }
    } /* onActionPause */

    protected static void onActionStop()
    {
        if (isRunning())
        {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
            final SharedPreferences.Editor edit = prefs.edit();
            // With "0" stored, a later onCreate or restart stops at once instead of tracking
            // again.
            edit.putString("track_position", "0");
            edit.apply();

            stop();
        }
    } /* onActionStop */

    LocationCallback locationCallback_ = new LocationCallback()
    {
        @Override
        public void onLocationResult(LocationResult locationResult)
        {
            if (pause_)
            {
                return;
            }

            Location location = null;

            // Keeps the fix with the latest timestamp; because the test is >=, the later element
            // in the list wins when two times are equal.
            for (Location loc : locationResult.getLocations())
            {
                if (location == null || loc.getTime() >= location.getTime())
                {
                    location = loc;
                }
            }

            // The 0.8 factor lets slightly early fixes through: with a 60 s interval, a fix is
            // sent once 48000 ms have passed since the last accepted one.
            if (location != null &&
                    tracking_interval_ != 0 &&
                    location.getTime() - previous_location_time_ >= tracking_interval_ * 1000 * 0.8)
            {
                NetworkInfo activeNetwork = connectivityManager_.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnectedOrConnecting();

                // Fixes that arrive while offline are dropped, not queued; previous_location_time_
                // is left unchanged, so the next fix that arrives while connected is still
                // eligible.
                if (isConnected)
                {
                    sendPosition(location);
                }
            }
        }
    };

    private void sendPosition(final Location location)
    {
        // The server call runs off the main thread, which is where the location callbacks arrive.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(location.getTime());

                    if (projectManager_.trackPosition(DateTimeHelper.getDateTime(calendar),
                            location.getLatitude(),
                            location.getLongitude(),
                            tracking_interval_))
                    {
                        // Advanced only when trackPosition returns true, so after a failed or
                        // throwing send the next fix is still measured against the last accepted
                        // one.
                        previous_location_time_ = location.getTime();
                    }
                }
                catch (Exception e)
                {
                }
            } /* run */
        });
        thread.start();
    } /* sendPosition */

    public void showNotification()
    {
        // Tapping the notification body opens Sima, started like a launcher entry.
        Intent notificationIntent = new Intent(getApplicationContext(), Sima.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The same intent object serves both actions; request codes 1 and 2 keep the two
        // PendingIntents distinct, and each one keeps the "action" extra it had when getBroadcast
        // was called.
        Intent intent = new Intent(this, ActionReceiver.class);
        intent.putExtra("action", "onPause");

        // The label switches between the resume and pause wording according to pause_.
        NotificationCompat.Action pause = new NotificationCompat.Action(
                0,
                pause_ ? "Fortsett" : "Pause",
                PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        );

        intent.putExtra("action", "onStop");
        NotificationCompat.Action stop = new NotificationCompat.Action(
                0,
                "Slå av",
                PendingIntent.getBroadcast(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        );

        // The text shows the state and the interval in whole minutes, using integer division: 90 s
        // shows as 1 min, and anything under 60 s shows as 0.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(String.format(Locale.US, "Sanntidsposisjon er %s (%d min)",
                        pause_ ? "pauset" : "på",
                        tracking_interval_ / 60))
                .addAction(pause)
                .addAction(stop)
                .setColor(this.getResources().getColor(R.color.colorPrimary))
                .setContentIntent(pendingIntent);

        // Calling this again with the same id replaces the notification already shown, which is
        // how a pause toggle refreshes it.
        startForeground(NOTIFICATION_ID, builder.build());
    } /* showNotification */

    public void removeNotification()
    {
        // Passing true also removes the notification.
        stopForeground(true);
    } /* removeNotification */

    /**
     * Static, so the system can create it from a notification broadcast without holding a service
     * instance.
     */
    public static class ActionReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getStringExtra("action");
            if (action.equals("onPause"))
            {
                ServerTrackingService.onActionPause();
            }
            else if (action.equals("onStop"))
            {
                ServerTrackingService.onActionStop();
                // After stopping, asks the system to close its dialogs, which includes the
                // notification shade.
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }
        }
    } /* ActionReceiver */
}
/* =============================================================================================== */
