// Stands in for Google Play services (com.google.android.gms.location.LocationResult): the locations of one delivery.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {

    private final List<Location> locations_;

    LocationResult(List<Location> locations) {
        locations_ = locations;
    }

    /**
     * Oldest first.
     */
    public List<Location> getLocations() {
        return locations_;
    }
}
