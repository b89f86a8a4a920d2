/*
 * Tests road databases. DatabaseAdministation lists the installed and available databases,
 * downloads one and deletes one, and the main activity shows no prompt about road databases at
 * start-up. Clicks open dialogs and start work through the main looper, so the looper is idled
 * after each click, and list contents are polled with waitFor.
 */
package no.syromex;

import static no.syromex.MainWindowJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Road databases: the start-up prompt and DatabaseAdministation. */
@RunWith(RobolectricTestRunner.class)
public class RoadDatabaseJobsTest {

	@Before
	public void setUp() {
		Host.prepare();
	}

	/**
	 * Builds the text a user sees for row i. It combines the database name with the second text
	 * line of a freshly made row view.
	 */
	private static String row(ListView list, int i) {
		Databaseinfo database = (Databaseinfo) list.getAdapter().getItem(i);
		TextView version = (TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text2);
		return database.name + ": " + version.getText();
	}

	/**
	 * Clicks row i, idles so the action dialog shows, then finds the action by its label in the
	 * dialog's list and clicks it. The final idle lets the chosen action start its work.
	 */
	private static void chooseAction(ListView list, int i, String action) {
		list.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView actions = dialog.getListView();
		int k = 0;
		while (!actions.getAdapter().getItem(k).toString().equals(action))
			k++;
		actions.performItemClick(null, k, k);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void databasesAreListedDownloadedAndDeleted() throws Exception {
		DatabaseAdministation activity = Robolectric.buildActivity(DatabaseAdministation.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.database_admin_list);
		// The list fills asynchronously, so the test polls until both databases are listed.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Vestland: Versjon 20240301 installert", row(list, 0));
		// An installed database shows its version as installed. A database that is not installed
		// shows the version available for download.
		assertEquals("Rogaland: Ikke installert, versjon 20240515 tilgjengelig", row(list, 1));

		chooseAction(list, 1, "Last ned");
		waitFor(() -> "Rogaland er lastet ned.".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> list.getAdapter().getCount() == 2 && row(list, 1).equals("Rogaland: Versjon 20240515 installert"));
		// After a finished download, the progress bar stays at 100.
		assertEquals(100, ((android.widget.ProgressBar) activity.findViewById(R.id.database_admin_progress)).getProgress());

		chooseAction(list, 0, "Slett");
		// After the delete, Rogaland moves to the first row. In both states, the installed
		// database is listed first.
		waitFor(() -> list.getAdapter().getCount() == 2 && row(list, 0).startsWith("Rogaland"));
		assertEquals("Vestland: Ikke installert, versjon 20240301 tilgjengelig", row(list, 1));
		// The manager confirms that only the downloaded file remains installed.
		Databaseinfo[] installed = RoadrefManager.getInstance().getDatabases();
		assertEquals(1, installed.length);
		assertEquals("rogaland.db", installed[0].filename);
	}

	@Test
	public void noDownloadPromptAtStartWithoutTheRoadLicence() {
		// Removes the one installed database so that no road database is present at start-up.
		RoadrefManager.getInstance().deleteDatabase("Vestland");
		assertEquals(0, RoadrefManager.getInstance().getDatabases().length);

		Sima24Activity activity = Robolectric.buildActivity(Sima24Activity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// Every shown dialog fragment is checked for a message that mentions road databases. If no
		// dialog fragment is shown, the loop checks nothing and the test passes.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof DialogFragment) {
				Dialog dialog = ((DialogFragment) f).getDialog();
				TextView message = (TextView) dialog.findViewById(android.R.id.message);
				assertFalse(message.getText().toString().contains("vegbaser"));
			}
		}
	}
}
