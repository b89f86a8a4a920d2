/*
 * Checks that ErrorReporter writes a report file into the project directory, either from the main
 * thread's uncaught-exception handler or from a direct makeErrorReport call. It also checks that
 * starting the Sima activity posts the report to the report address. setUp resets the reporter
 * through Host.newProcess, empties the project directory, stores a username for the report header
 * and routes requests through SettingsJobsTest's recorder. tearDown puts the previous proxy
 * selector and handler back so later tests are not affected.
 */
package no.syromex;

import static no.syromex.MainWindowJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.io.File;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Error reports: written on a crash or on request, uploaded at the next start, kept while that fails. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportJobsTest {

	private static final String REPORT_URL = "https://errors.vendor.example/lisens/errorreport/";
	private ProxySelector proxySelector_;
	private File projectDir_;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Host.newProcess();
		projectDir_ = new File(new ProjectManager(RuntimeEnvironment.getApplication()).getProjectPath());
		// Reports left by earlier tests would be read by report() and would take the indexes that
		// the numbered-file test expects.
		for (File old : projectDir_.listFiles())
			old.delete();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("username", "ola").commit();
		proxySelector_ = SettingsJobsTest.recordRequests();
	}

	@After
	public void tearDown() throws Exception {
		ProxySelector.setDefault(proxySelector_);
		Host.newProcess();
	}

	private String report() throws Exception {
		File file = new File(projectDir_, ".error.log");
		assertTrue(file.exists());
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void crashWritesReportThatIsKeptWhileUploadFails() throws Exception {
		Robolectric.buildActivity(Sima.class).setup();

		SimaException cause = new SimaException(7, SimaException.type_t.NETWORK, "Ingen forbindelse", "timeout", "sync.cpp", 42);
		// Calling the installed handler directly keeps the test thread alive while the report is
		// written; the activity start above is what installed it.
		Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new IllegalStateException("Feil i kartet", cause));

		String report = report();
		assertTrue(report.contains("User     : ola"));
		// This is the same device id that Host.prepare stored as ANDROID_ID.
		assertTrue(report.contains("Deviceid : 5e1d7a24c0ffee42"));
		assertTrue(report.contains("Licence  : NO_APPLICATION, 0"));
		assertTrue(report.contains("Total Internal memory"));
		assertTrue(report.contains("java.lang.IllegalStateException: Feil i kartet"));
		assertTrue(report.contains("Cause:\n------\nSimaException:\n\tMessage: Ingen forbindelse"));
		assertTrue(report.contains("\tFile: sync.cpp\n\tLine: 42"));
		waitFor(() -> SettingsJobsTest.requests_.contains(REPORT_URL));

		// the next start tries the upload again; the server does not answer, the report stays
		Host.newProcess();
		// Cleared so that the next wait can only be met by the second start's upload attempt.
		SettingsJobsTest.requests_.clear();
		Robolectric.buildActivity(Sima.class).setup();
		waitFor(() -> SettingsJobsTest.requests_.contains(REPORT_URL));
		assertEquals(report, report());
	}

	@Test
	public void makeErrorReportAddsAReportNextToTheFirst() throws Exception {
		Robolectric.buildActivity(Sima.class).setup();

		ErrorReporter.makeErrorReport(new SimaException("Lagring feilet"));
		assertTrue(report().contains("SimaException:\n\tMessage: Lagring feilet\n"));
		// each next report gets a file of its own, past the highest index whatever the listing order
		for (int i = 1; i <= 5; i++) {
			ErrorReporter.makeErrorReport(new SimaException("Lagring feilet " + i));
			String next = new String(Files.readAllBytes(new File(projectDir_, ".error.log." + i).toPath()), StandardCharsets.UTF_8);
			assertTrue(next.contains("Message: Lagring feilet " + i + "\n"));
			// Splitting on the header label gives two pieces when it occurs once, so each numbered
			// file holds exactly one report and none was appended to another.
			assertEquals(1, next.split("Deviceid : ").length - 1);
		}
	}
}
