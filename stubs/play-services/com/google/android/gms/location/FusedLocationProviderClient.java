// Stands in for Google Play services (com.google.android.gms.location.FusedLocationProviderClient): hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * There is no fused provider: each callback gets a LocationListener on the GPS provider, and each
 * location it hears becomes a LocationResult of that one location.
 */
public class FusedLocationProviderClient {

    private final LocationManager locationManager_;
    private final Map<LocationCallback, LocationListener> listeners_ = new HashMap<LocationCallback, LocationListener>();

    FusedLocationProviderClient(Context context) {
        locationManager_ = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Locations come at most once per the request's interval, on the looper's thread; a null
     * looper means the calling thread's.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        listeners_.put(callback, listener);
        locationManager_.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0.0F, listener, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners_.remove(callback);
        if (listener != null)
            locationManager_.removeUpdates(listener);
    }
}
