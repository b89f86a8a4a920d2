// Stands in for Google Play services (com.google.android.gms.maps.model.MarkerOptions): what a new marker starts with.
package com.google.android.gms.maps.model;

/**
 * Holds the options that a new Marker copies. Unlike the real class, it offers no anchor getters,
 * so the stored anchor never reaches a marker.
 */
public final class MarkerOptions {

    private LatLng position_;
    private String title_;
    private String snippet_;
    private BitmapDescriptor icon_;
    private boolean draggable_;
    private float anchorU_ = 0.5f;
    private float anchorV_ = 1.0f;

    public MarkerOptions position(LatLng position) {
        position_ = position;
        return this;
    }

    public MarkerOptions title(String title) {
        title_ = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        snippet_ = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        icon_ = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        draggable_ = draggable;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU_ = u;
        anchorV_ = v;
        return this;
    }

    public LatLng getPosition() {
        return position_;
    }

    public String getTitle() {
        return title_;
    }

    public String getSnippet() {
        return snippet_;
    }

    public BitmapDescriptor getIcon() {
        return icon_;
    }

    public boolean isDraggable() {
        return draggable_;
    }
}
