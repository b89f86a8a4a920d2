/*
 * Runs a foreground Android service that records GPS positions into the TrackingFeature handed
 * over in its start intent. onCreate reads the thresholds, asks for fixes about once a second and
 * posts the notification. Each fix goes through GPSLocationListener to updateGpsLocation, which
 * decides whether savePosition converts it through RoadrefManager and appends it to the feature. A
 * GPS status listener keeps the number of satellites used in the fix, and that number is stored
 * with each saved position. The static instance and tracking_ let other code check whether the
 * service runs, reload its settings and reach the current feature.
 */
package no.syromex.tracking;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;
import java.util.Iterator;

import no.syromex.R;
import no.syromex.RoadrefManager;
import no.syromex.Sima;
import no.syromex.Sima24Manager;
import no.syromex.Utils.Utils;

public class TrackingService extends Service {

	/**
	 * Set in onCreate and cleared in onDestroy. isRunning and restartGps depend on it, and
	 * readSettings uses it as the preferences context.
	 */
	private static TrackingService instance = null;
	/**
	 * Shared with callers through getTracking. It is set from the start intent, receives every
	 * saved position and is stopped by the notification's stop broadcast.
	 */
	private static TrackingFeature tracking_ = null;

	private Sima24Manager		sima24manager_;
	private RoadrefManager		roadrefManager_;
	
	private static final int NOTIFICATION_ID = Utils.getNextInt();
	private NotificationManager notificationManager_ = null;
	private StopButtonListener stopButtonListener_;
	private static final String STOP_EVENT = "STOPTRACKING";
	private final IBinder binder_ = new TrackingBinder();
	
	private LocationManager locationManager_ = null;
	private GPSLocationListener locationListener_ = null;
	/**
	 * Latest count of satellites used in the fix, written by the status listener and saved with
	 * each position.
	 */
	private int numSatellitesInFix_;
	private Location currentLocation_;
	private Location prevLocation_;
	/**
	 * Time in ms of the last saved fix. updateGpsLocation measures intervals from it, and stopGps
	 * uses it to skip a fix that is already saved.
	 */
	private long prevTime_;
	
	// Settings
	protected String trackingMode_;		// INTERVAL or DISTANCE
	/**
	 * Intervals are read as seconds and multiplied by 1000 before they are compared with fix times
	 * in ms. Distances are metres, as returned by distance().
	 */
	protected static long tracking_interval_;
	protected static long tracking_distance_;
	protected static long tracking_stop_interval_;
	protected static long tracking_filter_distance_;
	protected static boolean track_during_stop_;
	
	public class TrackingBinder extends Binder {
    }
	
	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;
		sima24manager_ = new Sima24Manager();
		roadrefManager_ = RoadrefManager.getInstance();
		
		notificationManager_ = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Interface for + funksjonalitet mot GPS-systemet
		locationManager_ = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		locationListener_ = new GPSLocationListener();
		startGps();
		showNotification();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		instance = null;
		stopGps(); // stop GPS og skriv ned siste posisjon hvis ubehandlet.
		removeNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);		
		tracking_ = intent.getParcelableExtra("tracking");	
		// START_REDELIVER_INTENT makes the system restart the service with this same intent if it
		// is killed, so tracking_ is set again from the extra.
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// TrackingBinder has no members, so binding gives the client nothing to call on the
		// service.
		return binder_;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
	
	@Override
	public void onRebind(Intent intent) {
        super.onRebind(intent);
    }
	
	protected void readSettings() {
		// Retrieve settings
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(instance);
		// Preferences are stored as strings and parsed with Integer.valueOf, so each must hold a
		// whole number. The resource defaults apply when a key is missing.
		tracking_interval_ = Integer.valueOf(settings.getString("tracking_interval", getResources().getString(R.string.default_tracking_interval)));
		tracking_filter_distance_ =  Integer.valueOf(settings.getString("tracking_filter_distance", getResources().getString(R.string.default_tracking_filter_distance)));
		tracking_distance_ =  Integer.valueOf(settings.getString("tracking_distance", getResources().getString(R.string.default_tracking_distance)));
		tracking_stop_interval_ =  Integer.valueOf(settings.getString("tracking_stop_interval", getResources().getString(R.string.default_tracking_stop_interval)));
		track_during_stop_ = settings.getBoolean("track_during_stop", false);
		trackingMode_ = settings.getString("tracking_mode", getResources().getString(R.string.default_tracking_mode));
	}
	
	protected void startGps() {
		prevLocation_ = null;	// ...for å kunne ta imot første punkt umiddelbart
		
		// Read before updates are requested so the thresholds are set before any fix arrives.
		this.readSettings();
		
		// minTime 1000 ms and minDistance 0 let the provider deliver nearly every fix. All
		// filtering by time and distance happens in updateGpsLocation.
		locationManager_.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener_);
		locationManager_.addGpsStatusListener(locationListener_);
	}

	protected void stopGps() {
		if (locationManager_ != null) {
			locationManager_.removeUpdates(locationListener_);
			locationManager_.removeGpsStatusListener(locationListener_);
		}
		
		// The final fix is saved only if it is newer than the last saved one, so stopping never
		// adds the same point twice.
		if (currentLocation_ != null && currentLocation_.getTime() > prevTime_)
			savePosition(currentLocation_, numSatellitesInFix_);
	}
	
	/**
	 * The latest fix is always kept so stopGps can save it later. The first fix is always saved.
	 * INTERVAL mode needs both enough time and enough distance; DISTANCE mode needs distance only.
	 * In either mode, when tracking during stops is on, the stop interval forces a save even when
	 * the device is standing still. Example with interval 10, filter 20 and stop interval 60: a fix
	 * 12 s and 25 m later is saved; a fix 12 s and 5 m later waits until 60 s have passed.
	 */
	protected void updateGpsLocation(Location location) {
		currentLocation_ = location;
		
		// Check for:
		// - Minimum tid siden forrige punkt
		// - Minimum avstand siden forrige punkt
		// - Maksimal tid siden forrige punkt
		if (prevLocation_ == null || 
				(trackingMode_.equals("INTERVAL") && location.getTime() - prevTime_ >= tracking_interval_ * 1000 && distance(location.getLatitude(), location.getLongitude(), prevLocation_.getLatitude(), prevLocation_.getLongitude()) >= tracking_filter_distance_) ||
				(trackingMode_.equals("DISTANCE") && 
					distance(location.getLatitude(), location.getLongitude(), prevLocation_.getLatitude(), prevLocation_.getLongitude()) >= tracking_distance_) ||
				(track_during_stop_ && location.getTime() - prevTime_ >= tracking_stop_interval_ * 1000)
			) 
		{
			// savePosition resets prevLocation_ and prevTime_, so every threshold is then measured
			// from this fix.
			savePosition(currentLocation_, numSatellitesInFix_);
		}
	}

	protected void savePosition(Location location, int numSatellites) {
		if (location == null)
			return;
		prevLocation_ = location;
		// The fix time, not the device clock, becomes the reference for the next interval checks.
		prevTime_ = location != null ? location.getTime() : Calendar.getInstance().getTimeInMillis(); 
		
		// Relies on tracking_ having been set by onStartCommand.
		tracking_.addPosition(roadrefManager_.convertGpsPosition(location, numSatellites));
	}

	/**
	 * Only the in-fix count is kept; the total visible count is not stored.
	 */
	protected void updateNumSatellites(int numSatellitesInFix, int numSatellites){
		numSatellitesInFix_ = numSatellitesInFix;
	}

	/**
	 * Great-circle distance in metres by the spherical law of cosines. The sum inside acos is the
	 * dot product of the two unit position vectors, and the resulting angle is scaled by a 6366000
	 * m radius. Example: two points 0.001° of latitude apart on one meridian give 0.001 / 57.294 ≈
	 * 1.745e-5 rad, and times 6366000 that is about 111 m.
	 */
	private double distance(double lat1, double lon1, double lat2, double lon2) {
		final float DEGREES_PER_RADIAN = 57.294f;
		final double R = 6366000; // m

		double phi1 = lat1 / DEGREES_PER_RADIAN;
		double lambda1 = lon1 / DEGREES_PER_RADIAN;
		double phi2 = lat2 / DEGREES_PER_RADIAN;
		double lambda2 = lon2 / DEGREES_PER_RADIAN;

		return Math.acos((Math.cos(phi1) * Math.cos(lambda1) * Math.cos(phi2)
				* Math.cos(lambda2) + Math.cos(phi1) * Math.sin(lambda1)
				* Math.cos(phi2) * Math.sin(lambda2) + Math.sin(phi1)
				* Math.sin(phi2))) * R;
	}
	
	/**
	 * Only reloads the thresholds into the running instance. Location updates stay registered as
	 * they are, and the new values apply from the next fix.
	 */
	public static void restartGps() {
		if (isRunning())
			instance.readSettings();
	}
	
	public static boolean isRunning() {
		return instance != null;
	}
	
	public static TrackingFeature getTracking() {
		return tracking_;		
	}

	private class GPSLocationListener implements LocationListener, GpsStatus.Listener {
		@Override public void onLocationChanged(Location location) {
			TrackingService.this.updateGpsLocation(location);
		}
		@Override public void onProviderDisabled(String provider) {}
		@Override public void onProviderEnabled(String provider) {}		
		@Override public void onStatusChanged(String provider, int status, Bundle extras) {}
		
		@Override public void onGpsStatusChanged(int event) {
			// Only satellite status events are handled; every other event falls to default and is
			// ignored.
			switch (event) {
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS: // Get satellite info
						try {
							GpsStatus systemStatus = locationManager_.getGpsStatus(null);
							int maxSatellites = systemStatus.getMaxSatellites();
							Iterator<GpsSatellite> it = systemStatus.getSatellites().iterator();
							int numSatellites = 0;
							int numSatellitesInFix = 0;
							// Counts visible satellites, bounded by getMaxSatellites(), and
							// separately counts those with usedInFix().
							while (it.hasNext() && numSatellites <= maxSatellites) {
								GpsSatellite satellite = it.next();
								numSatellites++;
								if (satellite.usedInFix())
									numSatellitesInFix++;
								
							}
							TrackingService.this.updateNumSatellites(numSatellitesInFix, numSatellites);
						} 
						catch (NullPointerException ex) {
							// A NullPointerException while reading the status is printed, and the
							// previous satellite count stays in use.
							ex.printStackTrace();
						}
	
					 break;
				   
                default:
					break;
            }
        }
	};
	
	public void showNotification() {
		stopButtonListener_ = new StopButtonListener();
		// This receiver must be unregistered in removeNotification; unregistering one that was
		// never registered throws IllegalArgumentException.
		registerReceiver(stopButtonListener_, new IntentFilter(STOP_EVENT));
		
		// Choose activity to return to when click on notification
		Intent activityIntent = new Intent(getApplicationContext(), Sima.class);
		activityIntent.setAction(Intent.ACTION_MAIN);
		activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);		
		// Tapping the notification opens Sima as the launcher entry. FLAG_UPDATE_CURRENT reuses an
		// existing PendingIntent with request code 0 and replaces its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
		        activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
								.setSmallIcon(R.drawable.icon)
								.setContentTitle(getText(R.string.app_name))
								.setContentText("Sporing er på")
								.setContentIntent(contentIntent);
		// Shows the notification and marks the service as foreground while tracking runs.
		startForeground(NOTIFICATION_ID, builder.build());
	}
	
	
	public void removeNotification() {
		// true also removes the notification posted by startForeground.
		stopForeground(true);
		unregisterReceiver(stopButtonListener_);
	}
	
	/**
	 * Listener that is used when stop button on notification is pressed.
	 */
	public class StopButtonListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			// Stop the tracking session and this service
			tracking_.stopTracking();
			// stopSelf leads to onDestroy, which stops GPS and may still append the last unsaved
			// fix to tracking_.
			TrackingService.this.stopSelf();
		}
	}

}
