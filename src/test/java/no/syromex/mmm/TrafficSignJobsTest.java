/*
 * Drives the traffic sign screens end to end under Robolectric with a paused main looper, so
 * background loads and posted UI work run only when settle() lets them. Each test builds the
 * activities that the code under test asks to start, from the intents Robolectric records, and
 * hands their results back through returnResult. This recreates the round trips between the
 * equipment list, the sign dialogs, the filter, the position dialog and the camera. The
 * Sima24Manager field reads and counts the same stored signs the screens write, so the tests check
 * both what is shown and what was saved. The last group of tests covers the branches the journey
 * tests rest on.
 */
package no.syromex.mmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import no.syromex.AttributesDialog;
import no.syromex.Host;
import no.syromex.PositionDialog;
import no.syromex.ProjectManager;
import no.syromex.R;
import no.syromex.RegistrationActivity;
import no.syromex.Registrationtype;
import no.syromex.Sima24Manager;
import no.syromex.core.Feature;
import no.syromex.registration.RegistrationMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import no.syromex.core.FeatureQuery;
import no.syromex.core.FeatureRequest;
import no.syromex.roadref.RoadRef;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TrafficSignJobsTest {

    /**
     * Used by the tests and helpers to seed signs, to read a sign back after a screen has saved
     * it, and to count rows for a where clause. JUnit builds a new test instance for each test
     * method, so each test gets its own manager.
     */
    private final Sima24Manager manager_ = new Sima24Manager();

    @Before
    public void setUp() throws Exception {
        // Host.prepare runs first and the login follows, before every test; the tests below expect
        // the seeded signs 501 to 504 to exist after this.
        Host.prepare();
        new ProjectManager(RuntimeEnvironment.getApplication()).login("", "ola", "veg2024");
    }

    // --- jobs

    @Test
    public void listsSignsInRoadReferenceOrderAndPagesOn() throws Exception {
        // The 26 new signs on roads K2000 to K2025 join the four seeded ones (501 to 504), 30 in
        // all, which is more than the first page of 25 holds.
        for (int i = 0; i < 26; i++)
            newSign('K', 2000 + i);
        RegistrationActivity activity = equipment();
        ListView list = activity.findViewById(android.R.id.list);
        // The seeded signs come first, in road reference order rather than id order, ahead of the
        // K roads just added.
        assertEquals(503, ((Feature) list.getAdapter().getItem(0)).id);
        assertEquals(501, ((Feature) list.getAdapter().getItem(1)).id);
        assertEquals(502, ((Feature) list.getAdapter().getItem(2)).id);
        assertEquals(504, ((Feature) list.getAdapter().getItem(3)).id);
        // One page is 25 signs plus a trailing null entry at index 25, so the adapter counts 26
        // while the label says 1-25.
        assertEquals(26, list.getAdapter().getCount());
        assertNull(list.getAdapter().getItem(25));
        assertEquals("1-25 av 30", text(activity, R.id.numobjects));

        // ListView has no getter for its scroll listener, so the private field is read to drive
        // the paging directly.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // The first visible item (16) plus the 10 visible ones reach the 26th item, the end of the
        // list; settle then lets the next page load, and the count becomes 30 (25 signs plus the
        // last 5).
        scroll.onScroll(list, 16, 10, 26);
        settle();
        assertEquals(30, list.getAdapter().getCount());
        assertEquals("1-30 av 30", text(activity, R.id.numobjects));
    }

    @Test
    public void filtersTheListBySignNumber() throws Exception {
        RegistrationActivity activity = equipment();
        activity.findViewById(R.id.filter).performClick();
        // Robolectric records the started activity instead of launching it, so the test builds the
        // filter from that intent and later returns its result by hand.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        TrafficSignFilter filter = start(TrafficSignFilter.class, intent);
        // Entry 1 is the sign number filter; as the where clause test below shows, it matches
        // numbers that start with the text typed.
        choose(filter, 1);
        ((EditText) filter.findViewById(R.id.filtervalue_text)).setText("30");
        // The back press finishes the filter with its where clause as the result.
        filter.onBackPressed();
        returnResult(activity, intent, filter);

        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(501, ((Feature) list.getAdapter().getItem(0)).id);
        assertEquals(504, ((Feature) list.getAdapter().getItem(1)).id);
        assertEquals("1-2 av 2", text(activity, R.id.numobjects));
        // The filter label turns red while a filter is active.
        assertEquals(activity.getResources().getColor(R.color.red), ((TextView) activity.findViewById(R.id.filter)).getCurrentTextColor());
    }

    @Test
    public void newSignTakesTheCurrentPositionAndItsRoadReference() throws Exception {
        RegistrationActivity activity = equipment();
        // The fix is given before the new sign is created, because the new registration takes its
        // GPS position at once, before the position dialog is opened.
        fix(59.9115, 10.7660);
        activity.findViewById(R.id.new_registration_fab).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        int id = intent.getIntExtra("featureId", 0);
        // A new, unsent sign gets a negative id, while the seeded ones are positive.
        assertTrue(id < 0);
        assertEquals(59.9115, manager_.getTrafficSign(id).gpsPosition.latitude, 1e-9);

        TrafficSignDialog dialog = start(TrafficSignDialog.class, intent);
        // Row 15 opens the position dialog; fetching the fix there also stores the road reference,
        // E6 at these coordinates.
        position(dialog, rows(dialog), 59.9115, 10.7660);
        dialog.onBackPressed();
        settle();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());

        TrafficSign sign = manager_.getTrafficSign(id);
        assertEquals('E', sign.roadRef.roadtype);
        assertEquals(6, sign.roadRef.roadno);
        assertEquals(59.9115, sign.gpsPosition.latitude, 1e-9);
        returnResult(activity, intent, dialog);
        // The list now holds the four seeded signs plus the new one.
        assertEquals("1-5 av 5", text(activity, R.id.numobjects));
    }

    @Test
    public void editsEachAttributeThePositionAndAPicture() throws Exception {
        TrafficSignDialog dialog = start(TrafficSignDialog.class,
                new Intent(RuntimeEnvironment.getApplication(), TrafficSignDialog.class).putExtra("featureId", 502));
        ListView rows = rows(dialog);
        // Each pair is a row position and the text typed there. Row 11 gets a comma decimal, which
        // is stored and shown as 2.5.
        String[][] texts = { { "1", "362.1" }, { "9", "2021" }, { "10", "3" }, { "11", "2,5" }, { "12", "0.8" },
                { "13", "B-300" }, { "14", "Ny stolpe" } };
        for (String[] t : texts) {
            // Each click opens an AlertDialog with one EditText; the positive button stores the
            // value and settle lets the row refresh.
            rows.performItemClick(null, Integer.parseInt(t[0]), 0);
            AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
            editText(edit).setText(t[1]);
            edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
        }
        // Rows 2 to 8 are choice lists; choosing entry 1 in each gives the values asserted below,
        // such as Ja for two-sided and Venstre for placing.
        for (int row = 2; row <= 8; row++) {
            rows.performItemClick(null, row, 0);
            ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            items.performItemClick(null, 1, 1);
            settle();
        }
        position(dialog, rows, 59.9115, 10.7660);
        addPicture(dialog, attachments(dialog));
        // The row already shows the comma input turned into a point before the dialog is closed.
        assertEquals("2.5", ((java.util.Map<?, ?>) rows.getAdapter().getItem(11)).get("value"));

        // The back press saves the sign and finishes the dialog.
        dialog.onBackPressed();
        settle();
        assertTrue(dialog.isFinishing());
        TrafficSign s = manager_.getTrafficSign(502);
        assertEquals("362.1", s.signno);
        assertEquals(2021, s.year);
        assertEquals(3, s.polelength);
        assertEquals(2.5, s.height, 0);
        assertEquals(0.8, s.width, 0);
        assertEquals("B-300", s.orderno);
        assertEquals("Ny stolpe", s.comment);
        assertEquals("Ja", s.twosided.value);
        assertEquals("Klasse 2", s.reflexionclass.value);
        assertEquals("Venstre", s.placing.value);
        assertEquals("Skadet", s.condition.value);
        assertEquals("Planlagt", s.status.value);
        assertEquals("Normal", s.size.value);
        assertEquals("Profilert", s.profile.value);
        assertEquals(6, s.roadRef.roadno);
        assertEquals(1, s.pictures.size());
        // The file that takePicture wrote must still exist at the path recorded on the sign.
        assertTrue(new File(s.pictures.get(0).filename).exists());
        // Counting through a where clause checks the stored columns themselves, not only the
        // object the manager returns.
        assertEquals(1, count("f.at63=2 AND f.at38_40='E' AND f.at54='362.1' AND f.at64='B-300'"));
    }

    @Test
    public void eachConditionButtonWritesItsLineAndSaves() throws Exception {
        RegistrationActivity list = equipment();
        ListView rows = list.findViewById(android.R.id.list);
        // A click on a sign in the list opens the quick condition dialog, AttributesDialog, not
        // the full sign dialog.
        rows.performItemClick(null, 2, 502);
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(AttributesDialog.class.getName(), intent.getComponent().getClassName());

        // Each entry holds the button id, the condition id the button stores and the label it adds
        // to the comment; several buttons share condition 21 or 50.
        Object[][] buttons = { { R.id.damaged, 22, "Skadet/byttes" }, { R.id.replaced, 21, "Byttet" },
                { R.id.fix, 49, "Rettes" }, { R.id.fixed, 21, "Rettet" }, { R.id.remove, 47, "Fjernes" },
                { R.id.vegetation, 51, "Vegetasjon" }, { R.id.removed_vegetation, 21, "Fjernet vegetasjon" },
                { R.id.move, 48, "Flyttes" }, { R.id.urgent, 50, "Haster" }, { R.id.removed, 50, "Slettet" } };
        // The suffix each button adds after its label: today's date between dashes.
        String today = new java.text.SimpleDateFormat(" - dd.MM.yyyy - ").format(new java.util.Date());
        String comment = "";
        for (Object[] b : buttons) {
            // A new dialog for each button, all built from the same intent, so each one loads the
            // sign as the previous button left it.
            AttributesDialog dialog = start(AttributesDialog.class, intent);
            quickEdit(dialog).getView().findViewById((Integer) b[0]).performClick();
            AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
            // The comment grows by one line per button, joined with CRLF, so the tenth dialog
            // shows all ten lines in order.
            comment += (comment.length() > 0 ? "\r\n" : "") + b[2] + today;
            assertEquals(comment, editText(edit).getText().toString());
            edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            assertTrue(dialog.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
            TrafficSign s = manager_.getTrafficSign(502);
            // The button id is the failure message, so a failure names the button that stored the
            // wrong condition.
            assertEquals(b[0] + "", (int) (Integer) b[1], s.condition.id);
            assertEquals(comment, s.comment);
            // The date is stored as a yyyymmdd number and compared with utcToday.
            assertEquals(utcToday(), s.date);
        }
        TrafficSign s = manager_.getTrafficSign(502);
        // After the ten buttons, the year is the current year and the end date is today.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), s.year);
        assertEquals(utcToday(), s.enddate);
    }

    @Test
    public void movedAndCameraSaveAtOnce() throws Exception {
        // The intent is built by hand with the extras the dialog reads: sign 502, feature type 5
        // and the type name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttributesDialog.class).putExtra("featureTypeId", 5)
                .putExtra("featureId", 502).putExtra("registrationTypeName", "Skilt");
        AttributesDialog dialog = start(AttributesDialog.class, intent);
        quickEdit(dialog).getView().findViewById(R.id.moved).performClick();
        // Moved goes straight to the position dialog; once the new position comes back, the
        // condition dialog saves and finishes without a confirmation dialog.
        fetchPosition(dialog, 59.9115, 10.7660);
        assertTrue(dialog.isFinishing());
        TrafficSign s = manager_.getTrafficSign(502);
        // Moved stores condition 21, the same id that Byttet and Rettet store.
        assertEquals(21, s.condition.id);
        assertEquals(6, s.roadRef.roadno);
        assertEquals(10.7660, s.gpsPosition.longitude, 1e-9);

        dialog = start(AttributesDialog.class, intent);
        quickEdit(dialog).getView().findViewById(R.id.camera).performClick();
        Intent started = shadowOf(dialog).getNextStartedActivityForResult().intent;
        // The camera result carries no data; the picture is read from the file named in the
        // capture intent.
        takePicture(started);
        shadowOf(dialog).receiveResult(started, Activity.RESULT_OK, null);
        settle();
        s = manager_.getTrafficSign(502);
        assertEquals(1, s.pictures.size());
        // A positive id shows the picture was saved at once, not left pending until a later save.
        assertTrue(s.pictures.get(0).id > 0);
    }

    @Test
    public void deletesAnUnsentSign() throws Exception {
        RegistrationActivity activity = equipment();
        // The new sign is saved just by backing out of its dialog unchanged.
        activity.findViewById(R.id.new_registration_fab).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        int id = intent.getIntExtra("featureId", 0);
        TrafficSignDialog dialog = start(TrafficSignDialog.class, intent);
        dialog.onBackPressed();
        returnResult(activity, intent, dialog);
        ListView list = activity.findViewById(android.R.id.list);
        // The new, unsent sign is listed first.
        assertEquals(id, ((Feature) list.getAdapter().getItem(0)).id);

        // A long click on a row opens the context menu, which offers Slett for this unsent sign.
        list.getChildAt(0).performLongClick();
        clickMenuItem("Slett");
        settle();
        // The sign is gone from storage, and the count drops back to the four seeded signs.
        assertNull(manager_.getTrafficSign(id));
        assertEquals("1-4 av 4", text(activity, R.id.numobjects));
    }

    @Test
    public void aSignMovedFromTheMapMovesItsMarker() throws Exception {
        // A fix at the latitude the test later uses to pick out the sign's marker.
        fix(59.9125, 10.7700);
        RegistrationActivity activity = start(RegistrationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class).putExtra("selectmode", false));
        RegistrationMapFragment map = new RegistrationMapFragment();
        // commitNow makes the fragment's view exist before the type button is clicked.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, map).commitNow();
        settle();
        // Entry 2 of the type chooser is Skilt, as equipment() asserts.
        map.getView().findViewById(R.id.registrationtype).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        settle();
        // The map is a private field, read by reflection so the test can move the camera and click
        // markers.
        GoogleMap googleMap = ReflectionHelpers.getField(map, "googleMap_");
        // Moving the camera over the sign at zoom 17 lets the fragment load the markers in view.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(59.9125, 10.7700), 17));
        settle();
        Marker marker = null;
        for (Marker m : googleMap.getMarkers()) {
            // Picks the marker by latitude, to within 1e-9 degrees; if none matches, marker stays
            // null and the click below fails.
            if (Math.abs(m.getPosition().latitude - 59.9125) < 1e-9)
                marker = m;
        }
        googleMap.performMarkerClick(marker);
        settle();
        // The edit button acts on the marker that was clicked last.
        map.getView().findViewById(R.id.edit_registration).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AttributesDialog.class.getName(), edit.getComponent().getClassName());

        AttributesDialog dialog = start(AttributesDialog.class, edit);
        quickEdit(dialog).getView().findViewById(R.id.moved).performClick();
        fetchPosition(dialog, 59.9115, 10.7660);
        returnResult(activity, edit, dialog);
        // The same Marker object has moved, so the map updates markers in place.
        assertEquals(59.9115, marker.getPosition().latitude, 1e-9);
        assertEquals(10.7660, marker.getPosition().longitude, 1e-9);
    }

    // --- the branches they rest on

    @Test
    public void eachFilterKindBuildsItsWhereClauseAndReadsItBack() throws Exception {
        // Each entry holds the filter entry, the text typed (or null), the dropdown position (-1
        // for none), the expected where clause and how many signs it selects today. Entry 0 has no
        // filter. A sign id that is not a number, 5o2, gives no clause. A quote in an order number
        // is doubled for SQL.
        Object[][] kinds = { { 0, null, -1, "", 4 }, { 1, "5", -1, "f.at54 LIKE '5%'", 1 }, { 2, "502", -1, "f.id=502", 1 }, { 2, "5o2", -1, "", 4 },
                { 3, null, 1, "f.at63=2", 1 }, { 4, "B-10'0", -1, "f.at64='B-10''0'", 0 }, { 4, "B-100", -1, "f.at64='B-100'", 1 },
                { 5, null, 2, "f.at38_40='F'", 1 }, { 6, null, 6, "f.at57=51", 1 } };
        for (Object[] k : kinds) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrafficSignFilter.class);
            TrafficSignFilter filter = start(TrafficSignFilter.class, intent);
            choose(filter, (Integer) k[0]);
            if (k[1] != null)
                ((EditText) filter.findViewById(R.id.filtervalue_text)).setText((String) k[1]);
            if ((Integer) k[2] >= 0)
                ((Spinner) filter.findViewById(R.id.filtervalue_dropdown)).setSelection((Integer) k[2]);
            filter.onBackPressed();
            // The filter's result intent carries the clause as whereClause; an empty string
            // selects all four signs.
            String where = shadowOf(filter).getResultIntent().getStringExtra("whereClause");
            assertEquals(k[3], where);
            assertEquals(where, (int) (Integer) k[4], count(where));
            // With no clause there is nothing to read back, so the reopen check is skipped.
            if (where.length() == 0)
                continue;

            // Reopened with that clause, the filter must restore the same entry and value from it.
            filter = start(TrafficSignFilter.class, intent.putExtra("whereClause", where));
            assertEquals(k[0], ((Spinner) filter.findViewById(R.id.filter)).getSelectedItemPosition());
            if (k[1] != null)
                assertEquals(k[1], text(filter, R.id.filtervalue_text));
            else
                assertEquals(k[2], ((Spinner) filter.findViewById(R.id.filtervalue_dropdown)).getSelectedItemPosition());
        }
    }

    @Test
    public void cancelledConditionLeavesTheSignAsItWas() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttributesDialog.class).putExtra("featureTypeId", 5)
                .putExtra("featureId", 501).putExtra("registrationTypeName", "Skilt");
        AttributesDialog dialog = start(AttributesDialog.class, intent);
        QuickEditFragment quickEdit = quickEdit(dialog);
        // Byttet and Slettet each ask for confirmation; the negative button must leave the sign
        // untouched.
        quickEdit.getView().findViewById(R.id.replaced).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        quickEdit.getView().findViewById(R.id.removed).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        quickEdit.getView().findViewById(R.id.urgent).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // Haster is confirmed with its suggested text cleared, so condition 50 is stored with an
        // empty comment.
        editText(edit).setText("");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        TrafficSign s = manager_.getTrafficSign(501);
        assertEquals(50, s.condition.id);
        // The year 2015 and end date 0 are the values sign 501 had before, kept because the
        // cancelled buttons wrote nothing.
        assertEquals(2015, s.year);
        assertEquals(0, s.enddate);
        assertEquals("", s.comment);
    }

    @Test
    public void onlyAnUnsentSignCanBeDeleted() throws Exception {
        RegistrationActivity activity = equipment();
        ListView list = activity.findViewById(android.R.id.list);
        // Row 0 is a seeded sign, which has a positive id.
        list.getChildAt(0).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // Passes if no menu opens, if the menu is not showing, or if it shows without a Slett
        // entry.
        assertTrue(menu == null || !menu.isShowing() || !hasText(menu.getWindow().getDecorView(), "Slett"));
    }

    // --- helpers

    /** The Equipment list (drawer nav_project window) with the sign type chosen. */
    private RegistrationActivity equipment() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class).putExtra("selectmode", false);
        RegistrationActivity activity = start(RegistrationActivity.class, intent);
        // The type chooser is an AlertDialog list. Entry 2 is asserted to be Skilt, so a reordered
        // list fails here rather than later.
        activity.findViewById(R.id.registrationtype).performClick();
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Skilt", types.getAdapter().getItem(2).toString());
        types.performItemClick(null, 2, 2);
        settle();
        return activity;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        // setup runs create, start, postCreate, resume and visible; settle then lets the loaders
        // started there finish.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Hands a finished activity's result back to the activity that started it. */
    private static void returnResult(Activity caller, Intent started, Activity finished) throws Exception {
        ShadowActivity shadow = shadowOf(finished);
        // The finished activity must have called finish before its result is handed back.
        assertTrue(finished.isFinishing());
        // Delivers the result through the caller's onActivityResult, matched to the intent it
        // started.
        shadowOf(caller).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        settle();
    }

    /** Picks an entry of the filter spinner as the user would. */
    private static void choose(TrafficSignFilter filter, int item) throws Exception {
        ((Spinner) filter.findViewById(R.id.filter)).setSelection(item);
        // settle lets the spinner's selection listener run, which the paused looper would
        // otherwise hold back.
        settle();
    }

    /** Opens the position row, fetches the position at a fix and returns it. */
    private static void position(Activity dialog, ListView rows, double latitude, double longitude) throws Exception {
        // Row 15 is the position row in the TrafficSignAttributesFragment list.
        rows.performItemClick(null, 15, 0);
        fetchPosition(dialog, latitude, longitude);
    }

    /** In the PositionDialog the dialog has started: fetches the position at a fix and returns it. */
    private static void fetchPosition(Activity dialog, double latitude, double longitude) throws Exception {
        // Must follow the click that started the position dialog, because it takes the next
        // recorded start.
        Intent started = shadowOf(dialog).getNextStartedActivityForResult().intent;
        // The fix is delivered before the position dialog starts, so its fetch button has a
        // current position.
        fix(latitude, longitude);
        PositionDialog position = start(PositionDialog.class, started);
        position.findViewById(R.id.get_startposition).performClick();
        position.onBackPressed();
        returnResult(dialog, started, position);
    }

    /** Takes a picture with the attachments tab's camera button. */
    private static void addPicture(Activity dialog, Fragment attachments) throws Exception {
        attachments.getView().findViewById(R.id.camera).performClick();
        Intent started = shadowOf(dialog).getNextStartedActivityForResult().intent;
        takePicture(started);
        shadowOf(dialog).receiveResult(started, Activity.RESULT_OK, null);
        settle();
    }

    /** What the camera does: writes a JPEG where the intent asks. */
    private static void takePicture(Intent camera) throws Exception {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file goes in the app's external Pictures directory, under the last segment of the
        // output URI.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                uri.getLastPathSegment());
        // Any small valid JPEG will do: 64 by 48 pixels at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    private static ListView rows(TrafficSignDialog dialog) {
        return fragment(dialog, TrafficSignAttributesFragment.class).getView().findViewById(android.R.id.list);
    }

    private static Fragment attachments(Activity dialog) {
        return fragment(dialog, no.syromex.AttachmentsFragment.class);
    }

    private static QuickEditFragment quickEdit(AttributesDialog dialog) {
        return fragment(dialog, QuickEditFragment.class);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        // Returns the first attached support fragment of the given class.
        for (Fragment f : ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f))
                return (T) f;
        }
        // Fails the test, naming the fragment class, when none is attached.
        throw new AssertionError(type.getSimpleName());
    }

    private static EditText editText(Dialog dialog) {
        return find(dialog.getWindow().getDecorView(), EditText.class);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // A depth-first search that includes the root and returns the first match; null if nothing
        // matches.
        if (type.isInstance(view))
            return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        // The whole text must match; a substring does not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text))
                    return true;
            }
        }
        return false;
    }

    /** Clicks an entry of the open context menu. */
    private static void clickMenuItem(String title) {
        // The context menu is a framework AlertDialog, not the support AlertDialog used elsewhere,
        // hence this cast.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test, naming the title, when the menu lacks it.
        throw new AssertionError(title);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A GPS fix as the device delivers it, a while after the last one. */
    private static void fix(double latitude, double longitude) throws Exception {
        // Moves the paused clock two seconds first, so each fix has a later time than the one
        // before.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(4);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        settle();
    }

    /** A sent sign on a road of that type and number. */
    private void newSign(char roadtype, int roadno) {
        Registrationtype type = new Registrationtype();
        type.featureTypeId = TrafficSign.TYPEID;
        // createRegistration returns the new id, and getTrafficSign turns it into the sign to fill
        // in.
        TrafficSign s = manager_.getTrafficSign(manager_.createRegistration(type));
        s.roadRef = new RoadRef();
        s.roadRef.roadtype = roadtype;
        s.roadRef.roadno = roadno;
        // Saving makes the sign visible to the list and to count().
        manager_.saveTrafficSign(s);
    }

    /** The signs valid today that a where clause selects. */
    private int count(String where) {
        FeatureQuery query = new FeatureQuery();
        FeatureRequest request = new FeatureRequest();
        request.typeId = TrafficSign.TYPEID;
        request.whereClause = where;
        query.featurerequests = new ArrayList<>();
        query.featurerequests.add(request);
        // Start and end date are both today, so only the signs valid on this date are counted.
        query.startDate = query.endDate = utcToday();
        return manager_.numFeatures(query);
    }

    private static long utcToday() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Calendar.MONTH counts from 0, hence the +1. Year times 10000, plus month times 100, plus
        // day gives an eight-digit yyyymmdd number.
        return c.get(Calendar.YEAR) * 10000L + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    /** Runs the main looper while background loaders finish. */
    private static void settle() throws InterruptedException {
        // Every step that starts work calls this before the test asserts anything.
        Host.settle();
    }
}
