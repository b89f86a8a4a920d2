package no.syromex.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashSet;
import java.util.Set;

import no.syromex.Sima24Manager.MapItem;
import no.syromex.registration.MapMarker;

/**
 * Draws the MapItems as markers through the MarkerManager: a single item as a draggable pin in the
 * ClusterManager's colour for it, a cluster (count above 1, id 0) as a numbered circle. A new set
 * keeps the markers that are equal to ones already shown, adds the new ones and removes the rest.
 */
public class DefaultClusterRenderer implements ClusterRenderer {

	private static final int CLUSTER_COLOR = Color.rgb(21, 101, 192);

	private Context context_;
	private GoogleMap map_;
	private ClusterManager clusterManager_;
	/**
	 * The MapMarkers now shown, the same objects the MarkerManager holds.
	 */
	private Set<MapMarker> markers_ = new HashSet<MapMarker>();

	public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager clusterManager) {
		context_ = context;
		map_ = map;
		clusterManager_ = clusterManager;
	}

	@Override
	public void updateMarkerIcon(MapMarker marker) {
		if (marker == null || marker.getCount() > 1)
			return;
		marker.setIcon(BitmapDescriptorFactory.defaultMarker(clusterManager_.getMarkerColor(marker)));
	}

	/**
	 * Items whose data changed: each shown item marker with the same id gets the new item, its
	 * position and its icon.
	 */
	@Override
	public void onItemsChanged(MapItem[] items) {
		if (items == null)
			return;
		for (MapItem item : items) {
			for (MapMarker marker : markers_) {
				if (marker.getId() != 0 && marker.getId() == item.id) {
					marker.setData(item);
					marker.setPosistion(item.latitude, item.longitude);
					updateMarkerIcon(marker);
				}
			}
		}
	}

	/**
	 * null (the lookup failed) clears the map.
	 */
	@Override
	public void onClustersChanged(MapItem[] clusters) {
		MarkerManager markerManager = clusterManager_.getMarkerManager();
		Set<MapMarker> collection = new HashSet<MapMarker>();
		if (clusters != null) {
			for (MapItem item : clusters)
				collection.add(createMapMarker(item));
		}

		Set<MapMarker> toAdd = markerManager.makersToAdd(collection);
		Set<MapMarker> toRemove = markerManager.makersToRemove(collection);
		for (MapMarker mapMarker : toAdd) {
			Marker marker = map_.addMarker(mapMarker.getMakeroptions());
			mapMarker.setMarker(marker);
		}
		markerManager.addMarkers(toAdd);
		for (MapMarker mapMarker : toRemove)
			mapMarker.getMarker().remove();
		markerManager.removeMarkers(toRemove);

		markers_.removeAll(toRemove);
		markers_.addAll(toAdd);
	}

	private MapMarker createMapMarker(MapItem item) {
		MarkerOptions options = new MarkerOptions().position(new LatLng(item.latitude, item.longitude));
		MapMarker mapMarker = new MapMarker(item.count > 1 ? 0 : item.id, item.count, options, item);
		if (item.count > 1) {
			options.icon(getClusterIcon(item.count)).anchor(0.5f, 0.5f);
		} else {
			// Dragging a marker starts multi-select (ClusterManager), so item markers are draggable.
			options.icon(BitmapDescriptorFactory.defaultMarker(clusterManager_.getMarkerColor(mapMarker))).draggable(true);
		}
		return mapMarker;
	}

	/**
	 * A filled circle with the number of items in white.
	 */
	private BitmapDescriptor getClusterIcon(int count) {
		float density = context_.getResources().getDisplayMetrics().density;
		int size = Math.round(40 * density);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(size / 2.0f, size / 2.0f, size / 2.0f, paint);
		paint.setColor(CLUSTER_COLOR);
		canvas.drawCircle(size / 2.0f, size / 2.0f, size / 2.0f - 2 * density, paint);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(14 * density);
		paint.setFakeBoldText(true);
		canvas.drawText(String.valueOf(count), size / 2.0f, size / 2.0f - (paint.descent() + paint.ascent()) / 2.0f, paint);
		return BitmapDescriptorFactory.fromBitmap(bitmap);
	}
}
