// Stands in for Google Play services (com.google.android.gms.maps.MapView): a plain view that hands out a stand-in GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * The lifecycle calls the real view needs forwarded are no-ops: there is nothing to load, draw or
 * keep.
 */
public class MapView extends View {

    private GoogleMap map_;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Hands the view's one GoogleMap to the callback on the main thread; the camera listeners then
     * hear of the first camera, as after the real map's first drawing.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map_ == null)
            map_ = new GoogleMap(this);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map_);
                map_.cameraMoved();
            }
        });
    }
}
