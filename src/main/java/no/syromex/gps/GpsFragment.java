/*
 * Fragment version of GpsActivity's GPS handling. When configuration enables GPS, onStart
 * registers for local "no.syromex.gps" broadcasts and binds LocationService through the
 * application context; onStop or onDestroy releases both, depending on unbindOnDestroy_. Fixes go
 * to updateGpsLocation, which recolours the label and calls onLocationChanged while the fragment
 * is added. Counts go to updateNumSatellites, which writes "GPS - inFix(total)" into the view
 * given to setGpsStatusView. A GpsActivity host gets the keep-GPS flag mirrored to it, and fix,
 * counts and colour are saved across recreation.
 */
package no.syromex.gps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import no.syromex.ProjectManager;
import no.syromex.R;
import no.syromex.Utils.Utils;

public class GpsFragment extends Fragment {
    protected int COLOR_NO_GPS, COLOR_WEAK_GPS, COLOR_GPS_OK;
    protected int numSatellites_ = 0;
    protected int numSatellitesInFix_ = 0;
    protected Location currentLocation_ = null;
    protected LocationManager locationManager_;
    protected TextView gpsStatus_ = null;
    private Activity activity_;
    private int gpsColor_;
    private boolean gpsEnabled_;
    private LocationService boundService_ = null;
    private boolean isBound_ = false;
    protected boolean unbindOnDestroy_ = false;
    protected GpsActivity gpsactivity_;
    protected int fragmentid_ = Utils.getNextInt();

    public interface RefreshListener
    {
        public void refreshData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // gpsactivity_ stays null when the host is another activity type, and the keep-GPS
            // flag is then not mirrored.
            gpsactivity_ = (GpsActivity) activity;
        } catch (ClassCastException e) {
            // host activity is not a GpsActivity
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached so that later lifecycle calls use the same host for broadcasts, system services
        // and binding.
        activity_ = super.getActivity();

        COLOR_NO_GPS = getResources().getColor(R.color.no_gps);
        COLOR_WEAK_GPS = getResources().getColor(R.color.weak_gps);
        COLOR_GPS_OK = getResources().getColor(R.color.gps_ok);
        gpsColor_ = COLOR_NO_GPS;

        if (savedInstanceState != null) {
            currentLocation_ = savedInstanceState.getParcelable("currentLocation");
            numSatellites_ = savedInstanceState.getInt("numSatellites");
            numSatellitesInFix_ = savedInstanceState.getInt("numSatellitesInFix");
            gpsColor_ = savedInstanceState.getInt("gpsColor");
            // setGpsTextColor recomputes the colour from the restored fix, replacing the saved
            // one. Neither call touches a view, since none is attached yet, so locationManager_,
            // assigned below, is not needed here.
            setGpsTextColor();
            updateNumSatellites(numSatellitesInFix_, numSatellites_);
        }

        //get a reference to the LocationManager object
        locationManager_ = (LocationManager) activity_.getSystemService(Context.LOCATION_SERVICE);

        // Only "0" (the default) enables GPS. With any other value, the fragment never registers
        // or binds.
        gpsEnabled_ = new ProjectManager(super.getActivity()).getConfigurationValue("main", "disableGps", "0").compareTo("0") == 0;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("currentLocation", currentLocation_);
        savedInstanceState.putInt("numSatellites", numSatellites_);
        savedInstanceState.putInt("numSatellitesInFix", numSatellitesInFix_);
        savedInstanceState.putInt("gpsColor", gpsColor_);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (gpsEnabled_) {
            // Registration and binding are paired: each path below that unbinds also unregisters
            // the receiver.
            LocalBroadcastManager.getInstance(activity_).registerReceiver(gpsreceiver_, new IntentFilter("no.syromex.gps"));
            doBindService();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (gpsEnabled_) {
            // Skipped while a child started with startActivityKeepGpsForResult runs; onDestroy
            // releases GPS instead.
            if (!unbindOnDestroy_) {
                doUnbindService();
                LocalBroadcastManager.getInstance(activity_).unregisterReceiver(gpsreceiver_);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (gpsEnabled_ && unbindOnDestroy_) {
            doUnbindService();
            LocalBroadcastManager.getInstance(activity_).unregisterReceiver(gpsreceiver_);
        }
    }

    public void startActivityKeepGpsForResult(Intent intent, int requestCode)
    {
        unbindOnDestroy_ = true;
        // Mirrors the flag to a GpsActivity host so that the activity also keeps its receiver and
        // binding while the child runs.
        if (gpsactivity_ != null)
            gpsactivity_.setUnbindOnDestroy(unbindOnDestroy_);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cleared on return, on both the fragment and the host, so the next onStop releases GPS as
        // usual.
        unbindOnDestroy_ = false;
        if (gpsactivity_ != null)
            gpsactivity_.setUnbindOnDestroy(unbindOnDestroy_);
        super.onActivityResult(requestCode, resultCode, data);
    }

    void doBindService() {
        // Binds through the application context; doUnbindService unbinds through that same
        // context.
        activity_.getApplicationContext().bindService(new Intent(activity_, LocationService.class), connection_, Context.BIND_AUTO_CREATE);
        isBound_ = true;
    }

    void doUnbindService() {
        if (isBound_) {
            activity_.getApplicationContext().unbindService(connection_);
            isBound_ = false;
        }
    }

    //For implementation in subclass
    protected void onLocationChanged(Location location) { }

    /**
     * Redraws the count text in the last computed gpsColor_ without recomputing it from the fix.
     */
    public void setGpsStatusView(TextView gpsStatus) {
        gpsStatus_ = gpsStatus;
        updateNumSatellites(numSatellitesInFix_, numSatellites_);
    }

    protected void updateGpsLocation(Location location) {
        currentLocation_ = location;
        setGpsTextColor();
        // The hook runs only while the fragment is added to an activity. The fix and colour are
        // updated either way.
        if (isAdded())
            onLocationChanged(currentLocation_);
    }

    protected void updateNumSatellites(int numSatellitesInFix, int numSatellites)
    {
        numSatellitesInFix_ = numSatellitesInFix;
        numSatellites_ = numSatellites;

        if (gpsStatus_ != null) {
            gpsStatus_.setTextColor(gpsColor_);
            //check if GPS enabled
            if (locationManager_.isProviderEnabled(LocationManager.GPS_PROVIDER))
                gpsStatus_.setText(String.format("GPS - %d(%d)", numSatellitesInFix, numSatellites));
            else
                gpsStatus_.setText("");
        }
    }

    /**
     * A fix that has an accuracy above 30 m, such as 42, gives COLOR_WEAK_GPS. 12 m or no accuracy
     * gives COLOR_GPS_OK, and no fix gives COLOR_NO_GPS.
     */
    protected void setGpsTextColor()
    {
        if (currentLocation_ != null) {
            if (currentLocation_.getAccuracy() > 30 && currentLocation_.hasAccuracy()) {
                gpsColor_ = COLOR_WEAK_GPS;
            } else {
                gpsColor_ = COLOR_GPS_OK;
            }
        }
        else {
            gpsColor_ = COLOR_NO_GPS;
        }
        if (gpsStatus_ != null)
            gpsStatus_.setTextColor(gpsColor_);
    }

    private ServiceConnection connection_ = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Only stores the service. Unlike GpsActivity's connection, it requests no immediate
            // publish.
            boundService_ = ((LocationService.LocationBinder) binder).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            boundService_ = null;
        }
    };

    private BroadcastReceiver gpsreceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same message scheme as GpsActivity's receiver: 1 carries a "location" parcelable and
            // 2 the two counts. Any other value is ignored.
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
}
