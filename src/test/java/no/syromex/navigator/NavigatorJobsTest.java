/*
 * Exercises the navigator screens under Robolectric: the road reference tab, the geotagged photo,
 * road search, adjacent roads, the two map screens and the GPS status, including a Bluetooth
 * receiver. Screens are built through ActivityController fields so tearDown can close them.
 * Positions arrive either as simulated LocationManager fixes or as NMEA text fed into a Bluetooth
 * socket. Each fix advances the main looper's clock and then idles it, so the screens get the
 * fixes in time order and have handled each one before the assertions run. Settings are written
 * straight into the default shared preferences before a screen is built or resumed.
 */
package no.syromex.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import no.syromex.CoordinatesystemConverter;
import no.syromex.CoordinatesystemConverter.coordinatesystems_t;
import no.syromex.Host;
import no.syromex.LicenceDialog;
import no.syromex.R;
import no.syromex.RoadrefManager;
import no.syromex.Sima24Activity;
import no.syromex.Utils.Utils;
import no.syromex.gps.LocationService;
import no.syromex.roadref.AdjacentRoads;
import no.syromex.roadref.RoadRef;
import no.syromex.roadref.RoadrefFragment;
import no.syromex.roadref.RoadrefSearchFragment;
import no.syromex.roadref.SearchActivity;

/**
 * Road reference here (57), geotagged photo (58), a position on the map (59), road search (60),
 * adjacent roads (61), the navigator map (62) and the GPS source, on the seed's roads: EV6 hp 12 in
 * Trondheim runs north from 63.4000,10.4000 (metre 0) to 63.4180 (metre 2000), where hp 13 in Malvik
 * goes on east to 10.4600 (metre 3000); FV250 hp 1 runs east along 63.4050 from 10.3950 (metre 0)
 * to 10.4250 (metre 1500), crossing EV6; KV1040 hp 1 in Oslo runs north from 59.9080,10.7400.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigatorJobsTest {

    /**
     * Kept as fields so tearDown can close whichever screens a test opened.
     */
    private ActivityController<Sima24Activity> main_;
    private ActivityController<SearchActivity> search_;

    @Before
    public void setUp() {
        Host.prepare();
    }

    /** Closed, the screens stop hearing the GPS (its broadcasts outlive a test). */
    @After
    public void tearDown() {
        // Null when a test never built that screen.
        if (main_ != null)
            main_.close();
        if (search_ != null)
            search_.close();
    }

    private static void pref(String key, Object value) {
        // Booleans are stored as booleans, and any other value is cast to String; commit writes
        // synchronously, so the screen reads the new value at once.
        if (value instanceof Boolean)
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, (Boolean) value).commit();
        else
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, (String) value).commit();
    }

    /** The main window with tabs that lie behind the licence added to it. */
    private Sima24Activity tab(Fragment... fragments) {
        // commitNow attaches each fragment at once, so its view exists before any fix arrives.
        main_ = Robolectric.buildActivity(Sima24Activity.class).setup();
        for (Fragment fragment : fragments)
            main_.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return main_.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fix(double latitude, double longitude, float speed) {
        fix(latitude, longitude, speed, 8);
    }

    /** A fix from the device's GPS a second after the last one, the speed in m/s. */
    private static void fix(double latitude, double longitude, float speed, float accuracy) {
        // Moves the paused clock by one second, so each fix gets a later time than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    private static String row(ListView list, int position) {
        // Builds a fresh row view from the adapter, assuming each row is a single TextView.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void roadReferenceHere() {
        // With the large font setting, the coordinate lines use the large text size, as checked
        // below.
        pref("coordinatesystem_large_font", true);
        RoadrefFragment fragment = new RoadrefFragment();
        Sima24Activity activity = tab(fragment);
        // Clears the activities started during setup, so the next started activity read below is
        // the one the fix caused.
        shadowOf(activity).clearNextStartedActivities();

        // The latitude is halfway along EV6 hp 12: (63.4090 - 63.4000) / (63.4180 - 63.4000) x
        // 2000 m = 1000 m, shown as 12/1.000.
        fix(63.4090, 10.4002, 10);
        assertEquals("Trøndelag", text(fragment, R.id.county));
        assertEquals("Trondheim", text(fragment, R.id.municipality));
        assertEquals("EV6", text(fragment, R.id.roadno));
        assertEquals("12/1.000", text(fragment, R.id.mskm));
        assertEquals("Omkjøringsvegen", text(fragment, R.id.streetname));
        assertEquals("50 m", text(fragment, R.id.height));
        // 10 m/s times 3.6 gives 36 km/t.
        assertEquals("36 km/t", text(fragment, R.id.speed));
        assertEquals("N 7039407", text(fragment, R.id.north_south));
        assertEquals("E 270422", text(fragment, R.id.east_west));
        TextView northSouth = (TextView) fragment.getView().findViewById(R.id.north_south);
        assertEquals(activity.getResources().getDimension(R.dimen.textsize_textview_large), northSouth.getTextSize(), 0.5);
        // each fix checks the licence, which stays refused
        assertEquals(LicenceDialog.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // back from Settings with another coordinate system, the last position is shown in it
        for (coordinatesystems_t system : coordinatesystems_t.values()) {
            // Each coordinate system in turn; pause and then resume make the fragment reread the
            // setting and redraw the last position, checked against the same converter.
            pref("coordinatesystem", system.name());
            main_.pause().resume();
            CoordinatesystemConverter.CoordinateStrings strings = new CoordinatesystemConverter().convertCoordinates(system, 63.4090, 10.4002);
            assertEquals(strings.northSouth, text(fragment, R.id.north_south));
            assertEquals(strings.eastWest, text(fragment, R.id.east_west));
        }
    }

    @Test
    public void roadFilterFromSettingsKeepsItsRoadTypes() {
        // With only F and K roads allowed, the EV6 point finds no road, while the point on FV250
        // does.
        pref("roadfilter", "F,K");
        RoadrefFragment fragment = new RoadrefFragment();
        tab(fragment);
        assertEquals("Filter: F,K", text(fragment, R.id.roadfilter));

        fix(63.4090, 10.4002, 0);
        assertEquals("", text(fragment, R.id.roadno));
        fix(63.4052, 10.4008, 0);
        assertEquals("FV250", text(fragment, R.id.roadno));
        // (10.4008 - 10.3950) / (10.4250 - 10.3950) x 1500 m = 290 m along FV250 hp 1.
        assertEquals("1/0.290", text(fragment, R.id.mskm));
    }

    @Test
    public void geotaggedPhotoIsKeptLocally() throws Exception {
        RoadrefFragment fragment = new RoadrefFragment();
        Sima24Activity activity = tab(fragment);
        fix(63.4090, 10.4002, 0);
        shadowOf(activity).clearNextStartedActivities();

        fragment.getView().findViewById(R.id.camera).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes a 2000x1500 picture into the file it was given
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture is written where the capture intent points, inside the local media path.
        File file = new File(Utils.getLocalMediaPath(), uri.getLastPathSegment());
        ImageIO.write(new BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB), "jpg", file);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // Waits for up to 3000 rounds of 10 ms until loader 1, started by the camera result, is
        // gone.
        for (int i = 0; i < 3000 && fragment.getLoaderManager().getLoader(1) != null; i++) {
            idle();
            Thread.sleep(10);
        }

        // shrunk to the default maximum picture size, and added to the media store
        BufferedImage picture = ImageIO.read(file);
        // Scaling 2000 x 1500 to 1280 wide keeps the 4:3 ratio, which gives 960 high.
        assertEquals(1280, picture.getWidth());
        assertEquals(960, picture.getHeight());
        // The first insert the content resolver recorded is the picture's media store entry, with
        // the file path in DATA.
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(file.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
    }

    /** The user taps into the field and types. */
    private static void type(Activity activity, EditText field, String text) {
        // Focus is set both on the view and through the shadow, so code that reads the activity's
        // current focus sees the field.
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    @Test
    public void roadSearchFindsTheRoadAndItsPosition() {
        search_ = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity search = search_.get();
        RoadrefSearchFragment fragment = (RoadrefSearchFragment) search.getSupportFragmentManager().getFragments().get(0);
        // Only the road number is given, and all three sections numbered 6 in the seed come back.
        type(search, (EditText) fragment.getView().findViewById(R.id.roadno), "6");
        fragment.getView().findViewById(R.id.search).performClick();

        ListView list = list(fragment);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("EV6 1 0-1500 Oslo\\Oslo", row(list, 0));
        assertEquals("EV6 12 0-2000 Trøndelag\\Trondheim", row(list, 1));
        assertEquals("EV6 13 0-3000 Trøndelag\\Malvik", row(list, 2));
        // The map button stays disabled until a search gives a single metre, as the 1500-1500 hit
        // below does.
        assertFalse(fragment.getView().findViewById(R.id.map).isEnabled());

        // the Malvik section at metre 1500
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        // The Malvik row was clicked first, so only the metre needs typing for the search to stay
        // on that section.
        type(search, (EditText) fragment.getView().findViewById(R.id.meter), "1500");
        fragment.getView().findViewById(R.id.search).performClick();
        assertEquals("Trøndelag\\Malvik", text(fragment, R.id.municipality));
        assertEquals("EV6 13 1500-1500 Trøndelag\\Malvik", row(list, 0));
        assertTrue(fragment.getView().findViewById(R.id.map).isEnabled());

        // turned, the screen searches again; a tap on the hit gives its position again
        search_.recreate();
        // recreate destroys and rebuilds the activity, so the fragment and its list must be
        // fetched again.
        search = search_.get();
        fragment = (RoadrefSearchFragment) search.getSupportFragmentManager().getFragments().get(0);
        list = list(fragment);
        // The rebuilt screen has run the search again, and only the single hit is left.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        fragment.getView().findViewById(R.id.map).performClick();
        Intent map = shadowOf(search).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("EV6 13/1500", map.getStringExtra("title"));
        // Hp 13 runs east from 10.4000 to 10.4600 over 3000 m, so metre 1500 lies at 10.4000 +
        // 1500 / 3000 x 0.0600 = 10.4300, at latitude 63.4180.
        assertEquals(63.4180, map.getDoubleExtra("latitude", 0), 1e-6);
        assertEquals(10.4300, map.getDoubleExtra("longitude", 0), 1e-6);

        // the position found there has that road reference
        RoadRef roadref = RoadrefManager.getInstance().getRoadref(63.4180, 10.4300);
        // No street name appears here, so only the road part is formatted, with the metres as
        // kilometres to three decimals.
        assertEquals("EV6 13/1.500", RoadrefManager.formatRoadRefStreetname(roadref));
    }

    @Test
    public void roadSearchWantsARoadNumber() {
        search_ = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity search = search_.get();
        RoadrefSearchFragment fragment = (RoadrefSearchFragment) search.getSupportFragmentManager().getFragments().get(0);
        type(search, (EditText) fragment.getView().findViewById(R.id.meter), "100");
        fragment.getView().findViewById(R.id.search).performClick();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // A search with a metre but no road number shows a message dialog and leaves the list
        // empty.
        assertEquals("Fyll inn vegnummer", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, list(fragment).getAdapter().getCount());
    }

    @Test
    public void adjacentRoadsFreeze() {
        AdjacentRoads fragment = new AdjacentRoads();
        // as in the navigator's tabs, the road reference looks up each fix too
        tab(fragment, new RoadrefFragment());
        // where FV250 crosses EV6: both within the search distance of 50 m, nearest first
        fix(63.4052, 10.4008, 0);
        ListView list = list(fragment);
        // Within 50 m, FV250 at 22 m and EV6 at 40 m both qualify, nearest first.
        assertEquals(2, list.getAdapter().getCount());
        // FV250 metre 290, as in the road filter test.
        assertEquals("FV250 1/0.290 - Bratsbergvegen (22 m)", row(list, 0));
        assertEquals("EV6 12/0.578 - Omkjøringsvegen (40 m)", row(list, 1));

        ((CheckBox) fragment.getView().findViewById(R.id.freeze_list)).performClick();
        // While frozen, a fix away from the crossing leaves the two rows as they were.
        fix(63.4100, 10.4000, 0);
        assertEquals(2, list.getAdapter().getCount());

        // turned, the frozen list stays
        main_.recreate();
        // The frozen state survives recreation: the checkbox comes back checked and the list still
        // holds two rows.
        idle();
        // Index 0 is AdjacentRoads, the first fragment tab() added.
        fragment = (AdjacentRoads) main_.get().getSupportFragmentManager().getFragments().get(0);
        assertTrue(((CheckBox) fragment.getView().findViewById(R.id.freeze_list)).isChecked());
        assertEquals(2, list(fragment).getAdapter().getCount());

        ((CheckBox) fragment.getView().findViewById(R.id.freeze_list)).performClick();
        fix(63.4100, 10.4000, 0);
        // (63.4100 - 63.4000) / 0.0180 x 2000 m = 1111 m along EV6 hp 12; the fix lies on the
        // road, so the distance is 0 m.
        assertEquals("EV6 12/1.111 - Omkjøringsvegen (0 m)", row(list(fragment), 0));
    }

    @Test
    public void roadReferenceTexts() {
        RoadRef roadref = new RoadRef();
        roadref.roadtype = 'K';
        roadref.roadstatus = 'V';
        roadref.roadno = 1040;
        roadref.mainsection = 1;
        roadref.frommeter = 25;
        // A frommeter of 25 shows as 0.025 after the section number, with road type, status and
        // number run together.
        assertEquals("KV1040 1/0.025", RoadrefManager.formatRoadRefStreetname(roadref));
        roadref.streetname = "Kongens gate";
        assertEquals("KV1040 1/0.025 - Kongens gate", RoadrefManager.formatRoadRefStreetname(roadref));
        roadref.roadno = 0;
        // With road number 0, only the street name is left.
        assertEquals("Kongens gate", RoadrefManager.formatRoadRefStreetname(roadref));
        // A null road reference formats as an empty string.
        assertEquals("", RoadrefManager.formatRoadRef(null));
    }

    private static GoogleMap map(MapFragment fragment) {
        // A one-element array holds the map so the anonymous callback can set it; idle runs the
        // callback, and null is returned if it has not run.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) fragment.getView().findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        idle();
        return map[0];
    }

    @Test
    public void positionOnTheMapAndNavigation() {
        search_ = Robolectric.buildActivity(SearchActivity.class).setup();
        // With the external map setting off, showOnMap records a start of MapActivity, which the
        // test then builds from that intent.
        Utils.showOnMap(search_.get(), 63.4180, 10.4300, "EV6 13/1500", "");
        Intent intent = shadowOf(search_.get()).getNextStartedActivity();
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        idle();
        MapFragment fragment = (MapFragment) activity.getSupportFragmentManager().getFragments().get(0);

        GoogleMap map = map(fragment);
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals("EV6 13/1500", marker.getTitle());
        assertEquals(63.4180, marker.getPosition().latitude, 1e-9);
        // A position shown for a search hit cannot be dragged, opens at zoom 15 and hides the
        // location button.
        assertFalse(marker.isDraggable());
        assertEquals(10.4300, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(15f, map.getCameraPosition().zoom, 0);
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.location_button).getVisibility());

        fragment.getView().findViewById(R.id.navigate).performClick();
        // The coordinates are written as Java doubles, so trailing zeros are dropped: 63.4180
        // becomes 63.418.
        assertEquals("google.navigation:q=63.418,10.43", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void positionInAnExternalMap() {
        // With an external map chosen and no app that handles geo intents, a message dialog asks
        // the user to install one or turn the option off.
        pref("show_position_in_external_map", true);
        search_ = Robolectric.buildActivity(SearchActivity.class).setup();
        Utils.showOnMap(search_.get(), 63.4180, 10.4300, "EV6 13/1500", "");
        idle();
        assertEquals("Installer et kartprogram eller slå av eksternt kart i oppsett.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // The geo URI puts the position after q= and the title in parentheses, URL-encoded.
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=63.418,10.43(EV6%2013%2F1500)"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "no.kart";
        info.activityInfo.name = "Kart";
        // Once the package manager resolves that intent, showOnMap starts it instead of showing
        // the dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(geo, info);
        Utils.showOnMap(search_.get(), 63.4180, 10.4300, "EV6 13/1500", "");
        assertEquals(geo.getData(), shadowOf(search_.get()).getNextStartedActivity().getData());
    }

    @Test
    public void navigatorMapReadsTheRoadReferenceAtTheMarker() {
        // the map opens at the last position
        fix(63.4090, 10.4002, 0);
        MapFragment fragment = new MapFragment();
        tab(fragment);
        GoogleMap map = map(fragment);
        // The fix given before the tab opened becomes the map's starting point, at zoom 17.
        assertEquals(63.4090, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(17f, map.getCameraPosition().zoom, 0);
        // the road reference of each fix; the camera stays until follow mode is on
        fix(63.4150, 10.4000, 0);
        // (63.4150 - 63.4000) / 0.0180 x 2000 m = 1667 m on EV6 hp 12; the text follows each fix
        // while the camera stays put.
        assertEquals("EV6 12/1.667", text(fragment, R.id.tv_location));
        assertEquals(63.4090, map.getCameraPosition().target.latitude, 1e-9);
        // The location button turns follow mode on and moves the camera to the last fix; later
        // fixes move the camera too.
        fragment.getView().findViewById(R.id.location_button).performClick();
        idle();
        assertEquals(63.4150, map.getCameraPosition().target.latitude, 1e-9);
        fix(63.4170, 10.4000, 0);
        assertEquals(63.4170, map.getCameraPosition().target.latitude, 1e-9);

        // A tap adds a marker titled with the road reference there, (10.4100 - 10.3950) / 0.0300 x
        // 1500 m = 750 m on FV250, with the street and municipality as its snippet.
        map.performClick(new LatLng(63.4050, 10.4100));
        Marker marker = map.getMarkers().get(0);
        assertEquals("FV250 1/0.750", marker.getTitle());
        assertEquals("Bratsbergvegen, Trondheim", marker.getSnippet());
        // Dragging the marker looks up the road reference again at the drop point.
        map.performMarkerDrag(marker, new LatLng(59.9116, 10.7400));
        assertEquals("KV1040 1/0.400", marker.getTitle());
        assertEquals("Kongens gate, Oslo", marker.getSnippet());
        // off the roads: the position in the coordinate system chosen
        map.performMarkerDrag(marker, new LatLng(63.5, 10.5));
        // Away from any road, the title holds the coordinates in the chosen system and the snippet
        // is empty.
        assertEquals("N 7049174 - E 276109", marker.getTitle());
        assertEquals("", marker.getSnippet());
        // A long press removes the marker.
        map.performLongClick(new LatLng(63.5, 10.5));
        assertEquals(0, map.getMarkers().size());
    }

    private static TextView gpsStatus(Activity activity) {
        // The GPS status is an action view in the options menu, read through the shadow's menu.
        return (TextView) shadowOf(activity).getOptionsMenu().findItem(R.id.gps_status).getActionView();
    }

    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    @Test
    public void gpsStatusFromTheInternalGps() {
        search_ = Robolectric.buildActivity(SearchActivity.class).setup();
        idle();
        TextView status = gpsStatus(search_.get());
        assertEquals("GPS", status.getText().toString());
        // Before any fix, the status reads GPS in the no-fix colour.
        assertEquals(color(R.color.no_gps), status.getCurrentTextColor());

        fix(63.4090, 10.4002, 0, 12.4f);
        // An accuracy of 12.4 m is shown as 12m in the OK colour, while 45 m is shown in the weak
        // colour.
        assertEquals("GPS (12m)", status.getText().toString());
        assertEquals(color(R.color.gps_ok), status.getCurrentTextColor());
        fix(63.4090, 10.4002, 0, 45);
        assertEquals("GPS (45m)", status.getText().toString());
        assertEquals(color(R.color.weak_gps), status.getCurrentTextColor());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        Host.waitFor(condition);
    }

    /**
     * A Bluetooth receiver sends NMEA sentences over the serial port profile: the satellites (GSV,
     * counted over the sentences of a cycle, those heard with a signal as in the fix), speed (RMC,
     * knots) and position (GGA, fix 2 = DGPS; a dilution of 20 or more is no fix).
     */
    @Test
    public void gpsFromABluetoothReceiver() throws Exception {
        String address = "00:11:22:AA:BB:CC";
        // Turns on the Bluetooth source and names the paired receiver's address.
        pref("use_bluetooth_gps", true);
        pref("gpsdevice", address);
        Application app = RuntimeEnvironment.getApplication();
        // BLUETOOTH_CONNECT is granted, since recent API levels require it before the Bluetooth
        // socket can be opened.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The standard serial port profile UUID; the test writes NMEA into this socket's input
        // stream through the shadow's feeder.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        OutputStream receiver = shadowOf(socket).getInputStreamFeeder();
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        // Binding to LocationService returns this instance's binder, so the activity talks to the
        // service built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.get().onBind(null));
        search_ = Robolectric.buildActivity(SearchActivity.class).setup();
        final SearchActivity activity = search_.get();
        idle();

        // GSV lists 7 satellites. Those with a signal value above zero are 02, 05, 09, 12 and 25,
        // while 06 has none and 15 has 00, which gives the 5 in the fix.
        receiver.write(("$GPGSV,2,1,07,02,17,068,47,05,76,224,50,06,04,173,,09,58,194,42*7B\r\n"
                + "$GPGSV,2,2,07,12,30,300,38,15,10,120,00,25,45,045,33*4A\r\n"
                + "$GPRMC,133030,A,5945.3483,N,01011.7447,E,020.0,054.7,191124,020.3,E*68\r\n"
                + "$GPGGA,133031.000,5945.3483,N,01011.7447,E,1,07,1.32,137.2,M,38.4,M,,*5E\r\n").getBytes("US-ASCII"));
        receiver.flush();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getCurrentLocation() != null;
            }
        });
        Location location = activity.getCurrentLocation();
        // 5945.3483 is degrees and minutes: 59 + 45.3483 / 60 = 59.755805.
        assertEquals(59.755805, location.getLatitude(), 1e-6);
        // 01011.7447 gives 10 + 11.7447 / 60 = 10.195745.
        assertEquals(10.195745, location.getLongitude(), 1e-6);
        // The RMC speed is in knots: 20 x 1852 m / 3600 s is about 10.289 m/s.
        assertEquals(20 * 1852 / 3600.0, location.getSpeed(), 1e-3);
        // The fix time only has to lie within a minute of the current clock.
        assertEquals(System.currentTimeMillis(), location.getTime(), 60000);
        assertEquals(5, activity.getNumSatellitesInFix());
        assertEquals("GPS (0m)", gpsStatus(activity).getText().toString());
        assertEquals(color(R.color.gps_ok), gpsStatus(activity).getCurrentTextColor());

        // Fix quality 2 in GGA is DGPS, which changes the status prefix.
        receiver.write("$GPGGA,133032.000,5945.3490,N,01011.7450,E,2,07,1.10,137.2,M,38.4,M,,*5E\r\n".getBytes("US-ASCII"));
        receiver.flush();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return gpsStatus(activity).getText().toString().startsWith("DGPS");
            }
        });
        assertEquals("DGPS (0m)", gpsStatus(activity).getText().toString());

        // A dilution of 25.0 is 20 or more, so this sentence counts as no fix: the location is
        // cleared and the status goes back to plain GPS in the no-fix colour.
        receiver.write("$GPGGA,133033.000,5945.3490,N,01011.7450,E,1,03,25.0,137.2,M,38.4,M,,*5E\r\n".getBytes("US-ASCII"));
        receiver.flush();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getCurrentLocation() == null;
            }
        });
        assertEquals("GPS", gpsStatus(activity).getText().toString());
        assertEquals(color(R.color.no_gps), gpsStatus(activity).getCurrentTextColor());

        // Closes the feed and destroys the service this test built.
        receiver.close();
        service.destroy();
    }
}
