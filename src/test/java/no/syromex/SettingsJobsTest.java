/*
 * Drives the app's settings screens under Robolectric and checks what each choice stores or
 * starts. Each test opens the Preferences activity, either on one fragment through open or through
 * the main window's drawer, and finds the PreferenceFragment it shows. It then taps rows, picks
 * list entries and types into text dialogs through click, choose and enter. Results are read from
 * the default SharedPreferences, from preference summaries, from started activities and services,
 * from toasts, and from requests_, which holds the URIs that network code asks of the recording
 * ProxySelector. setUp installs that selector and tearDown restores the previous one, so requests_
 * is static state that is cleared for each test.
 */
package no.syromex;

import static no.syromex.MainWindowJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatDelegate;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import no.syromex.registration.QuickRegistrationBluetoothDialog;
import no.syromex.tracking.ServerTrackingService;
import no.syromex.tracking.TrackingService;

/** Settings: every header and screen of Preferences, and what they start and store. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * Default preferences of the application: tests read what a screen stored here, and some seed
	 * values with commit before a screen or the main window reads them.
	 */
	private SharedPreferences prefs_;
	/**
	 * The selector that was in place before setUp; tearDown puts it back so the recording selector
	 * does not outlive the test.
	 */
	private ProxySelector proxySelector_;
	/** The URLs the app tried to reach (asked of the proxy selector before connecting). */
	static final List<String> requests_ = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Clears requests_ and installs a default ProxySelector that records each URI's string, then
	 * returns the selector it replaced. URL connections that consult the default selector call
	 * select before they connect, so the list holds every address tried even when the connection
	 * then fails.
	 */
	static ProxySelector recordRequests() {
		ProxySelector previous = ProxySelector.getDefault();
		requests_.clear();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// requests_ is a synchronized list because select runs on whatever thread opens
				// the connection, not only the test thread.
				requests_.add(uri.toString());
				// NO_PROXY lets the connection go direct, so the app's request behaves as it would
				// with no selector installed.
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			// Connection failures are not recorded here; the tests see them through the app's
			// toasts instead.
			@Override
			public void connectFailed(URI uri, SocketAddress address, java.io.IOException e) {
			}
		});
		return previous;
	}

	@Before
	public void setUp() {
		Host.prepare();
		prefs_ = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		proxySelector_ = recordRequests();
	}

	@After
	public void tearDown() {
		ProxySelector.setDefault(proxySelector_);
	}

	/**
	 * Names the fragment class in EXTRA_SHOW_FRAGMENT and sets EXTRA_NO_HEADERS, so the activity
	 * opens straight on that screen without the header list; setup runs create, start and resume.
	 */
	private static Preferences open(Class<? extends PreferenceFragment> fragment) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Preferences.class);
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
		intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		return Robolectric.buildActivity(Preferences.class, intent).setup().get();
	}

	/**
	 * Idles the main looper first so that pending fragment transactions, such as those from a
	 * header click or switchToHeader, have been committed; it then returns the first
	 * PreferenceFragment found, or fails the test if there is none.
	 */
	private static PreferenceFragment fragment(Preferences activity) {
		shadowOf(Looper.getMainLooper()).idle();
		for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
			if (f instanceof PreferenceFragment)
				return (PreferenceFragment) f;
		}
		throw new AssertionError("no settings screen");
	}

	/** Taps the preference's row in the screen's list. */
	private static void click(PreferenceFragment fragment, String key) {
		// A key that is missing from the screen gives null here, and the identity search below
		// then finds no row and ends in the "not shown" error.
		Preference preference = fragment.findPreference(key);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows of a preference list are the Preference objects themselves, so identity picks
			// out the right row.
			if (adapter.getItem(i) == preference) {
				// performItemClick goes through the list's item-click listener, the same path as a
				// tap, which is how a preference opens its dialog or fires its click handler.
				list.performItemClick(null, i, adapter.getItemId(i));
				// Idling runs whatever the click posted, so a dialog is already showing when the
				// next helper looks for it.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("not shown: " + key);
	}

	/** Taps the entries of the open list dialog with these texts, then its OK button if it has one. */
	private static void choose(String... texts) {
		// The latest dialog is the one that the preceding click opened.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		for (String text : texts) {
			int i = 0;
			// Matches entries by their display text, for example "Stor" or "På". In a multi-choice
			// list each click toggles one entry, so choose("Europaveg", "Fylkesveg") ticks two
			// boxes.
			while (!list.getAdapter().getItem(i).toString().equals(text))
				i++;
			list.performItemClick(null, i, i);
		}
		// A single-choice list dialog closes and stores on the item click itself, so no OK press
		// happens. A multi-choice dialog stays open and only stores its ticks when the positive
		// button is pressed.
		if (dialog.isShowing() && dialog.getButton(Dialog.BUTTON_POSITIVE) != null)
			dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the EditTextPreference's dialog, replaces the text of its EditText, and confirms with
	 * the positive button, which is when the preference saves the text.
	 */
	private static void enter(PreferenceFragment fragment, String key, String text) {
		click(fragment, key);
		((EditTextPreference) fragment.findPreference(key)).getEditText().setText(text);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String summary(PreferenceFragment fragment, String key) {
		// Returns null rather than "null" when the screen sets no summary;
		// aboutAsksTheLicenceServerForAnUnknownLicenceNumber relies on this.
		CharSequence summary = fragment.findPreference(key).getSummary();
		return summary == null ? null : summary.toString();
	}

	@Test
	public void everyHeaderShownFromTheDrawerOpensItsScreen() {
		Sima24Activity main = Robolectric.buildActivity(Sima24Activity.class).setup().get();
		// Discards the activity that the main window starts on its own, so the next started
		// activity read is the one the drawer item opens.
		shadowOf(main).getNextStartedActivity();
		NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
		// Selecting the settings item starts Preferences; the captured intent is reused below to
		// build one fresh activity per header.
		main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_settings));
		Intent settings = shadowOf(main).getNextStartedActivity();
		// Built from the drawer's intent, so the activity shows its header list.
		Preferences headers = Robolectric.buildActivity(Preferences.class, settings).setup().get();

		// with the licence refused: no road, registration or tracking header; no developer header in a release build
		ListView list = headers.getListView();
		// Header titles are read with the activity's resources because a header can hold its title
		// as a resource id rather than as text.
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((PreferenceActivity.Header) list.getAdapter().getItem(i)).getTitle(headers.getResources()).toString());
		assertEquals(java.util.Arrays.asList("Generelt", "Bilder", "Avansert", "Om"), titles);

		for (int i = 0; i < titles.size(); i++) {
			// Each pass builds a new activity, so every click starts from the header list rather
			// than from the screen the previous pass opened.
			headers = Robolectric.buildActivity(Preferences.class, settings).setup().get();
			list = headers.getListView();
			list.performItemClick(null, i, i);
			PreferenceFragment screen = fragment(headers);
			// Header.fragment holds a class name, which is compared with the class of the fragment
			// actually shown; the count check below proves that the screen is not empty.
			assertEquals(((PreferenceActivity.Header) list.getAdapter().getItem(i)).fragment, screen.getClass().getName());
			assertTrue(screen.getPreferenceScreen().getPreferenceCount() > 0);
		}
	}

	@Test
	public void generalStoresChoicesAndAppliesNightMode() {
		Preferences activity = open(Preferences.GeneralPreferenceFragment.class);
		PreferenceFragment general = fragment(activity);

		click(general, Preferences.COORDINATE_SYSTEM);
		choose("WGS-84 / UTM sone 33N");
		// The list stores the entry's value while the summary shows its label: the chosen label
		// "WGS-84 / UTM sone 33N" is stored as "UTM_33".
		assertEquals("UTM_33", prefs_.getString(Preferences.COORDINATE_SYSTEM, null));
		assertEquals("WGS-84 / UTM sone 33N", summary(general, Preferences.COORDINATE_SYSTEM));

		click(general, Preferences.FONTSIZE);
		choose("Stor");
		assertEquals("LARGE", prefs_.getString(Preferences.FONTSIZE, null));

		click(general, Preferences.NIGHTMODE);
		choose("På");
		// The night-mode choice takes effect at once as AppCompatDelegate's process-wide default,
		// not only as a stored string.
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

		// the live position interval needs the work-order licence
		assertNull(fragment(activity).findPreference(Preferences.TRACK_POSITION));
	}

	@Test
	public void gpsDeviceIsChosenInBluetoothDialog() {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		// Marks the device as bonded so that the Bluetooth dialog has a device to list.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
		Preferences activity = open(Preferences.GeneralPreferenceFragment.class);

		click(fragment(activity), Preferences.GPS_DEVICE);
		// The GPS device row starts the BluetoothDialog activity instead of showing a dialog on
		// the screen.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		BluetoothDialog dialog = Robolectric.buildActivity(BluetoothDialog.class, intent).setup().get();
		ListView devices = (ListView) dialog.findViewById(R.id.bluetooth_dialog_devices);
		// One bonded device gives two rows, and the device sits at position 1, which the click
		// below picks.
		assertEquals(2, devices.getAdapter().getCount());
		devices.performItemClick(null, 1, 1);

		// Picking the device finishes the dialog, stores its address and switches on the Bluetooth
		// GPS flag.
		assertTrue(dialog.isFinishing());
		assertEquals("00:11:22:33:44:55", prefs_.getString(Preferences.GPS_DEVICE, null));
		assertTrue(prefs_.getBoolean(Preferences.USE_BLUETOOTH_GPS, false));
	}

	@Test
	public void liveIntervalStartsLivePositionWithTheMainWindowAlsoWhileALogTrackRuns() {
		// Committed synchronously so that the main window built below reads the 30 interval on its
		// first start.
		prefs_.edit().putString(Preferences.TRACK_POSITION, "30").commit();
		// A created TrackingService stands for a log track already running while the main window
		// starts; the finally block destroys it so that it does not carry into other tests.
		ServiceController<TrackingService> log = Robolectric.buildService(TrackingService.class).create();
		try {
			Sima24Activity main = Robolectric.buildActivity(Sima24Activity.class).setup().get();

			List<String> started = new ArrayList<>();
			// Drains the started services in order until getNextStartedService returns null, so a
			// live-position start is found even if other services were started first.
			for (Intent service; (service = shadowOf(main).getNextStartedService()) != null; )
				started.add(service.getComponent().getClassName());
			assertTrue(started.contains(ServerTrackingService.class.getName()));
		} finally {
			log.destroy();
		}
	}

	@Test
	public void livePositionLevelIsPickedFromAListAndStartsRestartsAndStopsTheService() throws Exception {
		// the entry shows only with the work-order licence: the test begins behind that check
		Preferences activity = open(Preferences.GeneralPreferenceFragment.class);
		// The static field hasWorkorder_ is set through reflection, and setBoolean gets a null
		// target because the field is static. switchToHeader then rebuilds the fragment so that it
		// reads the flag and adds the live-position entry.
		Field hasWorkorder = Preferences.class.getDeclaredField("hasWorkorder_");
		hasWorkorder.setAccessible(true);
		hasWorkorder.setBoolean(null, true);
		activity.switchToHeader(Preferences.GeneralPreferenceFragment.class.getName(), null);
		PreferenceFragment general = fragment(activity);

		click(general, Preferences.TRACK_POSITION);
		choose("5 min");
		assertEquals("5 min", summary(general, Preferences.TRACK_POSITION));
		// The activity can start other services first; the loop skips them until it reaches
		// ServerTrackingService.
		Intent started = shadowOf(activity).getNextStartedService();
		while (!started.getComponent().getClassName().equals(ServerTrackingService.class.getName()))
			started = shadowOf(activity).getNextStartedService();
		// Builds the service from the captured intent and delivers onStartCommand with flags 0 and
		// startId 1, after which its foreground notification can be read.
		ServiceController<ServerTrackingService> serviceController = Robolectric.buildService(ServerTrackingService.class, started).create().startCommand(0, 1);
		try {
			ServerTrackingService service = serviceController.get();
			assertEquals("Sanntidsposisjon er på (5 min)", text(shadowOf(service).getLastForegroundNotification()));

			// Later choices reach the running service: "10 min" rewrites the notification text,
			// and "Av" makes the service stop itself.
			click(general, Preferences.TRACK_POSITION);
			choose("10 min");
			assertEquals("Sanntidsposisjon er på (10 min)", text(shadowOf(service).getLastForegroundNotification()));

			click(general, Preferences.TRACK_POSITION);
			choose("Av");
			assertTrue(shadowOf(service).isStoppedBySelf());
		} finally {
			serviceController.destroy();
		}
	}

	/**
	 * Reads the notification's content text from its extras under EXTRA_TEXT.
	 */
	private static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void roadSettingsAreAppliedWhenTheMainWindowResumes() {
		Preferences activity = open(Preferences.RoadrefPreferenceFragment.class);
		PreferenceFragment road = fragment(activity);

		click(road, Preferences.DATABASE);
		// The chosen entry "Vestland" is stored as a database name, which the main window later
		// reports as "vestland.db".
		choose("Vestland");
		click(road, Preferences.ROADFILTER);
		choose("Europaveg", "Fylkesveg");
		// The multi-choice summary joins the stored codes of the ticked entries with a comma:
		// Europaveg and Fylkesveg give "E,F".
		assertEquals("E,F", summary(road, Preferences.ROADFILTER));
		enter(road, Preferences.SEARCHDISTANCE, "75");
		assertEquals("75", summary(road, Preferences.SEARCHDISTANCE));
		click(road, Preferences.ROADREF_DATABASE_ADMIN);
		// The database-administration row starts the DatabaseAdministation activity rather than a
		// dialog.
		assertEquals(DatabaseAdministation.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		PreferenceFragment registration = fragment(open(Preferences.RegistrationPreferenceFragment.class));
		enter(registration, Preferences.SEARCHDISTANCE_EQUIPMENT, "150");
		assertEquals("150", summary(registration, Preferences.SEARCHDISTANCE_EQUIPMENT));
		// The test never sets the cluster zoom level, yet the summary shows 18, the value in
		// effect without a choice.
		assertEquals("18", summary(registration, Preferences.CLUSTER_ZOOM_LEVEL));

		RoadrefManager roadrefManager = RoadrefManager.getInstance();
		// Resets the shared singleton's filter so that the asserts below can only pass if resuming
		// the main window read the stored choices again.
		roadrefManager.setRoadFilter("");
		// setup runs the main window through onResume, which is where the stored road settings are
		// handed to RoadrefManager.
		Robolectric.buildActivity(Sima24Activity.class).setup();
		assertEquals("vestland.db", roadrefManager.getDatabase());
		assertEquals("E,F", roadrefManager.getRoadFilter());
		assertEquals(75, roadrefManager.getSearchDistance());
		assertEquals(150, roadrefManager.getSearchDistanceEquipment());
	}

	@Test
	public void picturesShowTheMaximumSize() {
		PreferenceFragment pictures = fragment(open(Preferences.PicturesPreferenceFragment.class));

		enter(pictures, Preferences.MAX_PICTURE_SIZE, "1600");
		assertEquals("1600", summary(pictures, Preferences.MAX_PICTURE_SIZE));
	}

	@Test
	public void trackingModeShowsItsOwnCategory() {
		PreferenceFragment tracking = fragment(open(Preferences.TrackingPreferenceFragment.class));
		// In interval mode the interval entry is present and the distance entry is absent.
		assertNotNull(tracking.findPreference(Preferences.TRACKING_MODE_INTERVAL));
		assertNull(tracking.findPreference(Preferences.TRACKING_MODE_DISTANCE));

		click(tracking, Preferences.TRACKING_MODE);
		// Choosing "Avstand" stores "DISTANCE" and rebuilds the screen, so the interval entry is
		// removed and the distance entry appears.
		choose("Avstand");

		assertEquals("DISTANCE", prefs_.getString(Preferences.TRACKING_MODE, null));
		assertNull(tracking.findPreference(Preferences.TRACKING_MODE_INTERVAL));
		assertNotNull(tracking.findPreference(Preferences.TRACKING_DISTANCE));
	}

	@Test
	public void reactivateAndReleaseAreRefusedByTheLicenceServer() throws Exception {
		Preferences activity = open(Preferences.AdvancedPreferenceFragment.class);
		PreferenceFragment advanced = fragment(activity);
		// fetching the configuration needs the tracking, registration or equipment licence
		assertNull(advanced.findPreference(Preferences.GET_CONFIGURATION));

		click(advanced, Preferences.REACTIVATE_LICENCE);
		// The outcome arrives after the click returns, so the test waits for a toast before
		// reading it.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Fikk ikke kontakt med lisensserveren"));
		// The address in requests_ shows that the app did try the licence server, even though no
		// answer came.
		assertTrue(requests_.contains("https://localhost/licence/reactivate"));

		// Clearing the toast makes the second wait end only on the toast from the release attempt.
		ShadowToast.reset();
		click(advanced, Preferences.RELEASE_LICENCE);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Fikk ikke kontakt med lisensserveren"));
		assertTrue(requests_.contains("https://localhost/licence/release"));
		// A failed release leaves the settings activity open.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void fetchConfigurationReplacesTheLocalOneAndFailsSignedOut() throws Exception {
		// the entry shows only with the tracking, registration or equipment licence: its action is started as it does
		Preferences activity = open(Preferences.AdvancedPreferenceFragment.class);
		// The private getConfiguration is called through reflection because its row is hidden
		// without a licence.
		Method getConfiguration = Preferences.class.getDeclaredMethod("getConfiguration");
		getConfiguration.setAccessible(true);
		getConfiguration.invoke(activity);
		// The first call is made while signed out and ends in the error toast.
		waitFor(() -> "Feil ved henting av oppsett".equals(ShadowToast.getTextOfLatestToast()));

		ProjectManager projectManager = new ProjectManager(activity);
		projectManager.login("", "ola", "veg2024");
		// After signing in, the seeded server configuration gets "0" for timesheet/activate while
		// the local value still reads "1".
		Sima24Store.seed().optJSONObject("configuration").optJSONObject("timesheet").put("activate", "0");
		assertEquals("1", projectManager.getConfigurationValue("timesheet", "activate", "1"));
		getConfiguration.invoke(activity);
		// The second fetch succeeds and replaces the local value, so the same lookup now returns
		// "0".
		waitFor(() -> "0".equals(projectManager.getConfigurationValue("timesheet", "activate", "1")));
	}

	@Test
	public void releaseWithUnsentChangesAndAnswer3AsksForLogin() throws Exception {
		Sima24Manager manager = new Sima24Manager();
		// Creating and saving a registration leaves unsent local changes, which switch the release
		// summary to its "modified" text.
		manager.saveFeature2(manager.getFeature2(manager.createRegistration(new RegistrationManager().getRegistrationtypes()[0])));
		Preferences activity = open(Preferences.AdvancedPreferenceFragment.class);
		PreferenceFragment advanced = fragment(activity);
		assertEquals(activity.getString(R.string.release_licence_summary_modified), summary(advanced, Preferences.RELEASE_LICENCE));

		click(advanced, Preferences.RELEASE_LICENCE);

		// The login screen is started later than the click, so the test waits until a
		// started-for-result activity is queued.
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(LoginDialog.class.getName(), login.getComponent().getClassName());
		// The login opens in change-password mode, and the release address is never requested
		// before the login.
		assertTrue(login.getBooleanExtra("changePasswordMode", false));
		assertFalse(requests_.contains("https://localhost/licence/release"));
	}

	@Test
	public void deviceReportIsPostedAndAFailureIsShown() throws Exception {
		Preferences activity = open(Preferences.AdvancedPreferenceFragment.class);
		click(fragment(activity), Preferences.SEND_REPORT);
		// The report row shows a confirmation dialog fragment tagged "messagedialog"; pressing its
		// positive button sends the report.
		DialogFragment confirm = (DialogFragment) activity.getFragmentManager().findFragmentByTag("messagedialog");
		((AlertDialog) confirm.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

		waitFor(() -> "Feil ved sending av rapport".equals(ShadowToast.getTextOfLatestToast()));
		// The report address appears in requests_ even though sending failed.
		assertTrue(requests_.contains("https://licensing.example/lisens/devicereport/"));
	}

	@Test
	public void mediaKeysAreMappedToQuickButtons() {
		Preferences activity = open(Preferences.DeveloperPreferenceFragment.class);
		click(fragment(activity), Preferences.QR_MEDIA_BUTTONS);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(QuickRegistrationBluetoothDialog.class.getName(), intent.getComponent().getClassName());
		// a key kept for a button that is no longer there is dropped
		prefs_.edit().putString("qr_buttons_bluetooth", "[{\"id\":5,\"name\":\"Sluk\",\"keykode\":" + KeyEvent.KEYCODE_MEDIA_PLAY + "}]").commit();

		org.robolectric.android.controller.ActivityController<QuickRegistrationBluetoothDialog> dialog =
				Robolectric.buildActivity(QuickRegistrationBluetoothDialog.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ListView buttons = (ListView) dialog.get().findViewById(android.R.id.list);
		// Three rows are shown. Below, the spinner in the third row (index 2) is set to its third
		// entry, and pausing the dialog stores the mapping.
		assertEquals(3, buttons.getAdapter().getCount());
		Spinner key = (Spinner) buttons.getChildAt(2).findViewById(R.id.value);
		key.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		dialog.pause();

		// Only the button still present is stored, with the media-next key code; the entry seeded
		// for id 5 is gone.
		assertEquals("[{\"id\":2,\"name\":\"Kum i betong\",\"keykode\":" + KeyEvent.KEYCODE_MEDIA_NEXT + "}]",
				prefs_.getString("qr_buttons_bluetooth", null));
	}

	@Test
	public void aboutShowsVersionLicenceNumberAndExpiry() throws Exception {
		// A 16-character code is seeded, and the About screen shows it in dashed groups of four:
		// "0123-4567-89AB-CDEF".
		prefs_.edit().putString("licencecode", "0123456789ABCDEF").commit();
		Sima24Activity main = Robolectric.buildActivity(Sima24Activity.class).setup().get();
		// Discards the activity that the main window starts by itself, so the next one read is the
		// About screen.
		shadowOf(main).getNextStartedActivity();
		NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
		main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_about));
		Intent about = shadowOf(main).getNextStartedActivity();

		PreferenceFragment fragment = fragment(Robolectric.buildActivity(Preferences.class, about).setup().get());

		assertEquals("Versjon 1.0", summary(fragment, Preferences.VERSION));
		assertEquals("0123-4567-89AB-CDEF", summary(fragment, Preferences.LICENCENUMBER));
		// no valid licence: no expiry date of its own
		assertEquals("01.01.1970", summary(fragment, Preferences.EXPIRATION));
	}

	@Test
	public void aboutAsksTheLicenceServerForAnUnknownLicenceNumber() throws Exception {
		PreferenceFragment fragment = fragment(open(Preferences.AboutPreferenceFragment.class));

		// With no licence code stored, the About screen asks the licence server for one, and the
		// summary stays null when no answer arrives.
		waitFor(() -> requests_.contains("https://localhost/licence/licencenumber"));
		assertNull(summary(fragment, Preferences.LICENCENUMBER));
	}
}
