// Stands in for Google Play services (com.google.android.gms.maps.model.BitmapDescriptor): keeps what the factory was given.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float hue_;
    private final android.graphics.Bitmap bitmap_;

    BitmapDescriptor(float hue) {
        hue_ = hue;
        bitmap_ = null;
    }

    BitmapDescriptor(android.graphics.Bitmap bitmap) {
        hue_ = 0;
        bitmap_ = bitmap;
    }
}
