/*
 * Drives GPS tracking end to end: the tracking fragment and editor, the log-writing
 * TrackingService, and the live-position ServerTrackingService with its notification actions. Each
 * test logs in, starts a service through a controller kept in service_ so that tearDown can
 * destroy it, then feeds simulated fixes with fix(). fix() advances the main looper's clock to the
 * fix's offset before delivering it, so time-based filtering sees real gaps. Results are read by
 * counting rows in the positions table per feature id. Live positions are stored under feature id
 * 0 and written from another thread, so waitFor polls for them.
 */
package no.syromex.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import no.syromex.Host;
import no.syromex.Preferences;
import no.syromex.ProjectManager;
import no.syromex.R;
import no.syromex.Sima24Activity;
import no.syromex.Sima24Manager;
import no.syromex.Sima24Store;

@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest {
    /**
     * Wall-clock time given to the fix at offset 0; each later fix adds its offset in seconds to
     * it.
     */
    private static final long T0_ = 1710489600000L;
    private Application app_;
    /**
     * Elapsed-realtime reading taken at fix(0, ...); later fixes idle up to this value plus their
     * offset, so offsets count from the first fix, not from the previous one.
     */
    private long start_;
    /**
     * Controller of the running service, set back to null when a test destroys the service itself
     * so tearDown does not destroy it twice.
     */
    private ServiceController<?> service_;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        app_ = RuntimeEnvironment.getApplication();
        new ProjectManager(app_).login("", "ola", "veg2024");
    }

    /** The system destroys a stopped service; the next test must not find it running. */
    @After
    public void tearDown() {
        if (service_ != null)
            service_.destroy();
    }

    @Test
    public void startAndStopATrack() throws Exception {
        Sima24Activity host = Robolectric.buildActivity(Sima24Activity.class).setup().get();
        TrackingFragment fragment = new TrackingFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View view = fragment.getView();

        // Clearing earlier starts means the next started service is the one the start button asks
        // for, not one started while the activity was set up.
        shadowOf(app_).clearStartedServices();
        view.findViewById(R.id.start).performClick();
        assertTrue(!view.findViewById(R.id.start).isEnabled() && view.findViewById(R.id.stop).isEnabled());
        // Robolectric records the start intent but does not run the service, so it is built from
        // that intent and its start command is run by hand.
        service_ = Robolectric.buildService(TrackingService.class, shadowOf(app_).getNextStartedService()).create()
                .startCommand(0, 1);
        int id = TrackingService.getTracking().id;
        // Of these three fixes only two are kept under the default time and distance settings.
        fix(0, 0);
        fix(5, 30);
        fix(12, 30);
        assertEquals(2, positions(id));
        fix(15, 32);
        // The elapsed time reads as hours, minutes and seconds below ten minutes, for example
        // 00:00:15 after the 15 s fix.
        assertTrue(((TextView) view.findViewById(R.id.time)).getText().toString().matches("00:0\\d:\\d\\d"));

        view.findViewById(R.id.stop).performClick();
        // Stopping only asks the system to stop the service; destroying it here does what the
        // system would do, and by then the 15 s fix has been stored as well, giving three.
        assertEquals(TrackingService.class.getName(), shadowOf(app_).getNextStoppedService().getComponent().getClassName());
        service_.destroy();
        service_ = null;
        assertEquals(3, positions(id));
        ListView list = (ListView) view.findViewById(R.id.trackings);
        // Idling lets the list's load finish before its first row is read; the stopped track's
        // date then shows a start and an end joined by " - ".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.date)).getText().toString().contains(" - "));
        assertTrue(view.findViewById(R.id.start).isEnabled());
    }

    @Test
    public void editATracksDescriptionAndComment() throws Exception {
        // A finished track is made before the screen opens, so the list has a first row to click.
        new Sima24Manager().startTracking().stopTracking();
        Sima24Activity host = Robolectric.buildActivity(Sima24Activity.class).setup().get();
        TrackingFragment fragment = new TrackingFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = (ListView) fragment.getView().findViewById(R.id.trackings);
        shadowOf(Looper.getMainLooper()).idle();

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent edit = shadowOf(host).getNextStartedActivityForResult().intent;
        TrackingEditor editor = Robolectric.buildActivity(TrackingEditor.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.description)).setText("Fv. 12 Lia");
        ((EditText) editor.findViewById(R.id.comment)).setText("Glatt");
        // The back press is the editor's save path; its result is handed to the host by hand
        // because the test activities are not linked by a real task.
        editor.onBackPressed();
        shadowOf(host).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fv. 12 Lia", ((TextView) list.getChildAt(0).findViewById(R.id.description)).getText().toString());
        assertEquals("Glatt", ((TextView) list.getChildAt(0).findViewById(R.id.comment)).getText().toString());

        // Opening the saved track again and leaving without changes must give RESULT_CANCELED, so
        // only an edit returns a result.
        TrackingEditor again = Robolectric.buildActivity(TrackingEditor.class,
                new Intent().putExtra("tracking", new Sima24Manager().getTrackings().get(0))).setup().get();
        again.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void livePositionIsSentAtItsIntervalAndPausesAndStopsFromTheNotification() throws Exception {
        // A 60 s live-position interval makes the activity start ServerTrackingService during
        // setup.
        PreferenceManager.getDefaultSharedPreferences(app_).edit().putString("track_position", "60").commit();
        Robolectric.buildActivity(Sima24Activity.class).setup();
        Intent started = shadowOf(app_).getNextStartedService();
        // Other services may be started first, so started intents are skipped until the
        // live-position one appears.
        while (!started.getComponent().getClassName().equals(ServerTrackingService.class.getName()))
            started = shadowOf(app_).getNextStartedService();
        service_ = Robolectric.buildService(ServerTrackingService.class, started).create().startCommand(0, 1);
        ServerTrackingService service = (ServerTrackingService) service_.get();
        fix(0, 0);
        waitFor(1);
        // Of the fixes at 30 s and 60 s only one is kept, in line with the 60 s interval.
        fix(30, 50);
        fix(60, 100);
        waitFor(2);

        // The first action pauses sending; the paused notification then states the interval and
        // puts a resume action in the same place.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification paused = shadowOf(service).getLastForegroundNotification();
        assertEquals("Sanntidsposisjon er pauset (1 min)", paused.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Fortsett", paused.actions[0].title.toString());
        // A fix while paused must add nothing; the sleep gives the sending thread time in which a
        // wrongly kept fix would have shown up.
        fix(120, 150);
        Thread.sleep(300);
        assertEquals(2, positions(0));
        // The paused notification's first action resumes sending, so the next fix is kept and the
        // count reaches three.
        paused.actions[0].actionIntent.send();
        fix(180, 200);
        waitFor(3);

        // The second action stops live position by writing "0" as its interval, and the service
        // stops itself.
        shadowOf(service).getLastForegroundNotification().actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app_).getString("track_position", null));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void distanceModeKeepsAFixByDistanceAloneAtAnyTime() throws Exception {
        // Four fixes but only two kept: standing still for 98 s at the end adds nothing, so time
        // alone never keeps a fix in this mode, and the two fixes at 1 s and 2 s are judged by
        // distance only.
        PreferenceManager.getDefaultSharedPreferences(app_).edit().putString("tracking_mode", "DISTANCE").commit();
        int id = startService();
        fix(0, 0);
        fix(1, 30);
        fix(2, 60);
        fix(100, 60);
        assertEquals(2, positions(id));
    }

    @Test
    public void theStopIntervalKeepsAStandingFixOnlyWhenTrackingDuringStops() throws Exception {
        int id = startService();
        // A fix 5 m away after 70 s is not kept while tracking during stops is off.
        fix(0, 0);
        fix(70, 5);
        assertEquals(1, positions(id));
        // restartGps makes the running service apply the changed setting; without it the next fix
        // would still be judged by the old one.
        PreferenceManager.getDefaultSharedPreferences(app_).edit().putBoolean("track_during_stop", true).commit();
        TrackingService.restartGps();
        // With tracking during stops on, a standing fix long after the last stored one is kept,
        // but one only 10 s later is not.
        fix(140, 5);
        assertEquals(2, positions(id));
        fix(150, 5);
        assertEquals(2, positions(id));
    }

    @Test
    public void aNewIntervalSetInSettingsAppliesToTheRunningTrack() throws Exception {
        int id = startService();
        fix(0, 0);
        // The settings screen opens straight on the tracking page, without headers.
        Intent intent = new Intent(app_, Preferences.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, Preferences.TrackingPreferenceFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        EditTextPreference interval = (EditTextPreference) fragment.findPreference("tracking_interval");
        // onClick is not public on the preference, so it is called by reflection to open the edit
        // dialog.
        ReflectionHelpers.callInstanceMethod(interval, "onClick");
        interval.getEditText().setText("30");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("30 sekund", interval.getSummary().toString());

        // With the new 30 s interval the fix at 12 s is dropped although it is 30 m away, and the
        // one at 31 s is kept.
        fix(12, 30);
        assertEquals(1, positions(id));
        fix(31, 60);
        assertEquals(2, positions(id));
    }

    /** The log tracker started as TrackingFragment starts it, on a new tracking; its id. */
    private int startService() {
        TrackingFeature tracking = new Sima24Manager().startTracking();
        // The tracking travels as the "tracking" extra of the start intent.
        service_ = Robolectric.buildService(TrackingService.class, new Intent(app_, TrackingService.class)
                .putExtra("tracking", tracking)).create().startCommand(0, 1);
        return tracking.id;
    }

    /** Waits for the live position's sending thread to have kept that many positions. */
    private static void waitFor(int count) throws Exception {
        // At most 3000 polls of 10 ms, about 30 s, before the assertion reports how many positions
        // were reached.
        for (int i = 0; i < 3000 && positions(0) < count; i++)
            Thread.sleep(10);
        assertEquals(count, positions(0));
    }

    /** A GPS fix seconds after the first one (clock T0_), metres north of 59.9 N 10.7 E. */
    private void fix(int seconds, double metres) {
        if (seconds == 0)
            start_ = SystemClock.elapsedRealtime();
        // Idling up to the fix's offset runs every timer due before it; with start_ set at offset
        // 0, fix(15, ...) idles until 15 s after the first fix.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(start_ + seconds * 1000L - SystemClock.elapsedRealtime()));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // One degree of latitude is taken as 111195 m, so 30 m north adds 30 / 111195 ≈ 0.00027
        // degrees.
        location.setLatitude(59.9 + metres / 111195.0);
        location.setLongitude(10.7);
        location.setAccuracy(5);
        location.setTime(T0_ + seconds * 1000L);
        // Stamped with the clock just advanced, so the fix's age matches the looper time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app_.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int positions(int featureId) {
        // Each stored position is one row for its feature id, so the row count is the number of
        // kept positions.
        return Sima24Store.select("SELECT datetime FROM positions WHERE featureid=?", String.valueOf(featureId)).size();
    }
}
