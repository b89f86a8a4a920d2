/*
 * Runs the app's main screen: it builds a tabbed pager whose pages depend on the selected
 * bottom-bar mode, licence flags and project configuration, and it drives background server work
 * through support loaders. Selecting a bottom-bar item stores the current mode and page, sets
 * mode_ and calls initialiseFragments, which rebuilds the adapter and restores the page last shown
 * in that mode from default shared preferences. Program download, send to server, synchronisation
 * and version check share one onCreateLoader, whose worker branches on the loader id, and
 * onLoadFinished, which dismisses the progress dialog, reports the outcome and destroys the
 * loader. Dialog answers return through onDialogClick by dialog id, and child activities return
 * through onActivityResult by request code. One-shot startup checks, the download URL and file
 * name survive recreation through the instance-state bundle.
 */
package no.syromex;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import no.syromex.Utils.Utils;
import no.syromex.dialog.MessageDialog;
import no.syromex.gps.GpsActivity;
import no.syromex.gps.GpsFragment;
import no.syromex.navigator.MapFragment;
import no.syromex.registration.RegistrationMapFragment;
import no.syromex.roadref.AdjacentRoads;
import no.syromex.roadref.RoadrefFragment;
import no.syromex.roadref.RoadrefSearchFragment;
import no.syromex.roadref.SearchActivity;
import no.syromex.timesheet.TimesheetActivity;
import no.syromex.tracking.ServerTrackingService;
import no.syromex.tracking.TrackingFeature;
import no.syromex.tracking.TrackingFragment;
import no.syromex.tracking.TrackingService;
import no.syromex.widgets.PagerAdapter;
import no.syromex.workorder.WorklistFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity built on GpsActivity; locationManager_, currentLocation_, numSatellitesInFix_,
 * gpsEnabled_ and gpsStatus_ are used here but declared outside this class. The implemented
 * callbacks let pages and dialogs ask it for refreshes, server sends, synchronisation and dialog
 * answers.
 */
public class Sima24Activity extends GpsActivity
		implements LoaderManager.LoaderCallbacks<AsyncResult<Boolean>>,
		QuickRegistration.OnNewRegistrationListener,
		AlertDialogFragment.OnDialogClickListener,
		RegistrationListDialog.Callbacks,
		Equipment.Callbacks,
		WorklistFragment.Callbacks,
		NavigationView.OnNavigationItemSelectedListener  {
	/**
	 * Mirrors the "keep_screen_on" preference, read in onResume. When it is true the screen is
	 * already held on, so sendToServer, syncronize and dismissDialog leave the keep-screen-on flag
	 * alone.
	 */
	public boolean keepScreenOn_ = false;
	
	/**
	 * Two back presses within this window exit; a slower second press only shows the hint again.
	 */
	private static final int TIME_INTERVAL = 2000;  // time in milli sec
	private long timeBackPressed_;
	/**
	 * Dialog and request ids are compared only by equality in onDialogClick and onActivityResult,
	 * so each id in use must differ from the others; all are fixed once, when the class loads.
	 */
	private static final int DIALOG_GPS_ALERT = Utils.getNextInt();
	private static final int DIALOG_INSTALL_PROGRAM = Utils.getNextInt();
	private static final int DIALOG_UPDATE_AVAILABLE = Utils.getNextInt();
	private static final int DIALOG_SEND_TO_SERVER = Utils.getNextInt();
	private static final int DIALOG_SYNCRONIZE = Utils.getNextInt();
	private static final int DIALOG_DOWLOAD_ROADREF = Utils.getNextInt();
	private static final int CHECK_LICENCE_RESULT = Utils.getNextInt();
	private static final int OPTIONS_RESULT = Utils.getNextInt();
	private static final int LOGIN_RESULT = Utils.getNextInt();
	
	/**
	 * Loader ids double as the branch key in onCreateLoader and onLoadFinished, and one of them
	 * can be stored in activeLoaderId_ for a retry after login.
	 */
	private final int LOADER_DOWNLOAD_PROGRAM = 1;
	private final int LOADER_SEND_TO_SERVER = 2;
	private final int LOADER_SYNCRONIZE = 3;
	private final int LOADER_CHECK_PROGRAMVERSION = 4;
	
	private PagerAdapter pagerAdapter_;
	private ViewPager pager_;
	/**
	 * Selects which tabs initialiseFragments builds; persisted as "navigation_mode" and read back
	 * by getMode.
	 */
	private mode_t mode_;
	private LicenceManager licenceManager_;
	private ProjectManager projectManager_;
	private Toast exitToast_;
	/**
	 * Written by the version-check worker from the server list and read by the download worker, so
	 * the download only works after a check has found a newer version.
	 */
	private String programUrl_;
	private Databaseinfo []remotedatabases_;
	/**
	 * Full path of the downloaded package, set by the download worker and handed to the installer
	 * in onDialogClick.
	 */
	private String filename_;
	/**
	 * Starts at 0, so the first location fix is always more than 60 minutes past it and triggers a
	 * licence check.
	 */
	private long licenceCheckTime_;
	private RoadrefManager roadrefManager_;
	/**
	 * One-shot startup flags; they are cleared after the first check and restored from the bundle,
	 * so recreating the activity does not repeat the version check or the roadref prompt.
	 */
	private boolean checkProgramversion_ = true;
	private boolean checkRoadrefDatabase_ = true;
	/**
	 * Loader that ended with error 3 (password change); onActivityResult reruns it after a
	 * successful login.
	 */
	private int activeLoaderId_;
	private boolean isNavigator_;
	/**
	 * Maps Bluetooth key codes to quick-registration button ids; rebuilt on every onResume from
	 * the "qr_buttons_bluetooth" preference.
	 */
	SparseArray<Integer> bluetoothMap_;
	
	ArrayList<Map<String, Object>> navigation_items_;
	/**
	 * Stays null unless the "main/projectconfig" value exists; a null value hides the project
	 * drawer item, so showProjects is only reachable once it is set.
	 */
	private Registrationtype projectRegistrationType_;
	
	enum mode_t {
	    SHOW_ALL,
	    NAVIGATOR,
	    LOG,
	    REGISTRATION,
	    EQUIPMENT,
	    WORKORDER,
	    NAVIGATOR_MAP,
	    ADJACENT_ROADS,
	    SEARCH
	}
	
	/**
	 * Created with the activity, so runnables posted by dismissDialog run on the thread that
	 * created it, after the current message.
	 */
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseView(R.layout.activity_main);
		
		setContentView(R.layout.activity_main_content);
		
		// The pager gets an empty adapter here; initialiseFragments replaces it with a filled one
		// once the bottom bar selects a mode.
		pager_ = (ViewPager) super.findViewById(R.id.viewpager);
		
		pagerAdapter_ = new PagerAdapter(this, getSupportFragmentManager());
		pager_.setAdapter(pagerAdapter_);
		
        //separation of Toolbar and ActionBar
		setTitle("");
		
		setupViewPager(pager_);
		
		projectManager_ = new ProjectManager(this);
		licenceManager_ = new LicenceManager(this);
		roadrefManager_ = RoadrefManager.getInstance();
		
		//navigator licence forces navigation thru bottombar
		isNavigator_ = licenceManager_.isNavigator();
		
		// Restoring here, before the check calls below, means a recreated activity reads the
		// already-cleared flags and skips both checks.
		if (savedInstanceState != null) {
			checkProgramversion_ = savedInstanceState.getBoolean("checkProgramversion");
			checkRoadrefDatabase_ = savedInstanceState.getBoolean("checkRoadrefDatabase");
        	programUrl_ = savedInstanceState.getString("programUrl");
        	filename_ = savedInstanceState.getString("filename");
			remotedatabases_ = (Databaseinfo[]) savedInstanceState.getParcelableArray("remotedatabases");
		}
		
		checkProgramversion();
		checkRoadrefDatabase();
		
		//show previous viewed page
		mode_ = getMode();
		
		// When configured, the project value becomes a registration type with fixed feature and
		// type ids; parseInt throws NumberFormatException if the stored value is not an integer.
		if (projectManager_.checkConfigurationValue("main", "projectconfig")) {
			int value = Integer.parseInt(projectManager_.getConfigurationValue("main", "projectconfig", "0"));
		    projectRegistrationType_= new Registrationtype();
		    projectRegistrationType_.featureTypeId = 2;
		    projectRegistrationType_.registrationTypeId = 51;
		    projectRegistrationType_.registrationTypeValue = value;
		    
		    RegistrationManager registrationManager = new RegistrationManager();
		    projectRegistrationType_.registrationTypeName = registrationManager.getRegistrationTypeName(2, 51, value);
		}
		
		// Runs after projectRegistrationType_ is built, because the drawer titles or hides the
		// project item from it.
		setupMavigationDrawer();
		initialiseBottomNavigationView();
		
		// The GPS prompt is skipped only when "main/disableGps" is set to something other than
		// exactly "0".
		if (projectManager_.getConfigurationValue("main", "disableGps", "0").compareTo("0") == 0) {
			if (!locationManager_.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				createGpsDisabledAlert();
			}
		}
		
		// Licence flag 4 or 128 turns on synchronise mode, which onCreateOptionsMenu checks to
		// show the synchronise action.
		if (licenceManager_.isEnabled(4L) ||
			licenceManager_.isEnabled(128L)) {
			projectManager_.setSyncronizeMode();
		}			
		
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(
				getBaseContext());

		// Check if Google Play Services is available on the device
		if (resultCode != ConnectionResult.SUCCESS) {
			// Show the error dialog for Google Play Services
			GooglePlayServicesUtil.getErrorDialog(resultCode, this, 10).show();
		}
		
		//auto start server tracking on startup
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// "track_position" is stored as a string; any value above 0 starts server tracking unless
		// it already runs. A non-numeric value makes Integer.valueOf throw.
		if (Integer.valueOf(prefs.getString("track_position", "0")) > 0 && ServerTrackingService.isRunning() == false) {
			Intent intent = new Intent(this, ServerTrackingService.class);
			startService(intent);
		}
		
		// After recreation a loader may still be running; initLoader with an existing id
		// reattaches this activity as its callback without starting new work. Missing loaders are
		// left alone, so nothing new starts here.
		LoaderManager manager = getSupportLoaderManager();
    	if (manager.getLoader(LOADER_DOWNLOAD_PROGRAM) != null) {
    		manager.initLoader(LOADER_DOWNLOAD_PROGRAM, null, this);
    	}
    	
    	if (manager.getLoader(LOADER_SEND_TO_SERVER) != null) {
    		manager.initLoader(LOADER_SEND_TO_SERVER, null, this);
    	}
    	
    	if (manager.getLoader(LOADER_SYNCRONIZE) != null) {
			manager.initLoader(LOADER_SYNCRONIZE, null, this);
		}

    	if (manager.getLoader(LOADER_CHECK_PROGRAMVERSION) != null) {
    		manager.initLoader(LOADER_CHECK_PROGRAMVERSION, null, this);
    	}
    	
    	// An invalid licence opens the licence dialog; onActivityResult ends the app if the
    	// licence is still invalid on return.
    	if (!licenceManager_.isLicenceValid()) {
    		startActivityForResult(new Intent(this, LicenceDialog.class), CHECK_LICENCE_RESULT);
    	}
	}
	
	/**
	 * Falls back to NAVIGATOR when nothing is stored; a stored name that matches no mode_t
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	protected mode_t getMode() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		//show previous viewed page
		return mode_t.valueOf(prefs.getString("navigation_mode", mode_t.NAVIGATOR.name()));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Keys here must match the ones read back in onCreate.
	    outState.putBoolean("checkProgramversion", checkProgramversion_);
	    outState.putBoolean("checkRoadrefDatabase", checkRoadrefDatabase_);
	    outState.putString("programUrl", programUrl_);
	    outState.putString("filename", filename_);
	    outState.putParcelableArray("remotedatabases", remotedatabases_);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    
	    //reload roadref database in case user have changed active database
	    //when leaving program settings dialog
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // Each setting is read from preferences with the manager's current value as default, so
	    // settings the user never touched keep their present values.
	    roadrefManager_.setDatabase(prefs.getString("database", roadrefManager_.getDatabase()));
	    roadrefManager_.reloadDatabases();
		roadrefManager_.setRoadFilter(prefs.getString("roadfilter", roadrefManager_.getRoadFilter()));
		// Distances are stored as strings and parsed; a non-numeric stored value makes parseInt
		// throw.
		roadrefManager_.setSearchDistance(Integer.parseInt(prefs.getString("searchdistance", Integer.toString(roadrefManager_.getSearchDistance()))));
		roadrefManager_.setSearchDistanceEquipment(Integer.parseInt(prefs.getString("searchdistance_equipment", Integer.toString(roadrefManager_.getSearchDistanceEquipment()))));
		
		//keep screen illuminated
		keepScreenOn_ = prefs.getBoolean("keep_screen_on", false);
		if (keepScreenOn_) {
			findViewById(android.R.id.content).setKeepScreenOn(true);
		}
		
		// A fresh map each time, so buttons removed from the preference stop responding.
		bluetoothMap_ = new SparseArray<Integer>();
	    
		// Expects a JSON array of objects with "id" and "keykode", e.g. [{"id":3,"keykode":24}]
		// makes key code 24 trigger button 3. A malformed entry stops the loop but keeps the
		// entries added before it.
		String buttons = prefs.getString("qr_buttons_bluetooth", null);
		if (buttons != null) {
			try {
				//map bluetooth key codes to quick registration buttons
				JSONArray jsonArray = new JSONArray(buttons);
				
				int numButtons = jsonArray.length();
				for (int i=0; i<numButtons; i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					
					int id = object.getInt("id");
					int keycode = object.getInt("keykode");
					
					// If a key code appears twice, append replaces the earlier entry, so the later
					// button id wins.
					bluetoothMap_.append(keycode, id);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPause() {
	    super.onPause(); 
	    
	    // Undoes the onResume flag so the screen can turn off while the activity is in the
	    // background.
	    if (keepScreenOn_) {
			findViewById(android.R.id.content).setKeepScreenOn(false);
		}
	    
    	saveActiveModeAndFragment();
	}
	
	@Override
	public void onBackPressed()
	{
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
	    if(drawer.isDrawerOpen(GravityCompat.START)) {
	        drawer.closeDrawer(GravityCompat.START);
	    } else {
	    	// Example: with timeBackPressed_ at 10000 ms, a press at 11500 ms exits, while a press
	    	// at 12500 ms shows the toast again. The first press always takes the toast branch,
	    	// since the field starts at 0, so exitToast_ is set before cancel is reached.
	    	if (timeBackPressed_ + TIME_INTERVAL > System.currentTimeMillis()) {
	    		exitToast_.cancel();
				super.onBackPressed();
			} else {
				exitToast_ = Toast.makeText(getBaseContext(),
						"Trykk igjen for å avslutte", Toast.LENGTH_SHORT);
				exitToast_.show();
				timeBackPressed_ = System.currentTimeMillis();
			}
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		
		MenuItem item = menu.findItem(R.id.syncronize);
		
		if (item != null) {
			// In synchronise mode the action icon is wrapped and tinted white; otherwise the
			// action is hidden.
			if (projectManager_.isSyncronizeMode()) {
				Drawable icon = DrawableCompat.wrap(item.getIcon());
		        DrawableCompat.setTint(icon, getResources().getColor(R.color.white));
		        item.setIcon(icon);
			} else {
				item.setVisible(false);
			}
		}
		
		// The GPS status view comes from the base class and is shown only while GPS is enabled.
		if (gpsEnabled_) {
			item = menu.findItem(R.id.gps_status);
			if (item != null) {
				item.setVisible(true);
				item.setActionView(gpsStatus_);
			}	
		}
		return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		
		switch (id) {
		case R.id.syncronize:
			onSyncronize();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys not mapped in bluetoothMap_ fall through to normal handling.
		Integer id = bluetoothMap_.get(keyCode);
		
		if (id != null) {
			QuickRegistrationManager quickRegistrationManager = new QuickRegistrationManager();
			QuickRegistrationManager.ExtraValues extraValues = quickRegistrationManager.new ExtraValues();
			extraValues.projectid = quickRegistrationManager.getActiveProject(this);
			// Without a location the registration is created with a null position and no road
			// reference; with one, the road reference is looked up from the converted coordinates.
			extraValues.position = (currentLocation_ != null) ? roadrefManager_.convertGpsPosition(currentLocation_, numSatellitesInFix_) : null;
			if (extraValues.position != null) {
				extraValues.roadref = roadrefManager_.getRoadref(extraValues.position.latitude, extraValues.position.longitude);
			}
	    	
	    	quickRegistrationManager.createRegistration(id, extraValues);
	    	// Refreshes every page so lists show the new registration; returning true consumes the
	    	// key.
	    	updateFragments();
	    	
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	protected void setupMavigationDrawer() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
		        this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();
		
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		
		updateNavigationHeader();

		Menu menu = navigationView.getMenu();
		if (menu != null) {
			MenuItem menuItem;
			
			//hide search for navigator licence, missing roadref licence or deactivated roadref
			boolean active = (isNavigator_) ? false : true;
			// Search stays visible only without the navigator licence, with licence flag 8, and
			// when "roadref/activate" is not "0". Here any value other than "0" counts as active,
			// whereas isActivated requires exactly "1".
			active = (active && licenceManager_.isEnabled(8L) &&
					 projectManager_.getConfigurationValue("roadref", "activate", "1").compareTo("0") != 0);
			if (!active) {
				menuItem = menu.findItem(R.id.nav_search);
				if (menuItem != null) {
					menuItem.setVisible(false);
				}
			}
			
			// Timesheet visibility starts over from true, so the search result above does not
			// affect it; it needs flag 128 and "timesheet/activate" not equal to "0".
			active = true;
			active = (active && licenceManager_.isEnabled(128L) &&
					projectManager_.getConfigurationValue("timesheet", "activate", "1").compareTo("0") != 0);
			if (!active) {
				menuItem = menu.findItem(R.id.nav_timesheet);
				if (menuItem != null) {
					menuItem.setVisible(false);
				}
			}
			
			// The project item takes the configured type's name, or is hidden when no project type
			// is configured.
			menuItem = menu.findItem(R.id.nav_project);
			if (menuItem != null) {
				if (projectRegistrationType_ != null) {
					menuItem.setTitle(projectRegistrationType_.registrationTypeName);
				} else {
					menuItem.setVisible(false);
				}
			}
		}
	}
	
	protected void updateNavigationHeader() {
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		
		//get header of navigation drawer
		View header = navigationView.getHeaderView(0);
		if (header != null) {
			TextView tv_username = (TextView) header.findViewById(R.id.username);
			TextView tv_synctime = (TextView) header.findViewById(R.id.synctime);
			
			//hide username and synctime for navigator licence
			if (isNavigator_) {
				if (tv_username != null) {
					tv_username.setVisibility(View.INVISIBLE);
				}
				
				if (tv_synctime != null) {
					tv_synctime.setVisibility(View.INVISIBLE);
				}
			} else {
				if (tv_username != null) {
					tv_username.setText(projectManager_.getUserName());
				}
				
				if (tv_synctime != null) {
					tv_synctime.setText(String.format("Sist oppdatert: %s", projectManager_.getSyncTime()));
				}
			}
		}
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		// using id to identify the menu
		
		switch (item.getItemId()) {
		
			case R.id.nav_project:
				showProjects();
				break;
				
			case R.id.nav_timesheet:
				showTimesheet();
				break;
				
			case R.id.nav_search:
				showRoadrefSearch();
				break;
			
			case R.id.nav_settings:
				showOptions();
				break;
				
			case R.id.nav_about:
				showAbout();
				break;
		}
		
		// The drawer closes after any item, including ids not handled above, and returning true
		// marks the item as selected.
		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}
	
    private void saveActiveModeAndFragment() {
    	// Skipped while the pager has no pages, so an empty adapter cannot overwrite the stored
    	// mode and page.
    	if (pagerAdapter_.getCount() > 0) {
	    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
	    	editor.putString("navigation_mode", mode_.name());
	    	
	    	int currentItem =  (pager_ != null) ? pager_.getCurrentItem() : 0;
			// The page index is stored per mode, e.g. "viewpager_currentitem_registration", so
			// each mode returns to its own page.
			editor.putInt(String.format("viewpager_currentitem_%s", mode_.toString().toLowerCase()), currentItem);
	    	
	    	editor.apply();
    	}
    }
    
    private void showRoadrefSearch() {
    	Intent intent = new Intent(this, SearchActivity.class);
		startActivity(intent);
    }
    
	private void showOptions() {
		Intent intent = new Intent(this, Preferences.class);
		
		startActivityForResult(intent, OPTIONS_RESULT);
	}
	
	private void showAbout() {
		// Opens the same preferences screen as the settings, but shows only the about fragment
		// with no headers. Its result uses OPTIONS_RESULT, so the licence is rechecked on return.
		Intent intent = new Intent(this, Preferences.class);
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, Preferences.AboutPreferenceFragment.class.getName());
		intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, R.string.pref_header_about);
		
		startActivityForResult(intent, OPTIONS_RESULT);
	}
	
	private void showTimesheet() {
		Intent intent = new Intent(this, TimesheetActivity.class);
		startActivity(intent);
    }
	
	private void showProjects() {
    	Intent intent = new Intent(this, RegistrationActivity.class);
    	
		// Add the selected feature to bundle
		Bundle extras = new Bundle();
		// projectRegistrationType_ is non-null here because the drawer hides this item when it is
		// null.
		extras.putParcelable("registrationTypeFilter", projectRegistrationType_);
		
		//hide the workorder button
		extras.putBoolean("hideWorkorderButton", true);
		extras.putString("windowTitle", projectRegistrationType_.registrationTypeName);
		
		intent.putExtras(extras);
		
		startActivity(intent);
    }
	
	 private void initialiseBottomNavigationView() {
		 BottomNavigationView bottomNavigationView = (BottomNavigationView)
				 findViewById(R.id.bottom_navigation);
		 
		 Menu menu = bottomNavigationView.getMenu();
		 
		 //navigator licence forces navigation thru bottombar
		 if (isNavigator_) {
			 MenuInflater inflater = getMenuInflater();
			 menu.clear();
			 inflater.inflate(R.menu.bottom_navigation_navigator, menu);
		 } else {
			 //remove navigator button if the user doesn't have the roadref licence
			 MenuItem item = menu.findItem(R.id.action_navigator);
			 if (item != null) {
				 if (!licenceManager_.isEnabled(8L)) {
					 menu.removeItem(item.getItemId());
				 } else {
					 //setup navigator name from configuration
					 item.setTitle(projectManager_.getConfigurationValue("navigator", "name", "Navigator"));
				 }
			 }
			 
			 item = menu.findItem(R.id.action_tracking);
			 if (item != null) {
				 if (!licenceManager_.isEnabled(1L)) {
					 menu.removeItem(item.getItemId());
				 } else {
					 //setup log name from configuration
					 item.setTitle(projectManager_.getConfigurationValue("log", "name", "Sporing"));
				 }
			 }
			 
			 item = menu.findItem(R.id.action_registration);
			 if (item != null) {
				 // Registration is removed when flag 2 is missing or "registration/activate" is
				 // exactly "0".
				 if (!licenceManager_.isEnabled(2L)
							|| projectManager_.getConfigurationValue("registration", "activate", "1").contentEquals("0")) {
				 	 menu.removeItem(item.getItemId());
				 } else {
					 //setup registration name from configuration
					 item.setTitle(projectManager_.getConfigurationValue("registration", "name", "Registrer"));
				 }
			 }
			 
			 item = menu.findItem(R.id.action_equipment);
			 if (item != null) {
				 if (!licenceManager_.isEnabled(4L)){
				 	 menu.removeItem(item.getItemId());
				 } else {
					 //setup equipment name from configuration
					 item.setTitle(projectManager_.getConfigurationValue("equipment", "name", "Utstyr"));
				 }
			 }
			 
			 item = menu.findItem(R.id.action_workorder);
			 if (item != null) {
				 if (!licenceManager_.isEnabled(128L)) {
				 	menu.removeItem(item.getItemId());
				 } else {
					 //setup workorder name from configuration
					 item.setTitle(projectManager_.getConfigurationValue("workorder", "name", "Arbeidsordre"));
				 }
			 }
		 }
		    
	     bottomNavigationView.setOnNavigationItemSelectedListener(
	    		 new BottomNavigationView.OnNavigationItemSelectedListener() {
	    			 @Override
	    			 public boolean onNavigationItemSelected(@NonNull MenuItem item) {
	    				 //save active mode in preferences
	    				 saveActiveModeAndFragment();
	    				 	
	    				 // using id to identify the menu
	    				 switch (item.getItemId()) {
	    				 	case R.id.action_navigator:
		    				 	mode_ = mode_t.NAVIGATOR;
	    				 		break;
	    				 	case R.id.action_navigator_map:
		    				 	mode_ = mode_t.NAVIGATOR_MAP;
	    				 		break;
	    				 	case R.id.action_adjacent_roads:
		    				 	mode_ = mode_t.ADJACENT_ROADS;
	    				 		break;
	    				 	case R.id.action_tracking:
		    				 	mode_ = mode_t.LOG;
	    				 		break;
	    				 	case R.id.action_registration:
		    				 	mode_ = mode_t.REGISTRATION;
	    				 		break;
	    				 	case R.id.action_equipment:
		    				 	mode_ = mode_t.EQUIPMENT;
	    				 		break;
	    				 	case R.id.action_workorder:
		    				 	mode_ = mode_t.WORKORDER;
	    				 		break;
		    				case R.id.action_search:
			    				mode_ = mode_t.SEARCH;
		    					break;
	    				 }
	    				 
	    				 // Rebuilds the pager for the new mode, even if the same item was tapped
	    				 // again.
	    				 initialiseFragments();
    			         return true;
	    			 }
	    		 }
	     );
	     
	     int id;
	     
	     // Maps the restored mode back to its bottom-bar item; SHOW_ALL has no item and falls back
	     // to the navigator.
	     if (mode_ == mode_t.NAVIGATOR) {
	    	 id = R.id.action_navigator;
	     } else if (mode_ == mode_t.LOG) {
	    	 id = R.id.action_tracking;
	     } else if (mode_ == mode_t.REGISTRATION) {
	    	 id = R.id.action_registration;
	     } else if (mode_ == mode_t.EQUIPMENT) {
	    	 id = R.id.action_equipment;
	     } else if (mode_ == mode_t.WORKORDER) {
	    	 id = R.id.action_workorder;
	     } else if (mode_ == mode_t.NAVIGATOR_MAP) {
	    	 id = R.id.action_navigator_map;
	     } else if (mode_ == mode_t.ADJACENT_ROADS) {
	    	 id = R.id.action_adjacent_roads;
	     } else if (mode_ == mode_t.SEARCH) {
	    	 id = R.id.action_search;
	     } else {
	    	 id = R.id.action_navigator;
	     }
	     
	     // Selecting the item behaves like a tap, so the listener above sets mode_ and builds the
	     // first set of pages.
	     bottomNavigationView.setSelectedItemId(id);
	 }
	
	private void initialiseFragments() {		
		int currentItem = -1;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		//open last shown page
		currentItem = prefs.getInt(String.format("viewpager_currentitem_%s", mode_.toString().toLowerCase()), -1);
		
		// A new adapter each time drops the previous mode's pages entirely; tabs are added in the
		// fixed order below.
		pagerAdapter_ = new PagerAdapter(this, getSupportFragmentManager());
        pager_.setAdapter(pagerAdapter_);
        
        // Index of the road-reference tab, used as the default page when no page was stored for
        // this mode.
        int navigator_position = -1;
        
        //show adjacent roads if not navigator licence (forced navigation thru bottombar)
        if ((!isNavigator_ && isActivated(mode_t.NAVIGATOR, 8L, "adjacentroads")) ||
			isActivated(mode_t.ADJACENT_ROADS, 8L, "adjacentroads")) {
        	pagerAdapter_.addTab(AdjacentRoads.class, null, projectManager_.getConfigurationValue("adjacentroads", "name", "Nærliggende veger"));
        }
        
        if (isActivated(mode_t.NAVIGATOR, 8L, "roadref")) {
            navigator_position = pagerAdapter_.getCount();
			pagerAdapter_.addTab(RoadrefFragment.class, null, projectManager_.getConfigurationValue("roadref", "name", "Vegreferanse"));
		}
		
		//show map if not navigator licence (forced navigation thru bottombar)
        if ((!isNavigator_ && isActivated(mode_t.NAVIGATOR, 8L, "navigator_map")) ||
			isActivated(mode_t.NAVIGATOR_MAP, 8L, "navigator_map")) {
			pagerAdapter_.addTab(MapFragment.class, null, projectManager_.getConfigurationValue("navigator_map", "name", "Kart"));
		}

        if (isActivated(mode_t.LOG, 1L, "log")) {
			pagerAdapter_.addTab(TrackingFragment.class, null, projectManager_.getConfigurationValue("log", "name", "Sporing"));
		}

        if (isActivated(mode_t.SEARCH, 16L, "search")) {
			pagerAdapter_.addTab(RoadrefSearchFragment.class, null, projectManager_.getConfigurationValue("search", "name", "Søk"));
		}

        // Quick registration shows in both registration and equipment modes, but only when at
        // least one button name exists.
        if (isActivated(mode_t.REGISTRATION, 64L, "qreg") ||
        	isActivated(mode_t.EQUIPMENT, 64L, "qreg")) {
        	QuickRegistrationManager quickRegistrationManager = new QuickRegistrationManager();
        	String[] buttons = quickRegistrationManager.getButtonNames();
        	
        	if ((buttons != null) && (buttons.length > 0)) {
        		pagerAdapter_.addTab(QuickRegistration.class, null, projectManager_.getConfigurationValue("qreg", "name", "Hurtigregistrering"));
        	}
		}
        
        if (isActivated(mode_t.EQUIPMENT, 4L, "equipment")) {
        	//more than one registration page may be configured
        	if (projectManager_.checkConfigurationValue("registration", "numRegistrationPages")) {
        		int numRegistrationPages = Integer.parseInt(projectManager_.getConfigurationValue("registration", "numRegistrationPages", "0"));
        		
        		for (int i=1; i<=numRegistrationPages; i++) {
        			String caption = projectManager_.getConfigurationValue(String.format(Locale.US, "registrationpage_%d", i), "name", "Utstyr");
        			String type = projectManager_.getConfigurationValue(String.format(Locale.US, "registrationpage_%d", i), "type", "standard");
        			
        			if (type.equalsIgnoreCase("standard")) {
        				pagerAdapter_.addTab(Equipment.class, null, caption);
        			} else if (type.equalsIgnoreCase("hierarchy")) {
        				Bundle bundle = new Bundle();
    			        bundle.putInt("id", i);
        				pagerAdapter_.addTab(RegistrationFragment.class, bundle, caption);
        			}
        		}
        	} else {
				pagerAdapter_.addTab(Equipment.class, null, projectManager_.getConfigurationValue("registration", "name", "Utstyr"));
        	}
        	// Equipment mode always ends with a map tab, whether one or several registration pages
        	// were configured.
        	pagerAdapter_.addTab(RegistrationMapFragment.class, null, projectManager_.getConfigurationValue("registration", "name", "Kart"));
		}
        
        if (isActivated(mode_t.REGISTRATION, 2L, "registration")) {
			pagerAdapter_.addTab(RegistrationListDialog.class, null, projectManager_.getConfigurationValue("registration", "name", "Registrer"));
		}        
        
        if (isActivated(mode_t.WORKORDER, 128L, "workorder")) {
			pagerAdapter_.addTab(WorklistFragment.class, null, projectManager_.getConfigurationValue("workorder", "name", "Arbeidsordre"));
		}
        
        // Pages are removed when scrolled away in every mode except SHOW_ALL.
        pagerAdapter_.removeFragmentOnDestroyItem(mode_ != mode_t.SHOW_ALL);
        pagerAdapter_.notifyDataSetChanged();
		
		// A stored index beyond the new page count resets to 0, e.g. index 4 stored when the mode
		// now builds only three pages.
		if (currentItem == -1)
			currentItem = (navigator_position != -1) ? navigator_position : 0;
		
		currentItem = (currentItem < pagerAdapter_.getCount()) ? currentItem : 0;
		
        pager_.setCurrentItem(currentItem);
        if (mode_ != mode_t.SHOW_ALL) {
        	// Keeps two pages on each side alive, outside SHOW_ALL.
        	pager_.setOffscreenPageLimit(2);
        }
        
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Up to five tabs fit in fixed mode; more scroll. A single tab hides the strip entirely.
        if (tabLayout != null) {
        	//setup MODE_FIXED when number of tabs is less than or equal to five
        	tabLayout.setTabMode((pagerAdapter_.getCount() <= 5) ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
        	//hide tablayout if only one tab
        	tabLayout.setVisibility((pagerAdapter_.getCount() == 1) ? TabLayout.GONE : TabLayout.VISIBLE);
        }
	}
	
	/**
	 * True only when the current mode is the target or SHOW_ALL, the licence flag is enabled, and
	 * "<configName>/activate" is exactly "1"; e.g. "adjacentroads/activate" set to "2" hides that
	 * tab.
	 */
	private boolean isActivated(mode_t targetmode, long licenceFlag, String configName) {
		return ((mode_ == mode_t.SHOW_ALL || mode_ == targetmode) &&
		 		licenceManager_.isEnabled(licenceFlag) &&
		 		projectManager_.getConfigurationValue(configName, "activate", "1").compareTo("1") == 0);
	}

	private void createGpsDisabledAlert() {
		String str = ("GPS er avslått! Vil du slå den på?");
		// The answer returns through onDialogClick with DIALOG_GPS_ALERT.
		AlertDialogFragment
				.newInstance(DIALOG_GPS_ALERT, "Sima24", str,
						getResources().getString(android.R.string.ok),
						getResources().getString(android.R.string.cancel))
				.show(getSupportFragmentManager());
	}
	
	@Override
	public void onDialogClick(int id, int button, Bundle args) {
		// Except for the roadref dialog, only the positive button acts; any other answer does
		// nothing.
		if (id == DIALOG_GPS_ALERT && button == DialogInterface.BUTTON_POSITIVE) {
			showGpsOptions();
		} else if (id == DIALOG_INSTALL_PROGRAM && button == DialogInterface.BUTTON_POSITIVE) {
			Intent intent = new Intent();
			
			// From Android N a file URI cannot be handed to another app, so the package is shared
			// as a content URI through the FileProvider authority, with read permission granted to
			// the installer.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.setAction(android.content.Intent.ACTION_INSTALL_PACKAGE);
				Uri apkUri = FileProvider.getUriForFile(this, "no.syromex.fdv.provider", new File(filename_));
				intent.setData(apkUri);
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(filename_)), "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			
			startActivity(intent);
		} else if (id == DIALOG_UPDATE_AVAILABLE && button == DialogInterface.BUTTON_POSITIVE) {
			downloadProgramUpdate();
		} else if (id == DIALOG_SEND_TO_SERVER && button == DialogInterface.BUTTON_POSITIVE) {
			sendToServer(false);
		} else if (id == DIALOG_SYNCRONIZE && button == DialogInterface.BUTTON_POSITIVE) {
			syncronize();
		} else if (id == DIALOG_DOWLOAD_ROADREF) {
	        if (button == DialogInterface.BUTTON_POSITIVE) {
	    		startActivity(new Intent(this, DatabaseAdministation.class));
	        } else if (button == DialogInterface.BUTTON_NEUTRAL) {
	        	//set this preference to disable roadref download message
	        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    		SharedPreferences.Editor editor = prefs.edit();
	            editor.putBoolean("disable_roadrefwarning", true);
	            editor.apply();
	        }
		}
	}
	
	private void downloadProgramUpdate() {
		// Tagged "progressdialog" so dismissDialog can find and remove it when the loader
		// finishes.
		ProgressDialogFragment
			.newInstance("Vennligst vent...", "Laster ned oppgradering...")
			.show(getSupportFragmentManager(), "progressdialog");
		
		// If a loader with this id still exists, initLoader reuses it instead of starting a second
		// download; onLoadFinished destroys it so the next request creates fresh work.
		getSupportLoaderManager().initLoader(LOADER_DOWNLOAD_PROGRAM, null, this);
	}
	
	private void showGpsOptions() {
		startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
	
	//implement QuickRegistration.OnNewRegistrationListener
	@Override
	public void onNewRegistration() {
		updateFragments();
	}
	
	@Override
	public void onSendToServer() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// One preference, "show_warning_on_syncronization", controls the confirmation for both
		// sending and synchronising.
		if (prefs.getBoolean("show_warning_on_syncronization", true)) {
			AlertDialogFragment
				.newInstance(DIALOG_SEND_TO_SERVER, "Send til server", "Registreringene dine vil nå bli sendt til server.",
						"Fortsett",  "Avbryt")
				.show(getSupportFragmentManager());
		} else {
			sendToServer(false);
		}
	}
	
	@Override
	public void onSendToServerBackground() {
		sendToServer(true);
	}
	
	private void sendToServer(boolean background) {
		ProgressDialogFragment
		.newInstance("Vennligst vent...", "Sender data til server...")
		.show(getSupportFragmentManager(), background ? 1 : 0);
		
		// Holds the screen on while data is sent; dismissDialog clears it again unless the user
		// preference keeps it on.
		if (!keepScreenOn_) {
			findViewById(android.R.id.content).setKeepScreenOn(true);
		}
		
		getSupportLoaderManager().initLoader(LOADER_SEND_TO_SERVER, null, this);
	}
	
	@Override
	public void onSyncronize() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		if (prefs.getBoolean("show_warning_on_syncronization", true)) {
			AlertDialogFragment
				.newInstance(DIALOG_SYNCRONIZE, "Synkroniser", "Dine endringer vil nå bli sendt til server og endringer på server vil bli sendt til enheten.",
						"Fortsett",  "Avbryt")
				.show(getSupportFragmentManager());
		} else {
			syncronize();
		}
	}
	
	@Override
	public void onRefreshData() {
		updateFragments();
	}
	
	private void syncronize() {
		ProgressDialogFragment
			.newInstance("Vennligst vent...", "Synkroniserer database...")
			.show(getSupportFragmentManager(), "progressdialog");
		
		// Same screen handling as sendToServer, so a long synchronisation is not cut short by the
		// screen turning off.
		if (!keepScreenOn_) {
			findViewById(android.R.id.content).setKeepScreenOn(true);
		}
		
		getSupportLoaderManager().initLoader(LOADER_SYNCRONIZE, null, this);
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Returning from the licence dialog or settings with an invalid licence sends the app to
		// the background and ends this activity.
		if (requestCode == CHECK_LICENCE_RESULT || requestCode == OPTIONS_RESULT) {
    		if (!licenceManager_.isLicenceValid()) {
    			moveTaskToBack(true);
    			finish();
    		}
    	} else if (requestCode == LOGIN_RESULT) {
	    	if (projectManager_.isLoggedIn()) {
	    		if (activeLoaderId_ == LOADER_SYNCRONIZE) {
	    			syncronize();
	    		} else if (activeLoaderId_ == LOADER_SEND_TO_SERVER) {
		    		sendToServer(false);
	    		}
	    	} else {
	    		this.moveTaskToBack(true);
				this.finish();
	    	}
		}
	}

	@Override
	public Loader<AsyncResult<Boolean>> onCreateLoader(int loaderid, Bundle bundle) {
		// One worker serves all four loader ids; the captured loaderid picks the branch, and each
		// branch returns true only on success.
		ServerLoader<Boolean> loader = new ServerLoader<>(this, new Worker<Boolean>() {
			@Override
			public Boolean doWork() {
				String filename;

				if (loaderid == LOADER_DOWNLOAD_PROGRAM) {
					try {
						RestClient client = new RestClient(programUrl_);

						if (client.Execute(RestClient.RequestMethod.GET)) {
							filename = Utils.getDownloadDirectory(getApplicationContext()).getAbsolutePath();
							// The file keeps the URL's last path segment, slash included; e.g. a
							// URL ending in "/Sima24.apk" saves to "<download dir>/Sima24.apk".
							filename = filename + programUrl_.substring(programUrl_.lastIndexOf('/'));
							filename_ = filename;
							if (client.saveResponse(filename_)) {
								return true;
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (loaderid == LOADER_SEND_TO_SERVER) {
					// Passed as null when tracking is not running; otherwise the running tracking
					// feature's id is sent so the server side knows it is active.
					ArrayList<Integer> activeFeatures = null;
					if (TrackingService.isRunning()) {
						TrackingFeature tracking = TrackingService.getTracking();
						activeFeatures = new ArrayList<>();
						activeFeatures.add(tracking.id); //add tracking to features
					}

					int error = projectManager_.sendToServer(activeFeatures);

					// The raw code goes back through the extra so onLoadFinished can tell a
					// password-change request (3) from other failures.
					Bundle extra = new Bundle();
					extra.putInt("error", error);
					setExtra(extra);

					// Only code 1 counts as success.
					return (error == 1);
				} else if (loaderid == LOADER_SYNCRONIZE) {
					ArrayList<Integer> activeFeatures = null;
					if (TrackingService.isRunning()) {
						TrackingFeature tracking = TrackingService.getTracking();
						activeFeatures = new ArrayList<>();
						activeFeatures.add(tracking.id); //add tracking to features
					}

					int error = projectManager_.syncronize(activeFeatures);

					Bundle extra = new Bundle();
					extra.putInt("error", error);
					setExtra(extra);

					return (error == 1);
				} else if (loaderid == LOADER_CHECK_PROGRAMVERSION) {
					try {
						RestClient client = new RestClient(getString(R.string.versioncheck_url));
						
						if (client.Execute(RestClient.RequestMethod.GET)) {
							String content = client.getResponse();
							int statuscode = client.getResponseCode();
							
							if (content != null && statuscode == 200) {
								// Each line reads "versioncode;programurl[;minimum api level]";
								// lines with fewer than two fields are ignored.
								String[] lines = content.split(System.getProperty("line.separator"));
								boolean updateAvailable = false;
								
								for (String line : lines)
								{
									String items[] = line.split("\\;");
									if (items.length > 1) {
										boolean validVersion = true;
										
										//format 'versioncode;programurl[;minimum api level]'
										if (items.length > 2) {
											if (Build.VERSION.SDK_INT < Integer.parseInt(items[2])) {
												validVersion = false;
											}
										}
										
										if (validVersion) {
											int currentVersion = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
											
											// Integer.decode also accepts hex or octal codes.
											// Every qualifying newer line overwrites programUrl_,
											// so the last one wins. Example: installed 40 on API
											// 19 with lines "41;A" and "42;B;21" keeps A and
											// returns true.
											if (Integer.decode(items[0]) > currentVersion) {
												programUrl_ = items[1];
												updateAvailable = true;
											}
										}
									}
								}
								
								return updateAvailable;
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}

				// Reached on failed requests, caught exceptions, non-200 responses and unknown
				// ids.
				return false;
			}
		});

		// Starts the work as soon as the loader is created, so initLoader alone launches it.
		loader.forceLoad();

		return loader;
	}
	
	protected void updateFragments() {
		int count = pagerAdapter_.getCount();
		for (int i=0; i<count; i++) {
			try {
				// instantiateItem returns the page at that position, creating it if needed; pages
				// that do not implement RefreshListener throw ClassCastException and are skipped.
				GpsFragment.RefreshListener f = (GpsFragment.RefreshListener)pagerAdapter_.instantiateItem(pager_, i);
				if (f != null) {
					f.refreshData();
				}
			} catch (ClassCastException e) {
			}
		}
	}
	
	@Override
	public void onLoadFinished(Loader<AsyncResult<Boolean>> loader, AsyncResult<Boolean> result) {
		// The progress dialog is removed first, whatever the outcome.
		dismissDialog();
		int loaderid = loader.getId();
		SimaException e = result.getException();
		
		if (e != null) {
			// Exceptions are reported unless they are network errors with one of the listed ids;
			// the message dialog is shown in every case.
			if (e.getType() != SimaException.type_t.NETWORK || (e.getId() != 6 && e.getId() != 7 && e.getId() != 18 &&
																e.getId() != 52 && e.getId() != 55 && e.getId() != 56)) {
				ErrorReporter.makeErrorReport(e);
			}
			
			MessageDialog
				.newInstance("Sima24", String.format("%s", e.getMessage()))
				.show(getSupportFragmentManager());
		} else {
			//check if password need to be changed
			Bundle extra = result.getExtra();
			// Error 3 asks for a password change; the loader id is kept so onActivityResult can
			// rerun the same operation after login.
			if (extra != null && extra.getInt("error") == 3) {
				activeLoaderId_ = loaderid;
				
				Intent intent = new Intent(this, LoginDialog.class);
	    		intent.putExtra("changePasswordMode", true);
	    		
	    		startActivityForResult(intent, LOGIN_RESULT);
			} else if (loaderid == LOADER_SEND_TO_SERVER) {
				if (result.getData()) {
					Toast.makeText(this, "Lagring til server ok", Toast.LENGTH_SHORT).show();
					updateFragments();
				} else {
					MessageDialog
						.newInstance("Sima24", "Feil ved lagring til server, prøv igjen.")
						.show(getSupportFragmentManager());
				}
			} else if (loaderid == LOADER_SYNCRONIZE) {
				if (result.getData() && loaderid == LOADER_SYNCRONIZE) {
					Toast.makeText(this, "Synkronisering ok", Toast.LENGTH_SHORT).show();
					updateNavigationHeader();
					updateFragments();
				} else {
					MessageDialog
						.newInstance("Sima24", "Feil ved synkronisering av data, prøv igjen.")
						.show(getSupportFragmentManager());
				}
			} else if (loaderid == LOADER_DOWNLOAD_PROGRAM) {
                if (result.getData()) {
                    AlertDialogFragment
                        .newInstance(DIALOG_INSTALL_PROGRAM, "Sima24", "Fullfør installasjonen av programmet og start Sima24 på nytt.",
					    			 getResources().getString(android.R.string.ok))
					    .show(getSupportFragmentManager(), 1);
                } else {
                	MessageDialog
						.newInstance("Sima24", "Feil ved nedlasting av program, prøv igjen senere.")
						.show(getSupportFragmentManager());
				}
			} else if (loaderid == LOADER_CHECK_PROGRAMVERSION) {
				if (result.getData()) {
					AlertDialogFragment
						.newInstance(DIALOG_UPDATE_AVAILABLE, "Oppdatering tilgjengelig", "Vil du laste ned ny versjon av Sima24?",
									 getResources().getString(android.R.string.yes), getResources().getString(android.R.string.no))
						.show(getSupportFragmentManager(), 1);
				}
			}
		}
		
		// Destroying the loader lets the next request with the same id create fresh work, and
		// stops onCreate from reattaching a finished loader after recreation.
		getSupportLoaderManager().destroyLoader(loader.getId());
	}
	
	@Override
	public void onLoaderReset(Loader<AsyncResult<Boolean>> loader) {

	}
	
	protected void checkProgramversion() {
		// Runs once per activity lifetime, recreation included; an empty version-check URL skips
		// the check but still clears the flag.
		if (checkProgramversion_) {
			if (!getString(R.string.versioncheck_url).isEmpty()) {
				getSupportLoaderManager().initLoader(LOADER_CHECK_PROGRAMVERSION, null, this);
			}
			checkProgramversion_ = false;
		}
	}
	
	protected void checkRoadrefDatabase() {
		if (checkRoadrefDatabase_) {
			//only ask for roadref database on initial application start
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	        // The prompt needs licence flag 8, no local databases and no "don't show again"
	        // answer.
	        if (!prefs.getBoolean("disable_roadrefwarning", false)) {
	        	//don't ask for roadref database if user don't have licence or already has databases
	        	if (licenceManager_.isEnabled(8L) &&
		            (roadrefManager_.getDatabases().length == 0)) {
			        
					AlertDialogFragment
						.newInstance(DIALOG_DOWLOAD_ROADREF, "Vegbaser", "Vil du laste ned vegbaser fra server?",
								 getResources().getString(R.string.yes), getResources().getString(R.string.no), getResources().getString(R.string.dont_show_again))
						.show(getSupportFragmentManager());
	        	}
	        }
		}
		
		// Cleared even when no prompt was shown, so the check never repeats for this activity.
		checkRoadrefDatabase_ = false;
	}
	
	@Override
	protected void onLocationChanged(Location location) {
		if (location != null) {
			//check licence every hour
			if (TimeUnit.MILLISECONDS.toMinutes(location.getTime() - licenceCheckTime_) >= 60) {
				//check if licence is expired or invalid
				if (licenceManager_.isExpired(location.getTime()) || !licenceManager_.isLicenceValid()) {
					startActivityForResult(new Intent(this, LicenceDialog.class), CHECK_LICENCE_RESULT);
				}
				
				licenceCheckTime_ = location.getTime();
			}
		}
	}
	
	void dismissDialog() {
        // Posted rather than run directly, so removal happens on the handler's thread and after
        // the current callback; commitAllowingStateLoss lets it proceed even if state has already
        // been saved.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("progressdialog");
                if (fragment != null) {
                	transaction.remove(fragment).commitAllowingStateLoss();
                }
                
                // Releases the hold set by sendToServer or syncronize, unless the user preference
                // wants the screen kept on.
                if (!keepScreenOn_) {
        			findViewById(android.R.id.content).setKeepScreenOn(false);
        		}
            }
        });
	}
}
