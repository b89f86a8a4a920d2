/*
 * Launcher activity that decides which screen to show first. onCreate builds the error reporter
 * and the project and licence managers, clears the download and external cache directories, sets
 * default preferences, and then starts the licence dialog if the licence is invalid. Otherwise
 * startSima24 runs the chain: the privacy policy screen until accepted, then either the main
 * window directly or the login dialog first. Each dialog returns to onActivityResult, which
 * matches its request code and either moves on to the next step or finishes.
 */
package no.syromex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.File;

import no.syromex.Utils.Utils;

public class Sima extends Activity {
    private ProjectManager projectManager_;
    private LicenceManager licenceManager_;

    /**
     * Compared with the licence's modules value in startSima24, not used as a request code; a
     * licence whose modules equals 24 goes straight to the main window without logging in.
     */
    private static final int LICENCE_NAVIGATOR = 24;
    /**
     * Request codes given to startActivityForResult and matched again in onActivityResult to tell
     * which screen returned.
     */
    private static final int CHECK_LICENCE = Utils.getNextInt();
	private static final int CHECK_LOGIN = Utils.getNextInt();
	private static final int MAIN_WINDOW = Utils.getNextInt();
	private static final int DIALOG_PRIVACYPOLICY = Utils.getNextInt();

    @Override
	protected void onCreate(Bundle savedInstanceState) {			
		super.onCreate(savedInstanceState);

        ErrorReporter.getInstance(this.getApplicationContext());

        projectManager_ = new ProjectManager(this);
        licenceManager_ = new LicenceManager(this);

        // Runs before any dialog opens, so both directories are emptied every time this activity
        // is created.
        deleteFiles();
        this.setDefaultValues();
        if (!licenceManager_.isLicenceValid()) {
            startLicenceDialog();
       } else
			startSima24();
	}

    protected void setDefaultValues() {
        Preferences.setDefaultValues(this);
    }

    private void startLicenceDialog() {
    	Intent launch = new Intent(this, LicenceDialog.class);
		startActivityForResult(launch, CHECK_LICENCE);		
	}
	
	private void startLoginDialog() {
    	Intent launch = new Intent(this, LoginDialog.class);
		startActivityForResult(launch, CHECK_LOGIN);		
	}

	private void startPrivacyPolicyDialog() {
		Intent launch = new Intent(this, PrivacyPolicyActivity.class);
		startActivityForResult(launch,DIALOG_PRIVACYPOLICY);
	}

	private void startMainWindow() {
    	Intent launch = new Intent(this, Sima24Activity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(launch,MAIN_WINDOW);
		// Closing the launcher right after starting the main window removes it from the back
		// stack.
		finish();
	}

	// naa lisens er akseptert, gaa til main vinduet
	private void startSima24() {
		// A missing preference reads as false, so the privacy policy screen comes first until that
		// flag has been stored as true.
		if (PreferenceManager.getDefaultSharedPreferences(Sima.this).getBoolean("privacyPolicyAccepted",false)) {
			if (licenceManager_.getLicence().modules == Sima.LICENCE_NAVIGATOR) // har kun navigator
				startMainWindow();
			else
				startLoginDialog();
		}
		else
			startPrivacyPolicyDialog();
	}

	protected void deleteFiles() {
        File nextFile;
        File dir = Utils.getDownloadDirectory(this);

        if(dir!=null){
            // Only the direct entries of the directory are deleted; File.delete returns false and
            // leaves a subdirectory that still has contents.
            String[] files = dir.list(null);

            for(int i=0;i<files.length;i++){
                String fileName = files[i];
                nextFile = new File(dir+"/"+fileName);
                nextFile.delete();
            }
        }

        dir = this.getExternalCacheDir();

        if(dir!=null){
            String[] cacheFiles = dir.list(null);
            for(int i=0;i<cacheFiles.length;i++){
                String fileName = cacheFiles[i];
                nextFile = new File(dir+"/"+fileName);
                nextFile.delete();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        
        // The licence dialog's result code is ignored; validity is checked again through
        // licenceManager_, and an invalid licence closes the app.
        if (requestCode == CHECK_LICENCE) {
        	// sjekk at lisens er gyldig
            if (!licenceManager_.isLicenceValid())
            	finish();
            else
            	startSima24();
        }
        else if (requestCode == CHECK_LOGIN) {
            // sjekk at man er logget paa
            if ((resultCode == RESULT_OK) && projectManager_.isLoggedIn())
    			startMainWindow();
    		else
    			finish();
        }
		else if (requestCode == DIALOG_PRIVACYPOLICY) {
			// Only RESULT_OK continues; startSima24 then reads the preference again, so the policy
			// screen appears again if the flag was not saved.
			if ((resultCode == RESULT_OK)) {
				startSima24();
			}
			else {
				finish();
			}
		}
    	else
    		finish();
    }
}
