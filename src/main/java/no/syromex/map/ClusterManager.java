/*
 * Connects a GoogleMap to a cluster item provider and a renderer, handling camera, tap, info
 * window and drag events. On each camera idle it reads the visible bounds and zoom, cancels any
 * running background task, and starts a new one that fetches clusters off the UI thread; the
 * renderer receives the result on the UI thread. Marker taps change the selection kept by the
 * MarkerManager and ask the renderer to redraw the affected icons. A drag start that the
 * long-click listener accepts enters multiselect mode, in which taps keep earlier selections
 * instead of replacing them.
 */
package no.syromex.map;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.List;

import no.syromex.ErrorReporter;
import no.syromex.R;
import no.syromex.Sima24Manager.MapItem;
import no.syromex.registration.DeviationConfig;
import no.syromex.registration.MapMarker;

public class ClusterManager implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLongClickListener,
		GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener {

	public static interface OnClusterItemClickListener {
		public boolean onClusterItemClick(MapMarker marker);
	}

	public static interface OnClusterItemLongClickListener {
		public boolean onClusterItemLongClick(MapMarker marker);
	}

	public static interface OnClusterItemInfoWindowClickListener {
		public void onClusterItemInfoWindowClick(MapMarker marker);
	}

	public static interface OnMapClickListener {
		void onMapClick(LatLng latlng);
	}

	public static interface MarkerColorCallback {
		public float getMarkerColor(MapItem item);
	}

	private Context context_;

	private GoogleMap map_;
	private MarkerManager markerManager_;
	private ClusterItemProvider clusterItemProvider_;
	private ClusterRenderer renderer_;
	private CameraPosition previousCameraPosition_;
	private OnClusterItemClickListener itemClickListener_;
	private OnClusterItemLongClickListener itemLongClickListener_;
	private OnClusterItemInfoWindowClickListener itemInfoWindowClickListener_;
	private OnMapClickListener mapClickListener_;
	private LatLngBounds previousBounds;
	private ClusterTask clusterTask_;
	private MarkerColorCallback markerColorCallback_;
	private float defaultColor_ = 0.0F;
	/**
	 * Returned for any marker the MarkerManager reports as selected, ahead of both the color
	 * callback and defaultColor_.
	 */
	private float selectedColor_ = 240.0F;
	/**
	 * Set true only in the drag-start handler and cleared only by clearMultiselectMarkers; while
	 * true, marker and map taps leave the existing selection in place.
	 */
	private boolean multiselect_ = false;

	/**
	 * The provider and renderer are fixed here, and the renderer is given this manager. Field
	 * initializers run before this body, so onMakerDragListener_ is already non-null when it is
	 * registered. Each setOn...Listener call replaces any listener of that type already on the
	 * map.
	 */
	public ClusterManager(Context context, GoogleMap map) {
		context_ = context;
		map_ = map;
		markerManager_ = new MarkerManager(map);
		clusterItemProvider_ = new RegistrationClusterItemProvider();
		clusterTask_ = new ClusterTask();
		renderer_ = new DefaultClusterRenderer(context, map, this);

		map_.setOnCameraIdleListener(this);
		map_.setOnMarkerClickListener(this);
		map_.setOnMapLongClickListener(this);
		map_.setOnInfoWindowClickListener(this);
		map_.setOnMapClickListener(this);
		map_.setOnMarkerDragListener(onMakerDragListener_);
	}

	public MarkerManager getMarkerManager() {
		return markerManager_;
	}

	public void onCameraIdle() {
		CameraPosition cameraPosition = map_.getCameraPosition();
		VisibleRegion region = map_.getProjection().getVisibleRegion();
		LatLngBounds bounds = region.latLngBounds;

		// Argument order is south, north, west, east, taken from the southwest and northeast
		// corners, matching the order of getClusters.
		ClusterTaskParams taskParams = new ClusterTaskParams(bounds.southwest.latitude, bounds.northeast.latitude, bounds.southwest.longitude,
				bounds.northeast.longitude, cameraPosition.zoom);

		// An AsyncTask cancelled before it finishes calls onCancelled instead of onPostExecute, so
		// a stale result never reaches the renderer. A new instance is needed because an AsyncTask
		// can execute only once.
		clusterTask_.cancel(true);
		clusterTask_ = new ClusterTask();
		clusterTask_.execute(taskParams);
	}

	public ClusterItemProvider getClusterItemProvider() {
		return clusterItemProvider_;
	}

	public void setOnClusterItemClickListener(OnClusterItemClickListener listener) {
		itemClickListener_ = listener;
	}

	public void setOnClusterItemLongClickListener(OnClusterItemLongClickListener listener) {
		itemLongClickListener_ = listener;
	}

	public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener listener) {
		itemInfoWindowClickListener_ = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener_ = listener;
	}

	public void setMarkerColorCallback(MarkerColorCallback callback) {
		markerColorCallback_ = callback;
	}

	public void onInfoWindowClick(Marker marker) {
		if (itemInfoWindowClickListener_ != null) {
			itemInfoWindowClickListener_.onClusterItemInfoWindowClick(markerManager_.getMapMarker(marker));
		}
	}

	public void setDefaultColor(float defaultColor) {
		defaultColor_ = defaultColor;
	}

	public void setSelectedColor(float selectedColor) {
		selectedColor_ = selectedColor;
	}

	/**
	 * Ignored unless the provider is a RegistrationClusterItemProvider, which is the type the
	 * constructor creates.
	 */
	public void setDeviationConfigs(List<DeviationConfig> configs) {
		if (clusterItemProvider_ instanceof RegistrationClusterItemProvider) {
			((RegistrationClusterItemProvider) clusterItemProvider_).setDeviationConfigs(configs);
		}
	}

	/**
	 * A registered callback always takes precedence; defaultColor_ is only the fallback.
	 */
	public float getMarkerColor(MapItem item) {
		if (markerColorCallback_ != null)
			return markerColorCallback_.getMarkerColor(item);

		return defaultColor_;
	}

	/**
	 * Priority: selection first, then the item color for markers carrying a MapItem, then
	 * defaultColor_.
	 */
	public float getMarkerColor(MapMarker marker) {
		if (markerManager_.isSelectedMarker(marker))
			return selectedColor_;

		if (marker.getData() != null && marker.getData() instanceof MapItem)
			return getMarkerColor((MapItem) marker.getData());

		return defaultColor_;
	}

	public boolean isMultiSelect() {
		return multiselect_;
	}

	/**
	 * Re-renders only markers the MarkerManager still maps. Multiselect mode ends even when
	 * nothing was selected.
	 */
	public void clearMultiselectMarkers() {
		List<MapMarker> markers = markerManager_.getSelectedMarkers();
		if (markers != null) {
			markerManager_.clearSelectedMarkers();
			for (MapMarker m : markers) {
				if (markerManager_.getMapMarker(m.getMarker()) != null) {
					renderer_.updateMarkerIcon(m);
				}
			}
		}

		multiselect_ = false;
	}

	/**
	 * Unboxes the Integer ids into an int array for getItems. No ids or a thrown exception yields
	 * null, and that null is still passed to onItemsChanged.
	 */
	private class UpdateItemTask extends AsyncTask<Integer, Void, MapItem[]> {
		@Override
		protected MapItem[] doInBackground(Integer... params) {
			try {

				int length = params.length;

				if (length > 0) {
					int[] ids = new int[length];

					for (int i = 0; i < length; i++)
						ids[i] = params[i];

					return clusterItemProvider_.getItems(ids);
				}

				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		protected void onPostExecute(MapItem[] items) {
			renderer_.onItemsChanged(items);
		}
	}

	private class ClusterTask extends AsyncTask<ClusterTaskParams, Void, MapItem[]> {
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask runs the second after the
		 * first completes.
		 */
		private Exception exception_;

		@Override
		protected MapItem[] doInBackground(ClusterTaskParams... params) {

			try {
				float zoomLevel = params[0].zoom;
				double south = params[0].south;
				double north = params[0].north;
				double west = params[0].west;
				double east = params[0].east;
				return clusterItemProvider_.getClusters(south, north, west, east, zoomLevel);
			} catch (Exception e) {
				exception_ = e;
				e.printStackTrace();
				ErrorReporter.makeErrorReport(e);

				return null;
			}

		}

		/**
		 * After a failure the dialog shows the exception message, and the renderer still receives
		 * null, so onClustersChanged must accept null.
		 */
		protected void onPostExecute(MapItem[] items) {
			if (exception_ != null) {
				new AlertDialog.Builder(context_).setTitle(R.string.app_name).setMessage(exception_.getMessage())
						.setIconAttribute(android.R.attr.alertDialogIcon).setPositiveButton(android.R.string.ok, null).show();
			}

			renderer_.onClustersChanged(items);
		}

	}

	private static class ClusterTaskParams {
		double south;
		double north;
		double west;
		double east;
		float zoom;

		ClusterTaskParams(double south, double north, double west, double east, float zoom) {
			this.south = south;
			this.north = north;
			this.west = west;
			this.east = east;
			this.zoom = zoom;
		}
	}

	// Deselect any previously selected markers before render any selection markers

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Without multiselect, a tap first deselects all earlier markers. In multiselect mode they
		// stay selected, so taps add or remove markers one at a time.
		if (!multiselect_) {
			List<MapMarker> markers = markerManager_.getSelectedMarkers();
			if (markers != null) {
				markerManager_.clearSelectedMarkers();
				for (MapMarker m : markers) {
					if (markerManager_.getMapMarker(m.getMarker()) != null) {
						renderer_.updateMarkerIcon(m);
					}
				}
			}
		}

		if (markerManager_.isSelectedMarker(markerManager_.getMapMarker(marker)))
			markerManager_.removeSelectedMarker(marker);
		else
			markerManager_.addSelectedMarker(marker);

		renderer_.updateMarkerIcon(markerManager_.getMapMarker(marker));

		// Returning true consumes the tap, so the map skips its default marker handling; with no
		// listener set it returns false.
		return (itemClickListener_ != null) && itemClickListener_.onClusterItemClick(markerManager_.getMapMarker(marker));
	}

	@Override
	public void onMapClick(LatLng latlng) {
		// In multiselect mode a map tap neither clears the selection nor reaches
		// mapClickListener_.
		if (!multiselect_) {
			List<MapMarker> markers = markerManager_.getSelectedMarkers();
			if (markers != null) {
				markerManager_.clearSelectedMarkers();
				for (MapMarker m : markers) {
					if (markerManager_.getMapMarker(m.getMarker()) != null) {
						renderer_.updateMarkerIcon(m);
					}
				}
			}

			if (mapClickListener_ != null)
				mapClickListener_.onMapClick(latlng);
		}
	}

	/**
	 * Long presses on empty map are ignored; long presses on markers arrive through the drag
	 * listener's start callback.
	 */
	@Override
	public void onMapLongClick(LatLng latlng) {

	}

	/**
	 * Runs the provider on the calling thread, unlike ClusterTask. Items are paired with markers
	 * by index, so this relies on getItems returning one item per id in request order. For
	 * example, ids [7, 9] must yield items for 7 then 9, or positions and data are swapped.
	 */
	public void updateSelectedMarkers() {
		List<MapMarker> markers = markerManager_.getSelectedMarkers();
		if (markers != null) {
			int[] ids = new int[markers.size()];
			for (int i = 0; i < markers.size(); i++) {
				ids[i] = markers.get(i).getId();
			}

			MapItem[] items = clusterItemProvider_.getItems(ids);
			for (int i = 0; i < items.length; i++) {
				MapItem item = items[i];
				markers.get(i).setPosistion(item.latitude, item.longitude);
				markers.get(i).setData(item);
			}
		}
	}

	/**
	 * Each drag callback snaps the marker back to its item's coordinates, so a drag never moves a
	 * marker; drag start serves as a long-press signal.
	 */
	private GoogleMap.OnMarkerDragListener onMakerDragListener_ = new GoogleMap.OnMarkerDragListener() {
		// Markers whose data is not a MapItem are left where the drag put them.
		void resetMarkerPosistion(Marker marker) {
			MapMarker mapMarker = markerManager_.getMapMarker(marker);
			Object data = mapMarker.getData();
			if (data instanceof MapItem) {
				MapItem item = (MapItem) data;
				mapMarker.setPosistion(item.latitude, item.longitude);
			}
		}

		@Override
		public void onMarkerDragEnd(Marker marker) {
			resetMarkerPosistion(marker);
		}

		@Override
		public void onMarkerDragStart(Marker marker) {
			resetMarkerPosistion(marker);
			// Only when the listener returns true is multiselect entered and the marker added;
			// earlier selections are kept.
			if (itemLongClickListener_ != null && itemLongClickListener_.onClusterItemLongClick(markerManager_.getMapMarker(marker))) {
				multiselect_ = true;
				markerManager_.addSelectedMarker(marker);
				renderer_.updateMarkerIcon(markerManager_.getMapMarker(marker));
			}
		}

		@Override
		public void onMarkerDrag(Marker marker) {
			resetMarkerPosistion(marker);
		}
	};
}
