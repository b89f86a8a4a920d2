/*
 * Shows a Google map inside a GPS-aware fragment in one of three modes: ROADREF, where the road
 * reference of the current position is shown and a camera button is offered; SHOW_OBJECT, where a
 * position, title and description from the activity's intent extras are marked and can be
 * navigated to; and CLUSTER_OBJECTS. The map arrives asynchronously in setUpMapIfNeeded, which
 * wires the ClusterManager, places the camera once, redraws the single marker and then calls the
 * onMapSetupFinished hook. Location updates from the parent class drive camera following and the
 * road reference text. A camera photo goes either to RegistrationtypesActivity or to a background
 * loader, chosen by licence checks; the static mediaFile_ and the saved cameraLocation_ carry the
 * photo across the camera round trip.
 */
package no.syromex.navigator;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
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
import no.syromex.map.ClusterManager;
import no.syromex.registration.MapMarker;
import no.syromex.roadref.RoadRef;

/**
 * Also serves as the callback for the picture-processing loader and as the ClusterManager's
 * listener for item clicks, item long clicks and map clicks; the click handlers here do nothing
 * and can be overridden by subclasses.
 */
public class ClusterMapFragment extends GpsFragment
 implements LoaderManager.LoaderCallbacks<AsyncResult<Boolean>>,
              ClusterManager.OnClusterItemClickListener,
              ClusterManager.OnClusterItemLongClickListener,
              ClusterManager.OnMapClickListener
{
  /**
   * ROADREF is set in onCreate, onCreateView switches to SHOW_OBJECT whenever the activity intent
   * has extras, and any other mode comes only through setMapmode.
   */
  public enum mapmode_t
  {
    ROADREF,
    SHOW_OBJECT,
    CLUSTER_OBJECTS
  }

  /**
   * Applied only on the first camera placement (moveCamera with initial=true); later moves keep
   * whatever zoom the user has chosen.
   */
  private static final float ZOOM_LVL_ROADREF = 15.0f;
  private static final float ZOOM_LVL_OBJECT = 15.0f;
  private static final float MIN_ZOOM_LVL_TO_ZOOM_OUT = 15.0f;

  /**
   * Request code that onActivityResult matches against the camera intent started by the camera
   * button.
   */
  private static final int PICTURE_FROM_CAMERA_RESULT = Utils.getNextInt();
  /**
   * Path of the photo file given to the camera intent. It is static and also saved in instance
   * state, so onActivityResult can still find it if the fragment was recreated while the camera
   * was in front.
   */
  private static String mediaFile_;
  /**
   * Loader id for background picture processing; onActivityCreated reattaches to a loader with
   * this id if one is still running.
   */
  private static final int LOADER_PROCESS_PICTURE = Utils.getNextInt();

  protected Activity activity_;

  protected boolean isGooglePlayAvailable_;

  protected GoogleMap googleMap_;
  protected ClusterManager clusterManager_;
  /**
   * Maps Google Marker ids back to their MapMarker; updateMapViewMarker keeps it in step with
   * markers_.
   */
  protected Map<String, MapMarker> markerindex_ = new HashMap<String, MapMarker>();
  /**
   * MapMarker objects currently drawn on the map, used by updateMapViewMarker as the old set when
   * computing additions and removals.
   */
  protected Set<MapMarker> markers_ = new HashSet<>();

  private MapView mapView_;
  private mapmode_t mapmode_;
  /**
   * Toggled by the my-location button; while true, every location update animates the camera to
   * the new fix.
   */
  private boolean tracklocation_;
  /**
   * Position of the single tap/intent marker, or null when there is none; saved and restored with
   * instance state and read by the navigate button.
   */
  private LatLng markerPosition_;
  /**
   * True while animateCamera runs; cleared in onFinish or onCancel, and moveCamera ignores all
   * requests while it is set.
   */
  private boolean isAnimating_;
  private ArrayList<Registrationtype> registrationtypes_;

  protected FloatingActionButton mylocationButton_;
  protected FloatingActionButton addButton_;
  protected TextView tvLocation_;

  private String title_;
  private String description_;
  /**
   * Null unless the intent extras carry "hue"; when null the marker keeps its default icon.
   */
  private Float hue_;

  private LicenceManager licenceManager_;

  /**
   * True until the camera has first been placed on a position, either in onMapReady or on the
   * first location update once the map exists.
   */
  protected boolean initialfix_;

  private RoadrefManager roadrefManager_;

  //Koordinatsystemet fra innstillingene, brukt ved formatering av posisjoner.
  private CoordinatesystemConverter.coordinatesystems_t coordinatesystem_;

  protected View view_;

  private int addButtonVisibility_;

  public static final ClusterMapFragment newInstance() {
    return new ClusterMapFragment();
  }

  /**
   * The bundle from a recreation supplies registration types, photo path and camera location; on a
   * fresh start the types come from RegistrationManager and stay null if it returns null.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    roadrefManager_= RoadrefManager.getInstance();
    mapmode_ = mapmode_t.ROADREF;

    initialfix_ = true;

    // Initialises the Maps SDK so that factory classes such as BitmapDescriptorFactory can be used
    // before the map itself is ready.
    MapsInitializer.initialize(getActivity());

    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey("registrationtypes"))
        registrationtypes_ = (ArrayList<Registrationtype>) savedInstanceState
            .<Registrationtype>getParcelableArrayList("registrationtypes");
      mediaFile_ = savedInstanceState.getString("mediafile");
      cameraLocation_ = (Location) savedInstanceState.getParcelable("cameraLocation");
    } else {
      RegistrationManager registrationManager = new RegistrationManager();
      Registrationtype[] regtypes = registrationManager.getRegistrationtypes();
      if (regtypes != null)
        registrationtypes_ = new ArrayList<Registrationtype>(Arrays.asList(regtypes));
    }
  }
  
  public void onActivityCreated (Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    licenceManager_ = new LicenceManager(getActivity());

    // Only reattaches when a loader with this id already exists, which happens after recreation
    // while processing was running, so its result reaches this instance; new processing is started
    // only from onActivityResult.
    LoaderManager lm = getLoaderManager();
    //Kobler til en bildebehandling som allerede kjører.
    Loader<AsyncResult<Boolean>> loader = (Loader<AsyncResult<Boolean>>)lm.<AsyncResult<Boolean>>getLoader(LOADER_PROCESS_PICTURE);
    if (null != loader) lm.initLoader(LOADER_PROCESS_PICTURE, null, this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    activity_ = super.getActivity();

    view_ = inflater.inflate(R.layout.mapview, container, false);

    tvLocation_ = (TextView)view_.findViewById(R.id.tv_location);
    //Add mylocation-button.
    mylocationButton_ = (FloatingActionButton) view_.findViewById(R.id.location_button);
    mylocationButton_.setOnClickListener(mylocationButtonListener_);

    addButton_ = (FloatingActionButton) view_.findViewById(R.id.camera);

    mapView_ = (MapView) view_.findViewById(R.id.map);
    mapView_.onCreate(savedInstanceState);

    // When Play services are missing, an error dialog is shown and setUpMapIfNeeded later returns
    // at once, so no map is set up.
    int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity_.getBaseContext());
    isGooglePlayAvailable_ = result == ConnectionResult.SUCCESS;

    if (!isGooglePlayAvailable_) {
      GooglePlayServicesUtil.getErrorDialog(result, activity_, 10).show();
    }

    //Tar imot posisjonen fra intentet.
    Bundle arguments = activity_.getIntent().getExtras();
    // Any extras at all switch to SHOW_OBJECT; missing latitude or longitude keys read as 0.0
    // through getDouble.
    if (arguments != null) {
      double latitude = arguments.getDouble("latitude");
      double longitude = arguments.getDouble("longitude");
      markerPosition_ = new LatLng(latitude, longitude);

      title_ = arguments.getString("title");
      description_ = arguments.getString("description");
      if (arguments.containsKey("hue"))
        hue_ = arguments.getFloat("hue");

      Button btn = (Button)view_.findViewById(R.id.navigate);
      btn.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view) {
          // Reads markerPosition_ at click time, so the navigation target follows a restored or
          // moved marker.
          Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
              .parse("google.navigation:q=" + markerPosition_.latitude + ","
                  + markerPosition_.longitude));
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
        }
      });

      btn.setVisibility(View.VISIBLE);

      mapmode_ = mapmode_t.SHOW_OBJECT;
    }

    // The camera button and the road reference text are offered only in ROADREF mode.
    if (mapmode_ == mapmode_t.ROADREF) {
      addButton_.setVisibility(View.VISIBLE);
      addButton_.setOnClickListener(cameraButtonListener_);
    }

    tvLocation_.setVisibility((mapmode_ == mapmode_t.ROADREF) ? View.VISIBLE : View.GONE);

    // setMarker does nothing while googleMap_ is null; in that case the restored marker is drawn
    // from markerPosition_ once the map is ready.
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey("markerposition")) {
        markerPosition_ = (LatLng) savedInstanceState.getParcelable("markerposition");
        setMarker(markerPosition_);
      }
      tracklocation_ = savedInstanceState.getBoolean("tracklocation");
      initialfix_ = savedInstanceState.getBoolean("initialfix");
    }

    return view_;
  }

  public void onResume() {
    super.onResume();
    if (mapView_ != null)
      mapView_.onResume();

    // Read on every resume so a changed setting takes effect; valueOf throws
    // IllegalArgumentException if the stored name is not a constant of the enum.
    coordinatesystem_ =
        CoordinatesystemConverter.coordinatesystems_t.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity())
            .getString("coordinatesystem", CoordinatesystemConverter.DEFAULT_COORDINATESYSTEM.name()));

    setUpMapIfNeeded();
  }

  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mapView_ != null)
      mapView_.onSaveInstanceState(outState);

    if (markerPosition_ != null)
      outState.putParcelable("markerposition", markerPosition_);
    outState.putBoolean("tracklocation", tracklocation_);
    outState.putBoolean("initialfix", initialfix_);
    // registrationtypes_ may be null; onCreate then restores null because the key is still
    // present.
    outState.putParcelableArrayList("registrationtypes", registrationtypes_);
    outState.putString("mediafile", mediaFile_);
    outState.putParcelable("cameraLocation", cameraLocation_);
  }

  public void onPause() {
    super.onPause();
    if (mapView_ != null)
      mapView_.onPause();
  }

  public void onDestroy() {
    if (mapView_ != null)
      mapView_.onDestroy();
    super.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only successful camera results are handled; cancelled captures are ignored.
    if (requestCode == PICTURE_FROM_CAMERA_RESULT && resultCode == Activity.RESULT_OK) {
      // If either licence check passes, the photo path, a copy of the registration types (an empty
      // list when null), the location captured at button press and the satellite count go to
      // RegistrationtypesActivity; otherwise the picture is processed locally by the loader.
      if (licenceManager_.isEnabled(2L) ||
          licenceManager_.isEnabled(4L)) {
        Intent intent = new Intent(getActivity(), RegistrationtypesActivity.class);
        Bundle arguments = new Bundle();
        arguments.putString("mediafile", mediaFile_);
        arguments.putParcelableArrayList("registrationtypes",
            registrationtypes_ != null ? new ArrayList(registrationtypes_) : new ArrayList());
        GpsActivity activity = (GpsActivity)getActivity();
        // Null when the fragment is no longer attached; the location and satellite count are then
        // left out.
        if (activity != null) {
          arguments.putParcelable("location", cameraLocation_);
          arguments.putInt("numsatellitesinfix", activity.getNumSatellitesInFix());
        }
        intent.putExtras(arguments);
        startActivity(intent);
      } else {
        LoaderManager lm = getLoaderManager();
        lm.initLoader(LOADER_PROCESS_PICTURE, null, this);
      }
    }
  }

  /**
   * Only stores the mode; later reads of mapmode_ (zoom, marker draggability, marker text, road
   * reference updates) follow it, but the button visibility already set in onCreateView is not
   * revisited.
   */
  public void setMapmode(mapmode_t flag) {
    mapmode_ = flag;
  }

  /**
   * Inflated without a parent; title and snippet come from the marker, which setMarkerText fills.
   */
  protected View getMarkerInfoWindow(Marker marker) {
    // Setter opp infowindow:
    View view = activity_.getLayoutInflater().inflate(R.layout.info_window_layout, null);
    if (view != null) {
      TextView title = (TextView) view.findViewById(R.id.title);
      TextView snippet = (TextView) view.findViewById(R.id.snippet);

      if (title != null)
        title.setText(marker.getTitle());

      if (snippet != null)
        snippet.setText(marker.getSnippet());
    }

    return view;
  }

  private void setUpMapIfNeeded() {
    if (!isGooglePlayAvailable_)
      return;

    // The map is requested only while googleMap_ is null; once onMapReady has stored it, later
    // resumes do nothing here.
    if (googleMap_ == null) {
      mapView_.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
              googleMap_ = map;

              clusterManager_ = new ClusterManager(activity_, googleMap_);

              clusterManager_.setOnClusterItemClickListener(ClusterMapFragment.this);
              clusterManager_.setOnClusterItemLongClickListener(ClusterMapFragment.this);
              clusterManager_.setOnMapClickListener(ClusterMapFragment.this);

              //Fikser stilsettingene til mappet her.
              if (Utils.isNightMode(activity_))
                googleMap_.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.mapstyle_night));

              googleMap_.setMyLocationEnabled(true);
              UiSettings settings = googleMap_.getUiSettings();
              settings.setAllGesturesEnabled(true);
              settings.setMyLocationButtonEnabled(false);
              settings.setZoomControlsEnabled(false);
              settings.setMapToolbarEnabled(false);

              // A position of exactly 0.0,0.0 is treated as no position, and the camera is then
              // left where it is.
              double latitude = 0.0;
              double longitude = 0.0;

              if (mapmode_ == mapmode_t.SHOW_OBJECT && markerPosition_ != null) {
                latitude = markerPosition_.latitude;
                longitude = markerPosition_.longitude;
              } else {
                // Outside SHOW_OBJECT, or when no marker position is known, the last known GPS fix
                // is used.
                Location location = locationManager_.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                  latitude = location.getLatitude();
                  longitude = location.getLongitude();
                }
              }

              // The first placement jumps without animation at the mode's zoom, and clearing
              // initialfix_ stops onLocationChanged from recentring unless tracking is on.
              if ((latitude != 0.0 || longitude != 0.0) && initialfix_) {
                moveCamera(latitude, longitude, true, false);
                initialfix_ = false;
              }

              updateMyLocationButton();

              if (markerPosition_ != null)
                setMarker(markerPosition_);

              onMapSetupFinished();
            }
          });
    }
  }

  //Denne sentrerer kartet på punktet.
  private void moveCamera(double lat, double lon, boolean initial, boolean animated) {
    if (!isGooglePlayAvailable_ || googleMap_ == null)
      return;

    //Flytter ikke kameraet mens en animasjon pågår.
    if (isAnimating_)
      return;

    LatLng latLng = new LatLng(lat, lon);

    if (initial) {
      googleMap_.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,
          mapmode_ == mapmode_t.ROADREF ? ZOOM_LVL_ROADREF : ZOOM_LVL_OBJECT));
    } else {
      if (animated) {
        isAnimating_ = true;
        googleMap_.animateCamera(CameraUpdateFactory.newLatLng(latLng),
              new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                  isAnimating_ = false;
                }

                @Override
                public void onCancel() {
                  isAnimating_ = false;
                }
              });
      } else {
        googleMap_.moveCamera(CameraUpdateFactory.newLatLng(latLng));
      }
    }
  }

  @Override
  protected void onLocationChanged(Location location)
  {
    if (location != null) {
      double lat = location.getLatitude();
      double lon = location.getLongitude();

      //Sentrerer på den innledende posisjonen.
      if (tracklocation_ || initialfix_) {
        moveCamera(location.getLatitude(), location.getLongitude(), initialfix_, true);
        if (googleMap_ != null)
          initialfix_ = false;
      }

      //Finner også vegreferansen for modusen
      if (mapmode_ == mapmode_t.ROADREF) {
        RoadRef ref = roadrefManager_.getRoadref(lat, lon);
        if (ref != null) {
          // Locale.US keeps a dot as decimal separator; roadtype 'E', roadno 6, mainsection 12 and
          // frommeter 3450 give "EV6 12/3.450".
          tvLocation_.setText(String.format(Locale.US, "%cV%d %d/%.3f", ref.roadtype, ref.roadno,
              ref.mainsection, ref.frommeter / 1000.));
        }
      }
    } else {
      // A null location clears the text in every mode.
      tvLocation_.setText("");
    }
  }

  //Langt trykk fjerner markøren.
  GoogleMap.OnMapLongClickListener onMapLongClickListener_ = new GoogleMap.OnMapLongClickListener()
  {
    public void onMapLongClick(LatLng point) {
      if (googleMap_ != null) {
        // clear removes every overlay on the map, not only the single marker.
        googleMap_.clear();
        markerPosition_ = null;
      }
    }
  };

  GoogleMap.OnMarkerDragListener onMarkerDragListener_ = new GoogleMap.OnMarkerDragListener()
  {
    @Override
    public void onMarkerDrag(Marker marker) {
      // Title, snippet and position are updated during the drag as well as at its end, so the info
      // window, saved state and navigate button always use the current position.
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

  protected void setMarkerText(Marker marker) {
    String title, snippet;

    // With a road reference, the title is the road reference and the snippet is the street name
    // and municipality, joined by a comma only when the street name is non-empty. Without one, the
    // title is the position in the selected coordinate system. Other modes use the intent's title
    // and description.
    if (mapmode_ == mapmode_t.ROADREF) {
      LatLng point = marker.getPosition();
      RoadRef ref = roadrefManager_.getRoadref(point.latitude, point.longitude);
      if (ref != null) {
        title = String.format(Locale.US, "%cV%d %d/%.3f", ref.roadtype, ref.roadno, ref.mainsection, ref.frommeter / 1000.);
        String tmp = ref.streetname;
        if (tmp.length() > 0)
          tmp += ", ";
        tmp += ref.municipality;
        snippet = tmp;
      } else {
        title = Sima24Manager.formatPosition(coordinatesystem_, point.latitude, point.longitude);
        snippet = "";
      }
    } else {
      title = title_;
      snippet = description_;
    }

    marker.setTitle(title);
    marker.setSnippet(snippet);
  }

  GoogleMap.OnMapClickListener onMapClickListener_ = new
    GoogleMap.OnMapClickListener()
    {
      public void onMapClick(LatLng point) {
        setMarker(point);
      }
      
    };
    
  /**
   * Clears the map first, so at most one such marker exists; this also removes any other markers
   * that were on the map.
   */
  protected void setMarker(LatLng point) {
    if (googleMap_ == null)
      return;

    googleMap_.clear();

    markerPosition_ = point;

    MarkerOptions options = new MarkerOptions();
    options.position(point);
    //Tillater bruker å flytte markøren kun i ROADREF-modus.
    options.draggable(mapmode_ == mapmode_t.ROADREF);
    if (hue_ != null)
      options.icon(BitmapDescriptorFactory.defaultMarker(hue_));

    Marker marker = googleMap_.addMarker(options);

    setMarkerText(marker);
    marker.showInfoWindow();
  }

  /**
   * The sets are compared with MapMarker equals and hashCode. For example, with markers_ {A,B} and
   * newmarkers {B,C}: keep {B}, add {C}, remove {A}, and B's Google marker stays untouched.
   */
  protected void updateMapViewMarker(Set<MapMarker> newmarkers) {
    if (googleMap_ == null)
      return;
    
    //Hokuspokus for å sjekke hvilke markører som skal legges til og fjernes

    Set<MapMarker> keepmarkers = new HashSet<MapMarker>(markers_);
    keepmarkers.retainAll(newmarkers);

    Set<MapMarker> addmarkers = new HashSet<MapMarker>(newmarkers);
    addmarkers.removeAll(keepmarkers);

    Set<MapMarker> removemarkers = new HashSet<MapMarker>(markers_);
    removemarkers.removeAll(newmarkers);

    // Nothing is done when both sets hold the same markers.
    if (removemarkers.size() > 0 || addmarkers.size() > 0) {
      for (MapMarker marker : addmarkers) {
        Marker newmarker = googleMap_.addMarker(marker.getMakeroptions());

        marker.setMarker(newmarker);
        markers_.add(marker);

        // The Google marker id is the key, so a clicked Marker can be looked up back to its
        // MapMarker.
        markerindex_.put(newmarker.getId(), marker);
      }

      for (MapMarker mm : removemarkers) {
        // The Marker returned here must be the one stored by setMarker when this MapMarker was
        // added, so its id matches the index entry.
        Marker marker = mm.getMarker();
        
        markerindex_.remove(marker.getId());
        markers_.remove(mm);

        marker.remove();
      }
    }
  }

  /**
   * Hook that subclasses can override; called at the end of onMapReady, once the listeners, camera
   * and marker are in place.
   */
  protected void onMapSetupFinished() {
  }

  private View.OnClickListener mylocationButtonListener_ = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      tracklocation_ = !tracklocation_;

      //Oppdaterer fargen på ikonet etter at sporingen er slått av/på.
      updateMyLocationButton();

      // The camera moves only when tracking is switched on and a current location is known;
      // switching tracking off leaves the camera where it is.
      if (googleMap_ != null && tracklocation_ && currentLocation_ != null) {
        moveCamera(currentLocation_.getLatitude(), currentLocation_.getLongitude(), false, true);
      }
    }
  };

  private void updateMyLocationButton() {
    // On Lollipop and later the button's image tint list is set directly; older versions wrap the
    // drawable with DrawableCompat and tint that. Blue marks tracking on, icon_tint marks it off.
    if (Utils.hasLolliPop())
      mylocationButton_.setImageTintList(
          ColorStateList.valueOf(getResources().getColor(
              (tracklocation_ ? R.color.blue : R.color.icon_tint))));
    else {
      ColorStateList colors =
          AppCompatResources.getColorStateList(getContext(),
              (tracklocation_ ? R.color.blue : R.color.icon_tint));
      Drawable drawable = DrawableCompat.wrap(mylocationButton_.getDrawable());
      DrawableCompat.setTintList(drawable, colors);
      mylocationButton_.setImageDrawable(drawable);
    }
  }

  protected void onItemSelected(int itemid, Object item) {
    //Kan overstyres av subklasser.
  }

  /**
   * Location at the moment the camera button was pressed; onCreateLoader takes it and sets it to
   * null, so each capture uses its own location once.
   */
  private Location cameraLocation_;

  @Override
  public Loader<AsyncResult<Boolean>> onCreateLoader(int loaderid, Bundle args) {
    // Copied into a final local before clearing the field, because the worker reads it later on a
    // background thread.
    final Location pictureLocation = cameraLocation_;
    cameraLocation_ = null;
    ServerLoader<Boolean> loader = new ServerLoader<Boolean>(activity_, new Worker<Boolean>()
    {
      public Boolean doWork() {
        // Any other loader id makes the worker return null.
        if (loaderid == LOADER_PROCESS_PICTURE) {
          // After processing, the JPEG is inserted into MediaStore with its path and the current
          // time as date taken, so it shows up in the gallery.
          Utils.processPicture(activity_, getFragmentManager(), mediaFile_, pictureLocation);

          //Registrerer bildet i galleriet.
          ContentValues values = new ContentValues();
          values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
          values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
          values.put(MediaStore.MediaColumns.DATA, mediaFile_);
          activity_.getContentResolver()
              .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

          return true;
        } else
          return null;
      }
    });
    // forceLoad starts the work at once instead of waiting for a content change.
    loader.forceLoad();

    return loader;
  }

  @Override
  public void onLoadFinished(Loader<AsyncResult<Boolean>> loader, AsyncResult<Boolean> result) {
    LoaderManager lm = getLoaderManager();
    // The loader is destroyed after delivery, so a later recreation does not reattach to it in
    // onActivityCreated.
    lm.destroyLoader(loader.getId());

    // An exception from the worker is reported through ErrorReporter and shown to the user in a
    // MessageDialog.
    SimaException error = result.getException();
    if (error != null) {
      ErrorReporter.makeErrorReport(error);
      MessageDialog.newInstance("Sima24", String.format("%s", error.getMessage()))
        .show(getFragmentManager());
    }
  }
  
  @Override
  public void onLoaderReset (Loader<AsyncResult<Boolean>> loader) {
  }

  private View.OnClickListener cameraButtonListener_ = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The location is taken at the moment of the press, not when the camera returns.
      cameraLocation_ = currentLocation_;
      // Uten lisens for utvidet registrering lagres bildet som en lokal fil.
      if (licenceManager_.isEnabled(2L) ||
          licenceManager_.isEnabled(4L))
        mediaFile_ = Utils.getOutputMediaFile(activity_).getAbsolutePath();
      else
        mediaFile_ = Utils.getLocalMediaFile().getAbsolutePath();
      
      Intent intent = Utils.createCameraIntent(activity_, mediaFile_);
      // The same licence check decides in onActivityResult whether the photo goes to
      // RegistrationtypesActivity or to local processing.
      startActivityKeepGpsForResult(intent, PICTURE_FROM_CAMERA_RESULT);
    }
  };

  @Override
  public boolean onClusterItemClick(MapMarker item) {
    return false;
  }

  @Override
  public boolean onClusterItemLongClick(MapMarker item) {
    return false;
  }

  @Override
  public void onMapClick(LatLng latLng) {
  }
}
