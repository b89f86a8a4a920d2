/*
 * Exercises Sima24Activity's main window: synchronising from the toolbar and its visibility
 * outside synchronise mode. It also covers a refused synchronisation that asks for a login and
 * retries, the registration list's send button, background sending after an accepted work order,
 * and a media-key quick registration at the current GPS position. Most tests create a local change
 * with newLocalRegistration and drive the window through its menu, dialogs or key events. They
 * then wait for the toast that ends the background work and check that the project no longer
 * counts as locally modified.
 */
package no.syromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import no.syromex.core.FeatureQuery;
import no.syromex.core.FeatureRequest;
import no.syromex.workorder.WorklistFragment;

/** Main window: synchronise, send local changes, quick registration by a media key. */
@RunWith(RobolectricTestRunner.class)
public class MainWindowJobsTest {

	/**
	 * Created after Host.prepare in each setUp; it gives the tests the project state that the
	 * window reads.
	 */
	private ProjectManager projectManager_;

	@Before
	public void setUp() {
		Host.prepare();
		projectManager_ = new ProjectManager(RuntimeEnvironment.getApplication());
	}

	/**
	 * Adapts a BooleanSupplier to Host.waitFor's Callable; it is package-private so
	 * ErrorReportJobsTest can import it statically.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		Host.waitFor(condition::getAsBoolean);
	}

	private Sima24Activity mainWindow() {
		// The licence check runs during setup, so the started-activity queue already holds the
		// licence screen when the next line looks at it.
		Sima24Activity activity = Robolectric.buildActivity(Sima24Activity.class).setup().get();
		// the licence is refused: the main window asks for it first; the test goes on with the main window
		assertEquals(LicenceDialog.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		return activity;
	}

	/**
	 * Idling first lets the dialog fragment tagged "alertdialog" appear. The button whose text
	 * equals the label is clicked and the looper idled so its handler runs; if no button matches,
	 * an AssertionError names the label.
	 */
	private static void answer(Sima24Activity activity, String button) {
		shadowOf(Looper.getMainLooper()).idle();
		Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("alertdialog");
		AlertDialog alert = (AlertDialog) ((DialogFragment) dialog).getDialog();
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
			Button b = alert.getButton(which);
			if (b != null && b.getText().toString().equals(button)) {
				b.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no button " + button);
	}

	/**
	 * Saving a fresh registration of the first configured type marks the project locally modified,
	 * the state that each sending test expects to be cleared.
	 */
	private void newLocalRegistration() {
		Sima24Manager manager = new Sima24Manager();
		int id = manager.createRegistration(new RegistrationManager().getRegistrationtypes()[0]);
		manager.saveFeature2(manager.getFeature2(id));
		assertTrue(projectManager_.isLocallyModified());
	}

	@Test
	public void synchroniseFromTheToolbarSendsLocalChanges() throws Exception {
		projectManager_.login("", "ola", "veg2024");
		// the project is in synchronise mode (set by a licence with work orders or equipment)
		projectManager_.setSyncronizeMode();
		newLocalRegistration();
		Sima24Activity activity = mainWindow();

		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		// The same item is hidden when synchronise mode is not set, as
		// synchroniseIsHiddenOutsideSynchroniseMode checks.
		assertTrue(toolbar.getMenu().findItem(R.id.syncronize).isVisible());
		shadowOf(activity).clickMenuItem(R.id.syncronize);
		// The confirmation has to be answered with this button before the synchronisation starts.
		answer(activity, "Fortsett");

		waitFor(() -> "Synkronisering ok".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(projectManager_.isLocallyModified());
		// A successful synchronisation stores a non-empty sync time.
		assertTrue(projectManager_.getSyncTime().length() > 0);
	}

	@Test
	public void synchroniseIsHiddenOutsideSynchroniseMode() {
		Sima24Activity activity = mainWindow();

		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		assertFalse(toolbar.getMenu().findItem(R.id.syncronize).isVisible());
	}

	@Test
	public void synchroniseRefusedWithAnswer3AsksForLoginAndRetries() throws Exception {
		projectManager_.setSyncronizeMode();
		newLocalRegistration();
		// With the warning preference false no confirmation dialog appears, so the menu click
		// leads straight to the request and the login screen.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("username", "ola").putBoolean("show_warning_on_syncronization", false).commit();
		Sima24Activity activity = mainWindow();

		shadowOf(activity).clickMenuItem(R.id.syncronize);
		// peek leaves the intent queued, so the next line still gets it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(LoginDialog.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("changePasswordMode", false));

		LoginDialog dialog = Robolectric.buildActivity(LoginDialog.class, login).setup().get();
		((EditText) dialog.findViewById(R.id.password)).setText("veg2024");
		dialog.login(null);
		waitFor(dialog::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());

		// Returning RESULT_OK for the login intent is what makes the window retry the
		// synchronisation.
		shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
		waitFor(() -> "Synkronisering ok".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(projectManager_.isLocallyModified());
	}

	@Test
	public void sendButtonOfTheListSendsLocalChanges() throws Exception {
		projectManager_.login("", "ola", "veg2024");
		newLocalRegistration();
		Sima24Activity activity = mainWindow();
		RegistrationListDialog list = new RegistrationListDialog();
		// commitNow attaches the fragment at once, so getView is non-null on the next line.
		activity.getSupportFragmentManager().beginTransaction().add(R.id.activity_content, list).commitNow();
		Button send = (Button) list.getView().findViewById(R.id.send_to_server);
		// The button becomes enabled only after the list's background load has found unsent data.
		waitFor(send::isEnabled);

		send.performClick();
		answer(activity, "Fortsett");

		waitFor(() -> "Lagring til server ok".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(projectManager_.isLocallyModified());
	}

	@Test
	public void acceptedWorkorderIsSentInTheBackground() throws Exception {
		projectManager_.login("", "ola", "veg2024");
		newLocalRegistration();
		Sima24Activity activity = mainWindow();
		WorklistFragment worklist = new WorklistFragment();
		activity.getSupportFragmentManager().beginTransaction().add(R.id.activity_content, worklist).commitNow();

		worklist.getView().findViewById(R.id.inbox).performClick();
		Intent inbox = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Answering the inbox with RESULT_OK starts the background send; no confirmation dialog is
		// answered on this path.
		shadowOf(activity).receiveResult(inbox, Activity.RESULT_OK, null);

		waitFor(() -> "Lagring til server ok".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(projectManager_.isLocallyModified());
	}

	@Test
	public void mediaKeyCreatesQuickRegistrationAtThePosition() throws Exception {
		// One quick-registration button with id 2 is bound to KEYCODE_MEDIA_NEXT and stored before
		// the window starts, so the window reads the binding.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("qr_buttons_bluetooth", "[{\"id\":2,\"name\":\"Kum i betong\",\"keykode\":" + KeyEvent.KEYCODE_MEDIA_NEXT + "}]").commit();
		Sima24Activity activity = mainWindow();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(60.3945);
		fix.setLongitude(5.3201);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		// The simulated location is delivered on the main looper, hence the idle that follows.
		shadowOf((LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		// onKeyDown returns true when the window takes the key as a quick-registration key.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));

		FeatureQuery query = new FeatureQuery();
		FeatureRequest request = new FeatureRequest();
		request.typeId = Feature2Struct.TYPEID;
		// Filters on at51 = 2, the same number as the button id stored above.
		request.whereClause = "f.at51=2";
		query.featurerequests = new ArrayList<>();
		query.featurerequests.add(request);
		Feature2Struct[] found = new Sima24Manager().getRegistrations(query);
		assertEquals(1, found.length);
		assertEquals(1, found[0].attributes.get(0).value_int);
		assertEquals(60.3945, found[0].startPosition.latitude, 1e-6);
		assertNotNull(found[0].startRoadRef);
		assertEquals(5710, found[0].startRoadRef.roadno);
		assertEquals(500, found[0].startRoadRef.frommeter, 2);
	}
}
