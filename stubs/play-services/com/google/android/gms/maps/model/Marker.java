// Stands in for Google Play services (com.google.android.gms.maps.model.Marker): a marker on a stand-in GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final String id_;
    private final GoogleMap map_;
    private LatLng position_;
    private String title_;
    private String snippet_;
    private BitmapDescriptor icon_;
    private boolean draggable_;

    /**
     * Made by GoogleMap.addMarker from the options, which the marker copies.
     */
    public Marker(String id, MarkerOptions options, GoogleMap map) {
        id_ = id;
        map_ = map;
        position_ = options.getPosition();
        title_ = options.getTitle();
        snippet_ = options.getSnippet();
        icon_ = options.getIcon();
        draggable_ = options.isDraggable();
    }

    public String getId() {
        return id_;
    }

    public LatLng getPosition() {
        return position_;
    }

    public void setPosition(LatLng position) {
        position_ = position;
    }

    public String getTitle() {
        return title_;
    }

    public void setTitle(String title) {
        title_ = title;
    }

    public String getSnippet() {
        return snippet_;
    }

    public void setSnippet(String snippet) {
        snippet_ = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        icon_ = icon;
    }

    public boolean isDraggable() {
        return draggable_;
    }

    public void setDraggable(boolean draggable) {
        draggable_ = draggable;
    }

    /**
     * Asks the map's InfoWindowAdapter for the window as the real map does: getInfoWindow, and
     * getInfoContents when that gives null. The stand-in draws neither.
     */
    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = map_.getInfoWindowAdapter();
        if (adapter != null && adapter.getInfoWindow(this) == null)
            adapter.getInfoContents(this);
    }

    /**
     * Takes the marker off its map; after GoogleMap.clear it is off already and nothing happens.
     */
    public void remove() {
        map_.getMarkers().remove(this);
    }
}
