// Stands in for Google Play services (com.google.android.gms.maps.model.BitmapDescriptor): keeps what the factory was given.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float hue_;

    BitmapDescriptor(float hue) {
        hue_ = hue;
    }
}
