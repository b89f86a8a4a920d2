/*
 * Shows where the device is on the road network: each GPS fix from the GpsFragment base is
 * converted to text in the coordinate system chosen in the preferences and looked up through
 * RoadrefManager, and the county, municipality, road number, section and metre, street, height and
 * speed are written into the layout's text views. The camera button records the current fix and a
 * target file path, then starts the camera. When the picture comes back, the fragment either opens
 * RegistrationtypesActivity with that file, or processes the picture on a ServerLoader and adds it
 * to the MediaStore. A licence check runs on each fix and can end the activity when the licence is
 * invalid.
 */
package no.syromex.roadref;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.syromex.AsyncResult;
import no.syromex.CoordinatesystemConverter;
import no.syromex.ErrorReporter;
import no.syromex.LicenceDialog;
import no.syromex.LicenceManager;
import no.syromex.ProjectManager;
import no.syromex.R;
import no.syromex.RegistrationListDialog;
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

public class RoadrefFragment extends GpsFragment implements LoaderManager.LoaderCallbacks<AsyncResult<Boolean>> {
    /**
     * Request codes that onActivityResult uses to tell the licence dialog's result from the
     * camera's result.
     */
    private static final int CHECK_LICENCE_RESULT = Utils.getNextInt();
    private static final int PICTURE_FROM_CAMERA_RESULT = Utils.getNextInt();
    private static final int LOADER_PROCESS_PICTURE = 1;
    /**
     * Static, so the path of the picture being taken is shared by every instance. It is also saved
     * in onSaveInstanceState so it survives the activity being recreated while the camera is open.
     */
    private static String mediaFile_;
    private CoordinatesystemConverter.coordinatesystems_t coordinatesystem_;
    private View view_;
    private TextView municipality_;
    private TextView county_;
    private TextView roadno_;
    private TextView mskm_;
    private TextView streetname_;
    private TextView northSouth_;
    private TextView eastWest_;
    private TextView database_;
    private TextView speed_;
    private TextView height_;
    private TextView roadfilter_;
    private ImageButton cameraButton_;
    private RoadrefManager roadrefManager_;
    private RoadRef roadrefstruct_ = null;
    private CoordinatesystemConverter coordinatesystemConverter_;
    private LicenceManager licenceManager_;
    private Sima24Manager sima24Manager_;
    private List<Registrationtype> registrationtypes_;
    private RegistrationListDialog.Callbacks listener_;
    /**
     * Last fix shown. onResume uses it to redraw the coordinates after the coordinate system
     * preference may have changed.
     */
    private double latitude_ = 0;
    private double longitude_ = 0;
    /**
     * Put in front of the municipality name: a backslash in landscape and empty in portrait, set
     * in onCreateView.
     */
    String countySeparator_;
    /**
     * When true, a finished picture goes to RegistrationtypesActivity; when false, it is processed
     * in the background by the LOADER_PROCESS_PICTURE loader.
     */
    private boolean createRegistrationFromCamera_ = false;
    private Activity activity_;
    private Location cameraLocation_;
    private ProjectManager projectManager_;

    public static enum fontsize_t {
        SMALL(85), NORMAL(100), LARGE(115), EXTRA_LARGE(130);
        private final int id;

        fontsize_t(int id) {
            this.id = id;
        }

        /**
         * Turns the percentage into a multiplier, so LARGE (115) gives 1.15f and SMALL (85) gives
         * 0.85f.
         */
        public float getScale() {
            return (float) id / 100;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        projectManager_ = new ProjectManager(getActivity());
        roadrefManager_ = RoadrefManager.getInstance();
        licenceManager_ = new LicenceManager(getActivity());
        sima24Manager_ = new Sima24Manager();
        coordinatesystemConverter_ = new CoordinatesystemConverter();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // valueOf throws IllegalArgumentException if the stored string is not a constant of
        // coordinatesystems_t.
        coordinatesystem_ = CoordinatesystemConverter.coordinatesystems_t.valueOf(sharedPreferences.getString("coordinatesystem", CoordinatesystemConverter.DEFAULT_COORDINATESYSTEM.name()));
        // After a recreation, the registration types and the camera state come from the saved
        // bundle, not from a new RegistrationManager lookup.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("registrationtypes"))
                registrationtypes_ = savedInstanceState.getParcelableArrayList("registrationtypes");

            mediaFile_ = savedInstanceState.getString("mediafile");
            cameraLocation_ = savedInstanceState.getParcelable("cameraLocation");
            createRegistrationFromCamera_ = savedInstanceState.getBoolean("createRegistrationFromCamera");
        } else {
            RegistrationManager registrationManager = new RegistrationManager();
            Registrationtype[] registrationtypes = registrationManager.getRegistrationtypes();
            if (registrationtypes != null) {
                // Arrays.asList gives a fixed-size list, so onSaveInstanceState and
                // onActivityResult copy it into an ArrayList before putting it in a bundle.
                registrationtypes_ = Arrays.asList(registrationtypes);
            }
        }

        LoaderManager loaderManager = getLoaderManager();
        Loader<AsyncResult<Boolean>> processPictureLoader = loaderManager.getLoader(LOADER_PROCESS_PICTURE);
        // The picture loader is only reconnected if it already exists, so a result that finishes
        // after a configuration change is still delivered to this new instance. No new work is
        // started here.
        if (processPictureLoader != null) {
            loaderManager.initLoader(LOADER_PROCESS_PICTURE, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is no UI and view_ stays null. onResume and onLocationChanged
        // check for this and return early.
        if (container == null) {
            return null;
        }

        activity_ = getActivity();

        view_ = inflater.inflate(R.layout.roadref, container, false);

        county_ = (TextView) view_.findViewById(R.id.county);
        municipality_ = (TextView) view_.findViewById(R.id.municipality);
        roadno_ = (TextView) view_.findViewById(R.id.roadno);
        mskm_ = (TextView) view_.findViewById(R.id.mskm);
        streetname_ = (TextView) view_.findViewById(R.id.streetname);
        northSouth_ = (TextView) view_.findViewById(R.id.north_south);
        eastWest_ = (TextView) view_.findViewById(R.id.east_west);
        database_ = (TextView) view_.findViewById(R.id.database);
        speed_ = (TextView) view_.findViewById(R.id.speed);
        height_ = (TextView) view_.findViewById(R.id.height);
        roadfilter_ = (TextView) view_.findViewById(R.id.roadfilter);
        cameraButton_ = (ImageButton) view_.findViewById(R.id.camera);
        cameraButton_.setOnClickListener(cameraButtonListener_);

        countySeparator_ = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "\\" : "";
        return view_;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement RegistrationListDialog.Callbacks. If it does not,
            // attaching fails at once with a ClassCastException naming the activity.
            listener_ = (RegistrationListDialog.Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName() + " must implement " + getClass().getName() + ".Callbacks");
        }
    }

    private void checkLicence(long currentTime) {
        // The expiry is checked against the time of the GPS fix, not the device clock. The
        // dialog's result comes back to onActivityResult as CHECK_LICENCE_RESULT.
        if (licenceManager_.isExpired(currentTime)) {
            final Intent myIntent = new Intent(activity_, LicenceDialog.class);
            startActivityForResult(myIntent, CHECK_LICENCE_RESULT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (view_ == null)
            return;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity_);

        boolean largeCoordinateFont = sharedPreferences.getBoolean("coordinatesystem_large_font", false);
        // Both coordinate views are sized in raw pixels from the same dimension resource. The
        // preference picks the large or small size.
        northSouth_.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(largeCoordinateFont ? R.dimen.textsize_textview_large : R.dimen.textsize_textview_small));
        eastWest_.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(largeCoordinateFont ? R.dimen.textsize_textview_large : R.dimen.textsize_textview_small));

        database_.setText(roadrefManager_.getActiveDatabaseName());
        roadfilter_.setText(roadrefManager_.hasRoadFilter() ? "Filter: " + roadrefManager_.getRoadFilter() : "");
        // Read again on every resume, so a coordinate system changed in settings is used as soon
        // as the fragment comes back.
        coordinatesystem_ = CoordinatesystemConverter.coordinatesystems_t.valueOf(sharedPreferences.getString("coordinatesystem", CoordinatesystemConverter.DEFAULT_COORDINATESYSTEM.name()));
        // The camera mode is only taken from the "local_storage_in_navigator" preference when
        // either licence check passes; otherwise the earlier value is kept.
        if (licenceManager_.isEnabled(2L) || licenceManager_.isEnabled(4L)) {
            createRegistrationFromCamera_ = !sharedPreferences.getBoolean("local_storage_in_navigator", false);
        }
        showCoordinates(latitude_, longitude_);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (registrationtypes_ != null) {
            // putParcelableArrayList needs an ArrayList, so the list is copied first.
            ArrayList<Registrationtype> types = new ArrayList<Registrationtype>();
            types.addAll(registrationtypes_);
            outState.putParcelableArrayList("registrationtypes", types);
        }
        outState.putString("mediafile", mediaFile_);
        outState.putParcelable("cameraLocation", cameraLocation_);
        outState.putBoolean("createRegistrationFromCamera", createRegistrationFromCamera_);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHECK_LICENCE_RESULT) {
            if (!licenceManager_.isLicenceValid()) {
                activity_.finish();
            }
        } else if (requestCode == PICTURE_FROM_CAMERA_RESULT) {
            // The camera's read access to the file is withdrawn whether the capture succeeded or
            // was cancelled.
            Utils.revokeFileReadPermissions(activity_, mediaFile_);
            if (resultCode == Activity.RESULT_OK) {
                if (createRegistrationFromCamera_) {
                    Intent regTypesIntent = new Intent(getActivity(), RegistrationtypesActivity.class);
                    Bundle b = new Bundle();
                    b.putString("mediafile", mediaFile_);
                    // A null type list is sent as an empty list, so the receiving activity always
                    // gets a list.
                    b.putParcelableArrayList("registrationtypes", registrationtypes_ == null ? new ArrayList<Registrationtype>() : new ArrayList<Registrationtype>(registrationtypes_));

                    // The location and the satellite count are only added when the fragment still
                    // has an activity. The location is the one captured when the camera button was
                    // pressed.
                    GpsActivity gpsActivity = (GpsActivity) getActivity();
                    if (gpsActivity != null) {
                        b.putParcelable("location", cameraLocation_);
                        b.putInt("numsatellitesinfix", gpsActivity.getNumSatellitesInFix());
                    }
                    regTypesIntent.putExtras(b);
                    startActivity(regTypesIntent);
                } else {
                    // Starts the background processing. Its result arrives in onLoadFinished.
                    getLoaderManager().initLoader(LOADER_PROCESS_PICTURE, null, this);
                }
            }
        }
    }

    @Override
    public Loader<AsyncResult<Boolean>> onCreateLoader(final int loaderId, Bundle args) {
        ServerLoader<Boolean> loader = new ServerLoader<Boolean>(activity_, new Worker<Boolean>() {
            @Override
            public Boolean doWork() {
                // Only LOADER_PROCESS_PICTURE has work. Any other id returns null as its result.
                if (loaderId == LOADER_PROCESS_PICTURE) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity_);

                    // The size limit is stored as a string preference and parsed here. A value
                    // that is not a number throws NumberFormatException inside the worker.
                    int maxPictureSize = Integer.parseInt(sharedPreferences.getString("max_picture_size", activity_.getResources().getString(R.string.default_picture_size)));
                    Utils.processPicture(activity_, getFragmentManager(), mediaFile_, cameraLocation_, maxPictureSize, true, true);
                    // Cleared after processing so the same fix is not used for a later picture.
                    cameraLocation_ = null;

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    // The file path is recorded in the MediaStore so other apps can find the
                    // processed picture. It is stamped with the current time as the date taken.
                    values.put(MediaStore.MediaColumns.DATA, mediaFile_);
                    activity_.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    return true;
                }
                return null;
            }
        });
        // forceLoad starts the work at once, because the loader has no cached result to deliver.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<AsyncResult<Boolean>> loader, AsyncResult<Boolean> result) {
        LoaderManager loaderManager = getLoaderManager();
        // The loader is destroyed first, so onCreate does not find it again after a later
        // recreation and deliver the same result twice.
        loaderManager.destroyLoader(loader.getId());

        SimaException simaException = result.getException();
        // A failure is reported and shown in a dialog. Success shows nothing.
        if (simaException != null) {
            ErrorReporter.makeErrorReport(simaException);

            MessageDialog messageDialog = MessageDialog.newInstance("Sima24", String.format("%s", simaException.getMessage()));
            messageDialog.show(getFragmentManager());
        }
    }

    @Override
    public void onLoaderReset(Loader<AsyncResult<Boolean>> loader) {
    }

    /**
     * Empties the road fields and shows a speed of 0 and the converted coordinates of 0,0. A fix
     * that has no road match therefore leaves none of the earlier road data on screen.
     */
    protected void cleanInterface() {
        county_.setText("");
        municipality_.setText("");
        roadno_.setText("");
        mskm_.setText("");
        streetname_.setText("");
        height_.setText("");
        showSpeed(0.0);
        showCoordinates(0.0, 0.0);
    }

    @Override
    protected void onLocationChanged(Location location) {
        if (view_ == null)
            return;

        // The screen is cleared first, so a null location or a failed road lookup leaves empty
        // fields.
        cleanInterface();

        if (location != null) {
            checkLicence(location.getTime());
            latitude_ = location.getLatitude();
            longitude_ = location.getLongitude();
            showCoordinates(latitude_, longitude_);

            // getSpeed is in metres per second; multiplying by 3.6 gives km/h. For example, 12.5
            // m/s becomes 45.0 and is shown as "45 km/t".
            showSpeed(location.getSpeed() * 3.6);

            roadrefstruct_ = roadrefManager_.getRoadref(latitude_, longitude_);
            if (roadrefstruct_ != null) {
                county_.setText(roadrefstruct_.county);
                // The municipality view is hidden when its name equals the county name, so the
                // same name is not shown twice.
                if (!roadrefstruct_.county.contentEquals(roadrefstruct_.municipality)) {
                    municipality_.setVisibility(View.VISIBLE);
                    municipality_.setText(countySeparator_ + roadrefstruct_.municipality);
                } else {
                    municipality_.setVisibility(View.GONE);
                }
                // The road type character is followed by "V" and the road number; for example,
                // type 'E' with number 6 gives "EV6".
                roadno_.setText(String.format("%cV%d", roadrefstruct_.roadtype, roadrefstruct_.roadno));
                // The main section comes before the distance in kilometres with three decimals;
                // for example, section 3 and frommeter 1250 give "3/1.250". The decimal separator
                // follows the default locale.
                mskm_.setText(String.format("%d/%.3f", roadrefstruct_.mainsection, (double) roadrefstruct_.frommeter / 1000));
                streetname_.setText(roadrefstruct_.streetname);
                height_.setText(String.format("%d m", roadrefstruct_.height));
                database_.setText(roadrefManager_.getActiveDatabaseName());
            }
        }
    }

    /**
     * The caller passes a value already converted to km/h. It is rounded to a whole number.
     */
    private void showSpeed(double mps) {
        speed_.setText(String.format("%.0f km/t", mps));
    }

    private void showCoordinates(double latitude, double longitude) {
        CoordinatesystemConverter.CoordinateStrings coordinateStrings = coordinatesystemConverter_.convertCoordinates(coordinatesystem_, latitude, longitude);
        // The converter's result and each of its two strings may be null; in any of these cases
        // the view is emptied.
        northSouth_.setText(coordinateStrings == null || coordinateStrings.northSouth == null ? "" : coordinateStrings.northSouth);
        eastWest_.setText(coordinateStrings == null || coordinateStrings.eastWest == null ? "" : coordinateStrings.eastWest);
    }

    private View.OnClickListener cameraButtonListener_ = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The fix at the moment of the click is kept, so the picture is tagged with where it
            // was taken and not with a later fix.
            cameraLocation_ = currentLocation_;
            // Registration pictures go to the file returned by getOutputMediaFile; other pictures
            // go to the file returned by getLocalMediaFile.
            if (createRegistrationFromCamera_)
                mediaFile_ = Utils.getOutputMediaFile(activity_).getAbsolutePath();
            else
                mediaFile_ = Utils.getLocalMediaFile().getAbsolutePath();


            Intent takePictureIntent = Utils.createCameraIntent(activity_, mediaFile_);
            // The result comes back to onActivityResult as PICTURE_FROM_CAMERA_RESULT.
            startActivityKeepGpsForResult(takePictureIntent, PICTURE_FROM_CAMERA_RESULT);
        }
    };
}
