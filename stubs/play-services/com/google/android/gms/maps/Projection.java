// Stands in for Google Play services (com.google.android.gms.maps.Projection): Web Mercator with 256 px tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The world is a square of 256 * 2^zoom px; x runs east from the 180th meridian, y south from
 * about 85.05 degrees north. The static helpers work in world units, 0 to 1 across the square.
 */
public final class Projection {

    private final CameraPosition camera_;
    private final int width_;
    private final int height_;

    /**
     * width and height are the px of the map that the camera's target is the centre of.
     */
    Projection(CameraPosition camera, int width, int height) {
        camera_ = camera;
        width_ = width;
        height_ = height;
    }

    /**
     * The box of the width x height px around the target, cut at the top and bottom of the world
     * and the whole width of it when the view is wider than the world.
     */
    public VisibleRegion getVisibleRegion() {
        double world = worldSize(camera_.zoom);
        double x = x(camera_.target.longitude);
        double y = y(camera_.target.latitude);
        double halfwidth = width_ / 2.0 / world;
        double halfheight = height_ / 2.0 / world;

        double north = latitude(Math.max(0.0, y - halfheight));
        double south = latitude(Math.min(1.0, y + halfheight));
        double west;
        double east;
        if (halfwidth >= 0.5) {
            west = -180.0;
            east = Math.nextDown(180.0);
        } else {
            west = longitude(x - halfwidth);
            east = longitude(x + halfwidth);
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    static double worldSize(float zoom) {
        return 256.0 * Math.pow(2.0, zoom);
    }

    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double y(double latitude) {
        double phi = Math.toRadians(latitude);
        return 0.5 - Math.log(Math.tan(Math.PI / 4.0 + phi / 2.0)) / (2.0 * Math.PI);
    }

    /**
     * Not wrapped; LatLng wraps it into [-180, 180).
     */
    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }
}
