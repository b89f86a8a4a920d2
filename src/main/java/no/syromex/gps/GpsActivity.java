/*
 * Base activity that wraps every content layout in a shared frame with a toolbar and shows a live
 * GPS status label in it. When configuration enables GPS, onStart registers gpsreceiver_ for local
 * "no.syromex.gps" broadcasts and binds LocationService, and onStop undoes both.
 * startActivityKeepGpsForResult moves that teardown to onDestroy until onActivityResult arrives.
 * Broadcasts feed updateGpsLocation and updateNumSatellites, which store the fix and counts and
 * redraw the label through updateLabel. Location, counts and colour survive recreation in the
 * saved-instance bundle, and subclasses react to fixes by overriding onLocationChanged.
 */
package no.syromex.gps;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

import no.syromex.ProjectManager;
import no.syromex.R;

/**
 * GPS functionality for Activity
 */
public class GpsActivity extends AppCompatActivity
{
    /**
     * These hold resolved colour values, not resource ids. They are filled in onCreate, so
     * updateLabel can only give meaningful colours after that.
     */
    protected int COLOR_NO_GPS, COLOR_WEAK_GPS, COLOR_GPS_OK;
    protected int numSatellites_ = 0;
    protected int numSatellitesInFix_ = 0;
    protected Location currentLocation_ = null;
    protected LocationManager locationManager_;
    protected TextView gpsStatus_ = null;
    protected boolean gpsEnabled_;
    private int gpsColor_;
    /**
     * Set when connection_ reports the service connected and cleared on disconnect. isBound_
     * instead records that a bind was requested.
     */
    private LocationService boundService_ = null;
    private boolean isBound_ = false;
    /**
     * When true, the GPS receiver and binding outlive onStop and are released in onDestroy
     * instead.
     */
    protected boolean unbindOnDestroy_ = false;
    /**
     * Outer layout that every setContentView overload inflates. It must contain a FrameLayout with
     * id activity_content and may contain a toolbar and tabs.
     */
    private int baseLayoutResId_ = R.layout.activity_base;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        COLOR_NO_GPS = getResources().getColor(R.color.no_gps);
        COLOR_WEAK_GPS = getResources().getColor(R.color.weak_gps);
        COLOR_GPS_OK = getResources().getColor(R.color.gps_ok);
        gpsColor_ = COLOR_NO_GPS;

        if (savedInstanceState != null) {
            currentLocation_ = savedInstanceState.getParcelable("currentLocation");
            numSatellites_ = savedInstanceState.getInt("numSatellites");
            numSatellitesInFix_ = savedInstanceState.getInt("numSatellitesInFix");
            gpsColor_ = savedInstanceState.getInt("gpsColor");
            // This also runs updateLabel. No status view exists yet, so the call only resets
            // gpsColor_ to COLOR_NO_GPS. The real colour is computed once setGpsStatusView
            // attaches a view.
            updateNumSatellites(numSatellitesInFix_, numSatellites_);
        }

        //get a reference to the LocationManager object
        locationManager_ = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Only "0" (the default) enables GPS. With any other value, no receiver, binding or status
        // label is set up.
        gpsEnabled_ = new ProjectManager(this).getConfigurationValue("main", "disableGps", "0").compareTo("0") == 0;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("currentLocation", currentLocation_);
        savedInstanceState.putInt("numSatellites", numSatellites_);
        savedInstanceState.putInt("numSatellitesInFix", numSatellitesInFix_);
        // These keys must match the ones read back in onCreate.
        savedInstanceState.putInt("gpsColor", gpsColor_);
    }

    /**
     * Subclasses return false to hide the toolbar. The GPS label view is still built in that case.
     */
    protected boolean useToolbar()
    {
        return true;
    }

    /**
     * Takes effect only for later setContentView calls, so call it before them.
     */
    public void setBaseView(int baseLayoutResId)
    {
        baseLayoutResId_ = baseLayoutResId;
    }

    @Override
    public void setContentView(int layoutResID)
    {
        // Places the requested layout inside the base frame's activity_content FrameLayout and
        // installs the whole frame as the real content. Subclasses keep calling setContentView as
        // usual.
        ViewGroup wrappedView = (ViewGroup) getLayoutInflater().inflate(baseLayoutResId_, null);
        FrameLayout fl = (FrameLayout) wrappedView.findViewById(R.id.activity_content);
        getLayoutInflater().inflate(layoutResID, fl, true);
        super.setContentView(wrappedView);

        setupToolbar();
    }

    @Override
    public void setContentView(View view)
    {
        ViewGroup wrappedView = (ViewGroup) getLayoutInflater().inflate(baseLayoutResId_, null);
        FrameLayout fl = (FrameLayout) wrappedView.findViewById(R.id.activity_content);
        // Same wrapping for a ready-made view. As with any addView, the view must not already have
        // a parent.
        fl.addView(view);
        super.setContentView(wrappedView);

        setupToolbar();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup wrappedView = (ViewGroup) getLayoutInflater().inflate(baseLayoutResId_, null);
        FrameLayout fl = (FrameLayout) wrappedView.findViewById(R.id.activity_content);
        fl.addView(view, params);
        super.setContentView(wrappedView);

        setupToolbar();
    }

    private void setupToolbar()
    {
        // Runs after every setContentView. If the base layout has no toolbar, neither the action
        // bar nor the GPS label view is set up.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (useToolbar()) {
                setSupportActionBar(toolbar);
                ActionBar ab = getSupportActionBar();
                if (ab != null)
                    ab.setDisplayHomeAsUpEnabled(true);
            } else {
                toolbar.setVisibility(View.GONE);
            }
            setGpsStatus();
        }
    }

    /**
     * Returns false when the base layout has no tabs view. Otherwise it reveals the tabs and links
     * them to the pager.
     */
    public boolean setupViewPager(ViewPager viewPager) {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        if (tabLayout != null)
        {
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.setupWithViewPager(viewPager);
            return true;
        }
        return false;
    }

    /**
     * The label view built here is later hosted by onCreateOptionsMenu as the action view of the
     * gps_status menu item.
     */
    protected void setGpsStatus() {
        if (gpsEnabled_)
        {
            TextView textView = new TextView(this);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_gps_status));
            textView.setTypeface(null, Typeface.BOLD);
            textView.setPadding(0, 0, 5, 0);

            setGpsStatusView(textView);
        }
    }

    /**
     * Relies on setGpsStatus having already run from setContentView. Otherwise gpsStatus_ is null
     * and the menu item gets no action view.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if (gpsEnabled_) {
            getMenuInflater().inflate(R.menu.gps_status, menu);
            MenuItem mi = menu.findItem(R.id.gps_status);
            if (mi != null) {
                mi.setVisible(true);
                mi.setActionView(gpsStatus_);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch(id)
        {
            // The toolbar's up arrow behaves like Back, and the item is still passed on to super.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (gpsEnabled_) {
            // Registration and binding are paired: each path below that unbinds also unregisters
            // the receiver.
            LocalBroadcastManager.getInstance(this).registerReceiver(gpsreceiver_, new IntentFilter("no.syromex.gps"));
            doBindService();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onStop() {
        super.onStop();
        if (gpsEnabled_) {
            // Skipped while a child started with startActivityKeepGpsForResult is on top, so
            // broadcasts still reach this stopped activity.
            if (!unbindOnDestroy_) {
                doUnbindService();
                LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsreceiver_);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases what onStop left in place when the flag was still set at destruction.
        if (gpsEnabled_ && unbindOnDestroy_) {
            doUnbindService();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsreceiver_);
        }
    }

    public void setUnbindOnDestroy(boolean val)
    {
        unbindOnDestroy_ = val;
    }

    /**
     * Use this instead of startActivityForResult when this activity should keep its GPS receiver
     * and binding while the child runs.
     */
    public void startActivityKeepGpsForResult(Intent intent, int requestCode)
    {
        unbindOnDestroy_ = true;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cleared on return so that the next onStop releases GPS as usual.
        unbindOnDestroy_ = false;
        super.onActivityResult(requestCode, resultCode, data);
    }

    void doBindService() {
        bindService(new Intent(this, LocationService.class), connection_, Context.BIND_AUTO_CREATE);
        // Marks a bind as requested. doUnbindService checks this flag, so a second unbind call
        // does nothing.
        isBound_ = true;
    }

    void doUnbindService() {
        if (isBound_) {
            unbindService(connection_);
            isBound_ = false;
        }
    }

    //For implementation in subclass
    protected void onLocationChanged(Location location) { }

    /**
     * Swaps in the label view and redraws it at once from the stored fix and counts.
     */
    public void setGpsStatusView(TextView gpsStatus) {
        gpsStatus_ = gpsStatus;
        updateNumSatellites(numSatellitesInFix_, numSatellites_);
    }

    /**
     * The fix is stored first so that updateLabel and the subclass hook both see it. A null
     * location reduces the label to the bare provider name in COLOR_NO_GPS.
     */
    protected void updateGpsLocation(Location location) {
        currentLocation_ = location;
        updateLabel();
        onLocationChanged(currentLocation_);
    }

    /**
     * Returns "DGPS" only when the current fix's provider equals "DGPS", ignoring case. No fix, a
     * null provider or any other name gives "GPS".
     */
    protected String getProvider() {
        if (currentLocation_ != null && currentLocation_.getProvider() != null &&
                currentLocation_.getProvider().compareToIgnoreCase("DGPS") == 0) {
            return "DGPS";
        }
        return "GPS";
    }

    /**
     * The counts are stored but not written into this label; the call only refreshes the label.
     */
    protected void updateNumSatellites(int numSatellitesInFix, int numSatellites)
    {
        numSatellitesInFix_ = numSatellitesInFix;
        numSatellites_ = numSatellites;

        updateLabel();
    }

    protected void updateLabel()
    {
        // The colour starts as no-GPS on every call. It is raised only when the GPS provider is on
        // and a fix exists.
        gpsColor_ = COLOR_NO_GPS;
        if (gpsStatus_ != null) {
            //check if GPS enabled
            if (locationManager_.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                String label = getProvider();
                if (currentLocation_ != null) {
                    // Accuracy is rounded to whole metres: 12.6 gives "GPS (13m)". A fix that has
                    // an accuracy above 30 m, such as 45, is shown in COLOR_WEAK_GPS; anything
                    // else gets COLOR_GPS_OK. A fix without accuracy reads as 0.0 and shows "(0m)"
                    // in that OK colour.
                    label += String.format(Locale.US, " (%.0fm)", currentLocation_.getAccuracy());
                    gpsColor_ = (currentLocation_.getAccuracy() > 30 && currentLocation_.hasAccuracy()) ? COLOR_WEAK_GPS : COLOR_GPS_OK;
                }

                gpsStatus_.setText(label);
            } else {
                // The provider is switched off in system settings, so the label is blanked but
                // still coloured COLOR_NO_GPS.
                gpsStatus_.setText("");
            }
            gpsStatus_.setTextColor(gpsColor_);
        }
    }

    private ServiceConnection connection_ = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Casts the binder to LocationService.LocationBinder. On each connection,
            // publishLocation and publishSatellites are then requested at once.
            boundService_ = ((LocationService.LocationBinder) binder).getService();
            boundService_.publishLocation();
            boundService_.publishSatellites();
        }

        public void onServiceDisconnected(ComponentName className) {
            boundService_ = null;
        }
    };

    /**
     * Listens for the local "no.syromex.gps" broadcasts. A missing "message" reads as 0 and is
     * ignored. A missing "location" reads as null, which clears the current fix.
     */
    private BroadcastReceiver gpsreceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Message 1 replaces the fix. Message 2 replaces both counts, and a missing count
            // reads as 0.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int message = extras.getInt("message");
                // 1: location update, 2: satellite count update
                if (message == 1) {
                    Location location = extras.getParcelable("location");
                    updateGpsLocation(location);
                } else if (message == 2) {
                    int numSat = extras.getInt("numSatellites");
                    int numSatInFix = extras.getInt("numSatellitesInFix");
                    updateNumSatellites(numSatInFix, numSat);
                }
            }
        }
    };

    public Location getCurrentLocation() {
        return currentLocation_;
    }

    public int getNumSatellitesInFix() {
        return numSatellitesInFix_;
    }
}
