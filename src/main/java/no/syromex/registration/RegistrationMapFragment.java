/*
 * Shows the registrations of one selectable registration type as clustered map markers, with a
 * bottom sheet that describes the tapped feature and offers actions on it. onCreateView gets the
 * list of registration types, either from saved state or from a synchronous local server request,
 * and setRegistrationType makes one active: it builds the predefined filter and the deviation and
 * child configurations, and updateClusterManager pushes them into the cluster manager. A marker
 * tap starts LOADER_GET_FEATURE, whose worker fetches the feature and its open deviations, and
 * onLoadFinished fills the sheet and wires its action button. Buttons start filter, create, edit,
 * deviation and child screens, and onActivityResult matches their request codes to refresh the map
 * or reload the selection. activefeature_, activeRegistrationtype_, whereClause_ and
 * deviationConfigs_ are shared by these paths.
 */
package no.syromex.registration;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import no.syromex.AsyncResult;
import no.syromex.AttributeTypeConfiguration;
import no.syromex.AttributesDialog;
import no.syromex.DateTimeHelper;
import no.syromex.Equipment;
import no.syromex.ErrorReporter;
import no.syromex.Feature2Struct;
import no.syromex.LicenceManager;
import no.syromex.ProjectManager;
import no.syromex.R;
import no.syromex.RegistrationFilter;
import no.syromex.RegistrationManager;
import no.syromex.Registrationtype;
import no.syromex.RoadrefManager;
import no.syromex.ServerLoader;
import no.syromex.Sima24Manager;
import no.syromex.SimaException;
import no.syromex.Utils.DeviationHelper;
import no.syromex.Utils.JsonHelper;
import no.syromex.Utils.Utils;
import no.syromex.Worker;
import no.syromex.core.Feature;
import no.syromex.core.FeatureQuery;
import no.syromex.core.FeatureRequest;
import no.syromex.dialog.MessageDialog;
import no.syromex.feature2.Feature2Dialog;
import no.syromex.feature2.RegistrationAttribute;
import no.syromex.gps.GpsFragment;
import no.syromex.map.ClusterItemProvider;
import no.syromex.map.ClusterManager;
import no.syromex.map.RegistrationClusterItemProvider;
import no.syromex.mmm.TrafficSign;
import no.syromex.mmm.TrafficSignDialog;
import no.syromex.mmm.TrafficSignFilter;
import no.syromex.navigator.ClusterMapFragment;
import no.syromex.widgets.FeatureRecyclerViewAdapter;
import no.syromex.workorder.Workorder;
import no.syromex.workorder.WorkorderActivity;
import no.syromex.workorder.WorkorderMapFragment;

import org.json.JSONException;

public class RegistrationMapFragment extends ClusterMapFragment implements LoaderManager.LoaderCallbacks<AsyncResult<Boolean>>, GpsFragment.RefreshListener {
    /**
     * Each request code comes from its own call to Utils.getNextInt when the class loads.
     * onActivityResult compares requestCode against these constants to tell the started screens
     * apart.
     */
    private static final int RESULT_FEATURES = Utils.getNextInt();
    private static final int NEW_FEATURE_RESULT = Utils.getNextInt();
    private static final int FILTER_RESULT = Utils.getNextInt();
    private static final int EDIT_FEATURE_RESULT = Utils.getNextInt();
    private static final int EDIT_CHILDREN_RESULT = Utils.getNextInt();
    private static final int EDIT_DEVIATION_RESULT = Utils.getNextInt();

    /**
     * One loader id serves every feature fetch. onCreateLoader only does work for this id, and
     * onLoadFinished destroys the loader so that the next initLoader call builds a new one with
     * new arguments.
     */
    private final int LOADER_GET_FEATURE = 1;

    private ProjectManager projectManager_;
    private Sima24Manager sima24Manager_;
    private RegistrationManager registrationManager_;
    private RoadrefManager roadrefManager_;

    private DeviationHelper deviationHelper_;

    /**
     * registrationtype_ is the element of registrationtypes_ at index activeRegistrationtype_ and
     * is set by setRegistrationType. activefeature_ is the feature shown in the sheet;
     * onLoadFinished sets it and unselectItem clears it.
     */
    private Registrationtype registrationtype_;
    private Feature activefeature_;
    private int activeRegistrationtype_;

    /**
     * Colour names used as defaults when the "map" configuration section has no marker colours;
     * onCreate turns them into the float form the cluster manager takes.
     */
    public static final String MARKER_DEFAULT_COLOR = "RED";
    public static final String MARKER_SELECTED_COLOR = "BLUE";

    private float markerSelectedColor_;
    private float markerDefaultColor_;

    private LicenceManager licenceManager_;
    private ClusterManager.MarkerColorCallback markerColorCallback_;
    /**
     * These lists are rebuilt for each registration type from its configuration section in
     * setRegistrationType. activeDeviationConfig_ is picked per loaded feature in onLoadFinished.
     */
    private List<ChildConfig> childConfigs_;
    private List<DeviationConfig> deviationConfigs_;
    private List<DeviationConnection> deviationConnections_;
    private DeviationConfig activeDeviationConfig_;
    /**
     * Maps a work order priority to a marker colour; it is filled from configuration in
     * onCreateView and read by the marker colour callback.
     */
    private SparseArray<Float> workorderPriorityColours_;

    private android.support.design.widget.BottomSheetBehavior bottomSheetBehavior_;
    private TextView bottomsheetName_;
    private TextView bottomsheetDescription_;
    private TextView bottomsheetDescription2_;
    private FloatingActionButton editRegistrationButton_;
    private Button newDeviationButton_;
    private RecyclerView deviations_;
    private FeatureRecyclerViewAdapter adapter_;
    /**
     * Sheet height captured in onCreateView; it is restored as the peek height when an item is
     * selected, because unselectItem sets the peek height to 0 to hide the sheet.
     */
    private int peekHeight_;
    private ProgressBar progressbar_;

    private Button changeRegistrationType_;
    private Button filterButton_;

    private List<Registrationtype> registrationtypes_;

    private int defaultButtonTextColor_;

    /**
     * whereClause_ is the user filter returned by a filter screen and is ANDed with
     * predefinedFilter_ by the cluster item provider. jsonWhereClause_ is only passed back and
     * forth to the filter screens. deviationIdFilter_ holds the last deviation id the filter
     * returned.
     */
    private String whereClause_;
    private String jsonWhereClause_;
    private String predefinedFilter_;
    private int deviationIdFilter_;

    /**
     * Remembers whether the add button belongs on screen, so that the bottom sheet callback can
     * restore it when the sheet collapses.
     */
    private int addButtonVisibility_;
    private View bottomsheet_;

    /**
     * The host activity, cast in onAttach; onActivityResult calls onRefreshData on it after a
     * registration is created or features change.
     */
    private Equipment.Callbacks listener_;

    public RegistrationMapFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectManager_ = new ProjectManager(super.getActivity());
        sima24Manager_ = new Sima24Manager();
        registrationManager_ = new RegistrationManager();
        roadrefManager_ = RoadrefManager.getInstance();
        licenceManager_ = new LicenceManager(super.getActivity());

        setMapmode(ClusterMapFragment.mapmode_t.CLUSTER_OBJECTS);

        ProjectManager projectManager = new ProjectManager(getActivity());
        // Marker colours are read from the "map" section with the default names above and
        // converted by Utils.convertMarkerColor. Every updateClusterManager call hands them to the
        // cluster manager.
        markerDefaultColor_ = Utils.convertMarkerColor(projectManager.getConfigurationValue("map", "markerDefaultColor", MARKER_DEFAULT_COLOR));
        markerSelectedColor_ = Utils.convertMarkerColor(projectManager.getConfigurationValue("map", "markerSelectedColor", MARKER_SELECTED_COLOR));

        deviationHelper_ = new DeviationHelper(getActivity());

        LoaderManager loaderManager = getLoaderManager();

        // getLoader returns a loader only if one with this id already exists, for example when the
        // fragment is recreated while a fetch is running. initLoader then reattaches this fragment
        // as its callbacks so onLoadFinished still arrives. No new loader starts here, because no
        // feature id is known yet.
        Loader<AsyncResult<Boolean>> loader = loaderManager.getLoader(LOADER_GET_FEATURE);
        if (loader != null) {
            loaderManager.initLoader(LOADER_GET_FEATURE, null, this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement Equipment.Callbacks. A failed cast is rethrown with a
            // message that names the activity.
            listener_ = (Equipment.Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Equipment.Callbacks");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The parent builds the map layout. Every view looked up below is a child of the view it
        // returns, so these lookups need this call first.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        progressbar_ = view.findViewById(R.id.progressbar);
        changeRegistrationType_ = view.findViewById(R.id.registrationtype);
        filterButton_ = view.findViewById(R.id.filter);

        bottomsheet_ = view.findViewById(R.id.bottom_sheet);
        bottomSheetBehavior_ = BottomSheetBehavior.from(bottomsheet_);
        // The sheet height read here is kept as peekHeight_ and also becomes the first peek
        // height.
        peekHeight_ = bottomsheet_.getHeight();
        bottomSheetBehavior_.setPeekHeight(bottomsheet_.getHeight());
        bottomSheetBehavior_.setBottomSheetCallback(bottomSheetCallback_);

        bottomsheetName_ = view.findViewById(R.id.name);
        bottomsheetDescription_ = view.findViewById(R.id.description);
        bottomsheetDescription2_ = view.findViewById(R.id.description2);
        editRegistrationButton_ = view.findViewById(R.id.edit_registration);

        newDeviationButton_ = view.findViewById(R.id.new_deviation);
        deviations_ = view.findViewById(R.id.deviations);
        newDeviationButton_.setVisibility(View.GONE);
        deviations_.setVisibility(View.GONE);

        // This row of type and filter buttons is made visible here; onMapSetupFinished later pads
        // the map by its position and height.
        view.findViewById(R.id.registration_buttons).setVisibility(View.VISIBLE);

        // Saves the normal text colour so setWhereClause can switch the filter button back from
        // red when the filter is cleared.
        defaultButtonTextColor_ = filterButton_.getTextColors().getDefaultColor();

        changeRegistrationType_.setOnClickListener(onChangeRegistrationtype_);
        filterButton_.setOnClickListener(onChangeFilter_);

        // addButton_ comes from the parent and may be null; addButtonVisibility_ then stays GONE.
        addButtonVisibility_ = View.GONE;
        if (addButton_ != null) {
            addButtonVisibility_ = View.VISIBLE;
            addButton_.setVisibility(addButtonVisibility_);
            addButton_.setOnClickListener(cameraButtonListener_);
            addButton_.setImageResource(R.drawable.ic_add_black_24dp);
        }

        // The starting type index is 0 by default, the saved index after recreation, or the
        // position of the stored type name found below.
        int activeRegistrationType = 0;
        if (savedInstanceState != null) {
            setWhereClause(savedInstanceState.getString("whereClause"));
            jsonWhereClause_ = savedInstanceState.getString("jsonWhereClause");
            activeRegistrationType = savedInstanceState.getInt("activeRegistrationtype");
            // Restoring the saved list means a recreated fragment does not request the types from
            // the server again.
            if (savedInstanceState.containsKey("registrationtypes"))
                registrationtypes_ = savedInstanceState.getParcelableArrayList("registrationtypes");
        }

        // The type list is fetched synchronously through sima24Manager_.execute. If the JSON
        // cannot be parsed, the list becomes empty, and the add button is disabled further down.
        if (registrationtypes_ == null) {
            String url = String.format(Locale.US, "http://localhost/registrationtypes/?page=equipment");
            String json = sima24Manager_.execute(url, 1, "");
            try {
                registrationtypes_ = new ArrayList<>(Arrays.asList(Registrationtype.fromJSONArray(json)));
            } catch (JSONException e) {
                e.printStackTrace();
                registrationtypes_ = new ArrayList<>();
            }
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity_);
            // Matches the name that onPause stored against the fetched list; the first equal name
            // wins. With no stored name or no match, the index keeps its earlier value.
            String regTypeName = preferences.getString("equipmentmap_registrationtypename", "");
            if (!regTypeName.equals("")) {
                for (int i = 0; i < registrationtypes_.size(); i++) {
                    if (regTypeName.equals(registrationtypes_.get(i).registrationTypeName)) {
                        activeRegistrationType = i;
                        break;
                    }
                }
            }
        }

        // The setting holds semicolon-separated pairs of priority and colour; "1;RED;2;BLUE", for
        // example, maps priority 1 and priority 2 to their converted colours. The loop stops at
        // len - 1, so an unpaired last element is ignored, and an empty setting splits into one
        // element and adds no entries.
        String prioritycolours = projectManager_.getConfigurationValue("workorder", "markerPriorityColours", "");
        String[] priority_colours = prioritycolours.split(";");
        workorderPriorityColours_ = new SparseArray<>();
        for (int i = 0, len = priority_colours.length; i < len - 1; i = i + 2) {
            try {
                workorderPriorityColours_.append(Integer.parseInt(priority_colours[i]), WorkorderMapFragment.convertMarkerColour(priority_colours[i + 1]));
            } catch (NumberFormatException e) {
                // skip entries without a numeric priority
            }
        }
        // This must run after registrationtypes_, the buttons and bottomSheetBehavior_ are set,
        // because setRegistrationType reads and changes all of them.
        setRegistrationType(activeRegistrationType);

        // With no registration types there is nothing to create, so the add button is disabled.
        if (registrationtypes_ == null || registrationtypes_.size() == 0)
            addButton_.setEnabled(false);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The type is stored by name rather than by index, so the choice survives a change in the
        // order of the list. The bounds check covers an empty list.
        if (activeRegistrationtype_ < registrationtypes_.size()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity_);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("equipmentmap_registrationtypename", registrationtypes_.get(activeRegistrationtype_).registrationTypeName);
            editor.apply();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys match the ones onCreateView reads back.
        savedInstanceState.putString("whereClause", whereClause_);
        savedInstanceState.putString("jsonWhereClause", jsonWhereClause_);
        savedInstanceState.putInt("activeRegistrationtype", activeRegistrationtype_);
        if (registrationtypes_ != null)
            savedInstanceState.putParcelableArrayList("registrationtypes", new ArrayList<>(registrationtypes_));
    }

    /**
     * Hides the sheet by setting a peek height of 0 and collapsing it. It also forgets the feature
     * and its deviation config, so onNewDeviationClick_ does nothing until another feature loads.
     */
    protected void unselectItem() {
        bottomSheetBehavior_.setPeekHeight(0);
        bottomSheetBehavior_.setState(android.support.design.widget.BottomSheetBehavior.STATE_COLLAPSED);
        activefeature_ = null;
        activeDeviationConfig_ = null;
    }

    /**
     * Makes a type active, and clears the selection only when the index changes. If the index is
     * out of range, only the label is cleared and the deviation views are hidden;
     * registrationtype_, the filter and the configs keep their earlier values.
     */
    protected void setRegistrationType(int registrationType) {
        if (activeRegistrationtype_ != registrationType)
            unselectItem();
        activeRegistrationtype_ = registrationType;
        String name;

        if (registrationtypes_.size() > activeRegistrationtype_) {
            registrationtype_ = registrationtypes_.get(activeRegistrationtype_);
            name = registrationtypes_.get(activeRegistrationtype_).registrationTypeName;
            changeRegistrationType_.setText(name);

            // Get predefined filter
            String configName = String.format(Locale.US, "featuretype_%d_%d_%d", registrationtype_.featureTypeId, registrationtype_.registrationTypeId, registrationtype_.registrationTypeValue);

            predefinedFilter_ = projectManager_.getConfigurationValue(configName, "filter", "");
            // The literal text getUserId() and getDateTime() in the configured filter is replaced
            // with the current user id and the current date-time before the filter is used.
            predefinedFilter_ = predefinedFilter_.replace("getUserId()", String.valueOf(projectManager_.getUserId()));
            predefinedFilter_ = predefinedFilter_.replace("getDateTime()", String.valueOf(DateTimeHelper.getDateTime(Calendar.getInstance())));
            // The type's own filter is ANDed in parentheses. A configured "a=1" and a type filter
            // "b=2 OR c=3" give "a=1 AND (b=2 OR c=3)".
            if (registrationtype_.filter != null && registrationtype_.filter.length() > 0) {
                if (predefinedFilter_.length() > 0)
                    predefinedFilter_ += " AND ";
                predefinedFilter_ += String.format("(%s)", registrationtype_.filter);
            }

            // Feature type 19 gets a fixed extra condition built from the user id. For that type
            // the filter and add buttons are hidden; every other type shows them.
            if (registrationtype_.featureTypeId == 19) {
                if (predefinedFilter_.length() > 0)
                    predefinedFilter_ += " AND ";
                predefinedFilter_ += String.format(Locale.US, "at%d=%d AND at%d IN (%d, %d)", 211, projectManager_.getUserId(), 194, 938, 936);
                filterButton_.setVisibility(View.GONE);
                addButtonVisibility_ = View.GONE;
            } else {
                filterButton_.setVisibility(View.VISIBLE);
                addButtonVisibility_ = View.VISIBLE;
            }

            addButton_.setVisibility(addButtonVisibility_);

            // The three values parse in order. On a JSONException a dialog shows the message,
            // fields parsed before the failure hold their new values, and the rest keep the
            // previous type's values.
            try {
                deviationConnections_ = DeviationConnection.fromJSONArray(projectManager_.getConfigurationValue(configName, "deviations", ""));
                deviationConfigs_ = deviationHelper_.getDeviationConfigs(deviationConnections_);
                childConfigs_ = JsonHelper.toChildConfigs(projectManager_.getConfigurationValue(configName, "children", ""));
            } catch (JSONException e) {
                e.printStackTrace();
                MessageDialog.newInstance("Sima24", String.format("%s", e.getMessage())).show(getFragmentManager());
            }

            // Pushes the new type, filters and configs into the cluster manager; before map setup
            // this does nothing, and onMapSetupFinished pushes them later.
            updateClusterManager();
        } else {
            newDeviationButton_.setVisibility(View.GONE);
            deviations_.setVisibility(View.GONE);
            name = "";
            changeRegistrationType_.setText(name);
        }
    }

    /**
     * Re-applies the settings and calls onCameraIdle as if the camera had just stopped, so the
     * cluster manager runs its idle handling with the new filter. Nothing happens without a view,
     * Play services or a cluster manager.
     */
    public void refreshMap() {
        // If we have a view and google play services are available
        if (view_ != null && isGooglePlayAvailable_) {
            if (clusterManager_ != null) {
                updateClusterManager();
                clusterManager_.onCameraIdle();
            }
        }
    }

    /**
     * GpsFragment.RefreshListener callback; it only redraws the map.
     */
    @Override
    public void refreshData() {
        refreshMap();
    }

    @Override
    protected void onMapSetupFinished() {
        // The top padding is the button row's Y position plus its height; a row at 40 that is 120
        // high gives 160, which keeps map controls below the row.
        if (googleMap_ != null) {
            View registrationButtons = view_.findViewById(R.id.registration_buttons);
            int registrationButtonsHeight = registrationButtons.getHeight();
            int registrationButtonsX = (int) registrationButtons.getY();
            googleMap_.setPadding(0, registrationButtonsX + registrationButtonsHeight, 0, 0);
        }

        if (clusterManager_ != null) {
            // The callback reads registrationtype_ each time it is called, so it follows later
            // type changes. Type 2 colours by deviation, type 19 by work order priority, and
            // everything else gets the default colour.
            markerColorCallback_ = new ClusterManager.MarkerColorCallback() {
                @Override
                public float getMarkerColor(Sima24Manager.MapItem item) {
                    if (registrationtype_.featureTypeId == 2)
                        return getDeviationColor(item.deviations);
                    else if (registrationtype_.featureTypeId == 19) {
                        // Workorder color config
                        String value = item.attributes.get(201);
                        // A missing or empty attribute 201 counts as priority 0 and is looked up
                        // like any other priority. With "3;RED" configured, a value "3" gives the
                        // converted red, and a priority with no entry falls through to the default
                        // colour.
                        int priority = 0;
                        if (value != null && !value.isEmpty())
                            priority = Integer.parseInt(value);
                        Float workorderMarkerColor = workorderPriorityColours_.get(priority);
                        if (workorderMarkerColor != null)
                            return workorderMarkerColor;
                    }
                    return markerDefaultColor_;
                }
            };

            // Runs after the callback exists, so the cluster manager receives it rather than null.
            updateClusterManager();

            ClusterItemProvider clusterItemProvider = clusterManager_.getClusterItemProvider();
            if (clusterItemProvider instanceof RegistrationClusterItemProvider) {
                RegistrationClusterItemProvider registrationClusterItemProvider = (RegistrationClusterItemProvider)clusterItemProvider;

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity_);
                // Both values are stored as strings in preferences, with defaults "18" and "200",
                // and are parsed before they are passed to the provider.
                int clusterZoom = Integer.parseInt(preferences.getString("cluster_zoom_level", "18"));
                int gridSize = Integer.parseInt(preferences.getString("cluster_grid_size", "200"));
                registrationClusterItemProvider.setClusterMaxZoom(clusterZoom);
                registrationClusterItemProvider.setGridSize(gridSize);
            }
        }
    }

    /**
     * Copies the colours, the deviation configs, the type with its two filters and the colour
     * callback into the cluster manager. With no cluster manager it does nothing.
     */
    private void updateClusterManager() {
        if (clusterManager_ != null) {
            clusterManager_.setDefaultColor(markerDefaultColor_);
            clusterManager_.setSelectedColor(markerSelectedColor_);
            clusterManager_.setDeviationConfigs(deviationConfigs_);
            clusterManager_.getClusterItemProvider().setFilter(registrationtype_, predefinedFilter_, whereClause_);
            clusterManager_.setMarkerColorCallback(markerColorCallback_);
        }
    }

    /**
     * Walks the deviation configs in list order and looks only at deviations whose position equals
     * the config's index. A colour rule matches when each of its priority and status is null or
     * equal. Within one config, the rule with the lowest index wins: if one deviation matches rule
     * 3 and another matches rule 1, rule 1's colour is used. Without any match the default colour
     * is returned.
     */
    private float getDeviationColor(Sima24Manager.Deviation[] deviations) {
        Float markerColor = null;

        if (deviations != null && deviationConfigs_ != null) {
            int pos_config = 0;
            int config = 999999;
            for (int deviation_config = 0, len_deviation_config = deviationConfigs_.size(); deviation_config < len_deviation_config; deviation_config++) {
                DeviationConfig deviationConfig = deviationConfigs_.get(deviation_config);
                if (deviationConfig.colors != null) {
                    for (Sima24Manager.Deviation deviation : deviations) {
                        if (deviation.position == deviation_config) {
                            for (int pos_color = 0, len_color = deviationConfig.colors.size(); pos_color < len_color; pos_color++) {
                                DeviationConfig.Color color = deviationConfig.colors.get(pos_color);
                                if ((color.priority == null || deviation.priority == color.priority) && (color.status == null || deviation.status == color.status)) {
                                    if (pos_color < config) {
                                        pos_config = pos_color;
                                        config = pos_config;
                                        markerColor = color.color;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // The first config that yields a colour ends the search, so later configs are
                // never checked, even if they have a lower rule index.
                if (markerColor != null)
                    break;
            }
        }

        return markerColor != null ? markerColor : markerDefaultColor_;
    }

    /**
     * In multi-select the button becomes a clear button that drops every selected marker and hides
     * the sheet; otherwise it edits through onEditRegistration_.
     */
    private void updateEditRegistrationButton() {
        if (clusterManager_.isMultiSelect()) {
            editRegistrationButton_.setImageResource(R.drawable.ic_clear_black_24dp);
            editRegistrationButton_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clusterManager_.clearMultiselectMarkers();
                    unselectItem();
                }
            });
        } else {
            editRegistrationButton_.setImageResource(R.drawable.ic_edit_black_24dp);
            editRegistrationButton_.setOnClickListener(onEditRegistration_);
        }
    }

    @Override
    public boolean onClusterItemClick(MapMarker clusterItem) {
        // In multi-select the sheet title shows how many markers are selected, and the selection
        // is cleared when that count drops to 0; the click is reported as consumed. In single
        // mode, false is returned.
        boolean retval = false;
        if (clusterManager_.isMultiSelect()){
            int cnt = clusterManager_.getMarkerManager().getSelectedMarkers().size();
            if (cnt == 0) {
                clusterManager_.clearMultiselectMarkers();
                unselectItem();
            } else {
                bottomsheetName_.setText(String.format(Locale.getDefault(), "%d valgt", cnt));
            }
            retval = true;
        } else if (clusterItem.featureId_ != 0) {
            // These placeholders stay until onLoadFinished replaces them, or the loaded feature
            // turns out missing.
            bottomsheetName_.setText("Laster...");
            bottomsheetDescription_.setText("Laster...");
            bottomsheetDescription2_.setText("Laster...");
            // The peek height is restored because unselectItem set it to 0; requestLayout makes
            // the sheet apply the change.
            bottomSheetBehavior_.setPeekHeight(peekHeight_);
            bottomsheet_.requestLayout();
            Bundle bundle = new Bundle();
            bundle.putInt("featureid", clusterItem.featureId_);
            // A fresh bundle works only because onLoadFinished destroyed the previous loader;
            // while a fetch is still running, initLoader returns that loader and ignores this
            // bundle.
            getLoaderManager().initLoader(LOADER_GET_FEATURE, bundle, this);
        }

        updateEditRegistrationButton();
        return retval;
    }

    @Override
    public boolean onClusterItemLongClick(MapMarker clusterItem) {
        // Long clicks are only handled for type 19. They take the same loading path as a click but
        // leave multi-select and the edit button alone.
        if (clusterItem.featureId_ != 0 && registrationtype_.featureTypeId == 19) {
            bottomsheetName_.setText("Laster...");
            bottomsheetDescription_.setText("Laster...");
            bottomsheetDescription2_.setText("Laster...");

            bottomSheetBehavior_.setPeekHeight(peekHeight_);
            bottomsheet_.requestLayout();
            Bundle bundle = new Bundle();
            bundle.putInt("featureid", clusterItem.featureId_);
            getLoaderManager().initLoader(LOADER_GET_FEATURE, bundle, this);
            return true;
        }

        return false;
    }

    // Click in free space
    @Override
    public void onMapClick(LatLng latLng) {
        unselectItem();
    }

    /**
     * Lists every type name with the active one checked. Picking one clears both filters first, so
     * the new type does not inherit the old type's filter, and then switches type and refreshes.
     */
    private View.OnClickListener onChangeRegistrationtype_ = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int cnt = registrationtypes_.size();
            String[] names = new String[cnt];

            for (int i = 0; i < cnt; i++) {
                names[i] = registrationtypes_.get(i).registrationTypeName;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity_);
            builder.setTitle("Velg registreringstype");
            builder.setSingleChoiceItems(names, activeRegistrationtype_, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // setWhereClause also resets the filter button colour.
                    setWhereClause("");
                    jsonWhereClause_ = "";
                    setRegistrationType(which);
                    refreshMap();
                    dialog.cancel();
                }
            });
            builder.setNegativeButton("Avbryt", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    };

    private View.OnClickListener onChangeFilter_ = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = null;
            Bundle args = new Bundle();
            args.putString("whereClause", whereClause_);
            args.putString("jsonWhereClause", jsonWhereClause_);

            // A filter screen exists only for types 2 and 5. For other types, or without a type,
            // the button does nothing.
            if (registrationtypes_.size() <= activeRegistrationtype_)
                return;
            if (registrationtypes_.get(activeRegistrationtype_).featureTypeId == 2) {
                // The type 2 filter screen receives the type, the deviation configs copied into an
                // ArrayList as putParcelableArrayList needs, and the current deviation id filter.
                args.putParcelable("registrationtype", registrationtypes_.get(activeRegistrationtype_));
                if (deviationConfigs_ != null)
                    args.putParcelableArrayList("deviationconfigs", new ArrayList<>(deviationConfigs_));
                args.putInt("deviationIdFilter", deviationIdFilter_);
                args.putBoolean("showGpsFilter", false);
                intent = new Intent(activity_, RegistrationFilter.class);
            } else if (registrationtypes_.get(activeRegistrationtype_).featureTypeId == 5) {
                intent = new Intent(activity_, TrafficSignFilter.class);
            }

            if (intent != null) {
                intent.putExtras(args);
                startActivityForResult(intent, FILTER_RESULT);
            }
        }
    };

    /**
     * A registration is created first, and its id is then handed to the editor screen, so the
     * record exists before the dialog opens. Types other than 2 and 5 create nothing and open
     * nothing.
     */
    private View.OnClickListener cameraButtonListener_ = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;

            if (registrationtypes_ == null || registrationtypes_.size() <= activeRegistrationtype_) {
                Toast.makeText(activity_, "Ingen gyldige registreringstyper", Toast.LENGTH_SHORT).show();
                return;
            }

            if (registrationtypes_.get(activeRegistrationtype_).featureTypeId == 2) {
                Bundle args = new Bundle();
                int featureId = sima24Manager_.createRegistration(registrationtypes_.get(activeRegistrationtype_));

                // For type 2, the start position is filled in only when the type configuration has
                // attribute type 9 and a location is known. The road reference is added only when
                // licence 8 is enabled, and the record is saved before the dialog opens.
                boolean hasOpData = false;
                AttributeTypeConfiguration[] attributeTypeConfigurations = registrationManager_.getFeatureTypeConfiguration(registrationtypes_.get(activeRegistrationtype_));
                for (AttributeTypeConfiguration attributeTypeConfiguration : attributeTypeConfigurations) {
                    if (attributeTypeConfiguration.attributeTypeId == 9) {
                        hasOpData = true;
                        break;
                    }
                }

                if (hasOpData && currentLocation_ != null) {
                    Feature2Struct feature2Struct = sima24Manager_.getFeature2(featureId);
                    if (currentLocation_ != null) {
                        feature2Struct.startPosition = roadrefManager_.convertGpsPosition(currentLocation_, numSatellitesInFix_);
                        if (licenceManager_.isEnabled(8))
                            feature2Struct.startRoadRef = roadrefManager_.convertRoadRef(currentLocation_);
                    }

                    sima24Manager_.saveFeature2(feature2Struct);
                }

                args.putInt("featureId", featureId);
                args.putInt("featureTypeId", registrationtypes_.get(activeRegistrationtype_).featureTypeId);
                args.putInt("registrationTypeId", registrationtypes_.get(activeRegistrationtype_).registrationTypeId);
                args.putInt("registrationTypeValue", registrationtypes_.get(activeRegistrationtype_).registrationTypeValue);
                args.putString("registrationTypeName", registrationtypes_.get(activeRegistrationtype_).registrationTypeName);

                intent = new Intent(activity_, Feature2Dialog.class);
                intent.putExtras(args);
            } else if (registrationtypes_.get(activeRegistrationtype_).featureTypeId == 5) {
                Bundle args = new Bundle();
                int featureId = sima24Manager_.createRegistration(registrationtypes_.get(activeRegistrationtype_));

                // For type 5, the GPS position, and the road reference with licence 8, are saved
                // whenever a location is known.
                if (currentLocation_ != null) {
                    TrafficSign feature = sima24Manager_.getTrafficSign(featureId);
                    feature.gpsPosition = roadrefManager_.convertGpsPosition(currentLocation_, numSatellitesInFix_);
                    if (licenceManager_.isEnabled(8))
                        feature.roadRef = roadrefManager_.convertRoadRef(currentLocation_);
                    sima24Manager_.saveTrafficSign(feature);
                }

                args.putInt("featureId", featureId);
                intent = new Intent(activity_, TrafficSignDialog.class);
                intent.putExtras(args);
            }

            if (intent != null)
                startActivityForResult(intent, NEW_FEATURE_RESULT);
        }};

    private View.OnClickListener onEditRegistration_ = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // For a work order with linked features, the first linked feature is edited instead. A
            // work order without linked features opens WorkorderActivity.
            Feature feature = activefeature_;
            int featureTypeId;
            int registrationTypeId = 0;
            int registrationTypeValue = 0;

            if (feature instanceof Workorder) {
                Workorder workorder = (Workorder)feature;
                if (workorder.features != null && !workorder.features.isEmpty())
                    feature = workorder.features.get(0);

            }

            if (feature instanceof Workorder) {
                Intent intent = new Intent(activity_, WorkorderActivity.class);
                intent.putExtra("featureid", feature.id);
                startActivityForResult(intent, EDIT_FEATURE_RESULT);
            } else {
                // A Feature2Struct is edited with registration type 51 and its own value. Any
                // other feature sends 0 for both, and its type name is looked up with those
                // values.
                if (feature instanceof Feature2Struct) {
                    Feature2Struct feature2Struct = (Feature2Struct) feature;
                    registrationTypeId = 51;
                    registrationTypeValue = feature2Struct.registrationTypeValue;
                }

                Bundle args = new Bundle();
                featureTypeId = feature.getTypeId();
                args.putInt("featureId", feature.id);
                args.putInt("featureTypeId", featureTypeId);
                args.putInt("registrationTypeId", registrationTypeId);
                args.putInt("registrationTypeValue", registrationTypeValue);
                args.putString("registrationTypeName", registrationManager_.getRegistrationTypeName(featureTypeId, registrationTypeId, registrationTypeValue));

                // Traffic signs open AttributesDialog and every other non-work-order feature opens
                // Feature2Dialog, each with EDIT_FEATURE_RESULT, so the sheet reloads on return.
                Intent intent = new Intent(activity_, feature instanceof TrafficSign ? AttributesDialog.class : Feature2Dialog.class);
                intent.putExtras(args);

                startActivityForResult(intent, EDIT_FEATURE_RESULT);
            }
        }
    };

    private View.OnClickListener onNewDeviationClick_ = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Registrationtype registrationType;

            // Does nothing without an active deviation config, and refuses configs whose feature
            // type is not 2. The config's id becomes the registration type value of the new
            // record.
            if (activeDeviationConfig_ != null) {
                if (activeDeviationConfig_.featureTypeId == 2) {
                    registrationType = new Registrationtype();
                    registrationType.featureTypeId = activeDeviationConfig_.featureTypeId;
                    registrationType.registrationTypeId = 51;
                    registrationType.registrationTypeValue = activeDeviationConfig_.configId;

                    int featureId = sima24Manager_.createRegistration(registrationType);
                    Feature2Struct feature2Struct = sima24Manager_.getFeature2(featureId);
                    // The new record's parent field gets the active feature's id, and its status
                    // field gets the configured open status.
                    for (RegistrationAttribute registrationAttribute : feature2Struct.attributes) {
                        if (registrationAttribute.attributeTypeId == activeDeviationConfig_.parent_field)
                            registrationAttribute.value_int = activefeature_.id;
                        else if (registrationAttribute.attributeTypeId == activeDeviationConfig_.status_field)
                            registrationAttribute.value_int = activeDeviationConfig_.open_button_status_value;
                    }

                    // Position and road references are copied from the parent: start and end from
                    // a Feature2Struct, only the start from a traffic sign. saveFeature2 runs only
                    // inside these two branches, so the attribute values above are stored together
                    // with the copied position.
                    if (activefeature_ instanceof Feature2Struct) {
                        Feature2Struct parent_feature2 = (Feature2Struct)activefeature_;
                        feature2Struct.startPosition = parent_feature2.startPosition;
                        feature2Struct.startRoadRef = parent_feature2.startRoadRef;
                        feature2Struct.endPosition = parent_feature2.endPosition;
                        feature2Struct.endRoadRef = parent_feature2.endRoadRef;
                        sima24Manager_.saveFeature2(feature2Struct);
                    } else if (activefeature_ instanceof TrafficSign) {
                        TrafficSign parent_trafficsign = (TrafficSign)activefeature_;
                        feature2Struct.startPosition = parent_trafficsign.gpsPosition;
                        feature2Struct.startRoadRef = parent_trafficsign.roadRef;
                        sima24Manager_.saveFeature2(feature2Struct);
                    }

                    Bundle args = new Bundle();
                    args.putInt("featureId", featureId);
                    args.putInt("featureTypeId", registrationType.featureTypeId);
                    args.putInt("registrationTypeId", registrationType.registrationTypeId);
                    args.putInt("registrationTypeValue", registrationType.registrationTypeValue);

                    Intent intent = new Intent(activity_, Feature2Dialog.class);
                    intent.putExtras(args);

                    startActivityForResult(intent, EDIT_FEATURE_RESULT);
                } else {
                    Toast.makeText(activity_, "Støtter bare avvik med featuretype 2", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    private View.OnClickListener onCloseDeviationClick_ = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity_, DeviationEditor.class);
            ArrayList<Workorder> workorders = new ArrayList<>();

            // In multi-select, one work order is fetched for each selected marker's feature id.
            // Otherwise only the active feature is sent, and only if it is a work order.
            // DeviationEditor receives the list under "workorders".
            if (clusterManager_.isMultiSelect()) {
                List<MapMarker> markers = clusterManager_.getMarkerManager().getSelectedMarkers();
                for (MapMarker marker : markers) {
                    workorders.add(sima24Manager_.getWorkorder(marker.featureId_));
                }
            } else {
                if (activefeature_ != null)
                    if (activefeature_ instanceof Workorder)
                        workorders.add((Workorder) activefeature_);
            }

            intent.putExtra("workorders", workorders);
            startActivityForResult(intent, EDIT_DEVIATION_RESULT);
        }
    };

    private View.OnClickListener onShowChildrenClick_ = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the first child config is used. ChooseChildrenDialog receives it with the
            // parent's id and position.
            if (childConfigs_ != null && childConfigs_.size() > 0) {
                ChildConfig childConfig = childConfigs_.get(0);
                Bundle bundle = new Bundle();
                bundle.putParcelable("childconfig", childConfig);
                bundle.putInt("parentid", activefeature_.id);
                bundle.putParcelable("parentposition", activefeature_.getPosition());

                Intent intent = new Intent(activity_, ChooseChildrenDialog.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, EDIT_CHILDREN_RESULT);
            }
        }
    };

    android.support.design.widget.BottomSheetBehavior.BottomSheetCallback bottomSheetCallback_ = new android.support.design.widget.BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // A collapsed sheet hides the edit button and shows the add and my-location buttons,
            // with the add button restored to addButtonVisibility_. Any other state reverses this,
            // so the two button sets never show at once.
            editRegistrationButton_.setVisibility(newState == android.support.design.widget.BottomSheetBehavior.STATE_COLLAPSED ? View.GONE : View.VISIBLE);
            addButton_.setVisibility(newState == android.support.design.widget.BottomSheetBehavior.STATE_COLLAPSED ? addButtonVisibility_ : View.GONE);
            mylocationButton_.setVisibility(newState == android.support.design.widget.BottomSheetBehavior.STATE_COLLAPSED ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    private double distance(double lat1, double lon1, double lat2, double lon2) {
        lat1 = lat1 / 57.294002532958984;   // Convert to radians
        lon1 = lon1 / 57.294002532958984;

        lat2 = lat2 / 57.294002532958984;
        lon2 = lon2 / 57.294002532958984;

        return Math.acos( Math.cos(lat1)*Math.cos(lon1)*Math.cos(lat2)*Math.cos(lon2)+Math.cos(lat1)*Math.sin(lon1)*Math.cos(lat2)*Math.sin(lon2)+Math.sin(lat1)*Math.sin(lat2) ) * 6366000;
    }

    @Override
    protected void onLocationChanged(Location location) {
        super.onLocationChanged(location);
    }

    @Override
    protected void onItemSelected(int typeId, Object something) {
        // The value passed as typeId is sent as "featureId", with feature type 2 and registration
        // type 51 fixed. A non-null second argument must be a Feature2Struct, or the cast throws
        // ClassCastException.
        if (typeId != 0) {
            Intent intent = new Intent(activity_, AttributesDialog.class);
            intent.putExtra("featureId", typeId);

            intent.putExtra("featureTypeId", 2);
            intent.putExtra("registrationTypeId", 51);

            if (something != null) {
                Feature2Struct feature2 = (Feature2Struct)something;
                intent.putExtra("registrationTypeValue", feature2.registrationTypeValue);
                intent.putExtra("registrationTypeName", registrationManager_.getRegistrationTypeName(2, 51, feature2.registrationTypeValue));
            }

            startActivityForResult(intent, RESULT_FEATURES);
        }
    }

    /**
     * Stores the filter and colours the filter button red while the filter is non-empty. Null and
     * "" both count as no filter.
     */
    private void setWhereClause(String whereClause) {
        whereClause_ = whereClause;
        filterButton_.setTextColor(whereClause_ != null && !whereClause_.isEmpty() ? getResources().getColor(R.color.red) : defaultButtonTextColor_);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // && binds tighter than ||, so RESULT_FEATURES refreshes only with RESULT_OK, while
        // NEW_FEATURE_RESULT refreshes whatever the result code, including after a cancel.
        if (requestCode == RESULT_FEATURES && resultCode == Activity.RESULT_OK || requestCode == NEW_FEATURE_RESULT) {
            listener_.onRefreshData();
        } else if (requestCode == FILTER_RESULT) {
            // Without returned data the current filter stays unchanged.
            if (data != null) {
                String whereClause = data.getStringExtra("whereClause");
                jsonWhereClause_ = data.getStringExtra("jsonWhereClause");
                deviationIdFilter_ = data.getIntExtra("deviationIdFilter", 0);

                // A returned deviation id is turned into a filter on its parent. Each deviation
                // config is queried for that id, and the parent_field value of the matching
                // registration is read. A deviation 42 whose parent field holds 17 gives
                // "f.id=17"; if nothing matches, parent_id stays 0 and the filter is "f.id=0".
                // When several results match, the last one wins.
                if (deviationIdFilter_ != 0) {
                    // Get parent of deviation
                    FeatureQuery query = new FeatureQuery();
                    query.featurerequests = new ArrayList<>();
                    for (DeviationConfig deviationConfig : deviationConfigs_) {
                        FeatureRequest featureRequest = new FeatureRequest();
                        query.featurerequests.add(featureRequest);
                        featureRequest.typeId = deviationConfig.featureTypeId;
                        featureRequest.id = deviationIdFilter_;
                        featureRequest.whereClause = String.format(Locale.US, "f.at%d=%d", 51, deviationConfig.configId);
                    }

                    Feature2Struct[] features2 = sima24Manager_.getRegistrations(query);
                    int parent_id = 0;
                    for (Feature2Struct feature2 : features2) {
                        for (DeviationConfig deviationConfig : deviationConfigs_) {
                            if (deviationConfig.configId == feature2.registrationTypeValue) {
                                for (RegistrationAttribute attribute : feature2.attributes) {
                                    if (attribute.attributeTypeId == deviationConfig.parent_field) {
                                        parent_id = attribute.value_int;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    whereClause = String.format(Locale.US, "f.id=%d", parent_id);
                }

                // The selection is cleared and the map reloaded only when the filter really
                // changed.
                if (!whereClause.equals(whereClause_)) {
                    setWhereClause(whereClause);
                    unselectItem();
                    refreshMap();
                }
            }
        } else if (requestCode == EDIT_FEATURE_RESULT) {
            // The result code is not checked. Selected markers are updated and the first one's
            // feature is reloaded into the sheet. With no selection the bundle has no "featureid",
            // so getInt in the worker yields 0.
            if (clusterManager_ != null) {
                clusterManager_.updateSelectedMarkers();
                Bundle args = new Bundle();
                List<MapMarker> markers = clusterManager_.getMarkerManager().getSelectedMarkers();
                if (markers != null && markers.size() > 0) {
                    args.putInt("featureid", markers.get(0).getId());
                }
                getLoaderManager().initLoader(LOADER_GET_FEATURE, args, this);
            }
        } else if (requestCode == EDIT_CHILDREN_RESULT) {
            // Nothing to refresh after editing children
        } else if (requestCode == EDIT_DEVIATION_RESULT && resultCode == Activity.RESULT_OK) {
            // After deviations are closed, the multi-selection and the sheet are cleared and the
            // markers are reloaded so their colours change.
            clusterManager_.clearMultiselectMarkers();
            unselectItem();
            refreshMap();
        }
    }

    @Override
    public Loader<AsyncResult<Boolean>> onCreateLoader(int loaderid, final Bundle args) {
        // The worker reads registrationtype_, deviationConfigs_ and the feature id when it runs,
        // not when the loader is created. The bundle it builds becomes the result's extra, and
        // onLoadFinished reads the "feature" and "deviations" keys from it. forceLoad starts the
        // work right away.
        ServerLoader<Boolean> loader = new ServerLoader<>(activity_, new Worker<Boolean>() {
            @Override
            public Boolean doWork() {
                Boolean ok;
                if (loaderid == LOADER_GET_FEATURE) {
                    ok = true;
                    Bundle bundle = new Bundle();
                    int featureId = args.getInt("featureid");
                    // The feature type decides which getter is used. Types other than 2, 5 and 19
                    // put no "feature" into the bundle, so onLoadFinished has nothing to show.
                    if (registrationtype_.featureTypeId == 2) {
                        bundle.putParcelable("feature", sima24Manager_.getFeature2(featureId));
                    } else if (registrationtype_.featureTypeId == 5) {
                        bundle.putParcelable("feature", sima24Manager_.getTrafficSign(featureId));
                    } else if (registrationtype_.featureTypeId == 19) {
                        bundle.putParcelable("feature", sima24Manager_.getWorkorder(featureId));
                    }

                    // One request is built per deviation config. The date range covers only today,
                    // encoded as year*10000 + month*100 + day; month 3, day 5 contributes 305.
                    // Calendar.MONTH counts from 0, hence the +1.
                    if (deviationConfigs_ != null) {
                        FeatureQuery query = new FeatureQuery();
                        query.featurerequests = new ArrayList<>();
                        Calendar date = Calendar.getInstance();
                        query.startDate = date.get(Calendar.YEAR)*10000 + (date.get(Calendar.MONTH)+1) * 100 + date.get(Calendar.DAY_OF_MONTH);
                        query.endDate = query.startDate;

                        for (DeviationConfig deviationconfig : deviationConfigs_) {
                            FeatureRequest featureRequest = new FeatureRequest();
                            query.featurerequests.add(featureRequest);
                            featureRequest.typeId = deviationconfig.featureTypeId;
                            String open_status = "";
                            // The open statuses are joined with ", ", so [1, 4] gives "1, 4". An
                            // empty array leaves "IN ()".
                            for (int i = 0, len = deviationconfig.open_status.length; i < len; i++) {
                                open_status += String.format(Locale.US, "%s%d", open_status.isEmpty() ? "" : ", ", deviationconfig.open_status[i]);
                            }
                            // With config id 7, parent field 210, feature 55, status field 300 and
                            // statuses "1, 4", this gives "f.at51=7 AND f.at210=55 AND f.at300 IN
                            // (1, 4)".
                            featureRequest.whereClause = String.format(Locale.US, "f.at%d=%d AND f.at%d=%d AND f.at%d IN (%s)", 51, deviationconfig.configId, deviationconfig.parent_field, featureId, deviationconfig.status_field, open_status);
                        }

                        bundle.putParcelableArray("deviations", sima24Manager_.getRegistrations(query));
                    }

                    setExtra(bundle);
                } else
                    ok = null;

                return ok;
            }
        });

        loader.forceLoad();
        return loader;
    }

    /**
     * Returns "" when the feature has no date (0) or is neither a Feature2Struct nor a
     * TrafficSign. Otherwise DateTimeHelper formats the date and time together.
     */
    protected String getDateTime(Feature feature) {
        String dateTime = "";
        long date = 0;
        long time = 0;
        if (feature instanceof Feature2Struct) {
            Feature2Struct feature2 = (Feature2Struct) feature;
            date = feature2.date;
            time = feature2.time;
        } else if (feature instanceof TrafficSign) {
            TrafficSign trafficSign = (TrafficSign) feature;
            date = trafficSign.date;
            time = trafficSign.time;
        }

        if (date != 0) {
            dateTime = DateTimeHelper.formatDateTime(date, time);
        }

        return dateTime;
    }

    /**
     * Returns "" when there is no road reference or its road number is 0, so a blank reference
     * adds nothing to the sheet text.
     */
    protected String getRoadref(Feature feature) {
        String roadref = "";
        if (feature instanceof Feature2Struct) {
            Feature2Struct feature2 = (Feature2Struct) feature;

            if (feature2.startRoadRef != null && feature2.startRoadRef.roadno != 0) {
                roadref = RoadrefManager.formatRoadRef(feature2.startRoadRef);
            }
        } else if (feature instanceof TrafficSign) {
            TrafficSign trafficSign = (TrafficSign) feature;

            if (trafficSign.roadRef != null && trafficSign.roadRef.roadno != 0) {
                roadref = RoadrefManager.formatRoadRef(trafficSign.roadRef);
            }
        }

        return roadref;
    }

    @Override
    public void onLoadFinished(Loader<AsyncResult<Boolean>> loader, AsyncResult<Boolean> result) {
        int loaderid = loader.getId();

        // The loader is destroyed before anything else, so the next initLoader with a new feature
        // id creates a new loader instead of returning this finished one.
        getLoaderManager().destroyLoader(loader.getId());

        SimaException exception = result.getException();
        // On failure the error is reported and shown; the sheet keeps its "Laster..."
        // placeholders.
        if (exception != null) {
            ErrorReporter.makeErrorReport(exception);
            MessageDialog.newInstance("Sima24", String.format("%s", exception.getMessage())).show(getFragmentManager());
        } else if (loaderid == LOADER_GET_FEATURE && result.getExtra() != null && result.getExtra().getParcelable("feature") == null) {
            unselectItem();
        } else if (loaderid == LOADER_GET_FEATURE && result.getExtra() != null) {
            String name = "";
            String description = "";
            String description2 = "";
            RegistrationMapFragment.this.activefeature_ = result.getExtra().getParcelable("feature");

            Feature feature = RegistrationMapFragment.this.activefeature_;

            int registrationtype_value = 0;

            if (feature instanceof Workorder) {
                Workorder workorder = (Workorder)feature;

                // A work order with linked features is described through its first linked feature.
                // Without one, the sheet shows the customer name and the work description,
                // prefixed by a priority above 0: priority 3 gives "3 - " plus the description.
                if (workorder.features != null && !workorder.features.isEmpty())
                    feature = workorder.features.get(0);
                else {
                    name = workorder.customer.name;
                    description = String.format("%s%s", workorder.priority > 0 ? String.format(Locale.US, "%d - ", workorder.priority) : "", workorder.workdescription);
                    description2 = workorder.description;
                }
            }

            if (!(feature instanceof Workorder)) {
                if (feature instanceof Feature2Struct) {
                    registrationtype_value = ((Feature2Struct) feature).registrationTypeValue;
                }
                // The title is the type name plus the feature id. The name is looked up with the
                // active type's feature and registration ids, but with the loaded feature's own
                // value, which is 0 for anything but a Feature2Struct.
                name = String.format(Locale.getDefault(), "%s %d", registrationManager_.getRegistrationTypeName(registrationtype_.featureTypeId, registrationtype_.registrationTypeId, registrationtype_value), feature.id);
                description = feature.description;
                description2 = getDateTime(feature);
                String roadref = getRoadref(feature);
                // A non-empty road reference is appended after " - " to the date-time line.
                if (!roadref.isEmpty())
                    description2 += String.format(" - %s", roadref);
            }

            newDeviationButton_.setVisibility(View.GONE);

            List<Feature> deviations = new ArrayList<>();

            // Reset before the connections are checked; the first valid connection decides the
            // config that the new-deviation button uses.
            activeDeviationConfig_ = null;

            boolean canClose = false;

            // With deviation configs, a valid connection shows the new-deviation button and the
            // deviations the worker fetched. Without them, a work order whose described feature
            // has a deviation config gets a close button, and otherwise the first child config
            // gets a children button.
            if (deviationConfigs_ != null) {
                for (DeviationConnection deviationConnection : deviationConnections_) {
                    if (deviationConnection.isValid(feature)) {
                        if (activeDeviationConfig_ == null)
                            activeDeviationConfig_ = deviationHelper_.getDeviationConfig(deviationConnection.configId);
                        newDeviationButton_.setVisibility(View.VISIBLE);
                        deviations_.setVisibility(View.VISIBLE);
                        newDeviationButton_.setText(activeDeviationConfig_.open_button_name);
                        newDeviationButton_.setOnClickListener(onNewDeviationClick_);

                        Feature2Struct[] deviations_push = (Feature2Struct[]) result.getExtra().getParcelableArray("deviations");
                        if (deviations_push != null)
                            deviations.addAll(Arrays.asList(deviations_push));
                    }
                }
            } else {
                if (activefeature_ instanceof Workorder) {
                    if (feature instanceof Feature2Struct)
                        canClose = deviationHelper_.getDeviationConfig(((Feature2Struct)feature).registrationTypeValue) != null;

                    if (canClose) {
                        DeviationConfig deviationConfig = deviationHelper_.getDeviationConfig(((Feature2Struct)feature).registrationTypeValue);
                        newDeviationButton_.setVisibility(View.VISIBLE);
                        newDeviationButton_.setText(deviationConfig.close_button_name);
                        newDeviationButton_.setOnClickListener(onCloseDeviationClick_);

                        // In multi-select the count replaces the single feature's texts, and the
                        // edit button turns into the clear button.
                        if (clusterManager_.isMultiSelect()) {
                            name = String.format(Locale.getDefault(), "%d valgt", clusterManager_.getMarkerManager().getSelectedMarkers().size());
                            description = "";
                            description2 = "";
                            updateEditRegistrationButton();
                        }
                    }
                }

                if (!canClose && childConfigs_ != null && childConfigs_.size() > 0) {
                    ChildConfig childConfig = childConfigs_.get(0);
                    newDeviationButton_.setVisibility(View.VISIBLE);
                    newDeviationButton_.setText(childConfig.button_name);
                    newDeviationButton_.setOnClickListener(onShowChildrenClick_);
                }
            }

            // A new adapter is built for each loaded feature. Tapping a deviation opens it in
            // Feature2Dialog with fixed type 2 and registration type 51; EDIT_FEATURE_RESULT then
            // reloads the sheet.
            adapter_ = new FeatureRecyclerViewAdapter(deviations, new FeatureRecyclerViewAdapter.OnClickListener() {
                @Override
                public void onFeatureClick(int position, Feature feature) {
                    if (feature instanceof Feature2Struct) {
                        Feature2Struct feature2 = (Feature2Struct) feature;
                        Bundle args = new Bundle();
                        args.putInt("featureId", feature2.id);
                        args.putInt("featureTypeId", 2);
                        args.putInt("registrationTypeId", 51);
                        args.putInt("registrationTypeValue", feature2.registrationTypeValue);

                        Intent intent = new Intent(activity_, Feature2Dialog.class);
                        intent.putExtras(args);

                        startActivityForResult(intent, EDIT_FEATURE_RESULT);
                    }
                }
            });
            deviations_.setAdapter(adapter_);
            deviations_.setLayoutManager(new LinearLayoutManager(activity_));
            adapter_.notifyDataSetChanged();

            // An empty list is hidden even when a valid connection made it visible above.
            deviations_.setVisibility(deviations.isEmpty() ? View.GONE : View.VISIBLE);

            bottomsheetName_.setText(name);
            bottomsheetDescription_.setText(description);
            bottomsheetDescription2_.setText(description2);
            // The sheet opens fully only after every text and button is set.
            bottomSheetBehavior_.setState(android.support.design.widget.BottomSheetBehavior.STATE_EXPANDED);
        }
    }
    @Override
    public void onLoaderReset(Loader<AsyncResult<Boolean>> loader) {
    }

}
