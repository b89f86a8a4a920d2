// Stands in for Google Play services (com.google.android.gms.location.LocationCallback): hears the locations asked for.
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
