/*
 * Runs as a sticky Android service that supplies GPS positions and satellite counts, either from
 * the phone's own GPS provider or from an external receiver that streams NMEA sentences over
 * Bluetooth RFCOMM. onCreate picks the source once from preferences. Both paths call
 * updateGpsLocation and updateNumSatellites, which store the values and send them as local
 * broadcasts under BROADCAST_ID, with MESSAGE telling the two kinds apart. In Bluetooth mode a
 * connect thread retries until a socket opens and then hands it to a reading thread; an
 * ACL-disconnect receiver clears the published state and starts a fresh connect thread.
 */
package no.syromex.gps;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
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
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import no.syromex.ErrorReporter;
import no.syromex.R;
import no.syromex.Sima24Activity;

public class LocationService extends Service {

	public static final String BROADCAST_ID = "no.syromex.gps";
	public static final String MESSAGE = "message";
	/**
	 * Value of the MESSAGE extra for a broadcast that carries the Location under LOCATION, which
	 * may be null when the fix is lost.
	 */
	public static final int MSG_LOCATION = 1;
	public static final String LOCATION = "location";
	/**
	 * Value of the MESSAGE extra for a broadcast that carries the two counts under NUM_SATELLITES
	 * and NUM_SATELLITES_IN_FIX.
	 */
	public static final int MSG_SATELLITES = 2;
	public static final String NUM_SATELLITES = "numSatellites";
	public static final String NUM_SATELLITES_IN_FIX = "numSatellitesInFix";
	/**
	 * Minimum time in milliseconds between provider updates; a distance of 0 means movement never
	 * holds an update back.
	 */
	private static final int LOCATION_INTERVAL = 1000;
	private static final float LOCATION_DISTANCE = 0;
	/**
	 * The string resource id doubles as the notification id, so showNotification,
	 * removeNotification and onDestroy must all use this constant to address the same
	 * notification.
	 */
	private static final int NOTIFICATION_ID = R.string.app_name;
	private static final UUID DEFAULT_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private final IBinder binder_ = new LocationBinder();
	private LocationManager locationManager_ = null;
	private NotificationManager notificationManager_ = null;
	private GPSLocationListener locationListener_ = null;
	private gpsEnableChangeReceiver gpsEnableChangeReceiver_ = null;
	private Location location_ = null;
	private int numSatellites_ = 0, numSatellitesInFix_ = 0;
	
	private BluetoothConnectThread connectThread_;
	private BluetoothConnectedThread connectedThread_;
	private BluetoothDevice device_;
	private boolean useBluetoothGps_;
	
    public class LocationBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed, which reruns
		// onCreate and its source selection.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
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
	
	@Override
	public void onCreate() {
		notificationManager_ = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Bluetooth mode needs both the flag and a non-empty stored address; with either missing
		// the built-in GPS provider is used.
		useBluetoothGps_ = pref.getBoolean("use_bluetooth_gps", false) && !pref.getString("gpsdevice", "").isEmpty();
		if (useBluetoothGps_) {
			// The receiver is registered whenever Bluetooth mode is on, even if no adapter is
			// found below, which matches the unconditional unregister in onDestroy.
			registerReceiver(bluetoothConnectionReceiver_, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
			String deviceAddr = pref.getString("gpsdevice", "");
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter != null) {
				device_ = btAdapter.getRemoteDevice(deviceAddr);
				// Connecting starts only when the returned device reports exactly the stored
				// address string (case-sensitive); otherwise a long toast is shown and no thread
				// runs.
				if (deviceAddr.contentEquals(device_.getAddress())) {
					connectThread_ = new BluetoothConnectThread(device_);
					connectThread_.start();
				} else {
					Toast.makeText(getApplicationContext(), "Fant ikke bluetooth gps", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), "Enheten støtter ikke bluetooth", Toast.LENGTH_LONG).show();
			}
		} else {
			locationManager_ = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			locationListener_ = new GPSLocationListener();
			locationManager_.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE, locationListener_);
			locationManager_.addGpsStatusListener(locationListener_);
			// The null check keeps a second receiver from being registered; onDestroy clears the
			// field after unregistering it.
			if (gpsEnableChangeReceiver_ == null) {
		        gpsEnableChangeReceiver_ = new gpsEnableChangeReceiver();
		        IntentFilter i = new IntentFilter("android.location.GPS_ENABLED_CHANGE");
		        i.addAction("android.location.GPS_FIX_CHANGE");
		        registerReceiver(gpsEnableChangeReceiver_, i);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (useBluetoothGps_) {
			unregisterReceiver(bluetoothConnectionReceiver_);
			if (connectThread_ != null) {
				connectThread_.cancel();
			}
			if (connectedThread_ != null) {
				connectedThread_.cancel();
			}
		} else if (locationManager_ != null) {
			locationManager_.removeUpdates(locationListener_);
			locationManager_.removeGpsStatusListener(locationListener_);
			if (gpsEnableChangeReceiver_ != null) {
				unregisterReceiver(gpsEnableChangeReceiver_);
				gpsEnableChangeReceiver_ = null;
			}
		}
		// Runs in both modes, so a notification left by showNotification never outlives the
		// service.
		notificationManager_.cancel(NOTIFICATION_ID);
	}
	
	protected void updateGpsLocation(Location location) {
		this.location_ = location;
		publishLocation();
	}
	
	protected void updateNumSatellites(int numInFix, int numSatellites) {
		this.numSatellites_ = numSatellites;
		this.numSatellitesInFix_ = numInFix;
		publishSatellites();
	}
	
    private final BroadcastReceiver bluetoothConnectionReceiver_ = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	// Only a disconnect of the configured device reacts; the comparison ignores case,
            	// unlike the check in onCreate.
            	if (device.getAddress().equalsIgnoreCase(device_.getAddress())) {
            		// Zero counts and a null location are published first, so listeners see the
            		// loss before the reconnect loop begins.
            		updateNumSatellites(0, 0);
            		updateGpsLocation(null);
            		if (connectedThread_ != null) {
            			connectedThread_.cancel();
            		}
					connectThread_ = new BluetoothConnectThread(device_);
					connectThread_.start();
            	}
            }			
		}
    	
    };

	private class BluetoothConnectThread extends Thread {
		/**
		 * Shadows the service's device_; inside this thread it is the device passed to the
		 * constructor.
		 */
		private final BluetoothDevice device_;
		private BluetoothSocket socket_;

		public BluetoothConnectThread(BluetoothDevice device) {
			device_ = device;
		}

		@Override
		public void run() {
			boolean success = false;
			// Retries every 5 seconds until connect() succeeds. An interrupt during the sleep ends
			// the thread without starting a reader.
			while (!success) {
				try {
					socket_ = device_.createRfcommSocketToServiceRecord(DEFAULT_SPP_UUID);
					socket_.connect();
					success = true;
				} catch (IOException e1) {
					try {
						if (socket_ != null) socket_.close();
					} catch (IOException e) {
					}
					// wait before the next connection attempt
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
			// Only after a successful connect does the socket pass to the reading thread, which
			// from then on owns and closes it.
			connectedThread_ = new BluetoothConnectedThread(socket_);
			connectedThread_.start();
		}
		
		/**
		 * Closing the socket makes a blocked connect() throw; the catch then sleeps with the
		 * interrupt flag already set, so sleep throws at once and run returns.
		 */
		public void cancel() {
			try {
				if (isAlive()) {
					interrupt();
					socket_.close();
				}
			} catch (IOException e) {}
		}
	};

	private class gpsEnableChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extra = intent.getExtras();
			// Bundle.getBoolean yields false when the key is absent, so any received intent
			// without an "enabled" extra, such as a fix-change broadcast, also publishes a null
			// location.
			if (!extra.getBoolean("enabled")) {
				updateGpsLocation(null);
				// only interested in disabling of gps for now
			}
		}

	}

	// Listens for location updates and GPS status events
	private class GPSLocationListener implements LocationListener, GpsStatus.Listener
	{
		@Override
		public void onLocationChanged(Location location) {
			updateGpsLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {	
		}

		 @Override
		 public void onGpsStatusChanged(int event)
		 {
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				break;
			// Counts satellites in the current status and how many were used in the fix. Counting
			// stops once the count exceeds getMaxSatellites.
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				int numInFix = 0; 
				int numSatellites = 0; 
				try {
					GpsStatus status = locationManager_.getGpsStatus(null);
					int maxSatellites = status.getMaxSatellites();
					for (GpsSatellite g : status.getSatellites()) {
	            		if (numSatellites > maxSatellites) {
	            			break;
	            		}						
	            		numSatellites++;
	                	if (g.usedInFix()) numInFix++;
					}
					
					updateNumSatellites(numInFix, numSatellites);
					// A successful count returns here. A NullPointerException falls through to the
					// break and publishes a null location, as STARTED and STOPPED do; any other
					// event returns without publishing.
					return;
				} catch (NullPointerException e) {
					e.printStackTrace();
				}	
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				break;
			default:
				return;
			}
			updateGpsLocation(null);
		 }
	}
	
	/**
	 * Sends location_ as it stands, so a null value reaches receivers as a null LOCATION extra.
	 */
	public void publishLocation() {
		Intent intent = new Intent(BROADCAST_ID);
		intent.putExtra(MESSAGE, MSG_LOCATION);
		intent.putExtra(LOCATION, location_);
		final LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
		bm.sendBroadcast(intent);
	}

	public void publishSatellites() {
		Intent intent = new Intent(BROADCAST_ID);
		intent.putExtra(MESSAGE, MSG_SATELLITES);
		intent.putExtra(NUM_SATELLITES, numSatellites_);
		intent.putExtra(NUM_SATELLITES_IN_FIX, numSatellitesInFix_);
		final LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
		bm.sendBroadcast(intent);
	}

	public void showNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
	    	.setSmallIcon(R.drawable.icon)
	    	.setContentTitle(getText(R.string.app_name))
	    	.setContentText("Trykk for å gå tilbake til programmet");
		
		Intent intent = new Intent(getApplicationContext(), Sima24Activity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The pending intent relaunches Sima24Activity as a launcher entry; FLAG_UPDATE_CURRENT
		// reuses an existing pending intent for the same target and replaces its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		builder.setContentIntent(pendingIntent);
		
		notificationManager_.notify(NOTIFICATION_ID, builder.build());  
	}
	
	public void removeNotification() {
		notificationManager_.cancel(NOTIFICATION_ID);
	}
	
	private class BluetoothConnectedThread extends Thread {
		private final BluetoothSocket socket_;
		private final BufferedReader br_;

		public BluetoothConnectedThread(BluetoothSocket socket) {
			socket_ = socket;
			BufferedReader stream = null;
			try {
				InputStream in = socket.getInputStream();
				InputStreamReader sr = new InputStreamReader(in);
				stream = new BufferedReader(sr);
			} catch (IOException e) {}
			// If getInputStream failed, br_ stays null and the first readLine in run throws into
			// the Throwable handler.
			br_ = stream;
		}

		public void run() {
		    String line = null;
		    try {
		    	while ((line = br_.readLine()) != null) {
		    	    // Splitting on both commas and the asterisk puts the checksum in its own last
		    	    // field, so the final data field holds no "*xx" suffix.
		    	    String[] msg = line.split(",|\\*");
		    	    int i = 0;
		    	    if (msg.length > 0) {
						if (msg[0].contentEquals("$GPGGA")) {
							//$GPGGA,133031.000,5945.3483,N,01011.7447,E,1,07,1.32,137.2,M,38.4,M,,*5E
							i = 0; // 	0: GGA Global positioning system fix data
							i = 1; // 	133031.000 UTC of Current Time  
							i = 2; // 	5945.3483  Latitude 59 deg 45.3483 min.
							// Worked example from the sample: "5945.3483" with N gives 59.755805,
							// and "01011.7447" with E gives 10.195745.
							double lat = process_latitude(msg[i]);
							if (msg[3].equals("S")) lat = -lat;
							i = 3; // 	N 	
							i = 4; // 	01011.7447 	Longitude 10 deg 11.7447 min
							double lon = process_longitude(msg[i]);
							if (msg[5].equals("W")) lon = -lon;
							
							i = 5; // 	E
							i = 6; // 	1 	Position Fix Indicator: 1 - fix, 2 - DGPS
							int posfix = readInt(msg[i]);
							i = 7; // 	7 	number of satellites
							i = 8; // 	1.32 	horizontal dilution of precision
							double hor_prec = readDouble(msg[i]);
							i = 9; // 	137.2 	Antenna elevation above mean sea level
							i = 10; // 	M	Altitude elevation unit (meters)
							i = 11; // 	38.4	Geoidal separation
							i = 12; // 	M 	Units
							i = 13; // 			Age of differential corrections in sec
							i = 14; // 			Differential reference station ID
							// A position fix indicator of 2 names the provider "DGPS"; any other
							// value names it "GPS".
							Location location = new Location(posfix == 2 ? "DGPS" : "GPS");
							location.setLatitude(lat);
							location.setLongitude(lon);
							// Speed comes from the most recent RMC sentence, because GGA carries
							// no speed.
							location.setSpeed((float)speedMs);
							location.setTime(System.currentTimeMillis());
							// A fix is published only when it is not exactly 0,0 and the
							// horizontal dilution is below 20; with the sample's 1.32 the location
							// is sent, otherwise null is sent.
							updateGpsLocation(!(lat == 0 && lon == 0) && hor_prec < 20.0 ? location : null);
						} else if (msg[0].endsWith("GSV")) {
							i = 0;
							// GPGSV,4,1,13,02,17,068,47,05,76,224,50,06,04,173,32,09,58,194,42*7B 
							// numMsgs, msgNum, numSatellites, then one block of four fields per satellite
							if (msg[1].isEmpty()) {
								continue;
							}
							i = 1; // 4
							int numMsgs = Integer.parseInt(msg[i]);
							i = 2; // 1
							int msgNum = Integer.parseInt(msg[i]);
							// The in-fix tally lives in a field so it can build up across all
							// messages of one GSV group; the first message resets it.
							if (msgNum == 1) numSatellitesInFix = 0; 
							i = 3; // 13 
							int numSatellites = Integer.parseInt(msg[i]);
							// Check signals
							while((i+=4) < msg.length) { 
								if (msg[i].length() > 0 && Integer.parseInt(msg[i]) > 0)
									numSatellitesInFix++;
							}
							// Counts are published once per group, on its last message, so
							// listeners never see a partial tally.
							if (msgNum == numMsgs)
								updateNumSatellites(numSatellitesInFix, numSatellites);
						} else if (msg[0].contentEquals("$GPRMC")) {
							/* "$GPRMC" 	
							Recommended minimum specific GPS/Transit data
							eg1. $GPRMC,081836,A,3751.65,S,14507.36,E,000.0,360.0,130998,011.3,E*62
							eg2. $GPRMC,225446,A,4916.45,N,12311.12,W,000.5,054.7,191194,020.3,E*68
							
							
							           225446       Time of fix 22:54:46 UTC
							           A            Status A=active or V=Void
							           4916.45,N    Latitude 49 deg. 16.45 min North
							           12311.12,W   Longitude 123 deg. 11.12 min West
							           000.5        Speed over ground, Knots
							           054.7        Track angle in degrees (True)
							           191194       Date of fix  19 November 1994
							           020.3,E      Magnetic variation 20.3 deg East
							           *68          mandatory checksum
							
							
							eg3. $GPRMC,220516,A,5133.82,N,00042.24,W,173.8,231.8,130694,004.2,W*70
							                               1    2    3    4    5     6    7    8      9     10  11 12
							
							     1   220516     Time Stamp
							     2   A          validity - A-ok, V-invalid
							     3   5133.82    current Latitude
							     4   N          North/South
							     5   00042.24   current Longitude
							     6   W          East/West
							     7   173.8      Speed in knots
							     8   231.8      True course
							     9   130694     Date Stamp
							     10  004.2      Variation
							     11  W          East/West
							     12  *70        checksum
							 */
							i = 1; // Time
							double timermc = readDouble(msg[i]);
							i = 2; // Status A-ok, V-invalid
							i = 3; // Lat
							double latrmc = process_latitude(msg[i]);
							i = 4; // N
							i = 5; // Lon
							double lonrmc = process_longitude(msg[i]);
							i = 6; // E
							i = 7; // Speed in knots
							// knots to m/s
							speedMs = readDouble(msg[i]) * 0.5144444444444445;
							i = 8; // Bearing
							i = 9; // Date
							int datermc = readInt(msg[i]);
							i = 10; // Variation
							i = 11; // mode indication
							i = 12; // E
							i = 13; // checksum
						}
		    	    }
		    	    
		    	}
		    } catch (IOException e) {
		    } catch (Throwable e) {
		    	e.printStackTrace();
		        ErrorReporter.getInstance();
		        ErrorReporter.makeErrorReport(e);
		    } finally {
		    	try {
		    		socket_.close();
		    	} catch (IOException e) {}
		    }
		}
		
		/**
		 * Reads NMEA ddmm.mmmm as decimal degrees. Example: "5945.3483" gives 59 + (45 + 0.3483) /
		 * 60 = 59.755805. It needs at least 4 characters; all decimals of minutes after the point
		 * at index 4 are used. A shorter non-empty field throws, which ends run().
		 */
		private double process_latitude(String latstring) {
			String msglat = latstring.trim();
			if (msglat.isEmpty()) return 0;
			double deg = Double.valueOf(msglat.substring(0, 2));
			double min = Double.valueOf(msglat.substring(2, 4));
			// The "0" prefix turns ".3483" into "0.3483", and when nothing follows the minutes it
			// parses "0", adding nothing.
			double min2 = Double.valueOf("0" + msglat.substring(4));
			return deg + (min + min2) / 60;
		}

		/**
		 * Same as latitude but with three degree digits. Example: "01011.7447" gives 10 + 11.7447
		 * / 60 = 10.195745. It needs at least 5 characters, with the point at index 5.
		 */
		private double process_longitude(String longstring) {
			String msglon = longstring.trim();
			if (msglon.isEmpty()) return 0;
			double deg = Double.valueOf(msglon.substring(0, 3));
			double min = Double.valueOf(msglon.substring(3, 5));
			double min2 = Double.valueOf("0" + msglon.substring(5));
			return deg + (min + min2) / 60;
		}
		
		private int readInt(String str) {
			String msgstr = str.trim();
			if (msgstr.isEmpty()) return 0;
			// Empty or blank fields read as 0; any other non-numeric text throws and ends run.
			return Integer.parseInt(msgstr);
		}

		private double readDouble(String str) {
			String msgstr = str.trim();
			if (msgstr.isEmpty()) return 0;
			return Double.parseDouble(msgstr);
		}

		/**
		 * Last speed in m/s from an RMC sentence, 0 until one arrives.
		 */
		private double speedMs = 0;
		private int numSatellitesInFix;
		/**
		 * Closing the socket makes a blocked readLine throw IOException, which ends run through
		 * its quiet catch.
		 */
		public void cancel() {
			try {
				if (isAlive()) {
					interrupt();
					socket_.close();
				}
			} catch (IOException e) {}
		}
	}
}
