// Stands in for Google Play services (com.google.android.gms.maps.model.LatLngBounds): a box in degrees, built as the real one.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A box that may cross the 180th meridian; then southwest.longitude is greater than
 * northeast.longitude.
 */
public final class LatLngBounds implements Parcelable {

    public final LatLng southwest;
    public final LatLng northeast;

    public static final Parcelable.Creator<LatLngBounds> CREATOR = new Parcelable.Creator<LatLngBounds>() {
        public LatLngBounds createFromParcel(Parcel in) {
            return new LatLngBounds(new LatLng(in.readDouble(), in.readDouble()), new LatLng(in.readDouble(), in.readDouble()));
        }

        public LatLngBounds[] newArray(int size) {
            return new LatLngBounds[size];
        }
    };

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(southwest.latitude);
        out.writeDouble(southwest.longitude);
        out.writeDouble(northeast.latitude);
        out.writeDouble(northeast.longitude);
    }

    /**
     * The smallest box holding every included point. A longitude outside the box so far widens it
     * on the side that needs fewer degrees, so points on both sides of the 180th meridian give a
     * box across it.
     */
    public static final class Builder {
        private double south_ = Double.POSITIVE_INFINITY;
        private double north_ = Double.NEGATIVE_INFINITY;
        private double west_ = Double.NaN;
        private double east_ = Double.NaN;

        public Builder include(LatLng point) {
            south_ = Math.min(south_, point.latitude);
            north_ = Math.max(north_, point.latitude);

            double longitude = point.longitude;
            if (Double.isNaN(west_)) {
                west_ = longitude;
                east_ = longitude;
            } else if (!(west_ <= east_ ? (west_ <= longitude && longitude <= east_) : (west_ <= longitude || longitude <= east_))) {
                // Degrees the box grows by when widened westward or eastward to the point.
                if ((west_ - longitude + 360.0) % 360.0 < (longitude - east_ + 360.0) % 360.0)
                    west_ = longitude;
                else
                    east_ = longitude;
            }
            return this;
        }

        /**
         * Throws IllegalStateException when no point was included.
         */
        public LatLngBounds build() {
            if (Double.isNaN(west_))
                throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south_, west_), new LatLng(north_, east_));
        }
    }
}
