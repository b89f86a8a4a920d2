/*
 * Runs the work-order screens against the test data set up by Host.prepare and the login in setUp.
 * It covers the start page counters, the inbox, the work list with its map and nearby tabs,
 * creating an order, working and finishing one, and the timesheet items a finished order leaves.
 * Helpers find views and dialogs by walking view trees, lay lists out so their rows exist, and
 * idle the main looper after each click so posted work runs. Background loads are awaited through
 * Host.waitFor. Results are checked both on screen and by reading the order back through sima24_.
 */
package no.syromex.workorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import no.syromex.CaptureSignature;
import no.syromex.DateTimeHelper;
import no.syromex.Host;
import no.syromex.RegistrationActivity;
import no.syromex.RegistrationManager;
import no.syromex.Registrationtype;
import no.syromex.gps.GpsPosition;
import no.syromex.ProjectManager;
import no.syromex.R;
import no.syromex.Sima24Activity;
import no.syromex.Sima24Manager;
import no.syromex.dialog.WebViewDialog;

/** Jobs 44-51: work orders from the start page to the timesheet. */
@RunWith(RobolectricTestRunner.class)
public class WorkorderJobsTest {
	/**
	 * Reads and saves orders directly, to prepare data before a screen opens and to check what a
	 * screen saved.
	 */
	private final Sima24Manager sima24_ = new Sima24Manager();

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		new ProjectManager(RuntimeEnvironment.getApplication()).login("", "ola", "veg2024");
	}

	// --- helpers

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls the condition through the host helper, so background loads finish before the test
		// goes on.
		Host.waitFor(condition);
	}

	private static void idle() {
		// Runs every message posted to the main looper, such as dialog shows and adapter updates,
		// before the test reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The page of a pager screen (WorklistActivity, WorkorderActivity). */
	private static Fragment page(FragmentActivity activity, int index) {
		// Asking the pager's adapter for the item at an index gives that page's fragment, whether
		// or not the page is currently shown.
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		return (Fragment) pager.getAdapter().instantiateItem(pager, index);
	}

	/** Lays the list out on a phone-sized screen so that its rows exist. */
	private static ListView laidOut(ListView list) {
		// Views are not laid out without a real window pass, so the list is measured and placed at
		// 480 × 4000 px, tall enough that the rows the tests touch get child views.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	private static View row(ListView list, int position) {
		// Child views are indexed from the first visible row, so the adapter position is shifted
		// by getFirstVisiblePosition.
		return laidOut(list).getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void click(ListView list, int position) {
		// performItemClick is given the row view and its adapter id, as a touch would pass them to
		// the click listener.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		idle();
	}

	private static void longClick(ListView list, int position) {
		row(list, position).performLongClick();
		idle();
	}

	/** The work order ids of a list's rows, 0 for a header. */
	private static List<Integer> ids(ListView list) {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object value = ((Map<?, ?>) list.getAdapter().getItem(i)).get("value");
			// Header rows hold no Workorder under "value" and count as 0, so an expected list such
			// as 0, 106, 108, 0, 107 includes the section headers.
			ids.add(value instanceof Workorder ? ((Workorder) value).id : 0);
		}
		return ids;
	}

	private static void waitForIds(final ListView list, final Integer... expected) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter stays null until the page's first load sets it, and ids() would fail
				// on a null adapter.
				return list.getAdapter() != null && ids(list).equals(Arrays.asList(expected));
			}
		});
	}

	private static Dialog dialog() {
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Types into the edit field of the dialog on top and presses its first button. */
	private static void enter(String value) {
		// The dialog's edit field has no id to look up, so the first EditText in its window is
		// used.
		AlertDialog dialog = (AlertDialog) dialog();
		editText(dialog.getWindow().getDecorView()).setText(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Depth-first search in child order; returns the first EditText found, or null when the tree
	 * has none.
	 */
	private static EditText editText(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = editText(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static void gpsFix(double latitude, double longitude) {
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(location);
		idle();
	}

	/**
	 * Gives a time a number of days from now at a whole hour; minutes and seconds are zeroed, but
	 * milliseconds are left as they were.
	 */
	private static Calendar inDays(int days, int hour) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, days);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		return cal;
	}

	// --- start page counters

	@Test
	public void startPageCountsAndOpensInboxWorklistAndNewOrder() {
		Sima24Activity host = Robolectric.buildActivity(Sima24Activity.class).setup().get();
		// Setup starts another screen first; taking it off the queue means the later checks see
		// only the screens the buttons start.
		shadowOf(host).getNextStartedActivity(); // the licence screen the refused licence asks for
		WorklistFragment fragment = new WorklistFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		idle();
		View view = fragment.getView();

		// Each counter shows its orders for day / week / month; with the test data, two inbox
		// orders and three work-list orders each fall in all three ranges.
		assertEquals("Innboks\ndag 2 / uke 2 / mnd 2", text(view, R.id.inbox));
		assertEquals("Arbeidsliste\ndag 3 / uke 3 / mnd 3", text(view, R.id.worklist));

		view.findViewById(R.id.inbox).performClick();
		assertEquals(AcceptWorkorderDialog.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		view.findViewById(R.id.worklist).performClick();
		assertEquals(WorklistActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		view.findViewById(R.id.new_workorder).performClick();
		assertEquals(WorkorderActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anOrderKeepsItsPriorityThroughAParcel() {
		// The order is written to a Parcel and read back, with the read position reset to 0 in
		// between, so priority must be part of the parcel form.
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(sima24_.getWorkorder(104), 0);
		parcel.setDataPosition(0);
		Workorder copy = parcel.readParcelable(Workorder.class.getClassLoader());
		parcel.recycle();
		assertEquals(3, copy.priority);
	}

	@Test
	public void countsSplitOrdersByDayWeekAndMonth() {
		Workorder wo = sima24_.getWorkorder(102);
		// Moving order 102's earliest start three days ahead takes it out of today's inbox count
		// but not out of the week's or the month's here, giving 1 / 2 / 2.
		Calendar in3Days = Calendar.getInstance();
		in3Days.add(Calendar.DATE, 3);
		wo.earliestStartDate = DateTimeHelper.getDateTime(in3Days);
		sima24_.saveWorkorder(wo);

		Sima24Activity host = Robolectric.buildActivity(Sima24Activity.class).setup().get();
		WorklistFragment fragment = new WorklistFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

		assertEquals("Innboks\ndag 1 / uke 2 / mnd 2", text(fragment.getView(), R.id.inbox));
	}

	// --- inbox

	@Test
	public void inboxAcceptsCheckedOrderAndRejectsAnother() {
		AcceptWorkorderDialog inbox = Robolectric.buildActivity(AcceptWorkorderDialog.class).setup().get();
		ListView list = laidOut(inbox.getListView());
		// Dag, 101, 102, Uke, Måned
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Statens vegvesen", text(list.getChildAt(1), R.id.title));
		assertEquals("2 - Kontroll av kum", text(list.getChildAt(1), R.id.description1));

		// Long-pressing order 102 and choosing the reject entry sets its status to 932 and drops
		// its row, leaving four.
		longClick(list, 2);
		choose("Tilbakefør");
		assertEquals(932, sima24_.getWorkorder(102).status.id);
		assertEquals(4, list.getAdapter().getCount());

		// Clicking row 1 checks order 101; accept gives it status 938, and the inbox closes with
		// RESULT_OK.
		click(list, 1);
		inbox.findViewById(R.id.accept).performClick();
		assertEquals(938, sima24_.getWorkorder(101).status.id);
		assertTrue(inbox.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(inbox).getResultCode());
	}

	@Test
	public void rejectingARowAboveTheCheckedOneAcceptsTheCheckedOrder() {
		AcceptWorkorderDialog inbox = Robolectric.buildActivity(AcceptWorkorderDialog.class).setup().get();
		ListView list = laidOut(inbox.getListView());
		// Row 2 (order 102) is checked first. Removing row 1 above it moves 102 up a row, and
		// accept must still act on 102, not on whatever now sits at row 2.
		click(list, 2);
		longClick(list, 1);
		choose("Tilbakefør");
		inbox.findViewById(R.id.accept).performClick();
		assertEquals(932, sima24_.getWorkorder(101).status.id);
		assertEquals(938, sima24_.getWorkorder(102).status.id);
	}

	/** Picks an entry of the dialog on top, a context menu or a single-choice list. */
	private static void choose(String entry) {
		Dialog dialog = dialog();
		// Both the support-library and the framework AlertDialog are handled, since either can be
		// on top; each has its own getListView.
		ListView list = dialog instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) dialog).getListView()
				: ((android.app.AlertDialog) dialog).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().equals(entry)) {
				// The view may be null here; the entry is picked by position.
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		// Reached only when no entry's text matches exactly.
		throw new AssertionError("no entry " + entry);
	}

	@Test
	public void inboxFetchesFromServerAndOpensWorkpool() throws Exception {
		final AcceptWorkorderDialog inbox = Robolectric.buildActivity(AcceptWorkorderDialog.class).setup().get();
		final ProjectManager projectManager = new ProjectManager(inbox);
		// The sync time is empty before the first fetch and is set by it.
		assertEquals("", projectManager.getSyncTime());

		shadowOf(inbox).clickMenuItem(R.id.getdata);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The fetch runs in the background behind a progress dialog; it is done once a
				// sync time is stored and the dialog is gone.
				return projectManager.getSyncTime().length() > 0 && inbox.getSupportFragmentManager().findFragmentByTag("progressdialog") == null;
			}
		});

		shadowOf(inbox).clickMenuItem(R.id.workpool);
		Intent intent = shadowOf(inbox).getNextStartedActivity();
		WebViewDialog workpool = Robolectric.buildActivity(WebViewDialog.class, intent).setup().get();
		// The work pool opens in a WebView dialog, and the shadow records the address it loaded.
		assertEquals("http://localhost/workpool/", shadowOf((android.webkit.WebView) workpool.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	// --- work list

	@Test
	public void worklistSortsCopiesAndRejects() throws Exception {
		WorklistActivity activity = Robolectric.buildActivity(WorklistActivity.class).setup().get();
		// Page 2 is the day list; before any sort is chosen it holds 104, 106, 105 in that order.
		ListView day = (ListView) page(activity, 2).getView().findViewById(android.R.id.list);
		waitForIds(day, 104, 106, 105);

		// Sorting by priority reorders the day list to 105, 106, 104.
		shadowOf(activity).clickMenuItem(R.id.sort);
		choose("Prioritet");
		waitForIds(day, 105, 106, 104);

		// Row 2 is now order 104. Copying it adds a fourth row at the end, whose order has status
		// 938 and keeps the original's description.
		longClick(day, 2);
		choose("Kopier arbeidsordre");
		waitFor(() -> day.getAdapter().getCount() == 4);
		Workorder copy = sima24_.getWorkorder(ids(day).get(3));
		assertEquals(938, copy.status.id);
		assertEquals("Storhamargata 5", copy.description);

		// Rejecting row 1 (106) sets status 932 and moves the order from the day list to page 5.
		// There it is listed under the first header, whose name row is checked, together with 108,
		// and 107 sits under the second header.
		longClick(day, 1);
		choose("Tilbakefør");
		assertEquals(932, sima24_.getWorkorder(106).status.id);
		waitFor(() -> !ids(day).contains(106));
		ListView completed = (ListView) page(activity, 5).getView().findViewById(android.R.id.list);
		waitForIds(completed, 0, 106, 108, 0, 107);
		assertEquals("Avvist", text(row(completed, 0), R.id.name));
	}

	@Test
	public void sortChosenAfterARotationStillSorts() throws Exception {
		ActivityController<WorklistActivity> controller = Robolectric.buildActivity(WorklistActivity.class).setup();
		shadowOf(controller.get()).clickMenuItem(R.id.sort);
		// The sort dialog opened before the recreate is shown again by the new activity, and
		// choosing from it must sort the new activity's list, not the destroyed one's.
		WorklistActivity activity = controller.recreate().get();
		idle();
		choose("Prioritet");
		waitForIds((ListView) page(activity, 2).getView().findViewById(android.R.id.list), 105, 106, 104);
	}

	@Test
	public void copyStartsWithoutTheOriginalsWork() throws Exception {
		// Order 104 gets a note, used time on item 7, a time log line and a signature, so the copy
		// can be checked to start without each of them.
		Workorder worked = sima24_.getWorkorder(104);
		worked.note = "Notat";
		worked.items.get(7).usedtime = 30;
		TimelogItem log = new TimelogItem();
		log.starttime = 20240603080000L;
		log.endtime = 20240603090000L;
		worked.timelog.add(log);
		worked.signature = new no.syromex.core.Signature();
		worked.signature.signedBy = "Kari";
		worked.signature.date = 20240603090000L;
		sima24_.saveWorkorder(worked);

		WorklistActivity activity = Robolectric.buildActivity(WorklistActivity.class).setup().get();
		ListView day = (ListView) page(activity, 2).getView().findViewById(android.R.id.list);
		waitForIds(day, 104, 106, 105);
		longClick(day, 0);
		choose("Kopier arbeidsordre");
		waitFor(() -> day.getAdapter().getCount() == 4);

		// The copy's row sits either just before or just after 104, so whichever of the first two
		// rows is not 104 is the copy.
		Workorder copy = sima24_.getWorkorder(ids(day).get(1) == 104 ? ids(day).get(0) : ids(day).get(1));
		assertTrue(copy.id != 104);
		assertTrue(copy.timelog.isEmpty());
		assertNull(copy.signature);
		assertEquals("", copy.note);
		assertEquals(0, copy.items.get(7).usedtime);
	}

	@Test
	public void nearbyTabListsOrdersAroundTheFix() throws Exception {
		// The nearby tab is page 0; after a fix close to the orders and a refresh, it lists 104
		// and 105.
		WorklistActivity activity = Robolectric.buildActivity(WorklistActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(0);
		idle();
		View nearby = page(activity, 0).getView();
		gpsFix(60.7950, 11.0700);
		nearby.findViewById(R.id.update_gps).performClick();
		waitForIds((ListView) nearby.findViewById(android.R.id.list), 104, 105);
	}

	// --- new order

	@Test
	public void newOrderWithCustomerProjectRoutineDatesPositionAndObject() throws Exception {
		// A registration is created first so that the object picker can return it later.
		Registrationtype type = new RegistrationManager().getRegistrationtypes()[0];
		int registration = sima24_.createRegistration(type);

		WorkorderActivity activity = Robolectric.buildActivity(WorkorderActivity.class).setup().get();
		View view = page(activity, 0).getView();
		ListView list = (ListView) view.findViewById(android.R.id.list);
		Button start = (Button) view.findViewById(R.id.button1);
		// Start stays disabled until customer, project and routine are all chosen.
		assertFalse(start.isEnabled());

		click(list, 0);
		pick(activity, "Statens vegvesen");
		assertEquals("Statens vegvesen", text(row(list, 0), R.id.value));
		click(list, 1);
		choose("Vedlikehold E6");
		click(list, 2);
		choose("Kontroll av kum");
		assertEquals("Kontroll av kum", text(row(list, 3), R.id.value));
		assertTrue(start.isEnabled());

		click(list, 7);
		// Calendar months count from 0, so month 5 is the sixth month. The row must show the same
		// text DateTimeHelper formats for that calendar.
		setDateTime(activity, 2024, 5, 20, 15);
		long latestEnd = DateTimeHelper.getDateTime(new GregorianCalendar(2024, 5, 20, 15, 0));
		assertEquals(DateTimeHelper.formatDateTime(latestEnd), text(row(list, 7), R.id.value));

		click(list, 8);
		Intent positionDialog = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(no.syromex.PositionDialog.class.getName(), positionDialog.getComponent().getClassName());
		GpsPosition position = new GpsPosition();
		position.latitude = 60.7960;
		position.longitude = 11.0710;
		// The position dialog's result is delivered by hand, with the startGpsPosition extra it
		// would return.
		shadowOf(activity).receiveResult(positionDialog, Activity.RESULT_OK, new Intent().putExtra("startGpsPosition", position));
		idle();

		click(list, 9);
		Intent objects = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RegistrationActivity.class.getName(), objects.getComponent().getClassName());
		assertTrue(objects.getBooleanExtra("selectmode", false));
		// The picked object comes back as featuertypeid and featureid extras, spelled as here.
		shadowOf(activity).receiveResult(objects, Activity.RESULT_OK, new Intent().putExtra("featuertypeid", 2).putExtra("featureid", registration));
		idle();
		assertEquals(String.valueOf(registration), text(row(list, 10), R.id.value));

		// Start saves the new order and opens it in another screen; the opened intent's featureid
		// is the new id, used to read the order back.
		start.performClick();
		waitFor(() -> activity.isFinishing());
		Intent opened = shadowOf(activity).getNextStartedActivity();
		Workorder created = sima24_.getWorkorder(opened.getIntExtra("featureid", 0));
		assertEquals(929, created.status.id);
		assertEquals(1, created.customer.id);
		assertEquals(1, created.project.id);
		assertEquals(11, created.workroutineId);
		assertEquals(8, created.items.size());
		assertEquals(60.7960, created.startPosition.latitude, 1e-9);
		assertEquals(registration, created.features.get(0).id);
		assertEquals(latestEnd, created.latestEndDate);
	}

	/** Picks a row of the feature picker on top (customers, routines) once its page has loaded. */
	private static void pick(FragmentActivity activity, final String entry) throws Exception {
		idle();
		final no.syromex.FeatureAlertDialogFragment picker = (no.syromex.FeatureAlertDialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(no.syromex.FeatureAlertDialogFragment.TAG);
		// The picker's AlertDialog may have no list of its own, in which case the first ListView
		// in its window is used.
		final ListView list = ((AlertDialog) picker.getDialog()).getListView() != null ? ((AlertDialog) picker.getDialog()).getListView()
				: findList(picker.getDialog().getWindow().getDecorView());
		laidOut(list); // drawn at once, with its loading row
		// Rows arrive in pages after a loading row, so the test waits until the entry has a
		// position.
		waitFor(() -> position(list, entry) >= 0);
		click(list, position(list, entry));
	}

	private static int position(ListView list, String entry) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Customers are matched by name and routines by work description; && binds before ||,
			// so each type is checked with its own field.
			if (item instanceof Customer && entry.equals(((Customer) item).name) || item instanceof Workroutine
					&& entry.equals(((Workroutine) item).workdescription))
				return i;
		}
		return -1;
	}

	private static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Turns the pickers of the date and time dialog on top and sets the value. */
	private static void setDateTime(FragmentActivity activity, int year, int month, int day, int hour) {
		idle();
		// The date and time picker lives in a dialog fragment tagged "datetimedialog".
		Dialog dialog = ((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("datetimedialog")).getDialog();
		no.syromex.widgets.DateTimePicker picker = (no.syromex.widgets.DateTimePicker) dialog.findViewById(R.id.DateTimePicker);
		picker.updateDate(year, month, day);
		picker.updateTime(hour, 0);
		dialog.findViewById(R.id.SetDateTime).performClick();
		idle();
	}

	@Test
	public void anotherCustomerClearsTheProjectAndResetClearsTheCustomer() throws Exception {
		WorkorderActivity activity = Robolectric.buildActivity(WorkorderActivity.class).setup().get();
		View view = page(activity, 0).getView();
		ListView list = (ListView) view.findViewById(android.R.id.list);
		click(list, 0);
		pick(activity, "Statens vegvesen");
		click(list, 1);
		choose("Vedlikehold E6");
		click(list, 2);
		choose("Kontroll av kum");
		assertTrue(view.findViewById(R.id.button1).isEnabled());

		// Choosing another customer empties the project row, and Start is disabled again.
		click(list, 0);
		pick(activity, "Hamar kommune");
		assertEquals("", text(row(list, 1), R.id.value));
		assertFalse(view.findViewById(R.id.button1).isEnabled());

		// Reopening the picker and pressing its positive button clears the customer both on screen
		// and on the fragment's feature.
		click(list, 0);
		idle();
		((AlertDialog) ((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(no.syromex.FeatureAlertDialogFragment.TAG)).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", text(row(list, 0), R.id.value));
		assertNull(((NewWorkorderFragment) page(activity, 0)).getFeature().customer);
	}

	// --- map

	private static GoogleMap mapOf(View view) {
		// getMapAsync answers through a callback. The one-element array lets the lambda store the
		// map, and idling runs the callback before the map is read.
		final GoogleMap[] map = new GoogleMap[1];
		((MapView) view.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
		idle();
		return map[0];
	}

	private static View mapPage(WorklistActivity activity) {
		((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
		idle();
		return page(activity, 1).getView();
	}

	@Test
	public void mapShowsTheDaysOrdersAndListsThoseWithoutPosition() throws Exception {
		WorklistActivity activity = Robolectric.buildActivity(WorklistActivity.class).setup().get();
		View view = mapPage(activity);
		GoogleMap map = mapOf(view);
		TextView without = (TextView) view.findViewById(R.id.workorders_without_position);
		// Two of the day's orders have positions and show as markers; the third has none and is
		// counted in the text.
		waitFor(() -> map.getMarkers().size() == 2 && without.getVisibility() == View.VISIBLE);
		assertEquals("1 arbeidsordre har ikke posisjon", without.getText().toString());

		// Marker order is not fixed, so the marker titled with the expected customer is chosen;
		// its info window opens order 104.
		Marker marker = map.getMarkers().get(0).getTitle().equals("Statens vegvesen") ? map.getMarkers().get(0) : map.getMarkers().get(1);
		map.performInfoWindowClick(marker);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(WorkorderActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(104, opened.getIntExtra("featureid", 0));

		without.performClick();
		Intent list = shadowOf(activity).getNextStartedActivity();
		WorkorderMapFragment.WorklistWithoutPositionActivity withoutPosition = Robolectric
				.buildActivity(WorkorderMapFragment.WorklistWithoutPositionActivity.class, list).setup().get();
		waitForIds((ListView) page(withoutPosition, 0).getView().findViewById(android.R.id.list), 106);
	}

	@Test
	public void mapShowsAnOrderFromItsDayOn() throws Exception {
		// Moving order 105 to the next day leaves one marker for today; the next-day button then
		// shows two, as 105 is shown from its day on.
		Workorder tomorrow = sima24_.getWorkorder(105);
		tomorrow.earliestStartDate = DateTimeHelper.getDateTime(inDays(1, 10));
		sima24_.saveWorkorder(tomorrow);

		WorklistActivity activity = Robolectric.buildActivity(WorklistActivity.class).setup().get();
		View view = mapPage(activity);
		GoogleMap map = mapOf(view);
		waitFor(() -> map.getMarkers().size() == 1 && view.findViewById(R.id.progressbar).getVisibility() == View.GONE);
		view.findViewById(R.id.next).performClick();
		waitFor(() -> map.getMarkers().size() == 2);
	}

	// --- working an order

	private static WorkorderActivity open(int id) {
		// The featureid extra selects which saved order the screen loads.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkorderActivity.class).putExtra("featureid", id);
		return Robolectric.buildActivity(WorkorderActivity.class, intent).setup().get();
	}

	@Test
	public void workAnOrderFromStartToFinish() throws Exception {
		WorkorderActivity activity = open(104);
		// Page 1 is where an order is worked.
		WorkorderFragment fragment = (WorkorderFragment) page(activity, 1);
		View view = fragment.getView();
		ListView list = (ListView) view.findViewById(android.R.id.list);
		Button startPause = (Button) view.findViewById(R.id.button1);
		Button finish = (Button) view.findViewById(R.id.button2);

		// Items cannot be edited before the order is started, and a toast says so.
		click(list, 2);
		assertEquals("Arbeidsordren må startes først", ShadowToast.getTextOfLatestToast());
		// Start sets status 936 and the actual start date; pause and continue swap the label.
		// Start and the resume each open a time log line, giving two.
		startPause.performClick();
		assertEquals(936, fragment.getFeature().status.id);
		assertTrue(fragment.getFeature().actualStartDate != 0);
		assertEquals("Pause", startPause.getText().toString());
		startPause.performClick();
		assertEquals("Fortsett", startPause.getText().toString());
		startPause.performClick();
		assertEquals("Pause", startPause.getText().toString());
		assertEquals(2, fragment.getFeature().timelog.size());

		// items: int, double, bool, string, list, list of two levels, address, used time
		click(list, 2);
		enter("3");
		click(list, 3);
		enter("1.5");
		// The bool item toggles on a click with no dialog, and is later saved as "1".
		click(list, 4);
		click(list, 5);
		enter("Sprukket lokk");
		click(list, 6);
		choose("Plast");
		click(list, 7);
		Intent listValue = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(no.syromex.RegistrationValueDialog.class.getName(), listValue.getComponent().getClassName());
		// The list value dialog returns a valueid, and the row then shows the description of value
		// id 12.
		shadowOf(activity).receiveResult(listValue, Activity.RESULT_OK, new Intent().putExtra("valueid", 12));
		idle();
		assertEquals("Sprekk", text(row(list, 7), R.id.description));
		click(list, 8);
		Dialog address = dialog();
		((EditText) address.findViewById(R.id.name)).setText("Kari Nordmann");
		((EditText) address.findViewById(R.id.streetname1)).setText("Storhamargata 5");
		((EditText) address.findViewById(R.id.postalcode)).setText("2317");
		((EditText) address.findViewById(R.id.town)).setText("Hamar");
		((AlertDialog) address).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Used time is set through a button on row 9 instead of a row click; 01:30 is saved as 1 ×
		// 60 + 30 = 90 minutes.
		row(list, 9).findViewById(R.id.usedtime).performClick();
		enter("01:30");

		click(list, 0);
		enter("Utført uten avvik");
		click(list, 10);
		Intent note = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(note, Activity.RESULT_OK, new Intent().putExtra("value", "Nøkkel hos vaktmester"));
		idle();

		finish.performClick();
		waitFor(() -> activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Workorder saved = sima24_.getWorkorder(104);
		assertEquals(937, saved.status.id);
		assertTrue(saved.actualEndDate != 0);
		assertEquals("Utført uten avvik", saved.comment);
		assertEquals("Nøkkel hos vaktmester", saved.note);
		String[] values = new String[8];
		// The eight item values in order: int, double, bool as "1", text, the chosen list entry as
		// "2", list value id "12", the encoded address, and "0" for the used-time item, whose
		// minutes are kept in usedtime.
		for (int i = 0; i < 8; i++)
			values[i] = saved.items.get(i).value;
		assertEquals(Arrays.asList("3", "1.5", "1", "Sprukket lokk", "2", "12", new no.syromex.core.Address("Kari Nordmann", "Storhamargata 5", "", "2317", "Hamar").encodeAddress(), "0"),
				Arrays.asList(values));
		assertEquals(90, saved.items.get(7).usedtime);
		assertEquals(2, saved.timelog.size());
		// Finishing closes the open time log line by giving it an end.
		assertTrue(saved.timelog.get(1).endtime != 0);
	}

	@Test
	public void finishingNeedsTheMandatoryItems() {
		WorkorderActivity activity = open(104);
		WorkorderFragment fragment = (WorkorderFragment) page(activity, 1);
		fragment.getView().findViewById(R.id.button1).performClick();
		// Finishing right after start fails because the mandatory items are empty. A message
		// dialog appears, the status stays 936, no end date is set and the screen stays open.
		fragment.getView().findViewById(R.id.button2).performClick();
		idle();

		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("messagedialog"));
		assertEquals(936, fragment.getFeature().status.id);
		assertEquals(0, fragment.getFeature().actualEndDate);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void timeLogSignaturePictureAndExtraRoutineAreSaved() throws Exception {
		WorkorderActivity activity = open(104);
		WorkorderFragment fragment = (WorkorderFragment) page(activity, 1);
		View view = fragment.getView();
		ListView list = (ListView) view.findViewById(android.R.id.list);
		view.findViewById(R.id.button1).performClick();
		view.findViewById(R.id.button1).performClick();

		// the time log: a comment on its line
		click(list, 11);
		Intent timelogIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		ActivityController<TimeLogActivity> timelogController = Robolectric.buildActivity(TimeLogActivity.class, timelogIntent).setup();
		TimeLogActivity timelog = timelogController.get();
		// Row 0 of the time log opens its editor.
		click((ListView) timelog.findViewById(R.id.timelog), 0);
		Intent editorIntent = shadowOf(timelog).getNextStartedActivityForResult().intent;
		TimeLogItemEditor editor = Robolectric.buildActivity(TimeLogItemEditor.class, editorIntent).setup().get();
		((EditText) editor.findViewById(R.id.comment)).setText("Kontroll");
		editor.onBackPressed();
		shadowOf(timelog).receiveResult(editorIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		// a rotation keeps the change
		timelog = timelogController.recreate().get();
		timelog.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(timelog).getResultCode());
		shadowOf(activity).receiveResult(timelogIntent, shadowOf(timelog).getResultCode(), shadowOf(timelog).getResultIntent());
		idle();

		// the signature
		click(list, 12);
		Intent signatureIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		CaptureSignature signature = Robolectric.buildActivity(CaptureSignature.class, signatureIntent).setup().get();
		((EditText) signature.findViewById(R.id.capture_signature_name)).setText("Kari Nordmann");
		View pad = signature.findViewById(R.id.capture_signature_pad);
		// A down and a move draw a stroke from (10, 10) to (60, 40), so the pad has something to
		// save.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		// The save button is found by its label text.
		button(signature.getWindow().getDecorView(), signature.getString(R.string.capture_signature_save)).performClick();
		shadowOf(activity).receiveResult(signatureIntent, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
		idle();
		assertEquals("Kari Nordmann", text(row(list, 12), R.id.description));

		// a picture
		view.findViewById(R.id.camera).performClick();
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// the camera writes the photo where the uri points: the app's pictures folder
		OutputStream out = new FileOutputStream(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()));
		// A small JPEG is written at the uri's file name, so the activity finds a real picture
		// when the result arrives; the result intent is null because the photo's place was given
		// in the request.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		idle();

		// an extra routine
		view.findViewById(R.id.add).performClick();
		// Adding a routine appends its items, raising the count from eight to nine.
		pick(activity, "Feiing av gang- og sykkelveg");
		assertEquals(9, ((WorkorderFragment) page(activity, 1)).getFeature().items.size());

		// Back saves the order and closes the screen.
		activity.onBackPressed();
		waitFor(() -> activity.isFinishing());
		Workorder saved = sima24_.getWorkorder(104);
		assertEquals("Kontroll", saved.timelog.get(0).comment);
		assertEquals("Kari Nordmann", saved.signature.signedBy);
		// The signature picture and the photo both get ids above 0 once stored.
		assertTrue(saved.signature.picture.id > 0);
		assertEquals(1, saved.pictures.size());
		assertTrue(saved.pictures.get(0).id > 0);
		assertEquals(9, saved.items.size());
		assertEquals("Feid lengde", saved.items.get(8).description);
	}

	private static Button button(View view, String label) {
		// Depth-first search for a Button whose text equals the label exactly; returns null when
		// none matches.
		if (view instanceof Button && ((Button) view).getText().toString().equals(label))
			return (Button) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), label);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	// --- nearby orders

	@Test
	public void nearbyOrdersOfAnOrder() throws Exception {
		WorkorderActivity activity = open(104);
		TextView nearby = (TextView) page(activity, 1).getView().findViewById(R.id.workorders_nearby);
		// The nearby count appears once a background search ends; one order, 105, is near 104.
		waitFor(() -> nearby.getVisibility() == View.VISIBLE);
		assertEquals("1 arbeidsordre er i nærheten", nearby.getText().toString());

		nearby.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		WorkorderFragment.NearbyWorklistActivity list = Robolectric.buildActivity(WorkorderFragment.NearbyWorklistActivity.class, intent).setup().get();
		waitForIds((ListView) page(list, 0).getView().findViewById(android.R.id.list), 105);
	}

	// --- timesheet from a finished order

	@Test
	public void finishedOrderPutsItsTimeLogIntoTheTimesheet() throws Exception {
		Workorder started = sima24_.getWorkorder(105);
		// The third value of that enum list becomes the status and a start date is set, so the
		// order can be finished without pressing start.
		started.status = sima24_.getEnumValues(19, 194)[2];
		started.actualStartDate = 20240605080000L;
		// Two log lines of 08:00–09:45 = 105 min and 10:00–10:30 = 30 min; these become the sheet
		// items' used times, and each item's externalId is the order id as text.
		started.timelog.add(timelog(20240605080000L, 20240605094500L, "Feiing"));
		started.timelog.add(timelog(20240605100000L, 20240605103000L, "Rydding"));
		sima24_.saveWorkorder(started);

		WorkorderActivity activity = open(105);
		page(activity, 1).getView().findViewById(R.id.button2).performClick();
		waitFor(() -> activity.isFinishing());

		// The timesheet is looked up by the day of the first log line.
		no.syromex.timesheet.Timesheet[] sheets = sima24_.getTimesheets(DateTimeHelper.getCalendar(20240605080000L).getTime());
		assertEquals(1, sheets.length);
		assertEquals(2, sheets[0].items.size());
		assertEquals(105, sheets[0].items.get(0).usedTime);
		assertEquals("Feiing", sheets[0].items.get(0).comment);
		assertEquals("105", sheets[0].items.get(0).externalId);
		assertEquals(30, sheets[0].items.get(1).usedTime);
	}

	private static TimelogItem timelog(long start, long end, String comment) {
		TimelogItem item = new TimelogItem();
		item.userid = 12;
		item.starttime = start;
		item.endtime = end;
		item.comment = comment;
		return item;
	}

	@Test
	public void orderWithoutTimeLogGivesOneItemFromStartToEnd() throws Exception {
		// Started two hours ago with no time log, finishing gives a single item of 120 minutes
		// spanning start to end.
		Calendar twoHoursAgo = Calendar.getInstance();
		twoHoursAgo.add(Calendar.HOUR_OF_DAY, -2);
		long start = DateTimeHelper.getDateTime(twoHoursAgo);
		Workorder started = sima24_.getWorkorder(105);
		started.status = sima24_.getEnumValues(19, 194)[2];
		started.actualStartDate = start;
		sima24_.saveWorkorder(started);

		WorkorderActivity activity = open(105);
		page(activity, 1).getView().findViewById(R.id.button2).performClick();
		waitFor(() -> activity.isFinishing());

		no.syromex.timesheet.Timesheet[] sheets = sima24_.getTimesheets(DateTimeHelper.getCalendar(start).getTime());
		assertEquals(1, sheets[0].items.size());
		assertEquals(120, sheets[0].items.get(0).usedTime);
		// With no log line to take a comment from, the item's comment is the order id in braces,
		// then the customer, then an address in brackets.
		assertEquals("{105} Hamar kommune,[Strandvegen]", sheets[0].items.get(0).comment);
	}
}
