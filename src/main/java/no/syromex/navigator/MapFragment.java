/*
 * A map screen fragment built on a GPS base class that runs in one of two modes set from the
 * launching intent: a road-reference mode, where the user drops a single draggable pin and sees
 * the road reference under the current location, and an object mode, where one fixed pin is shown
 * with a navigate button. The map arrives asynchronously, so every map operation first checks that
 * googleMap_ is set, and onMapReady reapplies saved state such as the pin and the first camera
 * fix. Subclasses can show many markers through showMarkers or updateMapViewMarker and react to
 * info-window taps through onItemSelected. A camera button captures a photo with the current
 * location, then either opens registration-type selection or processes and indexes the picture in
 * a background loader.
 */
package no.syromex.navigator;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import no.syromex.AsyncResult;
import no.syromex.CoordinatesystemConverter;
import no.syromex.ErrorReporter;
import no.syromex.LicenceManager;
import no.syromex.R;
import no.syromex.RegistrationManager;
import no.syromex.Registrationtype;
import no.syromex.RegistrationtypesActivity;
import no.syromex.RoadrefManager;
import no.syromex.ServerLoader;
import no.syromex.Sima24Manager;
import no.syromex.SimaException;
import no.syromex.Utils.Utils;
import no.syromex.Worker;
import no.syromex.dialog.MessageDialog;
import no.syromex.gps.GpsActivity;
import no.syromex.gps.GpsFragment;
import no.syromex.registration.MapMarker;
import no.syromex.roadref.RoadRef;

/**
 * Receives the photo-processing loader's callbacks and map camera changes; mapmode_ is decided in
 * onCreateView and must be final before the map becomes ready, because the click and drag
 * listeners are attached only at that point.
 */
public class MapFragment extends GpsFragment implements LoaderManager.LoaderCallbacks<AsyncResult<Boolean>>,
        GoogleMap.OnCameraChangeListener {
    /**
     * SHOW_OBJECT is chosen when the intent carries a non-zero position; ROADREF is the default;
     * CLUSTER_OBJECTS is only reachable through setMapmode.
     */
    public static enum mapmode_t {
        ROADREF, SHOW_OBJECT, CLUSTER_OBJECTS
    };

    /**
     * Zoom used when the first fix sets the camera in any mode other than ROADREF.
     */
    protected static final float ZOOM_LVL_OBJECT = 15f;
    protected static final float ZOOM_LVL_ROADREF = 17f;
    /**
     * After fitting markers, a zoom at or above this level is pulled back to it, so that one or
     * two close markers do not fill the screen.
     */
    protected static final float MIN_ZOOM_LVL_TO_ZOOM_OUT = 15f;

    protected View view_;
    private MapView mapView_;
    protected GoogleMap googleMap_;
    protected TextView tvLocation_;
    protected FloatingActionButton mylocationButton_;
    protected FloatingActionButton cameraButton_;
    private mapmode_t mapmode_;
    /**
     * Position of the single pin; it survives rotation through the saved state and is set to null
     * when a long press clears the map.
     */
    private LatLng markerPosition_;
    private String title_;
    private String description_;
    /**
     * True while the camera should follow each new location; toggled by the my-location button and
     * saved across recreation.
     */
    private boolean tracklocation_;
    /**
     * Set while an animated camera move runs; moveCamera ignores every request until the animation
     * finishes or is cancelled.
     */
    private boolean isAnimating_;
    /**
     * True until the camera has been placed once, either in onMapReady through onInitialFix or by
     * the first location update after the map exists.
     */
    protected boolean initialfix_;
    private CoordinatesystemConverter.coordinatesystems_t coordinatesystem_;
    protected boolean isGooglePlayAvailable_;
    /**
     * A key can map to null for a pin made by setMarker, so lookups must handle a present key with
     * a null value.
     */
    protected Map<String, MapMarker> markerindex_ = new HashMap<String, MapMarker>(); // the key equals to the id of
                                                                                      // Google maps marker.
    protected Set<MapMarker> markers_ = new HashSet<MapMarker>(); // markers currently rendered on the map.
    private RoadrefManager roadrefManager_;
    private ArrayList<Registrationtype> registrationtypes_;
    private LicenceManager licenceManager_;
    /**
     * Ids come from a shared counter, so the loader id and the request code never collide with
     * each other.
     */
    private static final int LOADER_PROCESS_PICTURE = Utils.getNextInt();
    private static final int PICTURE_FROM_CAMERA_RESULT = Utils.getNextInt();
    /**
     * Static, and also saved in the instance state, because the camera app may outlive this
     * fragment instance; it holds the path the picture is written to.
     */
    private static String mediaFile_;
    /**
     * Location at the moment the camera was opened; the loader clears it after the picture is
     * processed.
     */
    private Location cameraLocation_;
    private boolean createRegistrationFromCamera_ = false;
    protected Activity activity_;
    /**
     * Optional marker colour from the intent; when null, the map's default marker is used.
     */
    private Float hue_;
    /**
     * Offsets used to spread markers that share a spot; the latitude step is zero, so spreading
     * moves along longitude only.
     */
    static final float COORDINATE_OFFSET_LATITUDE = 0f;
    static final float COORDINATE_OFFSET_LONGITUDE = 0.00008f;
    static final int MAX_NUMBER_OF_MARKERS = 6;
    /**
     * Marker id to the rounded "lat,lon" text of its placed position, used only by showMarkers to
     * detect occupied spots.
     */
    HashMap<String, String> markerLocation = new HashMap<String, String>();

    public static final MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The road reference manager is used on every location update and every drag, so it is
        // fetched once here.
        roadrefManager_ = RoadrefManager.getInstance();
        licenceManager_ = new LicenceManager(getActivity());

        mapmode_ = mapmode_t.ROADREF;
        initialfix_ = true;
        MapsInitializer.initialize(getActivity());

        // After recreation the type list and camera state are restored instead of being fetched
        // again.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("registrationtypes")) {
                registrationtypes_ = savedInstanceState.getParcelableArrayList("registrationtypes");
            }
            mediaFile_ = savedInstanceState.getString("mediafile");
            cameraLocation_ = (Location) savedInstanceState.getParcelable("cameraLocation");
        } else {
            RegistrationManager registrationmanager = new RegistrationManager();
            Registrationtype[] registrationtypes = registrationmanager.getRegistrationtypes();

            // The list stays null when the manager returns no types; onActivityResult falls back
            // to an empty list.
            if (registrationtypes != null) {
                registrationtypes_ = new ArrayList<Registrationtype>(Arrays.asList(registrationtypes));
            }
        }

        LoaderManager loadermanager = getLoaderManager();

        // The loader is reconnected only if it is still registered from before recreation, so a
        // picture that is still being processed reports its result to this new instance.
        if (loadermanager.getLoader(LOADER_PROCESS_PICTURE) != null) {
            loadermanager.initLoader(LOADER_PROCESS_PICTURE, null, this);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity_ = super.getActivity();
        // Inflate the layout for this fragment
        view_ = inflater.inflate(R.layout.mapview, container, false);

        tvLocation_ = (TextView) view_.findViewById(R.id.tv_location);
        mylocationButton_ = (FloatingActionButton) view_.findViewById(R.id.location_button);
        mylocationButton_.setOnClickListener(mylocationButtonListener_);
        cameraButton_ = (FloatingActionButton) view_.findViewById(R.id.camera);

        mapView_ = (MapView) view_.findViewById(R.id.map);
        // MapView requires its lifecycle calls to be forwarded; onResume, onPause,
        // onSaveInstanceState and onDestroy below do the same.
        mapView_.onCreate(savedInstanceState);

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity_.getBaseContext());

        isGooglePlayAvailable_ = (status == ConnectionResult.SUCCESS);

        // Without Play services, setUpMapIfNeeded and moveCamera return early, so googleMap_ stays
        // null and every map call is skipped.
        if (!isGooglePlayAvailable_) {
            // Google Play services are not available: let user know
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, activity_, 10);
            dialog.show();
        }

        Bundle params = activity_.getIntent().getExtras();

        if (params != null) {
            double latitude = params.getDouble("latitude");
            double longitude = params.getDouble("longitude");

            // A position of exactly 0,0 counts as no object, so the fragment stays in ROADREF
            // mode.
            if ((latitude != 0) || (longitude != 0)) {
                markerPosition_ = new LatLng(latitude, longitude);
                title_ = params.getString("title");
                description_ = params.getString("description");

                if (params.containsKey("hue")) {
                    hue_ = params.getFloat("hue");
                }

                Button btn_navigate = (Button) view_.findViewById(R.id.navigate);

                btn_navigate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Builds a turn-by-turn navigation URI, for example
                        // "google.navigation:q=59.9,10.7", and hands it to any app that handles
                        // it.
                        String url = "google.navigation:q=" + markerPosition_.latitude + "," +
                                markerPosition_.longitude;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse(url));

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
                btn_navigate.setVisibility(View.VISIBLE);
                mapmode_ = mapmode_t.SHOW_OBJECT;
            }
        }

        // The camera button is wired only in ROADREF mode, so photo capture is not available while
        // showing an object.
        if (mapmode_ == mapmode_t.ROADREF) {
            cameraButton_.setVisibility(View.VISIBLE);
            cameraButton_.setOnClickListener(cameraButtonListener_);
        }
        tvLocation_.setVisibility((mapmode_ == mapmode_t.ROADREF) ? View.VISIBLE : View.GONE);
        mylocationButton_.setVisibility((mapmode_ == mapmode_t.SHOW_OBJECT) ? View.GONE : View.VISIBLE);

        // A saved pin is restored here, but setMarker draws nothing until the map exists;
        // onMapReady draws it again from markerPosition_.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("markerposition")) {
                markerPosition_ = savedInstanceState.getParcelable("markerposition");
                setMarker(markerPosition_);
            }
            tracklocation_ = savedInstanceState.getBoolean("tracklocation");
            initialfix_ = savedInstanceState.getBoolean("initialfix");
        }

        // Starts the asynchronous map request on first creation; the call in onResume does nothing
        // once googleMap_ is set.
        setUpMapIfNeeded();

        return view_;
    }

    @Override
    public void onResume() {
        super.onResume();

        mapView_.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        coordinatesystem_ = CoordinatesystemConverter.coordinatesystems_t.valueOf(
                prefs.getString("coordinatesystem",
                        CoordinatesystemConverter.DEFAULT_COORDINATESYSTEM.name()));
        // The flag is recomputed only when one of the two licence checks passes; otherwise it
        // keeps its previous value, which starts as false.
        if (licenceManager_.isEnabled(2L) ||
                licenceManager_.isEnabled(4L)) {
            // The preference turns the camera button into local storage only: the picture is saved
            // and indexed instead of opening a registration.
            createRegistrationFromCamera_ = !prefs.getBoolean("local_storage_in_navigator", false);
        }

        setUpMapIfNeeded();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // mapView_ is null if onCreateView never ran, so the forward is guarded.
        if (mapView_ != null) {
            mapView_.onSaveInstanceState(state);
        }

        if (markerPosition_ != null) {
            state.putParcelable("markerposition", markerPosition_);
        }

        state.putBoolean("tracklocation", tracklocation_);
        state.putBoolean("initialfix", initialfix_);
        // These keys must match the ones read back in onCreate and onCreateView.
        state.putParcelableArrayList("registrationtypes", registrationtypes_);
        state.putString("mediafile", mediaFile_);
        state.putParcelable("cameraLocation", cameraLocation_);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView_.onPause();
    }

    @Override
    public void onDestroy() {
        if (mapView_ != null) {
            mapView_.onDestroy();
        }
        super.onDestroy();
    }

    private View.OnClickListener mylocationButtonListener_ = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            tracklocation_ = !tracklocation_;
            updateMyLocationButton();

            // Turning tracking on recentres at once with an animated pan, keeping the current
            // zoom, instead of waiting for the next location update.
            if ((googleMap_ != null) && tracklocation_ && (currentLocation_ != null)) {
                moveCamera(currentLocation_.getLatitude(), currentLocation_.getLongitude(), false, true);
            }
        }
    };

    GoogleMap.OnMapClickListener onMapClickListener_ = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng point) {
            setMarker(point);
        }
    };

    /**
     * A long press removes every marker and forgets the pin, so nothing is restored after
     * rotation.
     */
    GoogleMap.OnMapLongClickListener onMapLongClickListener_ = new GoogleMap.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng point) {
            if (googleMap_ != null) {
                googleMap_.clear();
                markerPosition_ = null;
            }
        }
    };

    GoogleMap.OnMarkerDragListener onMarkerDragListener_ = new GoogleMap.OnMarkerDragListener() {
        @Override
        public void onMarkerDrag(Marker marker) {
            setMarkerText(marker);
            marker.showInfoWindow();
            markerPosition_ = marker.getPosition();
        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            setMarkerText(marker);
            marker.showInfoWindow();
            markerPosition_ = marker.getPosition();
        }

        @Override
        public void onMarkerDragStart(Marker marker) {
        }
    };

    private View.OnClickListener cameraButtonListener_ = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Capture location to be added to the image
            cameraLocation_ = currentLocation_;

            // Registration pictures and locally stored pictures go to different output files.
            if (createRegistrationFromCamera_) {
                mediaFile_ = Utils.getOutputMediaFile(activity_).getAbsolutePath();
            }
            else {
                mediaFile_ = Utils.getLocalMediaFile().getAbsolutePath();
            }

            Intent intent = Utils.createCameraIntent(activity_, mediaFile_);

            // The GPS-keeping variant of startActivityForResult is used so the location fix stays
            // active while the camera app runs.
            startActivityKeepGpsForResult(intent, PICTURE_FROM_CAMERA_RESULT);
        }
    };

    @Override
    public void onActivityResult(int requestcode, int resultcode, Intent data) {
        super.onActivityResult(requestcode, resultcode, data);

        if (requestcode == PICTURE_FROM_CAMERA_RESULT) {
            // Read access given to the camera app is revoked whatever the result, including when
            // the capture is cancelled.
            Utils.revokeFileReadPermissions(activity_, mediaFile_);

            if (resultcode == Activity.RESULT_OK) {
                if (createRegistrationFromCamera_) {
                    Intent intent = new Intent(getActivity(), RegistrationtypesActivity.class);
                    Bundle extras = new Bundle();

                    extras.putString("mediafile", mediaFile_);
                    // A copy of the list is passed, so the receiving activity never gets this
                    // fragment's own list.
                    extras.putParcelableArrayList("registrationtypes", new ArrayList<Registrationtype>(
                            (registrationtypes_ != null) ? registrationtypes_ : new ArrayList<Registrationtype>()));

                    GpsActivity gpsactivity = (GpsActivity) getActivity();

                    // Location and satellite count are added only when the host activity is
                    // present.
                    if (gpsactivity != null) {
                        extras.putParcelable("location", cameraLocation_);
                        extras.putInt("numsatellitesinfix", gpsactivity.getNumSatellitesInFix());
                    }

                    intent.putExtras(extras);
                    startActivity(intent);
                }
                else {
                    // Local storage: the picture is resized, tagged and indexed off the UI thread
                    // by the loader created in onCreateLoader.
                    getLoaderManager().initLoader(LOADER_PROCESS_PICTURE, null, this);
                }
            }
        }
    }

    /**
     * Only has an effect if called before the map is set up, because listeners and zoom are chosen
     * from the mode at that time.
     */
    public void setMapmode(mapmode_t mapmode) {
        mapmode_ = mapmode;
    }

    /**
     * Builds the inner content of the info window from the marker's title and snippet; the default
     * window frame is kept because getInfoWindow returns null.
     */
    protected View getMarkerInfoWindow(final Marker marker) {
        View view = activity_.getLayoutInflater().inflate(R.layout.info_window_layout, null);

        if (view != null) {
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView snippet = (TextView) view.findViewById(R.id.snippet);

            MapMarker mapmarker;

            // A key with a null value belongs to a single pin made by setMarker, so a null check
            // follows.
            if (markerindex_.containsKey(marker.getId())) {
                mapmarker = markerindex_.get(marker.getId());

                if (mapmarker != null) {
                    mapmarker.getData();
                }
            }

            if (title != null) {
                title.setText(marker.getTitle());
            }
            if (snippet != null) {
                snippet.setText(marker.getSnippet());
            }
        }

        return view;
    }

    /**
     * Does nothing without Play services or once a map has been received; the callback arrives
     * later on the UI thread and finishes all map setup there.
     */
    private void setUpMapIfNeeded() {
        if (!isGooglePlayAvailable_) {
            return;
        }

        if (googleMap_ == null) {
            mapView_.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap_ = googleMap;

                    if (Utils.isNightMode(activity_)) {
                        googleMap_.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                                MapFragment.this.getActivity(), R.raw.mapstyle_night));
                    }

                    // The built-in blue location dot is shown, but its button is hidden in favour
                    // of this fragment's own tracking button.
                    googleMap_.setMyLocationEnabled(true);

                    UiSettings settings = googleMap_.getUiSettings();

                    settings.setAllGesturesEnabled(true);
                    settings.setMyLocationButtonEnabled(false);
                    settings.setZoomControlsEnabled(false);
                    settings.setMapToolbarEnabled(false);

                    googleMap_.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                        @Override
                        public View getInfoWindow(Marker marker) {
                            // Null means, use default info window frame
                            return null;
                        }

                        @Override
                        public View getInfoContents(Marker marker) {
                            return getMarkerInfoWindow(marker);
                        }
                    });

                    googleMap_.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            // Taps on markers that are not in the index are ignored; a single pin
                            // passes id 0 and null data.
                            if (markerindex_.containsKey(marker.getId())) {
                                MapMarker mapmarker = markerindex_.get(marker.getId());

                                onItemSelected((mapmarker != null) ? mapmarker.getId() : 0, (mapmarker != null) ?
                                        mapmarker.getData() : null);
                            }
                        }
                    });

                    googleMap_.setOnCameraChangeListener(MapFragment.this);

                    // Tap to place, long press to clear and drag are enabled only in ROADREF mode,
                    // so an object's pin cannot be moved.
                    if (mapmode_ == mapmode_t.ROADREF) {
                        googleMap_.setOnMapLongClickListener(onMapLongClickListener_);
                        googleMap_.setOnMapClickListener(onMapClickListener_);
                        googleMap_.setOnMarkerDragListener(onMarkerDragListener_);
                    }

                    // The first camera placement happens here, when no location update has placed
                    // it before the map existed.
                    if (initialfix_) {
                        onInitialFix();
                        initialfix_ = false;
                    }

                    updateMyLocationButton();

                    // Redraws a pin restored from saved state or intent extras, since earlier
                    // setMarker calls were skipped while googleMap_ was null.
                    if (markerPosition_ != null) {
                        setMarker(markerPosition_);
                    }

                    onMapSetupFinished();
                }
            });
        }
    }

    /**
     * Called once per map setup after the pin is drawn; subclasses override it to add their own
     * markers.
     */
    protected void onMapSetupFinished() {
    }

    /**
     * Centres with a fixed zoom, on the object in SHOW_OBJECT mode, otherwise on the last known
     * GPS position; a position of 0,0 or no stored fix leaves the camera alone.
     */
    protected void onInitialFix() {
        double latitude = 0, longitude = 0;

        if ((mapmode_ == mapmode_t.SHOW_OBJECT) && (markerPosition_ != null)) {
            latitude = markerPosition_.latitude;
            longitude = markerPosition_.longitude;
        }
        else {
            Location lastknownlocation = locationManager_.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (lastknownlocation != null) {
                latitude = lastknownlocation.getLatitude();
                longitude = lastknownlocation.getLongitude();
            }
        }

        if ((latitude != 0) || (longitude != 0)) {
            moveCamera(latitude, longitude, true, false);
        }
    }

    /**
     * setcamera jumps with a mode-dependent zoom and ignores animatecamera; otherwise the map pans
     * at the current zoom, either animated or at once.
     */
    private void moveCamera(double latitude, double longitude, boolean setcamera, boolean animatecamera) {
        if (!isGooglePlayAvailable_) {
            return;
        }

        // Requests that arrive during an animation are dropped, not queued, so quick location
        // updates cannot pile up animations.
        if ((googleMap_ != null) && !isAnimating_) {
            LatLng location = new LatLng(latitude, longitude);

            if (!setcamera) {
                if (animatecamera) {
                    // The flag is set before the animation starts and is cleared on both finish
                    // and cancel, so a cancelled pan cannot block later moves.
                    isAnimating_ = true;
                    googleMap_.animateCamera(CameraUpdateFactory.newLatLng(location),
                            new GoogleMap.CancelableCallback() {
                                @Override
                                public void onCancel() {
                                    isAnimating_ = false;
                                }

                                @Override
                                public void onFinish() {
                                    isAnimating_ = false;
                                }
                            });
                }
                else {
                    googleMap_.moveCamera(CameraUpdateFactory.newLatLng(location));
                }
            }
            else {
                float zoom = (mapmode_ == mapmode_t.ROADREF) ? ZOOM_LVL_ROADREF : ZOOM_LVL_OBJECT;

                googleMap_.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoom));
            }
        }
    }

    @Override
    protected void onLocationChanged(Location location) {
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            // The first fix jumps with zoom; later fixes pan with animation only while tracking is
            // on.
            if (tracklocation_ || initialfix_) {
                boolean setcamera = initialfix_;

                moveCamera(location.getLatitude(), location.getLongitude(), setcamera, true);
                // initialfix_ is kept while the map is missing, so the first fix after the map
                // arrives still sets the zoom.
                if (googleMap_ != null) {
                    initialfix_ = false;
                }
            }

            if (mapmode_ == mapmode_t.ROADREF) {
                RoadRef roadref = roadrefManager_.getRoadref(latitude, longitude);

                if (roadref != null) {
                    // Formats the road reference as type letter, "V", road number, section and
                    // distance in kilometres; for example 'E', 6, 12 and 3456 m give "EV6
                    // 12/3.456". Locale.US forces a dot as the decimal separator.
                    tvLocation_.setText(String.format(Locale.US, "%cV%d %d/%.3f", roadref.roadtype, roadref.roadno,
                            roadref.mainsection, roadref.frommeter / 1000.0));
                }
            }
        }
        else {
            // No location: clear the road reference text.
            tvLocation_.setText("");
        }
    }

    protected void setMarkerText(Marker marker) {
        String title;
        String snippet;

        // In ROADREF mode the text comes from the road under the marker; elsewhere it comes from
        // the title and description given in the intent.
        if (mapmode_ == mapmode_t.ROADREF) {
            LatLng latlng = marker.getPosition();
            RoadRef roadref = roadrefManager_.getRoadref(latlng.latitude, latlng.longitude);

            if (roadref != null) {
                title = String.format(Locale.US, "%cV%d %d/%.3f", roadref.roadtype, roadref.roadno, roadref.mainsection,
                        roadref.frommeter / 1000.0);
                String address = roadref.streetname;

                // The comma is added only when there is a street name, for example "Storgata,
                // Oslo" or just "Oslo".
                if (address.length() > 0) {
                    address += ", ";
                }
                address += roadref.municipality;
                snippet = address;
            }
            else {
                // Away from any known road, the title shows the position in the coordinate system
                // chosen in the settings.
                title = Sima24Manager.formatPosition(coordinatesystem_, latlng.latitude, latlng.longitude);
                snippet = "";
            }
        }
        else {
            title = title_;
            snippet = description_;
        }

        marker.setTitle(title);
        marker.setSnippet(snippet);
    }

    /**
     * Keeps exactly one pin: the whole map is cleared first, which also removes any other markers
     * drawn through showMarkers or updateMapViewMarker.
     */
    protected void setMarker(LatLng point) {
        if (googleMap_ != null) {
            googleMap_.clear();
            markerPosition_ = point;

            MarkerOptions markeropts = new MarkerOptions();

            markeropts.position(point);
            markeropts.draggable(mapmode_ == mapmode_t.ROADREF);

            if (hue_ != null) {
                markeropts.icon(BitmapDescriptorFactory.defaultMarker(hue_));
            }

            Marker marker = googleMap_.addMarker(markeropts);

            // The id is indexed with a null value so that info-window lookups find the key without
            // a MapMarker behind it.
            markerindex_.put(marker.getId(), null);

            setMarkerText(marker);
            marker.showInfoWindow();
        }
    }

    /**
     * Changes the map to show exactly the given set with the fewest marker operations: markers
     * already shown and still wanted stay, new ones are added and indexed, and markers no longer
     * wanted are unindexed and removed. This relies on MapMarker equality and hashing.
     */
    protected void updateMapViewMarker(Set<MapMarker> mapmarkers) {
        if (googleMap_ != null) {
            // existing = existing markers that also currently exist on the map.
            Set<MapMarker> existing = new HashSet<MapMarker>(markers_);

            existing.retainAll(mapmarkers);

            // added = markers that should be added to the map.
            Set<MapMarker> added = new HashSet<MapMarker>(mapmarkers);

            added.removeAll(existing);

            // removed = markers that should be removed from the map.
            Set<MapMarker> removed = new HashSet<MapMarker>(markers_);

            removed.removeAll(mapmarkers);

            // Add and remove markers from the map.

            for (MapMarker mapmarker : added) {
                Marker marker = googleMap_.addMarker(mapmarker.getMakeroptions());

                mapmarker.setMarker(marker);
                markers_.add(mapmarker);
                markerindex_.put(marker.getId(), mapmarker);
            }
            for (MapMarker mapmarker : removed) {
                Marker marker = mapmarker.getMarker();

                markerindex_.remove(marker.getId());
                markers_.remove(mapmarker);
                marker.remove();
            }
        }
    }

    /**
     * Rounds to four decimals so near-equal positions compare equal as text; for example 59.91234,
     * 10.75 gives "59.9123,10.7500".
     */
    private String makeLocationString(double lat, double lon) {
        return String.format(Locale.US, "%.4f", lat) + "," + String.format(Locale.US, "%.4f", lon);
    }

    /**
     * Finds a free spot for a marker, trying the position first, then stepping right and left by
     * the longitude offset, up to six steps each way. For example lon 10.75 tries "10.7500", then
     * 10.75008 ("10.7501"), then 10.74992 ("10.7499"). If every spot is taken, the unchanged
     * position is returned.
     */
    private double[] coordinateForMarker(double lat, double lon) {
        double[] coordinates = new double[] { lat, lon };

        for (int index = 0; index <= MAX_NUMBER_OF_MARKERS; index++) {
            double candidateLat = lat + index * COORDINATE_OFFSET_LATITUDE;
            double candidateLon = lon + index * COORDINATE_OFFSET_LONGITUDE;
            String markerLocation = makeLocationString(candidateLat, candidateLon);

            if (!mapAlreadyHasMarkerForLocation(markerLocation)) {
                coordinates[0] = candidateLat;
                coordinates[1] = candidateLon;
                break;
            }

            // Step zero has no mirror spot, so only the positive side is tried for it.
            if (index != 0) {
                candidateLat = lat - index * COORDINATE_OFFSET_LATITUDE;
                candidateLon = lon - index * COORDINATE_OFFSET_LONGITUDE;
                markerLocation = makeLocationString(candidateLat, candidateLon);
                if (!mapAlreadyHasMarkerForLocation(markerLocation)) {
                    coordinates[0] = candidateLat;
                    coordinates[1] = candidateLon;
                    break;
                }
            }
        }
        return coordinates;
    }

    private boolean mapAlreadyHasMarkerForLocation(String location) {
        return markerLocation.containsValue(location);
    }

    protected void showMarkers(List<MapMarker> markersdata) {
        showMarkers(markersdata, true);
    }

    /**
     * Replaces every marker on the map with the given list, spreading markers that share a spot,
     * and when zoom is set fits the camera to all of them. An empty list just clears the map.
     */
    protected void showMarkers(List<MapMarker> markersdata, boolean zoom) {
        if (googleMap_ != null) {
            googleMap_.clear();
            markerindex_.clear();
            markerLocation.clear();

            if (markersdata.size() > 0) {
                LatLngBounds.Builder bldr = new LatLngBounds.Builder();

                for (int q = 0; q < markersdata.size(); q++) {
                    MapMarker mapmarker = markersdata.get(q);
                    LatLng latlng = mapmarker.getMakeroptions().getPosition();
                    double[] distributedLatLngForMarker = coordinateForMarker(latlng.latitude, latlng.longitude);

                    // The spread position is written back into the marker's own options, so the
                    // stored position changes too.
                    mapmarker.getMakeroptions().position(new LatLng(distributedLatLngForMarker[0],
                            distributedLatLngForMarker[1]));
                    Marker marker = googleMap_.addMarker(mapmarker.getMakeroptions());
                    markerLocation.put(marker.getId(), makeLocationString(distributedLatLngForMarker[0],
                            distributedLatLngForMarker[1]));
                    mapmarker.setMarker(marker);
                    markerindex_.put(marker.getId(), mapmarker);
                    bldr.include(marker.getPosition());
                }

                if (zoom) {
                    LatLngBounds bounds = bldr.build();
                    int width = getResources().getDisplayMetrics().widthPixels;
                    int height = getResources().getDisplayMetrics().heightPixels;
                    // Padding is 12 percent of the screen width, for example 129 px on a 1080 px
                    // wide screen.
                    int padding = (int) (width * 0.12);

                    CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

                    // The jump places the camera at once and the animation then runs to the same
                    // bounds; only its completion callback applies the zoom cap.
                    googleMap_.moveCamera(update);
                    googleMap_.animateCamera(update, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            // Cap the zoom level when the bounds are small
                            if ((googleMap_ != null) &&
                                    (googleMap_.getCameraPosition().zoom >= MIN_ZOOM_LVL_TO_ZOOM_OUT)) {
                                googleMap_.moveCamera(CameraUpdateFactory.zoomTo(MIN_ZOOM_LVL_TO_ZOOM_OUT));
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }
            }
            // Showing markers counts as the first camera placement, so a later location fix does
            // not jump away from them.
            initialfix_ = false;
        }
    }

    /**
     * Required by the listener interface; camera changes are not acted on here.
     */
    @Override
    public void onCameraChange(CameraPosition cameraposition) {
    }

    private void updateMyLocationButton() {
        // On Lollipop and later the button is tinted directly; older versions tint a wrapped
        // drawable through the support library. Both use blue while tracking is on.
        if (Utils.hasLolliPop()) {
            mylocationButton_.setImageTintList(ColorStateList.valueOf(getResources().getColor(
                    (tracklocation_) ? R.color.blue : R.color.icon_tint)));
        }
        else {
            ColorStateList colorstates = AppCompatResources.getColorStateList(getContext(), (tracklocation_) ?
                    R.color.blue : R.color.icon_tint);
            Drawable icondrawable = DrawableCompat.wrap(mylocationButton_.getDrawable());

            DrawableCompat.setTintList(icondrawable, colorstates);
            mylocationButton_.setImageDrawable(icondrawable);
        }
    }

    /**
     * Hook for subclasses, called when a marker's info window is tapped.
     */
    protected void onItemSelected(int itemid, Object itemdata) {
    }

    @Override
    public Loader<AsyncResult<Boolean>> onCreateLoader(final int loaderid, final Bundle data) {
        Loader<AsyncResult<Boolean>> loader = new ServerLoader<Boolean>(activity_, new Worker<Boolean>() {
            @Override
            public Boolean doWork() {
                // Runs on the loader's background thread: it reads the maximum width from
                // settings, where a stored text that is not a number makes parseInt throw,
                // processes the picture with the captured location, then adds it to the system
                // image index under its file path.
                if (loaderid == LOADER_PROCESS_PICTURE) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity_);
                    String maxwidth = prefs.getString("max_picture_size", activity_.getResources()
                            .getString(R.string.default_picture_size));
                    int width = Integer.parseInt(maxwidth);

                    Utils.processPicture(activity_, getFragmentManager(), mediaFile_, cameraLocation_,
                            width,
                            true,
                            true);

                    // Cleared so the location from this photo is not reused for a later one.
                    cameraLocation_ = null;

                    ContentValues values = new ContentValues();

                    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.MediaColumns.DATA, mediaFile_);

                    activity_.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    return true;
                }
                else {
                    // Other loader ids do no work and give a null result.
                    return null;
                }
            }
        });
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<AsyncResult<Boolean>> loader, AsyncResult<Boolean> data) {
        // The loader is destroyed once it delivers, so onCreate does not reconnect it after a
        // later recreation and the work is not repeated.
        getLoaderManager().destroyLoader(loader.getId());

        SimaException e = data.getException();

        // A failure in processing is reported and shown to the user; a success shows nothing.
        if (e != null) {
            ErrorReporter.makeErrorReport(e);
            MessageDialog dialog = MessageDialog.newInstance("Sima24", String.format("%s", e.getMessage()));

            dialog.show(getFragmentManager());
        }
    }

    @Override
    public void onLoaderReset(Loader<AsyncResult<Boolean>> loader) {
    }
}
