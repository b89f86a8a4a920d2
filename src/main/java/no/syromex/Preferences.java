/*
 * Provides the settings screen: a header-based preference activity whose headers open nested
 * preference fragments, filtered by licence flags and a develop-mode resource. Summaries stay in
 * step with stored values through one shared change listener, which each fragment attaches with
 * bindPreferenceSummaryToValue and fires once as it is created. Licence reactivation and release,
 * configuration download and device reports run off the main thread in ServerLoader instances
 * keyed by loader ids. A progress dialog is shown before each of these runs and removed in
 * onLoadFinished. Static flags set in onCreate are read by the fragments, and a restart flag set
 * by preference changes or loader results makes back navigation relaunch the main activity.
 */
package no.syromex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.AsyncTaskLoader;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.List;

import no.syromex.Utils.DeviceReporter;
import no.syromex.Utils.Utils;
import no.syromex.gps.LocationService;
import no.syromex.registration.QuickRegistrationBluetoothDialog;
import no.syromex.roadref.RoadrefFragment;
import no.syromex.tracking.ServerTrackingService;
import no.syromex.tracking.TrackingService;

/**
 * Implements loader callbacks for its own four server operations; the About fragment has a
 * separate set for its licence-number lookup.
 */
public class Preferences extends AppCompatPreferenceActivity implements LoaderManager.LoaderCallbacks<AsyncResult<Boolean>> {
	
	/**
	 * Header names; onBuildHeaders looks up the same names as literal strings rather than through
	 * these constants, so a rename must change both places.
	 */
	static public final String HEADER_ROADREF = "header_roadref";
	static public final String HEADER_GENERAL = "header_general";
	static public final String HEADER_REGISTRATION = "header_registration";
	static public final String HEADER_PICTURES = "header_pictures";
	static public final String HEADER_TRACKING = "header_tracking";
	static public final String HEADER_DEVELOPER = "header_developer";
	static public final String HEADER_ABOUT = "header_about";

	static public final String PROGRAM_CATEGORY = "category_program";
	static public final String ROADREF_SCREEN = "category_roadref";
	static public final String TRACKING_SCREEN = "category_tracking";
	static public final String DEVELOPER_SCREEN = "category_developer";

	/**
	 * These keys are passed to findPreference and compared in listeners, so each must equal a key
	 * in the preference XML; a mismatch makes findPreference return null.
	 */
	static public final String CATEGORY_SERVER = "category_server";
	static public final String CLUSTER_GRID_SIZE = "cluster_grid_size";
	static public final String CLUSTER_ZOOM_LEVEL = "cluster_zoom_level";
	static public final String COORDINATE_SYSTEM = "coordinatesystem";
	static public final String COORDINATE_SYSTEM_LARGE_FONT = "coordinatesystem_large_font";
	static public final String DATABASE = "database";
	static public final String EXPIRATION = "expiration";
	static public final String FONTSIZE = "fontsize";
	static public final String GET_CONFIGURATION = "getconfiguration";
	static public final String GPS_DEVICE = "gpsdevice";
	static public final String KEEP_GPS_ACTIVE = "keep_gps_active";
	static public final String KEEP_LOCAL_PICTURES = "keep_local_pictures";
	static public final String KEEP_SCREEN_ON = "keep_screen_on";
	static public final String LICENCENUMBER = "licencenumber";
	static public final String LOCAL_STORAGE_IN_NAVIGATOR = "local_storage_in_navigator";
	static public final String MAX_PICTURE_SIZE = "max_picture_size";
	static public final String NIGHTMODE = "nightmode";
	static public final String QR_MEDIA_BUTTONS = "qr_media_buttons";
	static public final String REACTIVATE_LICENCE = "reactivate";
	static public final String RELEASE_LICENCE = "release_licence";
	static public final String ROADFILTER = "roadfilter";
	static public final String ROADREF_DATABASE_ADMIN = "roadref_database_admin";
	static public final String SEARCHDISTANCE = "searchdistance";
	static public final String SEARCHDISTANCE_EQUIPMENT = "searchdistance_equipment";
	static public final String SEND_REPORT = "send_report";
	static public final String SHOW_POSITION_IN_EXTERNAL_MAP = "show_position_in_external_map";
	static public final String SHOW_WARNING_ON_SYNCRONIZATION = "show_warning_on_syncronization";
	static public final String TRACKING_DISTANCE = "tracking_distance";
	static public final String TRACKING_DURING_STOP = "track_during_stop";
	static public final String TRACKING_FILTER_DISTANCE = "tracking_filter_distance";
	static public final String TRACKING_INTERVAL = "tracking_interval";
	static public final String TRACKING_INTERVAL_AND_DISTANCE = "tracking_interval_and_distance";
	static public final String TRACKING_MODE = "tracking_mode";
	static public final String TRACKING_MODE_DISTANCE = "tracking_mode_distance";
	static public final String TRACKING_MODE_INTERVAL = "tracking_mode_interval";
	static public final String TRACKING_STOP_INTERVAL = "tracking_stop_interval";
	static public final String TRACK_POSITION = "track_position";
	static public final String USE_BLUETOOTH_GPS = "use_bluetooth_gps";
	static public final String USE_DARK_THEME = "use_dark_theme";
	static public final String USE_LARGE_BUTTONS = "use_large_buttons";
	static public final String VERSION = "version";
	static public final String WRITE_DATE_ON_PICTURE = "write_date_on_picture";
	static public final String WRITE_ROADREF_ON_PICTURE = "write_roadref_on_picture";

	/**
	 * Request code for the login activity that is opened when a release needs a new login;
	 * onActivityResult matches on it.
	 */
	static private final int LOGIN_RESULT = Utils.getNextInt();
	/**
	 * Static, so it outlives this instance: once set after a licence release, any Preferences
	 * activity finishes as soon as it starts.
	 */
	static private boolean exitActivity_ = false;
	/**
	 * Set when a change needs the main activity rebuilt; saved in the instance state and checked
	 * in onBackPressed.
	 */
	static private boolean restartActivity_;
	/**
	 * Summary text for the release-licence entry, chosen in onCreate by whether the project has
	 * local modifications; the summary listener reads it for that key.
	 */
	static private String releaseLicenceText_;
	/**
	 * True only when none of licence flags 4, 2 and 1 is enabled; the advanced fragment then
	 * removes the configuration entry.
	 */
	static private boolean isNavigator_;
	/**
	 * True when licence flag 128 is enabled; the general fragment keeps the track position entry
	 * only then.
	 */
	static private boolean hasWorkorder_;
	
	/**
	* A preference value change listener that updates the preference's summary
	* to reflect its new value.
	*/
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// The value is a Boolean for checkboxes and a String otherwise, as
			// bindPreferenceSummaryToValue and the framework pass them; toString turns Booleans
			// into "true" or "false".
			String stringValue = value.toString();
			// Tested before the ListPreference branch; for multi-select lists only the road filter
			// key does anything, pushing the value into RoadrefManager and showing the filter it
			// reports, or "Av" when it has none.
			if (preference instanceof ListPreferenceMultiSelect) {
				if (preference.getKey().equals(Preferences.ROADFILTER)) {
					RoadrefManager roadrefManager = RoadrefManager.getInstance();
					roadrefManager.setRoadFilter(stringValue);
					preference.setSummary(roadrefManager.hasRoadFilter() ? roadrefManager.getRoadFilter(): "Av");
				}
			}
			else if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference)preference;
				// findIndexOfValue returns -1 when the stored value is not among the entry values,
				// and the summary is then cleared to null. Example: font sizes are stored as enum
				// names, so a stored "LARGE" finds the index of LARGE and shows "Stor".
				int index = listPreference.findIndexOfValue(stringValue);
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
			}
			else {
				// With no Bluetooth adapter or an empty value the summary stays "Intern";
				// otherwise the value is treated as a device address, shown as is, and replaced by
				// the device name when getRemoteDevice returns a device.
				if (preference.getKey().equals(GPS_DEVICE)) {
					String summary = "Intern";
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					if (adapter != null && !stringValue.isEmpty()) {
						summary = stringValue;
						BluetoothDevice device = adapter.getRemoteDevice(stringValue);
						if (device != null)
							summary = device.getName();
					}
					preference.setSummary(summary);
				}
				else
				if (preference.getKey().equals(TRACKING_INTERVAL)) {
					preference.setSummary(String.format("%s sekund", stringValue));
				}
				else
				if (preference.getKey().equals(TRACKING_DISTANCE)) {
					preference.setSummary(String.format("%s meter", stringValue));
				}
				else
				if (preference.getKey().equals(TRACKING_FILTER_DISTANCE)) {
					preference.setSummary(String.format("%s meter", stringValue));
				}
				else
				if (preference.getKey().equals(TRACKING_STOP_INTERVAL)) {
					preference.setSummary(String.format("%s sekund", stringValue));
				}
				else
				if (preference.getKey().equals(RELEASE_LICENCE)) {
					preference.setSummary(releaseLicenceText_);
				}
				else
					preference.setSummary(stringValue);
			}
			// Returning true lets the framework store the new value.
			return true;
		}
	};
	
	private LicenceManager licenceManager_;
	private ProjectManager projectManager_;
	/**
	 * Used by dismissDialog to post the removal of the progress dialog.
	 */
	private final Handler handler_ = new Handler();
	/**
	 * Set while bound to LocationService; cleared on disconnect and in onStop.
	 */
	private LocationService locationService_ = null;
	/**
	 * True only if bindService succeeded in onStart; onStop unbinds only then.
	 */
	private boolean isBound_ = false;
	/**
	 * Loader ids for the four server operations. Each run ends with destroyLoader, so a later
	 * initLoader with the same id starts a fresh load instead of returning the finished one.
	 */
	private final int LOADER_REACTIVATE_LICENCE = 1;
	private final int LOADER_RELEASE_LICENCE = 2;
	private final int LOADER_GET_CONFIGURATION = 3;
	private final int LOADER_SEND_REPORT = 4;
	
	/**
	* Sets the default values of all preference screens, once.
	* @param	context the context whose default shared preferences are used
	*/
	public static void setDefaultValues(Context context) {
		// The whole block is skipped once the default preferences hold true under this key.
		if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("_has_set_default_values", false)) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Carries the dark-theme checkbox over into nightmode before the XML defaults run; it
			// must come first because setDefaultValues would otherwise fill the missing nightmode
			// key with its XML default. A stored nightmode is left untouched.
			if (!sharedPreferences.contains("nightmode")) {
				boolean darkTheme = sharedPreferences.getBoolean("use_dark_theme", false);
				if (darkTheme) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("nightmode", String.valueOf(AppCompatDelegate.MODE_NIGHT_YES));
					editor.apply();
				}
			}
			// setDefaultValues writes defaults only for keys not yet stored, so user choices
			// survive; readAgain true makes each file be read even if defaults were applied
			// before.
			PreferenceManager.setDefaultValues(context, R.xml.pref_general, true);
			PreferenceManager.setDefaultValues(context, R.xml.pref_about, true);
			PreferenceManager.setDefaultValues(context, R.xml.pref_developer, true);
			PreferenceManager.setDefaultValues(context, R.xml.pref_pictures, true);
			PreferenceManager.setDefaultValues(context, R.xml.pref_registration, true);
			PreferenceManager.setDefaultValues(context, R.xml.pref_roadref, true);
			PreferenceManager.setDefaultValues(context, R.xml.pref_tracking, true);
			PreferenceManager.setDefaultValues(context, R.xml.pref_advanced, true);
		}
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The managers are built before super.onCreate because PreferenceActivity builds its
		// headers during onCreate, and onBuildHeaders reads licenceManager_.
		projectManager_ = new ProjectManager(this);
		licenceManager_ = new LicenceManager(this);
		super.onCreate(savedInstanceState);
		setupActionBar();
		// Reset on each creation, then restored from saved state, so a restart requested before
		// rotation or recreate() is kept.
		restartActivity_ = false;
		if (savedInstanceState != null)
			restartActivity_ = savedInstanceState.getBoolean("restartActivity");
		// Computed before any fragment binds the release-licence summary, which reads this static
		// text.
		releaseLicenceText_ = projectManager_.isLocallyModified() ? getResources().getString(R.string.release_licence_summary_modified) : getResources().getString(R.string.release_licence_summary);
		// Static flags for the fragments, recomputed from licence flags on every creation.
		isNavigator_ = !licenceManager_.isEnabled(4L) && !licenceManager_.isEnabled(2L) && !licenceManager_.isEnabled(1L);
		hasWorkorder_ = licenceManager_.isEnabled(128L);		
		// Marks the first header as selected when the header list is shown.
		if (hasHeaders() && getListView() != null)
			getListView().setItemChecked(0, true);
		// Reattaches callbacks only to loaders that already exist, e.g. after recreation while an
		// operation is running; no new load is started here.
		LoaderManager loaderManager = getLoaderManager();
		if (loaderManager.getLoader(LOADER_REACTIVATE_LICENCE) != null)
			loaderManager.initLoader(LOADER_REACTIVATE_LICENCE, null, this);
		if (loaderManager.getLoader(LOADER_RELEASE_LICENCE) != null)
			loaderManager.initLoader(LOADER_RELEASE_LICENCE, null, this);
		if (loaderManager.getLoader(LOADER_GET_CONFIGURATION) != null)
			loaderManager.initLoader(LOADER_GET_CONFIGURATION, null, this);
		if (loaderManager.getLoader(LOADER_SEND_REPORT) != null)
			loaderManager.initLoader(LOADER_SEND_REPORT, null, this);
	}
	
	public void setupActionBar() {
		// Wrap the preference content in the base layout with the toolbar
		final CoordinatorLayout coordinatorLayout = (CoordinatorLayout) getLayoutInflater().inflate(R.layout.activity_base, null);
		final FrameLayout activityContainer = (FrameLayout) coordinatorLayout.findViewById(R.id.activity_content);
		final ViewGroup contentFrameLayout = (ViewGroup)findViewById(android.R.id.content);
		// Move all views from the original inflated layout to the activity container		
		int childCount = contentFrameLayout.getChildCount();
		for (int i=0; i<childCount; i++) {		
		    View v = contentFrameLayout.getChildAt(i);
		    contentFrameLayout.removeView(v);
		    activityContainer.addView(v);
		}
		// Set the inflated layout as the content view of the Activity
		super.setContentView(coordinatorLayout);
		// The toolbar comes from activity_base and becomes the support action bar with an up
		// arrow; the up press is handled in onMenuItemSelected.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
		else
			toolbar.setVisibility(View.GONE);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Set by a licence release in an earlier instance; finishing here keeps the settings from
		// reappearing after the release.
		if (exitActivity_)
			finish();
		// GPS service binding is skipped unless the configuration value disableGps is "0"; a
		// missing value counts as "0".
		String disableGps = projectManager_.getConfigurationValue("main", "disableGps", "0");
		if (disableGps.compareTo("0") == 0) {
			Intent i = new Intent(this, LocationService.class);
			isBound_ = bindService(i, connection_, BIND_AUTO_CREATE);
		}
		// Registered here and unregistered in onStop, so changes are acted on only while the
		// activity is visible.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(spChanged);
	}
	
	@Override
	public void onBackPressed() {
		// Only at the header level and only when a restart is pending, the main activity is
		// started with CLEAR_TOP and NEW_TASK before this activity closes, so the activities above
		// it are cleared.
		if (restartActivity_ && hasHeaders()) {
			Intent intent = new Intent(this, Sima24Activity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		super.onBackPressed();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Unbinds only what onStart bound and drops the service reference.
		if (isBound_) {
			unbindService(connection_);
			isBound_ = false;
			locationService_ = null;
		}
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(spChanged);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Keeps the restart request across recreation, including the recreate() triggered by a
		// theme change.
		savedInstanceState.putBoolean("restartActivity", restartActivity_);	        
	}

	SharedPreferences.OnSharedPreferenceChangeListener spChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
			// Interval and distance feed the GPS request, so a running tracking service re-reads
			// them once they are stored. The filter distance and stop interval do not trigger it.
			if ((key.equals(Preferences.TRACKING_INTERVAL) || key.equals(Preferences.TRACKING_DISTANCE)) && TrackingService.isRunning())
				TrackingService.restartGps();
			// These keys change how the main screen looks, so back navigation must relaunch it.
			// Theme keys also apply night mode at application level and recreate this activity at
			// once; the restart flag survives that through onSaveInstanceState.
			if (key.equals(Preferences.USE_DARK_THEME)
					|| key.equals(Preferences.CLUSTER_ZOOM_LEVEL)
					|| key.equals(Preferences.CLUSTER_GRID_SIZE)
					|| key.equals(Preferences.NIGHTMODE)
					|| key.equals(Preferences.USE_LARGE_BUTTONS)) {
				restartActivity_ = true;
				if (key.equals(Preferences.USE_DARK_THEME)
						|| key.equals(Preferences.NIGHTMODE)) {
					Sima24Application.getInstance().setNightMode();
					recreate();
				}
			}
		}
	};
	
	private static boolean isXLargeTablet(Context context) {
		// Masks the screen-size bits out of screenLayout and compares them, so large and smaller
		// screens give a single pane.
		return (context.getResources().getConfiguration().screenLayout
			& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
	
	private static void bindPreferenceSummaryToValue(Preference preference) {
		// One listener instance serves every bound preference; it chooses its behaviour from the
		// preference's type and key.
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
		if (preference instanceof CheckBoxPreference) {
			// The listener is called once straight away with the stored value, so the summary is
			// filled in on first display. Its side effects run too: for the road filter this sets
			// the filter.
			sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getBoolean(preference.getKey(), false));
		}
		else {
			// Non-checkbox values are read as strings with "" as default, which the GPS branch
			// shows as "Intern".
			sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
		}	
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The toolbar's up arrow is treated like back, so the restart check in onBackPressed runs
		// for it too.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}	
	
	@Override
	public boolean onIsMultiPane() {
		// Two panes only on extra-large screens.
		return isXLargeTablet(this);
	}
	
	@Override
	public void onBuildHeaders(List<Header> target) {
		// Headers are loaded and then filtered; the loop walks backwards so that removing an entry
		// does not shift the ones still to be checked.
		loadHeadersFromResource(R.xml.pref_headers, target);
		int roadrefHeaderId = getResources().getIdentifier("header_roadref", "id", getPackageName());
		int registrationHeaderId = getResources().getIdentifier("header_registration", "id", getPackageName());
		int trackingHeaderId = getResources().getIdentifier("header_tracking", "id", getPackageName());
		int developerHeader = getResources().getIdentifier("header_developer", "id", getPackageName());
		for (int i = target.size() - 1; i >= 0; i--) {
			Preferences.Header header = target.get(i);
			// Removed are developer without the developmode resource, roadref without flag 8,
			// registration when neither flag 4 nor 2 is on, and tracking without flag 1.
			if ((header.id == developerHeader && !getResources().getBoolean(R.bool.developmode)) ||
					(header.id == roadrefHeaderId && !licenceManager_.isEnabled(8L)) ||
					(header.id == registrationHeaderId
					&& !licenceManager_.isEnabled(4L)
					&& !licenceManager_.isEnabled(2L)) ||
					(header.id == trackingHeaderId && !licenceManager_.isEnabled(1L)))
				target.remove(i);
		}
	}

	/**
	 * Groups the number into blocks of four joined by hyphens, with a shorter last block. Example:
	 * "ABCDEFGHIJ" gives ABCD (0 to 4), -EFGH (4 to 8), -IJ (8 to min(12, 10)); an empty input
	 * returns an empty string.
	 */
	protected static String formatLicencenumber(String licencenumber) {
		String licenceNumberFormated = new String();
		if (licencenumber.length() > 0) {
			int licencenumberLength = licencenumber.length();
			int si = 0;
			int ei = 4;
			for (; si < licencenumberLength; si += 4, ei += 4) {
				if (si != 0)
					licenceNumberFormated += "-";
				licenceNumberFormated += licencenumber.substring(si, Math.min(ei, licencenumberLength));
			}
		}
		return licenceNumberFormated;
	}
	
	/**
	 * Each of these four shows the progress dialog under the "progressdialog" tag that
	 * dismissDialog later removes, then starts its loader with this activity as callbacks.
	 */
	private void reactivateLicence() {
		ProgressDialogFragment.newInstance("Vennligst vent", "Reaktiverer lisens...").show(getFragmentManager(), "progressdialog");
		getLoaderManager().initLoader(LOADER_REACTIVATE_LICENCE, null, Preferences.this);
	}
	
	private void releaseLicence() {
		// The message differs because a release with local modifications uploads them first, see
		// onCreateLoader.
		ProgressDialogFragment.newInstance("Vennligst vent", projectManager_.isLocallyModified() ? "Sender til server og frigjør lisens..." : "Frigjør lisens...").show(getFragmentManager(), "progressdialog");
		getLoaderManager().initLoader(LOADER_RELEASE_LICENCE, null, Preferences.this);
	}

	private void getConfiguration() {
		ProgressDialogFragment.newInstance("Vennligst vent", "Henter oppsett...").show(getFragmentManager(), "progressdialog");
		getLoaderManager().initLoader(LOADER_GET_CONFIGURATION, null, Preferences.this);
	}

	private void sendReport() {
		ProgressDialogFragment.newInstance("Vennligst vent", "Sender rapport...").show(getFragmentManager(), "progressdialog");
		getLoaderManager().initLoader(LOADER_SEND_REPORT, null, Preferences.this);
	}
	
	private ServiceConnection connection_ = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to LocationService's own binder type to reach the service
			// instance.
			LocationService.LocationBinder locationBinder = (LocationService.LocationBinder) binder;
			locationService_ = locationBinder.getService();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			locationService_ = null;
		}
	};
	
	/**
	 * This method stops fragment injection in malicious applications.
	 * Make sure to deny any unknown fragments here.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// A fragment class added to the header XML must also be listed here, or the activity
		// refuses to show it.
		return PreferenceFragment.class.getName().equals(fragmentName)
			|| GeneralPreferenceFragment.class.getName().equals(fragmentName)
			|| RoadrefPreferenceFragment.class.getName().equals(fragmentName)
			|| RegistrationPreferenceFragment.class.getName().equals(fragmentName)
			|| PicturesPreferenceFragment.class.getName().equals(fragmentName)
			|| TrackingPreferenceFragment.class.getName().equals(fragmentName)
			|| AdvancedPreferenceFragment.class.getName().equals(fragmentName)
			|| DeveloperPreferenceFragment.class.getName().equals(fragmentName)
			|| AboutPreferenceFragment.class.getName().equals(fragmentName);
	}

/**
	* This fragment shows general preferences only.
	*/
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// List entries are filled in code before binding, because the summary listener looks
			// up the stored value among the entries.
			addPreferencesFromResource(R.xml.pref_general);
			ListPreference coordinatesystem = (ListPreference) findPreference(COORDINATE_SYSTEM);
			fillCoordinatesystems(coordinatesystem);
			ListPreference fontsize = (ListPreference) findPreference(FONTSIZE);
			fillFontsizes(fontsize);
			ListPreference nightMode = (ListPreference) findPreference(NIGHTMODE);
			fillNightmodes(nightMode);
			Preference gpsDevice = findPreference(GPS_DEVICE);
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// Without a Bluetooth adapter the GPS device choice is removed; otherwise clicking it
			// opens BluetoothDialog.
			if (adapter == null) {
				if (gpsDevice != null)
					getPreferenceScreen().removePreference(gpsDevice);
			}
			else {
				gpsDevice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference paramPreference) {
						startGPSDialog();
						return false;
					}
				});
			}
			Preference trackPosition = findPreference(TRACK_POSITION);
			// The track position choice exists only with a work order; its shared-preference
			// listener is registered here and unregistered in onDestroy under the same condition,
			// since findPreference finds it there only if it was kept.
			if (trackPosition != null) {
				if (!hasWorkorder_)
					getPreferenceScreen().removePreference(trackPosition);
				else {
					PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener_);
					bindPreferenceSummaryToValue(trackPosition);
				}
			}
			bindPreferenceSummaryToValue(coordinatesystem);
			bindPreferenceSummaryToValue(fontsize);
			bindPreferenceSummaryToValue(gpsDevice);
			bindPreferenceSummaryToValue(nightMode);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			if (findPreference(TRACK_POSITION) != null)
				PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener_);
		}
		
		SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener_ = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// A level of "0" stops server tracking; any other number restarts a running
				// service or starts it. Example: changing from 2 to 1 while it runs calls restart.
				if (key.equals(TRACK_POSITION)) {
					String value = sharedPreferences.getString(TRACK_POSITION, "0");
					int level = Integer.valueOf(value);
					if (level == 0) {
						if (ServerTrackingService.isRunning())
							ServerTrackingService.stop();
					}
					else {
						if (ServerTrackingService.isRunning())
							ServerTrackingService.restart();
						else
							getActivity().startService(new Intent(getActivity(), ServerTrackingService.class));
					}
				}
			}
		};

		protected void startGPSDialog() {
			startActivity(new Intent(getActivity(), BluetoothDialog.class));
		}
		
	   private void fillCoordinatesystems(ListPreference coordinatesystem) {
			// Entry values are enum names and entries are display labels, index for index, so the
			// stored value is the enum name.
			CoordinatesystemConverter.coordinatesystems_t[] coordinate_systems = CoordinatesystemConverter.coordinatesystems_t.values();
			String[] entries = new String[coordinate_systems.length];
			String[] values = new String[coordinate_systems.length];
			for (int i = 0; i < entries.length; i++) {
				values[i] = coordinate_systems[i].name();
				entries[i] = getCoordinateSystemName(coordinate_systems[i]);
			}
			coordinatesystem.setEntries(entries);
			coordinatesystem.setEntryValues(values);
		}
		
		private String getCoordinateSystemName(CoordinatesystemConverter.coordinatesystems_t coordinateSystem) {
			switch(coordinateSystem) {
				case WGS_84_SECONDS: return "WGS-84 (dd° mm' ss.ss\")";
				case WGS_84_MINUTES: return "WGS-84 (dd° mm.mmm')";
				case WGS_84_DECIMAL: return "WGS-84 desimal";
				case UTM_32: return "WGS-84 / UTM sone 32N";
				case UTM_33: return "WGS-84 / UTM sone 33N";
				case UTM_35: return "WGS-84 / UTM sone 35N";
				// Systems without a label show their enum name.
				default: return coordinateSystem.name();
			}
		}
		
	   private void fillFontsizes(ListPreference fontsize) {
			// Same scheme as the coordinate systems: enum names are stored, labels are shown.
			RoadrefFragment.fontsize_t [] fontsizes = RoadrefFragment.fontsize_t.values();
			String[] entries = new String[fontsizes.length];
			String[] values = new String[fontsizes.length];
			for (int i = 0; i < entries.length; i++) {
				values[i] = fontsizes[i].name();
				entries[i] = getFontsizeName(fontsizes[i]);
			}
			fontsize.setEntries(entries);
			fontsize.setEntryValues(values);
		}
		
		private String getFontsizeName(RoadrefFragment.fontsize_t fontsize) {
			switch(fontsize) {
			case EXTRA_LARGE: return "Ekstra stor";
			case LARGE: return "Stor";
			case NORMAL: return "Normal";
			case SMALL: return "Liten";
			default: return fontsize.name();
			}
		}

		private void fillNightmodes(ListPreference nightmode) {
			// Values are the AppCompatDelegate mode constants as strings, the same form
			// setDefaultValues writes for the dark-theme carry-over, so that value matches an
			// entry.
			String[] entries = new String[3];
			String[] values = new String[3];
			values[0] = String.valueOf(AppCompatDelegate.MODE_NIGHT_AUTO);
			entries[0] = "Auto";
			values[1] = String.valueOf(AppCompatDelegate.MODE_NIGHT_NO);
			entries[1] = "Av";
			values[2] = String.valueOf(AppCompatDelegate.MODE_NIGHT_YES);
			entries[2] = "På";
			nightmode.setEntries(entries);
			nightmode.setEntryValues(values);
		}
	}
	
	/**
	 * This fragment shows roadref preferences only.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class RoadrefPreferenceFragment extends PreferenceFragment {
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_roadref);
			ListPreference database = (ListPreference) findPreference(DATABASE);
			fillDatabases(database);
			Preference roadrefDatabaseAdmin = (Preference) findPreference(ROADREF_DATABASE_ADMIN);
			// Clicking opens the database administration screen.
			roadrefDatabaseAdmin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference paramPreference) {
					startRoadrefbaseAdministration();
					return false;
				}
			});
			
			// Binding fires the listener at once, so the stored road filter is pushed into
			// RoadrefManager while this screen is built.
			bindPreferenceSummaryToValue(database);
			bindPreferenceSummaryToValue(findPreference(ROADFILTER));
			bindPreferenceSummaryToValue(findPreference(SEARCHDISTANCE));
			bindPreferenceSummaryToValue(roadrefDatabaseAdmin);
			
		}
		
		protected void startRoadrefbaseAdministration() {
			startActivity(new Intent(getActivity(), DatabaseAdministation.class));
		}
		
		private void fillDatabases(ListPreference database) {
			RoadrefManager roadrefManager = RoadrefManager.getInstance();
			Databaseinfo[] databases = roadrefManager.getDatabases();
	   	   String activeDatabase = roadrefManager.getDatabaseName();
			// Arrays are one longer than the database list because "Auto" takes index 0 and
			// database i goes to i + 1. Example: two databases give three entries: Auto, the
			// first, the second.
			String[] entries = new String[databases.length + 1];
			String[] values = new String[databases.length + 1];
			entries[0] = "Auto";
			values[0] = "Auto";
			int i = 0;
			while (i < databases.length) {
				entries[i + 1] = databases[i].name;
				values[i + 1] = databases[i].filename;
				i++;
			}
			database.setEntries(entries);
			database.setEntryValues(values);
			// The active database becomes the default value, which applies only when no value is
			// stored.
			database.setDefaultValue(activeDatabase);
		}
	}
	
	/**
	* This fragment shows registration preferences only.
	*/
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class RegistrationPreferenceFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_registration);
			// Cluster zoom and grid size also set the activity's restart flag when they change.
			bindPreferenceSummaryToValue(findPreference(SEARCHDISTANCE_EQUIPMENT));
			bindPreferenceSummaryToValue(findPreference(CLUSTER_ZOOM_LEVEL));
			bindPreferenceSummaryToValue(findPreference(CLUSTER_GRID_SIZE));
		}
	}
	
	/**
	* This fragment shows pictures preferences only.
	*/
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PicturesPreferenceFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_pictures);
			// Only the maximum picture size gets a summary here.
			bindPreferenceSummaryToValue(findPreference(MAX_PICTURE_SIZE));
		}
	}
	
	/**
	* This fragment shows tracking preferences only.
	*/
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class TrackingPreferenceFragment extends PreferenceFragment {

		/**
		 * Both mode categories are kept in fields because one is removed from the screen at a time
		 * and must be re-added later; findPreference no longer finds a removed one.
		 */
		PreferenceCategory trackingModeInterval_;
		PreferenceCategory trackingModeDistance_;
		PreferenceScreen trackingScreen_;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_tracking);
			trackingScreen_ = getPreferenceScreen();
			trackingModeInterval_ = (PreferenceCategory) findPreference(TRACKING_MODE_INTERVAL);
			trackingModeDistance_ = (PreferenceCategory) findPreference(TRACKING_MODE_DISTANCE);
			// These summaries get seconds or metres from the shared listener's key branches.
			bindPreferenceSummaryToValue(findPreference(TRACKING_INTERVAL));
			bindPreferenceSummaryToValue(findPreference(TRACKING_DISTANCE));
			bindPreferenceSummaryToValue(findPreference(TRACKING_FILTER_DISTANCE));
			bindPreferenceSummaryToValue(findPreference(TRACKING_STOP_INTERVAL));
			setupTrackingMode();
			setupStopInterval();
		}

		protected void setupTrackingMode() {
			Preference trackingModePreference = (Preference) findPreference(TRACKING_MODE);
			Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					// Both categories are removed first, so exactly one is on screen afterwards:
					// the interval group for "INTERVAL", the distance group for any other value.
					trackingScreen_.removePreference(trackingModeDistance_);
					trackingScreen_.removePreference(trackingModeInterval_);
					if (value.equals("INTERVAL"))
						trackingScreen_.addPreference(trackingModeInterval_);
					else
						trackingScreen_.addPreference(trackingModeDistance_);
					ListPreference listPreference = (ListPreference)preference;
					if (listPreference != null) {
						// The second setSummary replaces the first with the entry for the incoming
						// value, since getEntry still reflects the stored value during the change.
						preference.setSummary(listPreference.getEntry());
						int index = listPreference.findIndexOfValue(value.toString());
						preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
					}
					return true;
				}
			};
			trackingModePreference.setOnPreferenceChangeListener(preferenceChangeListener);
			// Run once with the stored mode, default "INTERVAL", so the right group shows when the
			// screen opens.
			preferenceChangeListener.onPreferenceChange(trackingModePreference, PreferenceManager.getDefaultSharedPreferences(trackingModePreference.getContext()).getString(trackingModePreference.getKey(), "INTERVAL"));
		}

		protected void setupStopInterval() {
			CheckBoxPreference checkboxTrackDuringStop = (CheckBoxPreference) findPreference(TRACKING_DURING_STOP);
			Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					Preference trackingStopInterval = findPreference(TRACKING_STOP_INTERVAL);
					// The check state is set here, and the stop interval entry is enabled only
					// while the box is checked.
					if (preference instanceof CheckBoxPreference && value instanceof Boolean) {
						CheckBoxPreference checkBoxPreference = (CheckBoxPreference)preference;
						checkBoxPreference.setChecked((Boolean)value);
						if (trackingStopInterval != null)
							trackingStopInterval.setEnabled(checkBoxPreference.isChecked());
					}
					// The box has already been updated by setChecked, so false keeps the framework
					// from applying the value a second time.
					return false;
				}
			};
			checkboxTrackDuringStop.setOnPreferenceChangeListener(preferenceChangeListener);
			// Run once with the stored value so the stop interval starts enabled or disabled to
			// match.
			preferenceChangeListener.onPreferenceChange(checkboxTrackDuringStop, PreferenceManager.getDefaultSharedPreferences(checkboxTrackDuringStop.getContext()).getBoolean(checkboxTrackDuringStop.getKey(), false));
		}
	}

	public static class AdvancedPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_advanced);
			// The click handlers call into the parent only when it is a Preferences, which owns
			// the loaders and the progress dialog.
			Preference reactivateLicence = (Preference) findPreference(Preferences.REACTIVATE_LICENCE);
			reactivateLicence.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Activity parent = getActivity();
					if (parent instanceof Preferences)
						((Preferences)parent).reactivateLicence();
					return true;
				}
			});
			Preference releaseLicence = (Preference) findPreference(Preferences.RELEASE_LICENCE);
			// Its summary comes from releaseLicenceText_ through the shared listener.
			bindPreferenceSummaryToValue(releaseLicence);
			releaseLicence.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Activity parent = getActivity();
					if (parent instanceof Preferences)
						((Preferences)parent).releaseLicence();
					return true;
				}
			});
			Preference getConfiguration = (Preference) findPreference(Preferences.GET_CONFIGURATION);
			// For navigator-only licences the configuration entry is removed from the server
			// category; its click handler is still attached to the detached preference.
			if (isNavigator_) {
				PreferenceCategory category = (PreferenceCategory) ((PreferenceScreen)getPreferenceScreen()).findPreference(Preferences.CATEGORY_SERVER);
				if (category != null)
					category.removePreference(getConfiguration);
			}
			getConfiguration.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Activity parent = getActivity();
					if (parent instanceof Preferences)
						((Preferences)parent).getConfiguration();
					return true;
				}
			});
			Preference sendReport = (Preference) findPreference(Preferences.SEND_REPORT);
			if (sendReport != null)
				sendReport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The report is sent only after the user confirms; the negative button
						// just closes the dialog.
						MessageDialog messageDialog = MessageDialog.newInstance("Sima24", "En rapport med informasjon om enheten og dine innstillinger i Sima24 vil bli sendt til support");
						messageDialog.setPositiveButton("Fortsett", new MessageDialog.OnClickListener() {
							@Override
							public void onClick() {
								Activity parent = getActivity();
								if (parent instanceof Preferences)
									((Preferences)parent).sendReport();
							}
						});
						messageDialog.setNegativeButton("Avbryt", null);
						messageDialog.show(getFragmentManager());
						return true;
					}
				});
		}
	}
	
	/**
	* This fragment shows about preferences only.
	*/
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class AboutPreferenceFragment extends PreferenceFragment implements LoaderManager.LoaderCallbacks<AsyncResult<Boolean>> {
		/**
		 * Id in this fragment's own LoaderManager, which is separate from the activity's, so
		 * sharing the number 4 with LOADER_SEND_REPORT does not collide.
		 */
		private final int LOADER_GET_LICENCENUMBER = 4;
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_about);
			// Missing package info only prints the stack trace; the version summary then stays
			// unset.
			try {
				Preference version = (Preference)findPreference(VERSION);
				if (version != null) {
					PackageInfo pinfo = getActivity().getApplicationContext().getPackageManager().getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0);
					version.setSummary("Versjon " + pinfo.versionName);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			LicenceManager licenceManager = new LicenceManager(getActivity());
			Preference licencenuber = (Preference) findPreference(LICENCENUMBER);
			String licencenumberValue = licenceManager.getLicenceNumber();
			// A locally stored number is shown directly; otherwise a loader asks the server and
			// fills the summary when it finishes.
			if (licencenumberValue.length() > 0)
				licencenuber.setSummary(formatLicencenumber(licencenumberValue));
			else
				getLoaderManager().initLoader(LOADER_GET_LICENCENUMBER, null, this);
			Preference expiration = (Preference) findPreference(EXPIRATION);
			// The expiration date is shown as day.month.year with a dot after day and month.
			SimpleDateFormat dt = new SimpleDateFormat("dd.MM.yyyy");
			expiration.setSummary(dt.format(licenceManager.getExpirationdate()));
		}
		
		@Override
		public Loader<AsyncResult<Boolean>> onCreateLoader(int id, Bundle arg1) {
			final int loaderid = id;
			ServerLoader<Boolean> loader = new ServerLoader<Boolean>(getActivity(), new Worker<Boolean>() {
				@Override
				public Boolean doWork() throws SimaException {
					// True only when the server returns a non-empty number, which is passed back
					// in the extra bundle; otherwise false with no extra set by this worker.
					if (loaderid == LOADER_GET_LICENCENUMBER) {
						LicenceManager licenceManager = new LicenceManager(getActivity());
						String licencenumber = licenceManager.getLicenceNumberFromServer();
						if (licencenumber.length() > 0) {
							Bundle bundle = new Bundle();
							bundle.putString("licencenumber", licencenumber);
							setExtra(bundle);
							return true;
						}
					}
					return false;
				}
			});
			// forceLoad starts the background work right away.
			loader.forceLoad();
			return loader;
		}

		@Override
		public void onLoadFinished( Loader<AsyncResult<Boolean>> loader, AsyncResult<Boolean> result) {
			int id = loader.getId();
			if (id == LOADER_GET_LICENCENUMBER) {
				// Only an extra carrying a number updates the summary; a failed or empty fetch
				// leaves it unset.
				if (result.getExtra() != null) {
					String licencenumber = result.getExtra().getString("licencenumber");
					Preference licenceNuber = (Preference) findPreference(LICENCENUMBER);
					if (licenceNuber != null)
						licenceNuber.setSummary(formatLicencenumber(licencenumber));
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AsyncResult<Boolean>> loader) {
		}
	}

	public static class DeveloperPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_developer);
			// Clicking opens the quick registration Bluetooth dialog.
			Preference qrRegistrationPreference = (Preference) findPreference(QR_MEDIA_BUTTONS);
			qrRegistrationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference paramPreference) {
					startQuickRegistrationBluetoothDialog();
					return false;
				}
			});
		}
		protected void startQuickRegistrationBluetoothDialog() {
			startActivity(new Intent(getActivity(), QuickRegistrationBluetoothDialog.class));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reached after the login started when a release reported error 3: a successful login
		// retries the release, which uploads local data again; otherwise a message explains why
		// the licence was not released.
		if (requestCode == LOGIN_RESULT) {
			if (projectManager_.isLoggedIn())
				releaseLicence();
			else {
				MessageDialog messageDialog = MessageDialog.newInstance("Sima24", "Lokale data må sendes til server før lisensen kan frigjøres.");
				messageDialog.setPositiveButton("Ok", null);
				messageDialog.show(getFragmentManager());
			}
		}
	}
	
	@Override
	public Loader<AsyncResult<Boolean>> onCreateLoader(int id, Bundle arg1) {
		final int loaderid = id;
		// The worker runs on the loader's background thread and picks its task from the loader id.
		ServerLoader<Boolean> loader = new ServerLoader<Boolean>(this, new Worker<Boolean>() {
			@Override
			public Boolean doWork() throws SimaException {
				if (loaderid == LOADER_REACTIVATE_LICENCE)
					return licenceManager_.reactivateLicence();
				else if (loaderid == LOADER_RELEASE_LICENCE) {
					// Local changes are uploaded first; with none, the code is taken as 1 and the
					// release goes ahead. The code goes into the extra for onLoadFinished; only a
					// 1 releases the licence. Example: an upload returning 3 gives false with
					// error 3, which leads to the login dialog.
					int projectError = projectManager_.isLocallyModified() ? projectManager_.sendToServer(null) : 1;
					Bundle extra = new Bundle();
					extra.putInt("error", projectError);
					setExtra(extra);
					if (projectError == 1)
						return licenceManager_.releaseLicence();
				}
				else if (loaderid == LOADER_GET_CONFIGURATION)
					return projectManager_.getConfigurationFromServer();
				else if (loaderid == LOADER_SEND_REPORT)
					return new DeviceReporter(Preferences.this).send();
				// Unknown ids and a release blocked by the upload code end here with false.
				return false;
			}
		});
		loader.forceLoad();
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<AsyncResult<Boolean>> loader, AsyncResult<Boolean> result) {
		// The progress dialog is removed first, whatever the outcome.
		dismissDialog();
		int id = loader.getId();
		SimaException exception = result.getException();
		if (exception != null) {
			// Every exception is shown to the user, but an error report is made unless it is of
			// NETWORK type with id 6, 7, 52, 55 or 56. Example: NETWORK with id 52 only shows the
			// message; NETWORK with id 8 is reported as well.
			if (exception.getType() != SimaException.type_t.NETWORK || (exception.getId() != 6 && exception.getId() != 7 && exception.getId() != 52 && exception.getId() != 55 && exception.getId() != 56))
				ErrorReporter.makeErrorReport(exception);
			MessageDialog messageDialog = MessageDialog.newInstance("Sima24", String.format("%s", exception.getMessage()));
			messageDialog.show(getFragmentManager());
		}
		else {
			if (id == LOADER_REACTIVATE_LICENCE) {
				if (result.getData().booleanValue())
					Toast.makeText(this, "Lisensen er reaktivert", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(this, licenceManager_.getErrorMsg(), Toast.LENGTH_LONG).show();
				// Changed modules set the restart flag, since headers and fragments depend on the
				// licence flags.
				if (licenceManager_.isModulesChanged())
					restartActivity_ = true;
			}
			else if (id == LOADER_RELEASE_LICENCE) {
				if (result.getData().booleanValue()) {
					MessageDialog messageDialog = MessageDialog.newInstance("Sima24", "Lisensen er frigjort og kan brukes på en annen enhet");
					messageDialog.setPositiveButton("Avslutt Sima24", new MessageDialog.OnClickListener() {
						@Override
						public void onClick() {
							// The static flag makes any Preferences instance finish in onStart;
							// LicenceDialog is then started with CLEAR_TOP and NEW_TASK, carrying
							// EXIT as true, and this activity finishes.
							Preferences.exitActivity_ = true;
							Intent launchIntent = new Intent(getApplicationContext(), LicenceDialog.class);
							launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							launchIntent.putExtra("EXIT", true);
							startActivity(launchIntent);
							finish();
						}
					});
					messageDialog.show(getFragmentManager());
				}
				else if (result.getExtra() != null && result.getExtra().getInt("error") == 3) {
					// Brukeren må logge inn på nytt.
					Intent loginIntent = new Intent(this, LoginDialog.class);
					// The result returns to onActivityResult under LOGIN_RESULT, which retries the
					// release after a successful login.
					loginIntent.putExtra("changePasswordMode", true);
					startActivityForResult(loginIntent, LOGIN_RESULT);
				}
				else {
					Toast.makeText(this, licenceManager_.getErrorMsg(), Toast.LENGTH_LONG).show();
				}
			}
			else if (id == LOADER_GET_CONFIGURATION) {
				// A downloaded configuration sets the restart flag so the main screen is rebuilt
				// on back.
				if (result.getData().booleanValue())
					restartActivity_ = true;
				else
					Toast.makeText(this, "Feil ved henting av oppsett", Toast.LENGTH_LONG).show();
			}
			else if (id == LOADER_SEND_REPORT) {
				if (!result.getData().booleanValue())
					Toast.makeText(this, "Feil ved sending av rapport", Toast.LENGTH_LONG).show();
			}
		}
		// Destroying the loader lets the next click start a new run; otherwise initLoader would
		// hand back this finished loader.
		getLoaderManager().destroyLoader(loader.getId());
	}

	void dismissDialog() {
		// Posted to the handler so the fragment transaction runs after onLoadFinished returns,
		// since the framework does not allow transactions inside that callback;
		// commitAllowingStateLoss lets it run even after state was saved.
		handler_.post(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				// Looked up by the tag each operation used to show it; nothing happens if it is
				// already gone.
				Fragment dialog = (Fragment)getFragmentManager().findFragmentByTag("progressdialog");
				if (dialog != null)
					transaction.remove(dialog).commitAllowingStateLoss();
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<AsyncResult<Boolean>> loader) {
	}

	/**
	 * Runs a Worker on AsyncTaskLoader's background thread and wraps its data, exception and extra
	 * bundle in an AsyncResult.
	 */
	public static class ServerLoader<D> extends AsyncTaskLoader<AsyncResult<D>> {

		private Worker<D> worker_ = null;
		private AsyncResult<D> data_ = null;
		private boolean isStopped_ = false;

		public ServerLoader(Context context, Worker<D> worker) {
			super(context);
			worker_ = worker;
		}		

		@Override
		public AsyncResult<D> loadInBackground() {
			AsyncResult<D> result = new AsyncResult<D>();
			D data;
			try {
				// A SimaException is caught and stored with null data; onLoadFinished checks the
				// exception before reading the data.
				data = worker_.doWork();
			} catch (SimaException e) {
				e.printStackTrace();
				data = null;
				result.setException(e);
			}
			result.setData(data);
			// The extra is copied in both cases, so a code set before the worker failed still
			// reaches the callbacks.
			result.setExtra(worker_.getExtra());
			return result;
		}

		/**
		 * While stopped, a finished result is held instead of delivered; only the latest is kept.
		 */
		public void deliverResult(AsyncResult<D> data) {
			if (isStopped_)
				data_ = data;
			else
				super.deliverResult(data);
		}

		protected void onStartLoading() {
			// On restart the held result is delivered once and cleared before normal loading
			// resumes.
			if (isStopped_ && data_ != null) {
				super.deliverResult(data_);
				data_ = null;
			}
			isStopped_ = false;
			super.onStartLoading();
		}

		protected void onStopLoading() {
			isStopped_ = true;
			super.onStopLoading();
		}

		public void onCanceled(AsyncResult<D> data) {
			super.onCanceled(data);
		}

		protected void onReset() {
			super.onReset();
		}
	}

	/**
	 * Progress dialog that the user cannot close; it stays until dismissDialog removes it by its
	 * tag.
	 */
	public static class ProgressDialogFragment extends DialogFragment {
		public static final int COMMIT_T = 0;
		public static final int COMMIT_STATELOSS_T = 1;
		
		public static ProgressDialogFragment newInstance(String title, String message) {
			ProgressDialogFragment frag = new ProgressDialogFragment();
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putString("message", message);
			frag.setArguments(args);
			return frag;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String title = getArguments().getString("title");
			String message = getArguments().getString("message");
			ProgressDialog progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			// Both the dialog and the fragment are made non-cancelable, so back presses and
			// outside taps do not close it.
			setCancelable(false);
			return progressDialog;
		}
		
		public void show(FragmentManager manager) {
			show(manager, COMMIT_T);
		}
		
		/**
		 * COMMIT_T uses the normal show; COMMIT_STATELOSS_T commits with state loss so it can
		 * appear after state is saved; any other value shows nothing.
		 */
		public void show(FragmentManager manager, int commitType) {
			if (commitType == COMMIT_T)
				show(manager, "progressdialog");
			else if (commitType == COMMIT_STATELOSS_T) {
				FragmentTransaction transaction = manager.beginTransaction();
				transaction.add(this, "progressdialog");
				transaction.commitAllowingStateLoss();
			}
		}
	}
	
   /**
    * Alert dialog whose texts live in the arguments bundle and whose button callbacks are held in
    * fields.
    */
   public static class MessageDialog extends DialogFragment {
      OnClickListener positivelistener_;
      OnClickListener negativelistener_;

      public interface OnClickListener {
			public void onClick();
      };

      /**
       * Title and message go into the arguments; the button setters add to this same bundle, so
       * they must be called on an instance from newInstance.
       */
      private static MessageDialog newInstance(String title, String message) {
        MessageDialog frag = new MessageDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
      }
      
      public MessageDialog setPositiveButton(String text, OnClickListener listener) {
         getArguments().putString("positivebuttontext", text);
         positivelistener_ = listener;
         return this;
      }
      
      public MessageDialog setNegativeButton(String text, OnClickListener listener) {
         getArguments().putString("negativebuttontext", text);
         negativelistener_ = listener;
         return this;
      }
      
      
      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
         String title = getArguments().getString("title");
         String message = getArguments().getString("message");
         String positivebuttonText = getArguments().getString("positivebuttontext");
         String negativebuttonText = getArguments().getString("negativebuttontext");
         // The positive button is always shown, labelled with the platform OK text when no text
         // was set; the negative button appears only when its text was set.
         if (positivebuttonText == null)
            positivebuttonText = getActivity().getResources().getString(android.R.string.ok);
        
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
               .setTitle(title)
               .setMessage(message);
   	
         builder.setPositiveButton(positivebuttonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
               // A null listener leaves only the dialog's own closing on click.
               if (positivelistener_ != null)
                  positivelistener_.onClick();
            }
         });
         if (negativebuttonText != null)
            builder.setNegativeButton(negativebuttonText, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                  if (negativelistener_ != null)
                     negativelistener_.onClick();
               }
            });
        return builder.create();
      }
   
		/**
		 * Added under the tag "messagedialog" with commitAllowingStateLoss, so it can be shown
		 * from loader callbacks even after state is saved.
		 */
		public void show(FragmentManager manager) {
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(this, "messagedialog");
			transaction.commitAllowingStateLoss();
		}
	}   
}
