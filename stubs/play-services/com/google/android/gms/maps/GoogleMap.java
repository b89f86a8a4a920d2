// Stands in for Google Play services (com.google.android.gms.maps.GoogleMap): keeps markers, camera and listeners; draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera moves take effect at once; the camera listeners hear of them on the main thread, once
 * for all the moves made before it runs, and once when the map is first handed out. The
 * perform* methods are a user's touches, for tests to fire the listeners the code sets.
 */
public final class GoogleMap {

    static final float MIN_ZOOM = 2.0F;
    static final float MAX_ZOOM = 21.0F;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView mapView_;
    private final Handler handler_ = new Handler(Looper.getMainLooper());
    private final List<Marker> markers_ = new ArrayList<Marker>();
    private final UiSettings uiSettings_ = new UiSettings();
    private int nextMarkerId_;
    private CameraPosition cameraPosition_ = CameraPosition.fromLatLngZoom(new LatLng(0.0, 0.0), MIN_ZOOM);
    private boolean cameraNoticePending_;
    private int paddingLeft_;
    private int paddingTop_;
    private int paddingRight_;
    private int paddingBottom_;
    private MapStyleOptions mapStyle_;
    private boolean myLocationEnabled_;
    private InfoWindowAdapter infoWindowAdapter_;
    private OnMapClickListener onMapClickListener_;
    private OnMapLongClickListener onMapLongClickListener_;
    private OnMarkerClickListener onMarkerClickListener_;
    private OnMarkerDragListener onMarkerDragListener_;
    private OnInfoWindowClickListener onInfoWindowClickListener_;
    private OnCameraChangeListener onCameraChangeListener_;
    private OnCameraIdleListener onCameraIdleListener_;

    GoogleMap(MapView mapView) {
        mapView_ = mapView;
    }

    /**
     * Ids run "m0", "m1", ... on each map.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId_++, options, this);
        markers_.add(marker);
        return marker;
    }

    public void clear() {
        markers_.clear();
    }

    /**
     * The markers on the map, in the order they were added. Marker.remove takes itself off this
     * list.
     */
    public List<Marker> getMarkers() {
        return markers_;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition_;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition_ = update.apply(cameraPosition_);
        cameraMoved();
    }

    /**
     * Moves at once; the callback hears onFinish on the main thread, after the camera listeners.
     */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        moveCamera(update);
        handler_.post(new Runnable() {
            @Override
            public void run() {
                callback.onFinish();
            }
        });
    }

    /**
     * The visible region is the map view less the padding, with the camera's target at its centre.
     */
    public Projection getProjection() {
        return new Projection(cameraPosition_, Math.max(0, mapView_.getWidth() - paddingLeft_ - paddingRight_),
                Math.max(0, mapView_.getHeight() - paddingTop_ - paddingBottom_));
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft_ = left;
        paddingTop_ = top;
        paddingRight_ = right;
        paddingBottom_ = bottom;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle_ = style;
        return true;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled_ = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings_;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter_;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter_ = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener_ = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener_ = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener_ = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener_ = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener_ = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener_ = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener_ = listener;
    }

    /**
     * A tap on the map away from any marker.
     */
    public void performClick(LatLng point) {
        if (onMapClickListener_ != null)
            onMapClickListener_.onMapClick(point);
    }

    public void performLongClick(LatLng point) {
        if (onMapLongClickListener_ != null)
            onMapLongClickListener_.onMapLongClick(point);
    }

    /**
     * A tap on the marker. When no listener takes it (returns true), the map does what it does by
     * default: the camera centres on the marker and its info window shows.
     */
    public void performMarkerClick(Marker marker) {
        if (onMarkerClickListener_ == null || !onMarkerClickListener_.onMarkerClick(marker)) {
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
        }
    }

    public void performInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener_ != null)
            onInfoWindowClickListener_.onInfoWindowClick(marker);
    }

    /**
     * A long press on a draggable marker and a drag to the point: the listener hears the start,
     * the marker moves there, the listener hears the drag and its end. A marker that isn't
     * draggable doesn't move.
     */
    public void performMarkerDrag(Marker marker, LatLng to) {
        if (!marker.isDraggable())
            return;

        if (onMarkerDragListener_ != null)
            onMarkerDragListener_.onMarkerDragStart(marker);
        marker.setPosition(to);
        if (onMarkerDragListener_ != null) {
            onMarkerDragListener_.onMarkerDrag(marker);
            onMarkerDragListener_.onMarkerDragEnd(marker);
        }
    }

    /**
     * Tells the camera listeners of the camera as it is when the main thread gets to it; moves
     * made before then share one telling.
     */
    void cameraMoved() {
        if (cameraNoticePending_)
            return;

        cameraNoticePending_ = true;
        handler_.post(new Runnable() {
            @Override
            public void run() {
                cameraNoticePending_ = false;
                if (onCameraChangeListener_ != null)
                    onCameraChangeListener_.onCameraChange(cameraPosition_);
                if (onCameraIdleListener_ != null)
                    onCameraIdleListener_.onCameraIdle();
            }
        });
    }
}
