/*
 * Lets the user choose on a map which registrations are children of one parent, with the parent
 * id, parent position and ChildConfig read from Intent extras. The nested ChooseChildrenMap loads
 * the current children to frame the camera, reloads markers for the visible region on every camera
 * move, and on taps collects ids to attach in newChildren_ and ids to detach in oldChildren_. On
 * back, if either set is non-empty, the activity shows a progress dialog and runs a save loader
 * that sets the parent attribute to parentid_ for new children and to 0 for old ones, then
 * finishes if the save succeeds. With no pending change, back returns RESULT_OK at once.
 */
package no.syromex.registration;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

import no.syromex.AsyncResult;
import no.syromex.ErrorReporter;
import no.syromex.Feature2Struct;
import no.syromex.ProgressDialogFragment;
import no.syromex.ServerLoader;
import no.syromex.Sima24Manager;
import no.syromex.SimaException;
import no.syromex.Utils.Utils;
import no.syromex.Worker;
import no.syromex.core.FeatureQuery;
import no.syromex.core.FeatureRequest;
import no.syromex.dialog.MessageDialog;
import no.syromex.feature2.RegistrationAttribute;
import no.syromex.gps.GpsActivity;
import no.syromex.gps.GpsPosition;
import no.syromex.navigator.MapFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseChildrenDialog extends GpsActivity implements LoaderManager.LoaderCallbacks<AsyncResult<Boolean>> {

	/**
	 * Container id for the map fragment; onBackPressed and the save worker find the fragment by
	 * it.
	 */
	private static final int CONTENT_VIEW_ID = Utils.getNextInt();

	private static final int LOADER_SAVEDATA = Utils.getNextInt();

	/**
	 * Zoom cap applied by moveCamera, so that one child or children close together are not shown
	 * zoomed in too far.
	 */
	protected static final float MAX_ZOOM_LVL_CHILDREN = 17;

	/**
	 * Parent registration id; it stays 0 when the Intent has no extras.
	 */
	private int parentid_;

	private ChildConfig childConfig_;

	/**
	 * Created with the activity, so posted tasks run on its thread; dismissDialog posts through it
	 * to move the fragment transaction out of the loader callback, where fragment transactions are
	 * not allowed.
	 */
	final private Handler handler_ = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			parentid_ = bundle.getInt("parentid");
			childConfig_ = bundle.getParcelable("childconfig");
		}

		final FrameLayout frame = new FrameLayout(this);
		frame.setId(CONTENT_VIEW_ID);
		setContentView(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// The map is added only on first creation; after recreation the fragment manager restores
		// it.
		if (savedInstanceState == null) {
			// during initial setup, plug in the map fragment
			ChooseChildrenMap map = new ChooseChildrenMap();
			getSupportFragmentManager().beginTransaction().add(CONTENT_VIEW_ID, map).commit();
		}

		final LoaderManager lm = getSupportLoaderManager();
		// If a save loader survived a configuration change, this reconnects to it so its result
		// still reaches this instance; otherwise no save is started here.
		Loader<AsyncResult<Boolean>> loader = lm.getLoader(LOADER_SAVEDATA);
		if (loader != null) { // already in progress, reconnect
			lm.initLoader(LOADER_SAVEDATA, null, this);
		}
	}

	@Override
	public void onBackPressed() {
		ChooseChildrenMap map = (ChooseChildrenMap) getSupportFragmentManager().findFragmentById(CONTENT_VIEW_ID);
		// When there are pending changes, back does not close the activity: it starts the save,
		// and onLoadFinished finishes the activity on success. A second back press during the save
		// finds the loader already present, and initLoader reuses it instead of starting another.
		if (map != null && map.isChanged()) {
			showDialog();
			LoaderManager lm = getSupportLoaderManager();
			lm.initLoader(LOADER_SAVEDATA, null, this);

		} else {
			// Nothing to save, so the caller gets RESULT_OK and normal back handling closes the
			// activity.
			setResult(RESULT_OK);
			super.onBackPressed();
		}
	}

	void showDialog() {
		// The "progressdialog" tag lets dismissDialog find this dialog again, and the screen stays
		// on while the save runs.
		ProgressDialogFragment.newInstance("Vennligst vent...", "Lagrer...").show(getSupportFragmentManager(),
				"progressdialog");
		findViewById(android.R.id.content).setKeepScreenOn(true);
	}

	void dismissDialog() {
		handler_.post(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				Fragment prev = getSupportFragmentManager().findFragmentByTag("progressdialog");
				if (prev != null) {
					// commitAllowingStateLoss lets the dismissal go through even after the
					// activity has saved its state; if no dialog is found, only keep-screen-on is
					// cleared.
					ft.remove(prev).commitAllowingStateLoss();
				}
				findViewById(android.R.id.content).setKeepScreenOn(false);
			}
		});
	}

	@Override
	public Loader<AsyncResult<Boolean>> onCreateLoader(int id, Bundle bundle) {
		// The worker's Boolean is true when the save ran and false when no map fragment was found;
		// onLoadFinished reads it together with any SimaException from the AsyncResult.
		ServerLoader<Boolean> loader = new ServerLoader<Boolean>(this, new Worker<Boolean>() {

			@Override
			public Boolean doWork() {
				ChooseChildrenMap childrenmap = (ChooseChildrenMap) getSupportFragmentManager().findFragmentById(
						CONTENT_VIEW_ID);
				if (childrenmap != null) {
					Sima24Manager manager = new Sima24Manager();
					FeatureQuery featurequery = new FeatureQuery();
					featurequery.featurerequests = new ArrayList<FeatureRequest>();
					// One FeatureRequest with type id 2 per id to attach, so the manager returns
					// the full registrations to change.
					for (Integer id : childrenmap.newChildren_) {
						FeatureRequest featurerequest = new FeatureRequest();
						featurequery.featurerequests.add(featurerequest);
						featurerequest.typeId = 2L;
						featurerequest.id = id;
					}
					Feature2Struct[] childfeatures = manager.getRegistrations(featurequery);
					// In each registration only the first attribute whose type id equals
					// parent_field gets parentid_; a registration without such an attribute is
					// saved unchanged.
					for (Feature2Struct f : childfeatures) {
						for (RegistrationAttribute a : f.attributes) {
							if (a.attributeTypeId == childConfig_.parent_field) {
								a.value_int = parentid_;
								break;
							}
						}
						manager.saveFeature2(f);
					}
					// The same query is reused for the children to detach, whose parent attribute
					// is set to 0.
					featurequery.featurerequests.clear();
					for (Integer id : childrenmap.oldChildren_) {
						FeatureRequest featurerequest = new FeatureRequest();
						featurequery.featurerequests.add(featurerequest);
						featurerequest.typeId = 2L;
						featurerequest.id = id;
					}
					childfeatures = manager.getRegistrations(featurequery);
					for (Feature2Struct f : childfeatures) {
						for (RegistrationAttribute a : f.attributes) {
							if (a.attributeTypeId == childConfig_.parent_field) {
								a.value_int = 0;
								break;
							}
						}
						manager.saveFeature2(f);
					}
					return true;
				} else {
					return false;
				}
			}
		});
		// The loader is created on demand from initLoader, so forceLoad starts the work at once
		// instead of waiting for a content change.
		loader.forceLoad();
		return loader;
	}

	@Override
	public void onLoaderReset(Loader<AsyncResult<Boolean>> loader) {
	}

	@Override
	public void onLoadFinished(Loader<AsyncResult<Boolean>> loader, AsyncResult<Boolean> result) {
		// The progress dialog is removed whatever the outcome.
		dismissDialog();
		SimaException ex = result.getException();
		// On an error the activity stays open with a message, so the user can press back again to
		// retry the save.
		if (ex != null) {
			ErrorReporter.makeErrorReport(ex);
			MessageDialog.newInstance("Sima24", String.format("%s", ex.getMessage())).show(getSupportFragmentManager());
		} else {
			Boolean saveok = result.getData();
			// Only a completed save closes the activity; a false result leaves it open with no
			// message.
			if (saveok) {
				finish();
			}
		}
		LoaderManager lm = getSupportLoaderManager();
		// Destroying the loader means the next back press creates a new save instead of getting
		// this result again.
		lm.destroyLoader(loader.getId());
	}

	/**
	 * Map fragment that holds the selection state: it loads the current children once to set
	 * bounds_, reloads colour-coded markers on every camera move, and toggles ids in newChildren_
	 * and oldChildren_ when markers are tapped. Both of its loaders report to one onLoadFinished,
	 * which tells them apart by loader id.
	 */
	public static class ChooseChildrenMap extends MapFragment implements LoaderManager.LoaderCallbacks<AsyncResult<Boolean>> {

		private static final int LOADER_GET_CHILDREN = Utils.getNextInt();
		private static final int LOADER_GET_FEATURES = Utils.getNextInt();
		private Sima24Manager sima24Manager_;
		private GpsPosition parentposition_;
		private ChildConfig childConfig_;
		/**
		 * Box around the current children's start positions, or null when they have none;
		 * moveCamera falls back to the parent position when it is null.
		 */
		private LatLngBounds bounds_;
		/**
		 * Ids of registrations to attach to this parent on save; the enclosing activity reads it
		 * directly.
		 */
		private HashSet<Integer> newChildren_;
		/**
		 * Ids of current children of this parent that are to be detached on save.
		 */
		private HashSet<Integer> oldChildren_;
		private int parentid_;

		public static final String MARKER_DEFAULT_COLOR = "RED";

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setMapmode(mapmode_t.CLUSTER_OBJECTS);
			sima24Manager_ = new Sima24Manager();
			if (getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null) {
				Bundle bundle = getActivity().getIntent().getExtras();
				parentid_ = bundle.getInt("parentid");
				parentposition_ = bundle.getParcelable("parentposition");
				childConfig_ = bundle.getParcelable("childconfig");
			}

			// After recreation the selections come back from saved state; on first creation the
			// children query starts and both sets start empty.
			if (savedInstanceState != null) {
				newChildren_ = (HashSet<Integer>) savedInstanceState.getSerializable("newChildren");
				oldChildren_ = (HashSet<Integer>) savedInstanceState.getSerializable("oldChildren");
			} else {
				Bundle bundle = new Bundle();
				bundle.putParcelable("childconfig", childConfig_);
				bundle.putInt("parentid", parentid_);
				LoaderManager lm = getLoaderManager();
				lm.restartLoader(LOADER_GET_CHILDREN, bundle, this);
				newChildren_ = new HashSet<Integer>();
				oldChildren_ = new HashSet<Integer>();
			}

			// Reconnects loaders that survived recreation. On first creation it finds the children
			// loader just started, and initLoader only reuses it.
			LoaderManager lm = getLoaderManager();
			Loader<AsyncResult<Boolean>> loader = lm.getLoader(LOADER_GET_CHILDREN);
			if (loader != null) { // already in progress, reconnect
				lm.initLoader(LOADER_GET_CHILDREN, null, this);
			}
			loader = lm.getLoader(LOADER_GET_FEATURES);
			if (loader != null) { // already in progress, reconnect
				lm.initLoader(LOADER_GET_FEATURES, null, this);
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// HashSet is Serializable, so pending selections survive rotation.
			outState.putSerializable("newChildren", newChildren_);
			outState.putSerializable("oldChildren", oldChildren_);
		}

		public boolean isChanged() {
			// A tap that undoes an earlier tap removes the id from its set again, so tapping a
			// marker twice leaves no pending change.
			return newChildren_.size() > 0 || oldChildren_.size() > 0;
		}

		@Override
		public void onCameraChange(CameraPosition cameraPosition) {
			// Every camera move requests markers for the new visible box; restartLoader drops the
			// request still running, so only the latest region's markers are shown.
			VisibleRegion region = googleMap_.getProjection().getVisibleRegion();
			LatLngBounds bounds = region.latLngBounds;
			Bundle bundle = new Bundle();
			bundle.putDouble("east", bounds.northeast.longitude);
			bundle.putDouble("north", bounds.northeast.latitude);
			bundle.putDouble("west", bounds.southwest.longitude);
			bundle.putDouble("south", bounds.southwest.latitude);
			bundle.putParcelable("childconfig", childConfig_);
			bundle.putInt("parentid", parentid_);
			LoaderManager lm = getLoaderManager();
			lm.restartLoader(LOADER_GET_FEATURES, bundle, this);
		}

		@Override
		protected void onInitialFix() {
			moveCamera();
		}

		@Override
		protected void onMapSetupFinished() {
			// A marker's data holds the parent id of its feature. For a child of this parent, a
			// tap toggles it in oldChildren_, and the icon changes between the child and
			// unconnected colours. For any other feature, a tap on a pending attach removes it and
			// restores the connected or unconnected colour. A tap on a feature of another parent
			// asks for confirmation first, and a tap on a feature without a parent adds it at
			// once.
			googleMap_.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(final Marker marker) {
					BitmapDescriptor markerIcon = null;
					// Markers missing from markerindex_ are ignored, but the click is still
					// consumed by returning true, so the map takes no default action.
					if (markerindex_.containsKey(marker.getId())) {
						final MapMarker mapMarker = markerindex_.get(marker.getId());
						if ((Integer) mapMarker.getData() == parentid_) {// marker belongs to this parent
							if (oldChildren_.contains(mapMarker.featureId_)) {
								oldChildren_.remove(mapMarker.featureId_);
								markerIcon = BitmapDescriptorFactory.defaultMarker(childConfig_.color_child);
							} else {
								oldChildren_.add(mapMarker.featureId_);
								markerIcon = BitmapDescriptorFactory.defaultMarker(childConfig_.color_unconnected);
							}
						} else { // marker does not belong to this parent
							if (newChildren_.contains(mapMarker.featureId_)) {
								newChildren_.remove(mapMarker.featureId_);
								markerIcon = ((Integer) mapMarker.getData() == 0) ? BitmapDescriptorFactory
										.defaultMarker(childConfig_.color_unconnected) : BitmapDescriptorFactory
										.defaultMarker(childConfig_.color_connected);
							} else {
								if ((Integer) mapMarker.getData() != 0) {// marker belongs to another parent
									new AlertDialog.Builder(activity_)
											.setTitle("Sima24")
											.setMessage(childConfig_.change_parent_message)
											.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													newChildren_.add(mapMarker.featureId_);
													marker.setIcon(BitmapDescriptorFactory
															.defaultMarker(childConfig_.color_child));
												}
											}).setNegativeButton("Nei", null).show();
									// The icon is set in the Yes callback, so the method returns
									// here before the shared setIcon below, which would otherwise
									// get a null icon.
									return true;
								} else {// Marker is not in a parent at all
									newChildren_.add(mapMarker.featureId_);
									markerIcon = BitmapDescriptorFactory.defaultMarker(childConfig_.color_child);
								}
							}
						}
						marker.setIcon(markerIcon);
					}
					return true;
				}
			});
			googleMap_.setInfoWindowAdapter(null);

		}

		@Override
		public Loader<AsyncResult<Boolean>> onCreateLoader(final int loaderid, final Bundle bundle) {
			ServerLoader<Boolean> loader = new ServerLoader<Boolean>(getActivity(), new Worker<Boolean>() {
				@Override
				public Boolean doWork() {
					// One worker serves both loaders and picks its query by loader id; an unknown
					// id returns false.
					if (loaderid == LOADER_GET_CHILDREN) {
						ChildConfig childConfig = bundle.getParcelable("childconfig");
						int parentid = bundle.getInt("parentid");
						FeatureQuery featurequery = new FeatureQuery();
						featurequery.featurerequests = new ArrayList<FeatureRequest>();
						int today;
						{
							Calendar calendar = Calendar.getInstance();
							// The date is packed as year*10000 + month*100 + day, with Calendar's
							// 0-based month raised by one; for example, month index 2 and day 5
							// give 0305 as the last four digits.
							today = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
									+ calendar.get(Calendar.DAY_OF_MONTH);
						}
						featurequery.startDate = featurequery.endDate = today;
						featurequery.readLists = true;
						featurequery.readBlobs = false;
						{
							FeatureRequest featurerequest = new FeatureRequest();
							featurequery.featurerequests.add(featurerequest);
							featurerequest.typeId = 2;
							// Selects type 2 registrations whose attribute 51 equals configId and
							// whose parent attribute equals this parent id.
							featurerequest.whereClause = String.format(Locale.US, "at%d=%d AND at%d=%d",
									51, childConfig.configId,
									childConfig.parent_field, parentid);
						}
						Feature2Struct[] registrations = sima24Manager_.getRegistrations(featurequery);
						LatLngBounds.Builder boundsbuilder = new LatLngBounds.Builder();
						HashSet<Integer> added = new HashSet<Integer>();
						for (Feature2Struct data : registrations) {
							added.add(data.id);
							if (data.startPosition != null) {
								boundsbuilder.include(new LatLng(data.startPosition.latitude, data.startPosition.longitude));
							}
						}
						Bundle bundle = new Bundle();
						LatLngBounds bounds;
						// bounds is null when no registration was found, and moveCamera then
						// centres on the parent.
						if (added.size() > 0) {
							bounds = boundsbuilder.build();
						} else {
							bounds = null;
						}
						bundle.putParcelable("bounds", bounds);
						// The bounds travel in the result's extra bundle, where onLoadFinished
						// reads them.
						setExtra(bundle);
						return true;
					} else if (loaderid == LOADER_GET_FEATURES) {
						ChildConfig childConfig = bundle.getParcelable("childconfig");
						int parentid = bundle.getInt("parentid");
						// The request sends type id 2, configId as the registration type, the
						// visible box in west, south, east, north order, and parent_field as the
						// projection parameter.
						String request = String
								.format(Locale.US,
										"http://localhost/featuremarkers/"
												+ "?typeid=%d&registrationtypeid=%d&west=%f&south=%f&east=%f&north=%f&projection=%d",
										2, childConfig.configId,
										bundle.getDouble("west"), bundle.getDouble("south"), bundle.getDouble("east"),
										bundle.getDouble("north"), childConfig.parent_field);
						String json = sima24Manager_.execute(request, 1, "");
						ArrayList<MapMarker> markers = new ArrayList<MapMarker>();
						try {
							JSONArray jsonArray = new JSONArray(json);
							int num = jsonArray.length();
							for (int i = 0; i < num; ++i) {
								JSONObject data = jsonArray.getJSONObject(i);
								int featureId = data.getInt("id");
								// The parent is read from the key named by parent_field; optInt
								// gives 0 when the key is absent, and 0 is treated as having no
								// parent.
								int parent = data.optInt(String.format(Locale.US, "%d", childConfig.parent_field));
								double latitude = data.getDouble("latitude");
								double longitude = data.getDouble("longitude");
								MarkerOptions options = new MarkerOptions();
								options.position(new LatLng(latitude, longitude));
								// Unparented features use the child colour only when marked for
								// attaching, otherwise the unconnected colour. Parented ones use
								// the child colour when they belong to this parent and are not
								// marked for detaching, or belong to another parent and are marked
								// for attaching; all others use the connected colour.
								if (parent == 0) {
									options.icon(BitmapDescriptorFactory.defaultMarker(newChildren_.contains(featureId) ? childConfig.color_child
											: childConfig.color_unconnected));
								} else {
									options.icon(BitmapDescriptorFactory.defaultMarker((parent == parentid
											&& !oldChildren_.contains(featureId))
											|| (parent != parentid && newChildren_.contains(featureId)) ? childConfig.color_child
											: childConfig.color_connected));
								}
								// The parent id is stored as the marker's data, which the click
								// handler compares with parentid_.
								MapMarker marker = new MapMarker(featureId, 1, options, parent);
								markers.add(marker);
							}
						} catch (JSONException ex) {
							ex.printStackTrace();
						}
						Bundle bundle = new Bundle();
						bundle.putSerializable("markers", markers);
						setExtra(bundle);
						return true;
					} else {
						return false;
					}
				}
			});
			loader.forceLoad();
			return loader;
		}

		private void moveCamera() {
			if (googleMap_ != null) {
				if (bounds_ != null) {
					final int width = getResources().getDisplayMetrics().widthPixels;
					final int height = getResources().getDisplayMetrics().heightPixels;
					// Padding is 12% of the screen width, truncated; for a 1080-pixel-wide screen
					// 1080 * 0.12 = 129.6 gives 129 pixels, and the screen size is passed as the
					// map size.
					final CameraUpdate cameraupdate = CameraUpdateFactory.newLatLngBounds(bounds_, width, height,
							(int) (width * 0.12));
					googleMap_.moveCamera(cameraupdate);
					// Fitting the box first and then capping the zoom keeps a single child from
					// filling the screen.
					if (googleMap_.getCameraPosition().zoom > MAX_ZOOM_LVL_CHILDREN) {
						googleMap_.moveCamera(CameraUpdateFactory.zoomTo(MAX_ZOOM_LVL_CHILDREN));
					}
				} else {
					// With no children, the camera centres on the parent at zoom 15.
					googleMap_.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(parentposition_.latitude, parentposition_.longitude), 15));
				}
			}
		}

		@Override
		public void onLoadFinished(final Loader<AsyncResult<Boolean>> loader, AsyncResult<Boolean> result) {
			// The id is kept before the loader is destroyed. Destroying it first means a recreated
			// fragment will not find a finished loader and get the same result again.
			int id = loader.getId();
			LoaderManager lm = getLoaderManager();
			lm.destroyLoader(loader.getId());
			SimaException ex = result.getException();
			if (ex != null) {
				ErrorReporter.makeErrorReport(ex);
				MessageDialog.newInstance("Sima24", String.format("%s", ex.getMessage())).show(getFragmentManager());
			} else {
				if (id == LOADER_GET_CHILDREN) {
					if (result != null && result.getExtra() != null) {
						bounds_ = result.getExtra().getParcelable("bounds");
						moveCamera();
					}
				} else if (id == LOADER_GET_FEATURES) {
					if (result != null && result.getExtra() != null) {
						// The markers for the region are passed to showMarkers, and the parent
						// marker is then added straight to the map in the parent colour, outside
						// showMarkers.
						showMarkers((ArrayList<MapMarker>) result.getExtra().getSerializable("markers"), false);
						MarkerOptions options = new MarkerOptions();
						options.position(new LatLng(parentposition_.latitude, parentposition_.longitude));
						options.icon(BitmapDescriptorFactory.defaultMarker(childConfig_.color_parent));
						googleMap_.addMarker(options);
					}
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AsyncResult<Boolean>> loader) {
		}
	}
}
