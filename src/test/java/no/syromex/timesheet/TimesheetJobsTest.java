/*
 * These tests drive the timesheet list screen and the entry editor under Robolectric. They seed
 * stored timesheets first, then check both what the views show and what Sima24Manager returns
 * afterwards. Each test builds activities, clicks views and answers the pickers on the latest
 * dialog. It hands each result from the editor or value dialog back to the list or editor by hand
 * with receiveResult. Helpers search a dialog's view tree for pickers and text, and waitFor polls
 * through Host until list counts settle after loading.
 */
package no.syromex.timesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import no.syromex.Host;
import no.syromex.ProjectManager;
import no.syromex.R;
import no.syromex.RegistrationValueDialog;
import no.syromex.Sima24Manager;

@RunWith(RobolectricTestRunner.class)
public class TimesheetJobsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts logged in; the seeded sheets and the third
        // test's check both use user id 12.
        Host.prepare();
        new ProjectManager(RuntimeEnvironment.getApplication()).login("", "ola", "veg2024");
    }

    @Test
    public void listPagesEditsAndDeletesEntries() throws Exception {
        // Seeds nine sheets dated 2024-03-01 to 2024-03-09, one item each; the "0" prefix only
        // works because day stays a single digit.
        for (int day = 1; day <= 9; day++)
            sheet("2024-03-0" + day, 31, "Dag " + day);
        TimesheetActivity activity = Robolectric.buildActivity(TimesheetActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // 14 rows means seven sheets on the first page, a header row plus one item row each, with
        // the newest date at position 0.
        waitFor(() -> list.getCount() == 14);
        assertEquals("2024-03-09", day(((Timesheet) list.getItemAtPosition(0)).date));

        // Selecting the last row loads the next page: nine sheets give 18 rows, and the oldest
        // header lands at position 16 (eight sheets times two rows).
        list.setSelection(13);
        waitFor(() -> list.getCount() == 18);
        assertEquals("2024-03-01", day(((Timesheet) list.getItemAtPosition(16)).date));

        list.setSelection(0);
        // Idling lets the list lay out its children again after scrolling back, so getChildAt(1)
        // is the item row under the 2024-03-09 header.
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        TimesheetItemEditor editor = Robolectric.buildActivity(TimesheetItemEditor.class, edit).setup().get();
        editor.findViewById(R.id.task).performClick();
        // The task picker is answered directly with value id 33 instead of running the value
        // dialog.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("valueid", 33));
        editor.findViewById(R.id.starttime).performClick();
        pickTime(7, 0);
        editor.findViewById(R.id.endtime).performClick();
        pickTime(15, 30);
        // 7:00 to 15:30 is 8 hours 30 minutes, stored as 510 minutes below.
        assertEquals("8:30", text(editor, R.id.usedtime));
        ((TextView) editor.findViewById(R.id.comment)).setText("Fv. 12");
        editor.onBackPressed();
        // The editor's result from the back press is passed back to the list, which then redraws
        // the edited row.
        shadowOf(activity).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Skilting", text(list.getChildAt(1), R.id.title));
        assertEquals("Fv. 12", text(list.getChildAt(1), R.id.comment));
        Timesheet.Item saved = stored("2024-03-09").items.get(0);
        assertEquals(33, saved.taskid);
        assertEquals(510, saved.usedTime);

        // With the list at the top, child 3 is the item row under the 2024-03-08 header (rows:
        // header 09, item 09, header 08, item 08); the first context-menu entry removes it.
        list.getChildAt(3).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        items.performItemClick(items.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the item row goes, 18 to 17, while the now empty sheet still exists in the store
        // with zero items.
        assertEquals(17, list.getCount());
        assertEquals(0, stored("2024-03-08").items.size());
    }

    @Test
    public void newEntryJoinsTheDaysTimesheet() throws Exception {
        sheet("2024-03-05", 31, "Morgen");
        TimesheetActivity activity = Robolectric.buildActivity(TimesheetActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        waitFor(() -> list.getCount() == 2);

        activity.findViewById(R.id.add_button).performClick();
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        TimesheetItemEditor editor = Robolectric.buildActivity(TimesheetItemEditor.class, add).setup().get();
        editor.findViewById(R.id.date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 2 is March and the entry lands on 2024-03-05, the
        // seeded day.
        find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(2024, 2, 5);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.task).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        RegistrationValueDialog values = Robolectric.buildActivity(RegistrationValueDialog.class, pick).setup().get();
        // Clicking position 0 of the value dialog opens a second dialog of choices, and choice 1
        // is the task the editor then shows.
        values.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        values.onBackPressed();
        shadowOf(editor).receiveResult(pick, shadowOf(values).getResultCode(), shadowOf(values).getResultIntent());
        assertEquals("Strøing", text(editor, R.id.task));
        ((TextView) editor.findViewById(R.id.usedtime)).setText("2:15");
        editor.onBackPressed();
        shadowOf(activity).receiveResult(add, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        // The new entry joins the existing sheet: three rows instead of a second header, two
        // stored items, the new one second in storage.
        waitFor(() -> list.getCount() == 3);
        assertEquals("Strøing", text(list.getChildAt(1), R.id.title));
        assertEquals("2t 15min", text(list.getChildAt(1), R.id.description));
        Timesheet t = stored("2024-03-05");
        assertEquals(2, t.items.size());
        assertEquals(135, t.items.get(1).usedTime);
    }

    @Test
    public void theDatePickerOpensOnTheEntrysDayAndANewDayGetsItsOwnTimesheet() throws Exception {
        // Without intent extras the editor starts on today's date.
        TimesheetItemEditor editor = Robolectric.buildActivity(TimesheetItemEditor.class).setup().get();
        String today = text(editor, R.id.date);
        editor.findViewById(R.id.date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Date.getMonth is also 0-based, so it matches the picker month directly.
        assertEquals(new java.util.Date().getMonth(), find(dialog.getWindow().getDecorView(), DatePicker.class).getMonth());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(today, text(editor, R.id.date));
        editor.findViewById(R.id.task).performClick();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("valueid", 31));
        editor.onBackPressed();

        // The entry saved on back press is expected as the only sheet for today, owned by user id
        // 12.
        Timesheet[] sheets = new Sima24Manager().getTimesheets(new java.util.Date());
        assertEquals(1, sheets.length);
        assertEquals(31, sheets[0].items.get(0).taskid);
        assertEquals(12, sheets[0].userId);
    }

    @Test
    public void anEndOfMidnightCountsToTheEndOfTheDayAndAnEndBeforeTheStartIsRefused() throws Exception {
        TimesheetItemEditor editor = Robolectric.buildActivity(TimesheetItemEditor.class).setup().get();
        editor.findViewById(R.id.starttime).performClick();
        pickTime(8, 0);
        editor.findViewById(R.id.endtime).performClick();
        // An end of 7:30 before an 8:00 start is rejected with a message, and the end field keeps
        // its "Velg" placeholder.
        pickTime(7, 30);
        assertTrue(shows("Sluttid kan ikke være før starttid"));
        assertEquals("Velg", text(editor, R.id.endtime));
        editor.findViewById(R.id.endtime).performClick();
        // Midnight as an end time is shown as 24:00, so the used time is 24:00 minus 8:00, that is
        // 16:00.
        pickTime(0, 0);
        assertEquals("24:00", text(editor, R.id.endtime));
        assertEquals("16:00", text(editor, R.id.usedtime));
    }

    @Test
    public void anEntryWithoutTaskIsNotSaved() throws Exception {
        TimesheetItemEditor editor = Robolectric.buildActivity(TimesheetItemEditor.class).setup().get();
        ((TextView) editor.findViewById(R.id.comment)).setText("Glemt oppgave");
        editor.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving without a task shows a message, keeps the editor open and stores nothing for
        // today.
        assertTrue(shows("Aktivitet mangler"));
        assertTrue(!editor.isFinishing());
        assertEquals(0, new Sima24Manager().getTimesheets(new java.util.Date()).length);
    }

    private static void sheet(String date, int task, String comment) throws Exception {
        Timesheet t = new Timesheet();
        t.date = new SimpleDateFormat("yyyy-MM-dd").parse(date);
        t.items = new ArrayList<>();
        Timesheet.Item item = new Timesheet.Item();
        item.taskid = task;
        // Each seeded item has 450 minutes, that is 7 hours 30 minutes.
        item.usedTime = 450;
        item.comment = comment;
        t.items.add(item);
        new Sima24Manager().saveTimesheet(12, t);
    }

    private static Timesheet stored(String date) throws Exception {
        // Takes the first sheet for the date; throws if the store has none.
        return new Sima24Manager().getTimesheets(new SimpleDateFormat("yyyy-MM-dd").parse(date))[0];
    }

    private static String day(java.util.Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private static String text(Object where, int id) {
        // Looks the id up in an activity or in a view subtree; any other argument fails the cast.
        View view = where instanceof Activity ? ((Activity) where).findViewById(id) : ((View) where).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void pickTime(int hours, int minutes) {
        // Idling first makes sure the time dialog opened by the preceding click is the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setCurrentHour(hours);
        picker.setCurrentMinute(minutes);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the editor apply the picked time before the caller reads its fields.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shows(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        // Checks only the most recently shown dialog.
        return shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // Matches the whole text exactly, not a substring, searching depth-first through the
        // views.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text))
                return true;
        }
        return false;
    }

    private static <T> T find(View view, Class<T> type) {
        // Returns the first match in a depth-first, parent-before-children walk, or null if none
        // matches.
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Host does the polling; the callable is checked until it returns true.
        Host.waitFor(done);
    }
}
