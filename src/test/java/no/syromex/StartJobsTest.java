/*
 * Drives the start-up flow under Robolectric: the launch activity, the licence dialog's code and
 * email input, the privacy policy screen, the login dialog and the main window with what a refused
 * licence leaves in it. Each test builds the activity it needs and acts through its views or
 * public handlers. It then checks the default SharedPreferences, started activities, result codes,
 * toasts and shown dialog fragments. Work that completes later is awaited by passing a Callable to
 * Host.waitFor, and dialog text is read by walking the view tree with texts.
 */
package no.syromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import no.syromex.Utils.Utils;

/** Jobs 1-7 and 12: the start, the licence, the privacy policy, the login and the main window. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * The application context, used for files, managers and system services; it is set fresh for
     * each test after Host.prepare.
     */
    private Context context_;
    private SharedPreferences prefs_;

    @Before
    public void setUp() {
        Host.prepare();
        context_ = RuntimeEnvironment.getApplication();
        prefs_ = PreferenceManager.getDefaultSharedPreferences(context_);
    }

    @Test
    public void launchClearsOldFilesSetsDefaultsAndEndsWhenTheLicenceDialogIsLeft() throws Exception {
        // One file in the download directory and one in the external cache are created before
        // launch, so the test can see the launch delete both.
        File download = new File(Utils.getDownloadDirectory(context_), "old.apk");
        File cached = new File(context_.getExternalCacheDir(), "old.jpg");
        assertTrue(download.createNewFile() && cached.createNewFile());

        ActivityController<Sima> sima = Robolectric.buildActivity(Sima.class).setup();

        assertFalse(download.exists() || cached.exists());
        // Launching writes the default tracking mode "INTERVAL".
        assertEquals("INTERVAL", prefs_.getString("tracking_mode", null));
        Intent started = shadowOf(sima.get()).getNextStartedActivity();
        assertEquals(LicenceDialog.class.getName(), started.getComponent().getClassName());

        LicenceDialog dialog = Robolectric.buildActivity(LicenceDialog.class, started).setup().get();
        // Back in the licence dialog sets its result code, which receiveResult hands to the launch
        // activity as a return would; the launch activity then finishes.
        dialog.onBackPressed();
        shadowOf(sima.get()).receiveResult(started, shadowOf(dialog).getResultCode(), null);
        assertTrue(sima.get().isFinishing());
    }

    @Test
    public void licenceCodeIsRefusedWithItsReasonAndNothingMakesItValid() throws Exception {
        LicenceDialog dialog = Robolectric.buildActivity(LicenceDialog.class).setup().get();
        EditText code = dialog.findViewById(R.id.licenceno);
        // Typing one character at a time makes the field's formatting run on each insert:
        // "0123abcd4567ef89" becomes "0123-ABCD-4567-EF89".
        type(code, "0123abcd4567ef89");
        assertEquals("0123-ABCD-4567-EF89", code.getText().toString());
        Button activate = dialog.findViewById(R.id.activate);
        assertTrue(activate.isEnabled());

        activate.performClick();
        // The refusal is shown in a message dialog, and its text must not be empty.
        String message = waitForMessage(dialog);

        assertTrue(message, message.length() > 0);
        assertFalse(dialog.isFinishing());
        assertFalse(new LicenceManager(context_).isLicenceValid());
        // The code is stored without its dashes even though the licence is not valid.
        assertEquals("0123ABCD4567EF89", prefs_.getString("licencecode", ""));
    }

    @Test
    public void licenceCodeInputTakesHexGroupsAndEnablesActivateAtSixteen() {
        LicenceDialog dialog = Robolectric.buildActivity(LicenceDialog.class).setup().get();
        EditText code = dialog.findViewById(R.id.licenceno);
        Button activate = dialog.findViewById(R.id.activate);

        type(code, "12g4");
        // The non-hex 'g' is dropped, so "12g4" becomes "124".
        assertEquals("124", code.getText().toString());
        code.setText("");
        type(code, "1234");
        // A dash is appended as soon as a group of four is complete.
        assertEquals("1234-", code.getText().toString());
        type(code, "5678ABCD123");
        assertEquals("1234-5678-ABCD-123", code.getText().toString());
        assertFalse(activate.isEnabled());
        // After 15 digits the activate button is off. Of "45", only "4" is taken, because it is
        // the 16th digit; the "5" is refused and the button is enabled.
        type(code, "45");
        assertEquals("1234-5678-ABCD-1234", code.getText().toString());
        assertTrue(activate.isEnabled());

        ((android.widget.RadioButton) dialog.findViewById(R.id.choice_email)).setChecked(true);
        // Switching to email input clears the field; the shorter address below keeps activate off
        // and the full one enables it.
        assertEquals("", code.getText().toString());
        code.setText("ola@veg");
        assertFalse(activate.isEnabled());
        code.setText("ola@vegvesen.no");
        assertTrue(activate.isEnabled());
    }

    @Test
    public void emailActivationIsRefusedToo() throws Exception {
        LicenceDialog dialog = Robolectric.buildActivity(LicenceDialog.class).setup().get();
        ((android.widget.RadioButton) dialog.findViewById(R.id.choice_email)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.licenceno)).setText("ola@vegvesen.no");
        dialog.findViewById(R.id.activate).performClick();

        assertTrue(waitForMessage(dialog).length() > 0);
        assertFalse(new LicenceManager(context_).isLicenceValid());
    }

    @Test
    public void privacyPolicyAcceptDeclineAndShow() {
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        policy.onShowPrivacyPolicy(null);
        // Showing the policy starts an ACTION_VIEW intent with the URL from resources.
        Intent view = shadowOf(policy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(context_.getString(R.string.privacy_policy_url), view.getDataString());

        policy.onDecline(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(policy).getResultCode());
        // Declining returns RESULT_CANCELED and leaves the accepted flag unset; a new activity is
        // built for the accept case so that its result code starts fresh.
        assertFalse(prefs_.getBoolean("privacyPolicyAccepted", false));

        policy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        policy.onAccept(null);
        assertEquals(Activity.RESULT_OK, shadowOf(policy).getResultCode());
        assertTrue(policy.isFinishing());
        assertTrue(prefs_.getBoolean("privacyPolicyAccepted", false));
    }

    @Test
    public void loginSavesTheUserAndPasswordAndShowsThemNextTime() throws Exception {
        final LoginDialog login = Robolectric.buildActivity(LoginDialog.class).setup().get();
        TextView message = login.findViewById(R.id.message);
        login.login(null);
        // An empty user name is caught before any request, so the message is already set when
        // login returns.
        assertEquals("Skriv inn brukernavn", message.getText().toString());

        ((EditText) login.findViewById(R.id.username)).setText("ola");
        ((EditText) login.findViewById(R.id.password)).setText("feil");
        login.login(null);
        // The wrong-password answer arrives later, so the test waits until the message view
        // becomes visible.
        Host.waitFor(visible(message));
        assertEquals("Feil brukernavn eller passord.", message.getText().toString());

        ((EditText) login.findViewById(R.id.password)).setText("veg2024");
        ((CheckBox) login.findViewById(R.id.savepassword)).setChecked(true);
        login.login(null);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(new ProjectManager(context_).isLoggedIn());
        // The password is stored under the key "pasword", and what is stored there differs from
        // the plain text.
        assertNotEquals("veg2024", prefs_.getString("pasword", ""));

        // A new dialog fills in the saved user name and password because the save-password box was
        // checked.
        LoginDialog again = Robolectric.buildActivity(LoginDialog.class).setup().get();
        assertEquals("ola", ((EditText) again.findViewById(R.id.username)).getText().toString());
        assertEquals("veg2024", ((EditText) again.findViewById(R.id.password)).getText().toString());

        Intent changePassword = new Intent(context_, LoginDialog.class).putExtra("changePasswordMode", true);
        // In change-password mode the user name is locked, the password is empty and the message
        // shows the failed-login text.
        LoginDialog change = Robolectric.buildActivity(LoginDialog.class, changePassword).setup().get();
        assertFalse(change.findViewById(R.id.username).isEnabled());
        assertEquals("", ((EditText) change.findViewById(R.id.password)).getText().toString());
        assertEquals("Innlogging feilet", ((TextView) change.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void aNewUserIsOfferedToSendTheLocalChangesFirst() throws Exception {
        new ProjectManager(context_).login("", "ola", "veg2024");
        Sima24Manager manager = new Sima24Manager();
        // The first user's saved registration leaves local changes in place before a different
        // user logs in.
        manager.saveFeature2(manager.getFeature2(manager.createRegistration(new RegistrationManager().getRegistrationtypes()[0])));

        LoginDialog login = Robolectric.buildActivity(LoginDialog.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("kari");
        ((EditText) login.findViewById(R.id.password)).setText("brøyting");
        login.login(null);
        AlertDialog offer = (AlertDialog) waitForDialog(login).getDialog();
        assertTrue(texts(offer.getWindow().getDecorView()).contains("Før bytte av bruker"));

        // Accepting the offer sends the changes first; after the save toast nothing is left marked
        // as locally modified.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Lagring til server ok".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(new ProjectManager(context_).isLocallyModified());
    }

    @Test
    public void mainWindowShowsWhatTheRefusedLicenceAllowsAndBackTwiceLeaves() throws Exception {
        new ProjectManager(context_).login("", "ola", "veg2024");
        Sima24Activity main = Robolectric.buildActivity(Sima24Activity.class).setup().get();

        assertNotNull(main.findViewById(R.id.toolbar));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.nav_settings).isVisible());
        assertTrue(drawer.findItem(R.id.nav_about).isVisible());
        // With the licence refused, the timesheet and search items are hidden and the bottom
        // navigation has no items.
        assertFalse(drawer.findItem(R.id.nav_timesheet).isVisible());
        assertFalse(drawer.findItem(R.id.nav_search).isVisible());
        assertEquals("Prosjekt", drawer.findItem(R.id.nav_project).getTitle().toString());
        assertEquals(0, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu().size());
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Ola Nordmann", ((TextView) header.findViewById(R.id.username)).getText().toString());
        assertEquals("Sist oppdatert: ", ((TextView) header.findViewById(R.id.synctime)).getText().toString());
        // The main window also starts the licence dialog.
        assertEquals(LicenceDialog.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.onBackPressed();
        // The first back press only shows the toast; the second one finishes the window.
        assertFalse(main.isFinishing());
        assertEquals("Trykk igjen for å avslutte", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void gpsOffIsPromptedAndYesOpensTheLocationSettings() {
        // GPS is switched off before the main window is built, so the main window's check finds it
        // off.
        shadowOf((LocationManager) context_.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Sima24Activity main = Robolectric.buildActivity(Sima24Activity.class).setup().get();
        // Discards the licence dialog start so that the next started activity read is the one from
        // the prompt.
        shadowOf(main).getNextStartedActivity();

        AlertDialog prompt = (AlertDialog) waitForDialog(main).getDialog();
        assertTrue(texts(prompt.getWindow().getDecorView()).contains("GPS er avslått"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the button's handler, which opens the location source settings.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    // as a user types: one character at a time
    private static void type(EditText field, String text) {
        // Inserting at the selection end passes each character through the field's text watchers
        // as a keystroke would, whereas setText would apply the whole text at once.
        for (char c : text.toCharArray())
            field.getText().insert(field.getSelectionEnd(), String.valueOf(c));
    }

    // what the user sees of the message dialog the activity shows
    private static String waitForMessage(FragmentActivity activity) throws Exception {
        DialogFragment shown = waitForDialog(activity);
        return texts(shown.getDialog().getWindow().getDecorView());
    }

    private static DialogFragment waitForDialog(final FragmentActivity activity) {
        // A one-element array lets the anonymous Callable hand its result out, since captured
        // locals must be final.
        final DialogFragment[] shown = new DialogFragment[1];
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The fragment tagged "progressdialog" is skipped so that the wait ends on the
                // message or prompt itself, and a fragment whose dialog is still null is not
                // counted; if several match, the last one found is returned.
                for (Fragment f : activity.getSupportFragmentManager().getFragments())
                    if (f instanceof DialogFragment && !"progressdialog".equals(f.getTag()) && ((DialogFragment) f).getDialog() != null)
                        shown[0] = (DialogFragment) f;
                return shown[0] != null;
            }
        });
        return shown[0];
    }

    /**
     * Builds a condition for Host.waitFor that holds once the view is VISIBLE.
     */
    private static Callable<Boolean> visible(final View view) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE;
            }
        };
    }

    /**
     * Walks the view tree depth first and appends each TextView's text followed by a newline;
     * buttons are TextViews, so their labels are included, and the tests match with contains.
     */
    static String texts(View view) {
        StringBuilder s = new StringBuilder();
        if (view instanceof TextView)
            s.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                s.append(texts(((ViewGroup) view).getChildAt(i)));
        return s.toString();
    }
}
