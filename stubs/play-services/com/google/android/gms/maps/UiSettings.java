// Stands in for Google Play services (com.google.android.gms.maps.UiSettings): keeps the settings; the stand-in draws no controls.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean allGesturesEnabled_;
    private boolean myLocationButtonEnabled_;
    private boolean zoomControlsEnabled_;
    private boolean mapToolbarEnabled_;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled_ = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled_ = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled_ = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled_ = enabled;
    }
}
