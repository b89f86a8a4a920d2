// Stands in for Google Play services (com.google.android.gms.maps.CameraUpdate): a camera move, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng target_;
    private final Float zoom_;
    private final LatLngBounds bounds_;
    private final int width_;
    private final int height_;
    private final int padding_;

    /**
     * A null target or zoom keeps the camera's own. With bounds, target and zoom come from them.
     */
    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int width, int height, int padding) {
        target_ = target;
        zoom_ = zoom;
        bounds_ = bounds;
        width_ = width;
        height_ = height;
        padding_ = padding;
    }

    /**
     * The camera after this move from the given one, its zoom held between the map's least and
     * greatest. Bounds give the centre of the box in Web Mercator and the greatest zoom at which
     * the box fits into width x height px less the padding on each side.
     */
    CameraPosition apply(CameraPosition camera) {
        LatLng target = (target_ != null) ? target_ : camera.target;
        double zoom = (zoom_ != null) ? zoom_ : camera.zoom;

        if (bounds_ != null) {
            double west = Projection.x(bounds_.southwest.longitude);
            double east = Projection.x(bounds_.northeast.longitude);
            // A box across the 180th meridian ends east of it, one world further.
            if (east < west)
                east += 1.0;
            double north = Projection.y(bounds_.northeast.latitude);
            double south = Projection.y(bounds_.southwest.latitude);

            target = new LatLng(Projection.latitude((north + south) / 2.0), Projection.longitude((west + east) / 2.0));
            zoom = Math.min(Math.log((width_ - 2 * padding_) / (256.0 * (east - west))),
                    Math.log((height_ - 2 * padding_) / (256.0 * (south - north)))) / Math.log(2.0);
        }

        return CameraPosition.fromLatLngZoom(target, (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom)));
    }
}
