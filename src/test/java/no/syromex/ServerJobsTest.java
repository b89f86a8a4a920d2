/*
 * Tests the jobs that talk to outside servers. The servers are started by OutsideServers before
 * each test and stopped after it. The tests cover a refused licence activation by e-mail, a
 * refused trial licence, an error-report file delivered at start-up and then deleted, the device
 * report sent from the advanced preferences, and a program update downloaded and handed to the
 * installer. Server replies arrive asynchronously, so every outcome is polled with waitFor. Report
 * counts are taken before each action, so reports left by earlier tests do not matter.
 */
package no.syromex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import no.syromex.Utils.Utils;

/**
 * The jobs that reach a server outside the app, against its stand-in (stubs/servers): the licence
 * server refuses, the report receivers keep the reports, the program update offers version 2.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	private Application app_;

	/**
	 * The host is prepared before the servers start. The servers are stopped in the reverse order
	 * in tearDown.
	 */
	@Before
	public void setUp() throws Exception {
		Host.prepare();
		app_ = RuntimeEnvironment.getApplication();
		OutsideServers.start();
	}

	@After
	public void tearDown() throws Exception {
		OutsideServers.stop();
		Host.newProcess();
	}

	@Test
	public void theLicenceServerRefusesTheActivation() throws Exception {
		LicenceDialog dialog = startLicenceDialog();
		dialog.findViewById(R.id.choice_email).performClick();
		((TextView) dialog.findViewById(R.id.licenceno)).setText("ola@vegvesen.example");
		dialog.findViewById(R.id.activate).performClick();

		waitForDialog("Lisenskoden eller e-postadressen er ikke registrert.");
		// After a refusal, the licence dialog stays open, and no licence becomes valid.
		assertFalse(dialog.isFinishing());
		assertFalse(new LicenceManager(app_).isLicenceValid());
	}

	@Test
	public void theLicenceServerRefusesATrialLicence() throws Exception {
		LicenceDialog dialog = startLicenceDialog();
		dialog.findViewById(R.id.createtestlicence).performClick();
		// The trial button starts CreateTestlicenceActivity for a result. That activity is then
		// built from the exact intent that was started.
		Intent started = shadowOf(dialog).getNextStartedActivityForResult().intent;
		final CreateTestlicenceActivity trial = Robolectric.buildActivity(CreateTestlicenceActivity.class, started).setup().get();

		final TextView message = (TextView) trial.findViewById(R.id.testlicence_message);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return message.getText().toString().equals("Fikk ingen prøvelisens. Denne enheten har allerede hatt en prøvelisens.");
			}
		});
		clickButtonWithText(trial, "Lukk");
		assertTrue(trial.isFinishing());
		// The trial's result code is passed back to the licence dialog, which must stay open
		// afterwards.
		shadowOf(dialog).receiveResult(started, shadowOf(trial).getResultCode(), null);
		assertFalse(dialog.isFinishing());
	}

	@Test
	public void anErrorReportLeftByACrashIsDeliveredAtTheNextStartAndDeleted() throws Exception {
		Host.newProcess(); // a new process: the reporter is made anew at the start
		// The project folder may not exist yet, so it is created before the log is written.
		File folder = new File(new ProjectManager(app_).getProjectPath());
		folder.mkdirs();
		final File report = new File(folder, ".error.log");
		try (FileWriter out = new FileWriter(report)) {
			out.write("Stack:\n------\njava.lang.IllegalStateException: kum 17 mangler\n");
		}
		// The count is taken first, so only the report sent by this start-up is checked.
		int before = OutsideServers.reports("errorreport").length;

		Robolectric.buildActivity(Sima.class).setup();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !report.exists();
			}
		});
		File[] reports = OutsideServers.reports("errorreport");
		// The newest report is taken as the last entry. It must carry the whole log text in its
		// content field.
		assertEquals(before + 1, reports.length);
		assertTrue(read(reports[reports.length - 1]).contains("content=Stack:\n------\njava.lang.IllegalStateException: kum 17 mangler\n"));
	}

	@Test
	public void theDeviceReportIsDelivered() throws Exception {
		Intent intent = new Intent(app_, Preferences.class);
		// Opens Preferences straight at the advanced fragment, with no header list.
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, Preferences.AdvancedPreferenceFragment.class.getName());
		intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		Preferences preferences = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) preferences.getFragmentManager().getFragments().get(0);
		Preference sendReport = fragment.findPreference(Preferences.SEND_REPORT);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		// Preference clicks go through the list, so the test finds the row whose item is the
		// send-report preference and clicks that row.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == sendReport)
				list.performItemClick(null, i, i);
		// Idling shows the confirmation dialog. The count is taken before the dialog is confirmed.
		shadowOf(Looper.getMainLooper()).idle();
		final int before = OutsideServers.reports("devicereport").length;
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return OutsideServers.reports("devicereport").length == before + 1;
			}
		});
		// Reports are indexed from 0, so the new one sits at index before.
		String body = read(OutsideServers.reports("devicereport")[before]);
		assertTrue(body.contains("devicename=robolectric"));
		assertTrue(body.contains("Enhetsid    : 5e1d7a24c0ffee42\n"));
		shadowOf(Looper.getMainLooper()).idle();
		// After the looper is idled, no toast has been shown for a successful send.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theNewerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		Sima24Activity main = Robolectric.buildActivity(Sima24Activity.class).setup().get();
		clickPositive(waitForDialog("Vil du laste ned ny versjon av Sima24?"));
		// The second dialog appears only after the download has finished. Its confirmation starts
		// the install.
		clickPositive(waitForDialog("Fullfør installasjonen av programmet og start Sima24 på nytt."));

		File program = new File(Utils.getDownloadDirectory(app_), "Sima24.apk");
		assertArrayEquals(OutsideServers.PROGRAM, Files.readAllBytes(program.toPath()));
		Intent install;
		// Other activities may have been started first, so the loop skips them until it finds the
		// install intent.
		do
			install = shadowOf(main).getNextStartedActivity();
		while (!Intent.ACTION_INSTALL_PACKAGE.equals(install.getAction()));
		assertEquals(Uri.parse("content://no.syromex.fdv.provider/download/Sima24.apk"), install.getData());
		// The apk is handed over as a content URI, with read permission granted to the installer.
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	private LicenceDialog startLicenceDialog() {
		// Sima starts LicenceDialog for a result, and the dialog is then built from that same
		// intent.
		Sima sima = Robolectric.buildActivity(Sima.class).setup().get();
		Intent started = shadowOf(sima).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(LicenceDialog.class, started).setup().get();
	}

	/**
	 * Clicks the first view whose text matches. get(0) throws if no view matches.
	 */
	private static void clickButtonWithText(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/**
	 * The update dialogs are support-library AlertDialogs, unlike the framework one confirmed in
	 * the device report test. Idling afterwards runs the work started by the click.
	 */
	private static void clickPositive(Dialog dialog) {
		((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls until the latest dialog is showing and its message equals text exactly, then returns
	 * that dialog.
	 */
	private static Dialog waitForDialog(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				if (d == null || !d.isShowing())
					return false;
				TextView message = (TextView) d.findViewById(android.R.id.message);
				return message != null && text.equals(message.getText().toString());
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Delegates to Host.waitFor, so that anonymous Callables can be passed in.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		Host.waitFor(condition);
	}

	/**
	 * Reports are read as UTF-8 so that Norwegian letters compare correctly.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
