/*
 * Lets the user build a list of filters for registrations of one registration type, then returns
 * them to the caller as JSON, as an SQL condition and as a deviation id. The caller's previous
 * JSON comes in the intent extras. parseJsonData turns it into FilterItem rows, the GPS switch and
 * the from-date spinner. Each row pairs a filter chosen from filterAdapter_ with a value widget
 * whose kind depends on that filter. Button rows open dialogs or a value-list activity, and their
 * results come back through the listener callbacks and are written to the row at
 * activeFilterItemIndex_. On back, makeJsonWhereClause serialises the controls and rows,
 * makeWhereClause turns that JSON into the condition, and both are set as the result before the
 * activity finishes.
 */
package no.syromex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

import no.syromex.Utils.Utils;
import no.syromex.feature2.RegistrationAttribute;
import no.syromex.gps.GpsActivity;
import no.syromex.registration.DeviationConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that also listens to the dialogs it opens. Each dialog callback writes into filters_ at
 * activeFilterItemIndex_, so that index has to point at the right row before a dialog is shown.
 */
public class RegistrationFilter extends GpsActivity implements AlertDialogFragment.OnDialogClickListener,
        DateTimeDialog.OnDialogClickListener, DatePickerFragment.OnDialogClickListener, TimePickerFragment.OnDialogClickListener {
    /**
     * Pseudo ids for rows and JSON entries that are not attributes. makeWhereClause handles them
     * before its attribute default, and parseJsonData pulls the from-date and GPS entries out of
     * the row list.
     */
    public static final int FEATUREID_FILTER = -1;
    public static final int DEVIATIONID_FILTER = -2;
    public static final int DESCRIPTION_FILTER = -3;
    public static final int FROMDATE_FILTER = -4;
    public static final int GPS_FILTER = -5;
    /**
     * Attribute configurations carrying this attribute type id are left out of the filter choices
     * in buildFilterAdapter.
     */
    private static final int UNKNOWN_ATTRIBUTETYPE = 99999;
    /**
     * Request codes for the feature list, date-time, value-list, date and time dialogs, taken from
     * Utils.getNextInt when the class loads; only the feature list and value-list results are
     * checked against their code.
     */
    private static final int DIALOG_FEATURELIST = Utils.getNextInt();
    private static final int DIALOG_DATETIME = Utils.getNextInt();
    private static final int DIALOG_VALUELIST = Utils.getNextInt();
    private static final int DIALOG_DATE = Utils.getNextInt();
    private static final int DIALOG_TIME = Utils.getNextInt();
    private FilterListAdapter filterListAdapter_;
    private Spinner fromdate_;
    private SwitchCompat gpsSwitch_;
    private Spinner searchDistance_;
    private RegistrationManager registrationmanager_;
    private Sima24Manager sima24Manager_;
    private ProjectManager projectManager_;
    private Registrationtype registrationtype_;
    /**
     * Rows shown in the list. The same list object is handed to FilterListAdapter, so every change
     * here needs a matching notify call on that adapter; the list is saved and restored through
     * the instance state.
     */
    private ArrayList<FilterItem> filters_;
    /**
     * Choices for each row's filter spinner, in this order: a placeholder with id 0, the Id row,
     * the optional description and deviation rows, then one entry per usable attribute.
     */
    private ArrayAdapter<AttributeTypeSpinnerValue> filterAdapter_;
    /**
     * Maps a filter id to its index in filterAdapter_. An id that is not present reads as 0, the
     * SparseIntArray default, which is the placeholder entry.
     */
    private SparseIntArray filterMap_;
    /**
     * Description suggestions and spinner items; built only for the "select" and "editAndSelect"
     * modes and otherwise null.
     */
    private ArrayAdapter<String> descriptionsAdapter_;
    private ArrayList<DeviationConfig> deviationConfigs_;
    /**
     * Arrives with the intent extras and is overwritten by makeWhereClause before it is returned
     * in the result.
     */
    private int deviationIdFilter_;
    /**
     * JSON array from the previous call; parsed once, and only when no saved state exists.
     */
    private String jsonWhereClause_;
    private Button reset_;
    /**
     * Row that the next dialog or value-list result is written into. It is kept in the saved
     * state, so a result delivered after recreation still lands on the same row.
     */
    private int activeFilterItemIndex_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registrationfilter);

        setTitle(getResources().getString(R.string.filter));

        fromdate_ = (Spinner) findViewById(R.id.fromdate);
        gpsSwitch_ = (SwitchCompat) findViewById(R.id.gps);
        searchDistance_ = (Spinner) findViewById(R.id.searchdistance);
        reset_ = (Button) findViewById(R.id.reset);

        RecyclerView filterlist = (RecyclerView) findViewById(R.id.filterlist);
        filterlist.setLayoutManager(new LinearLayoutManager(filterlist.getContext()));

        // The distance only matters while GPS filtering is on, so the switch drives the distance
        // spinner's enabled state.
        if (gpsSwitch_ != null) {
            gpsSwitch_.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    searchDistance_.setEnabled(isChecked);
                }
            });
        }

        // Set search distance
        if (searchDistance_ != null) {
            // Preselects the equipment's current search distance. Spinner entries are strings
            // compared as integers; if none matches, the spinner keeps its default selection.
            int searchDistance = RoadrefManager.getInstance().getSearchDistanceEquipment();
            SpinnerAdapter adapter = searchDistance_.getAdapter();
            int count = adapter.getCount();
            for (int ii = 0; ii < count; ii++) {
                if (searchDistance == Integer.valueOf((String) adapter.getItem(ii))) {
                    searchDistance_.setSelection(ii);
                    break;
                }
            }

            // Starts disabled to match the unchecked switch; parseJsonData enables it again when a
            // GPS entry is restored.
            searchDistance_.setEnabled(false);
        }

        // Unchecking GPS also disables the distance spinner through the listener when it was
        // checked. From-date goes back to position 0, and the list is left with a single empty
        // row.
        reset_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gpsSwitch_.setChecked(false);
                fromdate_.setSelection(0);

                filters_.clear();
                addEmptyRow();

                filterListAdapter_.notifyDataSetChanged();
            }
        });

        // The from-date adapter has to be set before parseJsonData runs, because that method
        // selects a position in it.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.fromdate_filter,
                R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        fromdate_.setAdapter(adapter);

        // These managers must exist before buildFilterAdapter and setupDescription read
        // configuration through them.
        projectManager_ = new ProjectManager(this);
        sima24Manager_ = new Sima24Manager();
        registrationmanager_ = new RegistrationManager();

        boolean showGpsFilter = false;
        // showGpsFilter stays false when there are no extras at all, but defaults to true when
        // extras exist without the key.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            registrationtype_ = extras.getParcelable("registrationtype");
            jsonWhereClause_ = extras.getString("jsonWhereClause");
            deviationConfigs_ = extras.getParcelableArrayList("deviationconfigs");
            deviationIdFilter_ = extras.getInt("deviationIdFilter");
            showGpsFilter = extras.getBoolean("showGpsFilter", true);
        }

        if (!showGpsFilter) {
            findViewById(R.id.table_row_gps).setVisibility(View.GONE);
            findViewById(R.id.table_row_searchdistance).setVisibility(View.GONE);
        }

        // On recreation filters_ comes from the bundle, so the intent JSON is not parsed a second
        // time.
        if (savedInstanceState != null) {
            filters_ = savedInstanceState.getParcelableArrayList("filters");
            activeFilterItemIndex_ = savedInstanceState.getInt("activeFilterItemIndex");
        }

        // Built after registrationtype_ and deviationConfigs_ are read from the extras, since both
        // decide which entries it gets.
        filterAdapter_ = buildFilterAdapter();

        // Map filter id to index in adapter
        filterMap_ = new SparseIntArray();
        // Index lookups by id are needed later by getItemViewType, bindViewHolder and
        // makeWhereClause.
        for (int ii = 0; ii < filterAdapter_.getCount(); ii++)
            filterMap_.append(filterAdapter_.getItem(ii).getId(), ii);

        // Start with filters from last call
        if (filters_ == null) {
            // Create a list of filters allready set
            filters_ = new ArrayList<>();

            // Parsed rows come first in JSON order; the blank row appended afterwards is the one
            // the user fills next.
            parseJsonData();

            addEmptyRow();
        }

        // Set up list of filters and associated value
        filterListAdapter_ = new FilterListAdapter(filters_);
        filterlist.setAdapter(filterListAdapter_);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // FilterItem is Parcelable, so rows with their ids, names and typed values survive
        // recreation.
        savedInstanceState.putParcelableArrayList("filters", filters_);
        savedInstanceState.putInt("activeFilterItemIndex", activeFilterItemIndex_);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The Up button goes through onBackPressed, so the filters are returned as the result
            // on this path as well.
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Each JSON object needs "id", "name" and "value"; a missing key throws, which stops parsing
     * at that entry but keeps the rows already added. Example:
     * [{"id":-4,"name":"fromdate","value":3}] selects position 3 of the from-date spinner and adds
     * no row.
     */
    protected void parseJsonData() {
        if (jsonWhereClause_ == null || jsonWhereClause_.isEmpty())
            return;

        try {
            JSONArray jsonArray = new JSONArray(jsonWhereClause_);
            int length = jsonArray.length();
            for (int ii = 0; ii < length; ii++) {
                JSONObject jsonFilter = jsonArray.getJSONObject(ii);
                FilterItem item = new FilterItem(jsonFilter.getInt("id"), jsonFilter.getString("name"),
                        jsonFilter.get("value"));

                switch (item.getId()) {
                    case FROMDATE_FILTER:
                        int selection = item.getIntValue();
                        fromdate_.setSelection(selection);
                        break;
                    // The GPS entry's value is the search distance. It checks the switch, enables
                    // the spinner and selects the matching distance string if one exists.
                    case GPS_FILTER:
                        int searchDistance = item.getIntValue();
                        gpsSwitch_.setChecked(true);
                        searchDistance_.setEnabled(true);
                        SpinnerAdapter adapter = searchDistance_.getAdapter();
                        for (int jj = 0; jj < adapter.getCount(); jj++) {
                            if (searchDistance == Integer.valueOf((String) adapter.getItem(jj))) {
                                searchDistance_.setSelection(jj);
                                break;
                            }
                        }
                        break;
                    // Id, description, deviation and attribute entries become list rows whose
                    // value type follows the JSON value's type.
                    default:
                        filters_.add(item);
                        break;
                }
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The new row has id 0 and no value. makeJsonWhereClause skips id 0 rows, and onFilterSelected
     * keeps one such row at the end.
     */
    protected void addEmptyRow() {
        FilterItem item = new FilterItem();
        filters_.add(item);
    }

    protected ArrayAdapter<AttributeTypeSpinnerValue> buildFilterAdapter() {
        // Filter by attributes
        AttributeTypeConfiguration[] config = registrationmanager_.getFeatureTypeConfiguration(registrationtype_);
        ArrayAdapter<AttributeTypeSpinnerValue> adapter = new ArrayAdapter<>(this, R.layout.spinner_item);
        // Placeholder at index 0 with view type 0 (VIEWTYPE_EMPTY); filterMap_ lookups for unknown
        // ids fall back to this entry.
        adapter.add(new AttributeTypeSpinnerValue(0, "Velg filter", 0, null));
        // The Id row is edited as plain text (view type 1, VIEWTYPE_TEXT).
        adapter.add(new AttributeTypeSpinnerValue(FEATUREID_FILTER, "Id", 1, null));
        setupDescription(adapter);
        // The deviation row is only offered when the caller passed deviation configurations; it is
        // also edited as text.
        if (deviationConfigs_ != null) {
            HashSet<String> list = new HashSet<>();
            StringBuilder text = new StringBuilder();
            // The HashSet drops duplicate names, so configs named A, A and B give "A/B" or "B/A",
            // following the set's iteration order.
            for (DeviationConfig deviationConfig : deviationConfigs_)
                list.add(deviationConfig.name);
            for (String name : list) {
                if (text.length() > 0)
                    text.append("/");
                text.append(name);
            }

            // makeWhereClause adds nothing for this row; its value goes back as deviationIdFilter.
            adapter.add(new AttributeTypeSpinnerValue(DEVIATIONID_FILTER, text.toString(), 1, null));
        }
        for (AttributeTypeConfiguration value : config) {
            int type = -1;
            switch (value.attributetype) {
                case VALUELIST_INT_T:
                case VALUELIST_STRING_T:
                    // Handle valuelists
                    // If this valuelist only has one level, show a spinner, otherwise show an dialog with the valuelist
                    int levelCount = registrationmanager_.getLevelCount(value.listid);
                    if (levelCount > 1) // Two or more levels
                        type = FilterListAdapter.VIEWTYPE_BUTTON;
                    else if (levelCount == 1) // One valuelist
                        type = FilterListAdapter.VIEWTYPE_SPINNER;
                    break;
                case FEATURELIST_INT_T:  // Selectable from a list of other registrations
                case FEATURELIST_STRING_T:
                case DATE_T:
                case TIME_T:
                case DATETIME_T:
                case TIMESTAMP_T:
                    type = FilterListAdapter.VIEWTYPE_BUTTON;
                    break;
                case STRING_T:
                case INT_T:
                case DOUBLE_T:
                case ADDRESS_T:
                    type = FilterListAdapter.VIEWTYPE_TEXT;
                    break;
                default:
                    break;
            }

            // Attribute kinds not listed above also keep type -1 and never reach the adapter.
            if (type > -1 && value.attributeTypeId != UNKNOWN_ATTRIBUTETYPE)
                adapter.add(new AttributeTypeSpinnerValue(value.attributeTypeId, value.legend, type, value));
        }

        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        return adapter;
    }

    /**
     * Lists the siblings of the first entry returned by getBranch(listid, 0) as SpinnerValue items
     * carrying the list value's id and text. It returns null when that branch is null or empty.
     */
    protected SpinnerAdapter buildSpinnerAdapter(AttributeTypeConfiguration config) {
        ListValue[] levelSpi0 = registrationmanager_.getBranch(config.listid, 0);
        if (levelSpi0 != null && levelSpi0.length > 0) {
            int parentId = levelSpi0[0].id;
            ListValue[] list = registrationmanager_.getSiblings(config.listid, parentId);
            ArrayAdapter<SpinnerValue> adapter = new ArrayAdapter<>(this, R.layout.spinner_item);
            for (ListValue value : list)
                adapter.add(new SpinnerValue(value.id, value.value));

            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

            return adapter;
        }

        return null;
    }

    /**
     * Adds the description filter when descriptions are configured
     *
     * @param adapter Adapter the description filter is added to
     */
    protected void setupDescription(ArrayAdapter<AttributeTypeSpinnerValue> adapter) {
        // Configuration key built from the three registration type ids; ids 3, 7 and 1 give
        // "featuretype_3_7_1". makeWhereClause builds the same key.
        String key = String.format(Locale.US, "featuretype_%d_%d_%d", registrationtype_.featureTypeId,
                registrationtype_.registrationTypeId, registrationtype_.registrationTypeValue);
        // compareTo gives 0 only when the value is exactly "1", so the row is added only then. The
        // default "0" compares to -1 and adds nothing.
        int showDescription = Integer.valueOf(projectManager_.getConfigurationValue(key, "showDescription", "0")
                .compareTo("1"));
        if (showDescription == 0) {
            int viewType = FilterListAdapter.VIEWTYPE_TEXT_AUTOCOMPLETE;
            // descriptionFilterMode takes precedence; descriptionMode is the fallback, and an
            // empty string is used when neither is set.
            String descriptionMode = projectManager_.getConfigurationValue(key, "descriptionFilterMode", projectManager_.getConfigurationValue(key, "descriptionMode", ""));
            String descriptionName = projectManager_.getConfigurationValue(key, "descriptionName", "Beskrivelse");
            // "select" shows a spinner of known descriptions. Any other mode, including empty,
            // shows free text with autocomplete.
            if (descriptionMode.contentEquals("select")) {
                viewType = FilterListAdapter.VIEWTYPE_SPINNER;
            }
            adapter.add(new AttributeTypeSpinnerValue(DESCRIPTION_FILTER, descriptionName, viewType, null));

            // Suggestions are loaded for both list modes, so "editAndSelect" gets autocomplete
            // entries while other free-text modes get none.
            if (descriptionMode.compareTo("select") == 0 || descriptionMode.compareTo("editAndSelect") == 0) {
                String[] descriptions = sima24Manager_.getDescriptions(registrationtype_.featureTypeId,
                        registrationtype_.registrationTypeId, registrationtype_.registrationTypeValue);
                ArrayList<String> descriptionList = new ArrayList<>();
                if (descriptions != null)
                    descriptionList.addAll(Arrays.asList(descriptions));
                descriptionsAdapter_ = new ArrayAdapter<>(this, R.layout.spinner_item, descriptionList);
                descriptionsAdapter_.setDropDownViewResource(R.layout.spinner_dropdown_item);

                // "Alle" takes index 0 of the spinner only. SpinnerViewHolder turns index 0 back
                // into an empty string, which makeJsonWhereClause then drops.
                if (viewType == FilterListAdapter.VIEWTYPE_SPINNER)
                    descriptionsAdapter_.insert("Alle", 0);
            }
        }
    }

    /**
     * The result has to be set before super.onBackPressed finishes the activity.
     * deviationIdFilter_ is the value of the deviation-id row, 0 without one.
     */
    @Override
    public void onBackPressed() {
        // If building the JSON throws, jsonArray stays null, no JSON key is returned and
        // whereClause stays empty. If only makeWhereClause throws, the JSON is still returned with
        // an empty where clause.
        String whereClause = "";
        JSONArray jsonArray = null;
        try {
            jsonArray = makeJsonWhereClause();
            whereClause = makeWhereClause(jsonArray);
        } catch (JSONException | NumberFormatException exception) {
            exception.printStackTrace();
        }

        // Return selected filters
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        if (jsonArray != null)
            bundle.putString("jsonWhereClause", jsonArray.toString());
        bundle.putString("whereClause", whereClause);
        bundle.putInt("deviationIdFilter", deviationIdFilter_);
        intent.putExtras(bundle);

        setResult(Activity.RESULT_OK, intent);

        super.onBackPressed();
    }

    /**
     * Make sql where clause from filters
     *
     * @param jsonArray Array of filters
     * @return Where clause
     */
    private String makeWhereClause(JSONArray jsonArray) throws JSONException {
        // Each condition starts with a space, and every one after the first is preceded by " AND",
        // so the result begins with a space. Example: Id row 12, then description "pipe" in a
        // free-text mode, gives " f.id=12 AND f.description LIKE '%pipe%'".
        String whereClause = "";
        // Reset first, so that without a deviation entry the result carries 0 rather than the
        // value that came in with the intent.
        deviationIdFilter_ = 0;

        for (int ii = 0; ii < jsonArray.length(); ii++) {
            JSONObject jsonObject = jsonArray.getJSONObject(ii);
            int id = jsonObject.getInt("id");
            String name = jsonObject.getString("name");

            switch (id) {
                case FEATUREID_FILTER:
                    whereClause = String.format(Locale.US, "%s%s f.id=%d", whereClause, whereClause.isEmpty() ? "" : " AND", jsonObject.getInt("value"));
                    break;
                case DEVIATIONID_FILTER:
                    // Not part of the where clause
                    deviationIdFilter_ = jsonObject.getInt("value");
                    break;
                // makeJsonWhereClause puts this entry first whenever the switch is on.
                case GPS_FILTER:
                    // Not part of the where clause: the list searches by distance
                    break;
                case FROMDATE_FILTER:
                    // The value is the from-date spinner position. Positions 1 to 5 step back one
                    // day, one week, one month, six months or one year from now; any other
                    // positive position compares against the current time.
                    int monthCount = jsonObject.getInt("value");
                    if (monthCount > 0) {
                        Calendar date = Calendar.getInstance();
                        switch (monthCount) {
                            case 1:
                                date.add(Calendar.DATE, -1);
                                break;
                            case 2:
                                date.add(Calendar.WEEK_OF_YEAR, -1);
                                break;
                            case 3:
                                date.add(Calendar.MONTH, -1);
                                break;
                            case 4:
                                date.add(Calendar.MONTH, -6);
                                break;
                            case 5:
                                date.add(Calendar.YEAR, -1);
                                break;
                        }
                        whereClause = String.format(Locale.US, "%s%s f.startdate>%d", whereClause, whereClause.isEmpty() ? "" : " AND", DateTimeHelper.getDate(date));
                    }
                    break;
                case DESCRIPTION_FILTER:
                    String description = jsonObject.getString("value");
                    // An empty description adds nothing; makeJsonWhereClause already drops empty
                    // strings, so this mainly guards JSON coming from elsewhere.
                    if (!description.isEmpty()) {
                        String featureTypeKey = String.format(Locale.US, "featuretype_%d_%d_%d", registrationtype_.featureTypeId,
                                registrationtype_.registrationTypeId, registrationtype_.registrationTypeValue);

                        String configuredDescriptionFilterMode = projectManager_.getConfigurationValue(featureTypeKey,
                                "descriptionFilterMode", projectManager_.getConfigurationValue(featureTypeKey, "descriptionMode", ""));
                        // "select" mode requires an exact match and other modes a contained
                        // substring. Single quotes are doubled in both cases, so "it's" becomes
                        // "it''s"; "%%" in the format produces a literal percent sign.
                        if (configuredDescriptionFilterMode.compareTo("select") == 0)
                            whereClause = String.format(Locale.US, "%s%s f.description='%s'", whereClause, whereClause.isEmpty() ? "" : " AND", description.replace("'", "''"));
                        else
                            whereClause = String.format(Locale.US, "%s%s f.description LIKE '%%%s%%'", whereClause, whereClause.isEmpty() ? "" : " AND", description.replace("'", "''"));
                    }
                    break;
                // Each attribute by its kind: ids of lists, features, dates and times equal the
                // chosen value (0 = none), string lists and feature lists their text, numbers the
                // number, and texts contain the text (blank = none).
                default:
                    // Ids missing from filterMap_ resolve to the placeholder, whose data is null,
                    // so such entries add nothing.
                    AttributeTypeConfiguration config = filterAdapter_.getItem(filterMap_.get(id)).getData();
                    if (config == null)
                        break;
                    // Trimmed text is used for numbers and free text; the id and date kinds read
                    // the value again as a number.
                    String value = jsonObject.getString("value").trim();
                    String condition = null;
                    switch (config.attributetype) {
                        case VALUELIST_INT_T:
                        case FEATURELIST_INT_T:
                        case DATE_T:
                        case TIME_T:
                        case DATETIME_T:
                        case TIMESTAMP_T:
                            // Zero means nothing was chosen, because getIntValue and getLongValue
                            // both return 0 when unset.
                            if (jsonObject.getLong("value") != 0)
                                condition = String.format(Locale.US, "=%d", jsonObject.getLong("value"));
                            break;
                        case VALUELIST_STRING_T:
                            if (jsonObject.getInt("value") != 0)
                                condition = String.format("='%s'", registrationmanager_.getListValue(config.listid, jsonObject.getInt("value"), '\\', true).replace("'", "''"));
                            break;
                        case FEATURELIST_STRING_T:
                            if (jsonObject.getInt("value") != 0)
                                condition = String.format("='%s'", sima24Manager_.getDescription(Math.abs(config.listid) > 10000 ? Math.abs(config.listid) % 10000 : config.listid, jsonObject.getInt("value")).replace("'", "''"));
                            break;
                        case INT_T:
                        case DOUBLE_T:
                            if (!value.isEmpty())
                                condition = "=" + Double.valueOf(value);
                            break;
                        default:
                            if (!value.isEmpty())
                                condition = String.format(" LIKE '%%%s%%'", value.replace("'", "''"));
                            break;
                    }
                    if (condition != null)
                        whereClause = String.format(Locale.US, "%s%s f.at%d%s", whereClause, whereClause.isEmpty() ? "" : " AND", id, condition);
                    break;
            }
        }

        return whereClause;
    }

    /**
     * Convert array of filter items to JSON.
     * JSON object with filters and temporal extent.
     *
     * @return Array in JSON
     * @throws JSONException
     */
    private JSONArray makeJsonWhereClause() throws JSONException {
        // Entries are written in the order GPS, from-date, then rows, which is also the order
        // makeWhereClause joins them.
        JSONArray jsonArray = new JSONArray();

        if (gpsSwitch_.isChecked()) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", GPS_FILTER);
            jsonObject.put("name", "gps");
            // The selected distance string is stored as an integer, and parseJsonData selects the
            // spinner item with the same number.
            jsonObject.put("value", Integer.valueOf((String) searchDistance_.getSelectedItem()));
            jsonArray.put(jsonObject);
        }

        // Position 0 means no from-date limit, and no entry is written for it.
        if (fromdate_.getSelectedItemPosition() != 0) {
            int value = fromdate_.getSelectedItemPosition();
            if (value > 0) {
                JSONObject item = new JSONObject();
                item.put("id", FROMDATE_FILTER);
                item.put("name", "fromdate");
                item.put("value", value);
                jsonArray.put(item);
            }
        }

        // Rows with id 0 (still unchosen) are left out, as are text rows whose text is empty; an
        // integer 0 is still written and skipped later by makeWhereClause.
        for (int ii = 0; ii < filters_.size(); ii++) {
            // Not empty item
            if (filters_.get(ii).getId() != 0) {
                FilterItem entry = filters_.get(ii);
                // Skip empty strings
                if (entry.getValuetype() == FilterItem.valuetype_t.STRING_T
                        && entry.getStringValue().isEmpty())
                    continue;

                // Store filter and optionally associated value
                JSONObject item = new JSONObject();
                item.put("id", entry.getId());
                item.put("name", entry.getName());
                if (entry.getValuetype() == FilterItem.valuetype_t.STRING_T)
                    item.put("value", entry.getStringValue());
                else if (entry.getValuetype() == FilterItem.valuetype_t.INT_T)
                    item.put("value", entry.getIntValue());
                else if (entry.getValuetype() == FilterItem.valuetype_t.LONG_T)
                    item.put("value", entry.getLongValue());
                else
                    // Empty filter value
                    item.put("value", "");
                jsonArray.put(item);
            }
        }

        return jsonArray;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The value-list activity returns the chosen id under "valueid"; a missing extra becomes
        // 0, which later counts as no value.
        if (requestCode == DIALOG_VALUELIST && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                int valueId = data.getIntExtra("valueid", 0);

                filters_.get(activeFilterItemIndex_).setIntValue(valueId);
                filterListAdapter_.notifyItemChanged(activeFilterItemIndex_);
            }
        }
    }

    @Override
    public void onDialogClick(int requestCode, int which, Bundle bundle) {
        // The chosen feature id comes back in the bundle only for the positive button; other
        // buttons leave the row unchanged.
        if (requestCode == DIALOG_FEATURELIST && which == Dialog.BUTTON_POSITIVE) {
            if (bundle != null) {
                int featureId = bundle.getInt("featureid");

                filters_.get(activeFilterItemIndex_).setIntValue(featureId);
                filterListAdapter_.notifyItemChanged(activeFilterItemIndex_);
            }
        }
    }

    /* DateTimeDialog.OnDialogClickListener */
    @Override
    public void onSetDateTime(int requestCode, long datetime) {
        // Stored as LONG_T, so makeJsonWhereClause writes it as a long and showDateTimeDialog
        // reopens at it.
        filters_.get(activeFilterItemIndex_).setLongValue(datetime);
        filterListAdapter_.notifyItemChanged(activeFilterItemIndex_);
    }

    /* DatePickerFragment.OnDialogClickListener */
    @Override
    public void onSetDate(int requestCode, int year, int month, int day) {
        // Packs the date as year*10000 + month*100 + day, the same layout showDateDialog unpacks.
        filters_.get(activeFilterItemIndex_).setIntValue(year * 10000 + month * 100 + day);
        filterListAdapter_.notifyItemChanged(activeFilterItemIndex_);
    }

    /* TimePickerFragment.OnDialogClickListener */
    @Override
    public void onSetTime(int requestCode, int hour, int minute) {
        // Packs the time the same way with seconds fixed at 00, so 14:05 becomes 140500.
        filters_.get(activeFilterItemIndex_).setIntValue(hour * 10000 + minute * 100);
        filterListAdapter_.notifyItemChanged(activeFilterItemIndex_);
    }

    /**
     * Opens at most one feature list at a time. If a fragment with the tag already exists, nothing
     * happens and activeFilterItemIndex_ keeps its old value.
     */
    void showFeatureList(AttributeTypeConfiguration config, int activeFilterItemIndex) {
        if (getSupportFragmentManager().findFragmentByTag(FeatureAlertDialogFragment.TAG) == null) {
            activeFilterItemIndex_ = activeFilterItemIndex;

            FeatureAlertDialogFragment fragment = FeatureAlertDialogFragment.newInstance(DIALOG_FEATURELIST);
            fragment.setTitle(config.legend);
            // Feature type id is kept in the lower four digits of large list ids
            int featureTypeId = Math.abs(config.listid) > 10000 ? Math.abs(config.listid) % 10000 : config.listid;
            fragment.setFeatureTypeId(featureTypeId, featureTypeId == 2 ? 51 : 0, config.listid / 10000);
            // Filtering only picks existing features, so the dialog's add button is hidden.
            fragment.setHideAddButton(true);
            fragment.show(getSupportFragmentManager());
        }
    }

    private void showDateTimeDialog(AttributeTypeConfiguration config, FilterItem item) {
        // Opens at the stored value, or at the current date and time when the row has none.
        long datetime = item.getLongValue() != 0L ? item.getLongValue() : DateTimeHelper.getDateTime(Calendar.getInstance());
        DateTimeDialog.newInstance(DIALOG_DATETIME, config.legend, datetime).show(getSupportFragmentManager());
    }

    private void showDateDialog(AttributeTypeConfiguration config, FilterItem item) {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // Calendar months start at 0, so one is added to match the packed form.
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        try {
            int value;
            // Text attributes hold the packed number as a string. An empty or non-numeric string
            // throws and an unset 0 is skipped, which keeps today's date.
            if (registrationmanager_.isTextValueAttribute(config.attributeTypeId))
                value = Integer.parseInt(item.getStringValue());
            else
                value = item.getIntValue();
            if (value != 0) {
                // Unpacks year*10000 + month*100 + day by integer division and remainder.
                year = value / 10000;
                month = value / 100 % 100;
                day = value % 100;
            }
        } catch (NumberFormatException exception) {
            // Keep today's date
        }
        DatePickerFragment.newInstance(DIALOG_DATE, config.legend, year, month, day).show(getSupportFragmentManager());
    }

    private void showTimeDialog(AttributeTypeConfiguration config, FilterItem item) {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        try {
            int value;
            if (registrationmanager_.isTextValueAttribute(config.attributeTypeId))
                value = Integer.parseInt(item.getStringValue());
            else
                value = item.getIntValue();
            if (value != 0) {
                // Unpacks hour*10000 + minute*100, so 140500 gives hour 14 and minute 5.
                hour = value / 10000;
                minute = value / 100 % 100;
            }
        } catch (NumberFormatException exception) {
            // Keep current time
        }
        TimePickerFragment.newInstance(DIALOG_TIME, config.legend, hour, minute).show(getSupportFragmentManager());
    }

    /**
     * The current value id is passed along with the list id and legend. The result returns through
     * onActivityResult under DIALOG_VALUELIST and goes to activeFilterItemIndex_, which the button
     * click set beforehand.
     */
    private void showValueList(AttributeTypeConfiguration config, FilterItem item) {
        Bundle bundle = new Bundle();
        bundle.putInt("attributetypeid", config.attributeTypeId);
        bundle.putInt("listid", config.listid);
        bundle.putInt("valueid", item.getIntValue());
        bundle.putString("legend", config.legend);

        Intent intent = new Intent(this, RegistrationValueDialog.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, DIALOG_VALUELIST);
    }

    protected void onFilterSelected(AdapterView<?> parent, int position, FilterListAdapter.ViewHolder holder) {
        AttributeTypeSpinnerValue value = (AttributeTypeSpinnerValue) parent.getItemAtPosition(position);
        // Acts only when the chosen filter differs from the row's, so a re-report of the current
        // filter while binding changes nothing.
        if (holder.item_.getId() != value.getId()) {
            holder.item_.setId(value.getId());
            holder.item_.setName(value.getText());
            // The old value may not fit the new filter's kind, so it is cleared. notifyItemChanged
            // rebinds the row, possibly with a different view type.
            holder.item_.clearValue();
            filterListAdapter_.notifyItemChanged(holder.getLayoutPosition());

            // Keep an empty row last in the list
            if (filters_.size() == 0 || filters_.get(filters_.size() - 1).getId() != 0) {
                addEmptyRow();
                filterListAdapter_.notifyItemInserted(filters_.size() - 1);
            }

            if (value.getData() != null) {
                AttributeTypeConfiguration config = value.getData();
                // Integer feature lists open their picker immediately; other kinds wait until the
                // user presses the row's button.
                if (config.attributetype == RegistrationAttribute.attributetype_t.FEATURELIST_INT_T)
                    showFeatureList(config, holder.getAdapterPosition());
            }
        }
    }

    /**
     * Filter spinner entry carrying the view type used for its rows and the attribute
     * configuration. The configuration is null for the placeholder, Id, description and deviation
     * entries.
     */
    class AttributeTypeSpinnerValue extends SpinnerValue {
        private int viewType_;
        private AttributeTypeConfiguration attributeTypeConfiguration_;

        AttributeTypeSpinnerValue(int id, String text, int viewType, AttributeTypeConfiguration attribute) {
            super(id, text);

            viewType_ = viewType;

            attributeTypeConfiguration_ = attribute;
        }

        public int getViewType() {
            return viewType_;
        }

        public AttributeTypeConfiguration getData() {
            return attributeTypeConfiguration_;
        }
    }

    /**
     * id/text pair; toString returns the text, which is what ArrayAdapter shows.
     */
    class SpinnerValue {
        private String text_;
        private int id_;

        SpinnerValue(int id, String text) {
            text_ = text;
            id_ = id;
        }

        public int getId() {
            return id_;
        }

        public String getText() {
            return text_;
        }

        @Override
        public String toString() {
            return text_;
        }
    }

    /**
     * One filter row: the filter id (0 while none is chosen), its display name, and a value whose
     * kind is tracked in valuetype_.
     */
    public static class FilterItem implements Parcelable {
        public static final Creator<FilterItem> CREATOR = new Creator<FilterItem>() {
            public FilterItem createFromParcel(Parcel in) {
                return new FilterItem(in);
            }

            public FilterItem[] newArray(int size) {
                return new FilterItem[size];
            }
        };
        private int id_;
        private String name_;
        /**
         * Stays UNKNOWN_T until a setter runs, and clearValue returns it to UNKNOWN_T.
         */
        private valuetype_t valuetype_ = valuetype_t.UNKNOWN_T;
        private Object value_;

        public FilterItem() {
        }

        public FilterItem(int id, String name, Object value) {
            setId(id);
            setName(name);

            // Values from JSON arrive as Integer, Long or String. Any other type, such as Double
            // or null, leaves the row with no value and UNKNOWN_T.
            if (value instanceof String)
                setStringValue((String) value);
            else if (value instanceof Integer)
                setIntValue((Integer) value);
            else if (value instanceof Long)
                setLongValue((Long) value);
        }

        private FilterItem(Parcel in) {
            readFromParcel(in);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields are written as id, name, enum ordinal, then the value only for typed kinds.
            // readFromParcel must read in this exact order, and the ordinal ties saved data to the
            // enum's declaration order.
            dest.writeInt(id_);
            dest.writeString(name_);
            dest.writeInt(valuetype_.ordinal());
            if (valuetype_ == valuetype_t.STRING_T)
                dest.writeString((String) value_);
            else if (valuetype_ == valuetype_t.INT_T)
                dest.writeInt((Integer) value_);
            else if (valuetype_ == valuetype_t.LONG_T)
                dest.writeLong((Long) value_);
        }

        public void readFromParcel(Parcel in) {
            id_ = in.readInt();
            name_ = in.readString();
            valuetype_ = valuetype_t.values()[in.readInt()];
            if (valuetype_ == valuetype_t.STRING_T)
                value_ = in.readString();
            else if (valuetype_ == valuetype_t.INT_T)
                value_ = in.readInt();
            else if (valuetype_ == valuetype_t.LONG_T)
                value_ = in.readLong();
        }

        void setId(int id) {
            id_ = id;
        }

        int getId() {
            return id_;
        }

        valuetype_t getValuetype() {
            return valuetype_;
        }

        void setName(String name) {
            name_ = name;
        }

        String getName() {
            return name_;
        }

        void setStringValue(String value) {
            value_ = value;
            valuetype_ = valuetype_t.STRING_T;
        }

        String getStringValue() {
            // Returns "" for any non-string value, so callers can call isEmpty without a null
            // check.
            return (value_ instanceof String) ? (String) value_ : "";
        }

        void setIntValue(int value) {
            value_ = value;
            valuetype_ = valuetype_t.INT_T;
        }

        int getIntValue() {
            // Returns 0 whenever the value is not an Integer, including when a Long is stored.
            return (value_ != null && value_ instanceof Integer ? (Integer) value_ : 0);
        }

        void setLongValue(long value) {
            value_ = value;
            valuetype_ = valuetype_t.LONG_T;
        }

        long getLongValue() {
            // Returns 0 whenever the value is not a Long, such as for packed dates stored as int.
            return (value_ != null && value_ instanceof Long ? (Long) value_ : 0);
        }

        private void clearValue() {
            value_ = null;
            valuetype_ = valuetype_t.UNKNOWN_T;
        }

        /* Known data types filter might return. Long is used for date-time values */
        public enum valuetype_t {
            /**
             * The enum order is written into parcels as an ordinal, so reordering these constants
             * changes how saved rows are read back.
             */
            UNKNOWN_T, INT_T, LONG_T, STRING_T
        }
    }

    /**
     * Shows filters_ using the activity's fields directly. Each row's view type comes from its
     * filter's entry in filterAdapter_, and each holder writes edits straight into its FilterItem.
     */
    public class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.ViewHolder> {
        /**
         * These values match the view types passed when filterAdapter_ entries are built in
         * buildFilterAdapter and setupDescription.
         */
        public static final int VIEWTYPE_EMPTY = 0;
        public static final int VIEWTYPE_TEXT = 1;
        public static final int VIEWTYPE_SPINNER = 2;
        public static final int VIEWTYPE_BUTTON = 3;
        public static final int VIEWTYPE_TEXT_AUTOCOMPLETE = 4;
        private final ArrayList<FilterItem> items_;

        public FilterListAdapter(ArrayList<FilterItem> items) {
            items_ = items;
        }

        protected AttributeTypeConfiguration getAttributeTypeConfiguration(FilterItem item) {
            // Unknown ids resolve to the placeholder entry, whose configuration is null.
            AttributeTypeSpinnerValue value = filterAdapter_.getItem(filterMap_.get(item.getId()));
            return value != null ? value.getData() : null;
        }

        @Override
        public int getItemViewType(int position) {
            FilterItem entry = items_.get(position);

            // An unset or unknown id maps to index 0, the placeholder, whose view type is
            // VIEWTYPE_EMPTY.
            AttributeTypeSpinnerValue value = filterAdapter_.getItem(filterMap_.get(entry.getId()));

            return value != null ? value.getViewType() : super.getItemViewType(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case VIEWTYPE_EMPTY:
                    return new ViewHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.filteritem, parent, false));
                case VIEWTYPE_TEXT:
                    return new TextViewHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.filteritem_text, parent, false));
                case VIEWTYPE_SPINNER:
                    return new SpinnerViewHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.filteritem_spinner, parent, false));
                case VIEWTYPE_BUTTON:
                    return new ButtonViewHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.filteritem_button, parent, false));
                case VIEWTYPE_TEXT_AUTOCOMPLETE:
                    return new TextAutocompleteViewHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.filteritem_text_autocomplete, parent, false));
                default:
                    // Unknown view types fall back to the plain row with only the filter spinner.
                    return new ViewHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.filteritem, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.bindViewHolder(position);
        }

        @Override
        public int getItemCount() {
            return items_.size();
        }

        /**
         * Base row holding the filter spinner; subclasses add the value widget and extend
         * bindViewHolder.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final ViewGroup view_;
            public final Spinner filter_;
            public FilterItem item_;

            public ViewHolder(ViewGroup view) {
                super(view);

                view_ = view;
                filter_ = (Spinner) view.findViewById(R.id.filter);
            }

            protected void bindViewHolder(final int position) {
                // item_ is replaced on each bind, so listeners that read item_ write into
                // whichever row is currently bound.
                item_ = items_.get(position);

                // Initialize spinner
                filter_.setAdapter(filterAdapter_);

                int index = filterMap_.get(item_.getId());
                // The bounds check keeps the spinner's current selection if the mapped index does
                // not fit the adapter.
                if (index >= 0 && index < filter_.getAdapter().getCount())
                    filter_.setSelection(index);
                // Attached after the selection is set; onFilterSelected's id comparison makes a
                // report of the row's current filter harmless.
                filter_.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        onFilterSelected(parent, position, ViewHolder.this);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }
        }

        /**
         * Free-text value row used for the Id, deviation and text-like attributes.
         */
        public class TextViewHolder extends ViewHolder {
            public final EditText value_;

            public TextViewHolder(ViewGroup view) {
                super(view);

                value_ = (EditText) view.findViewById(R.id.value);
            }

            @Override
            protected void bindViewHolder(final int position) {
                super.bindViewHolder(position);

                value_.setText(item_.getStringValue());
                value_.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Every edit stores the full text as STRING_T; makeJsonWhereClause drops
                        // the row if the text ends up empty.
                        item_.setStringValue(editable.toString());
                    }
                });
            }
        }

        /**
         * Free-text description row that offers descriptionsAdapter_ as suggestions; with a null
         * adapter no suggestions appear.
         */
        public class TextAutocompleteViewHolder extends ViewHolder {
            public final AutoCompleteTextView value_;

            public TextAutocompleteViewHolder(ViewGroup view) {
                super(view);

                value_ = (AutoCompleteTextView) view.findViewById(R.id.value);
            }

            @Override
            protected void bindViewHolder(final int position) {
                super.bindViewHolder(position);

                value_.setText(item_.getStringValue());
                value_.setAdapter(descriptionsAdapter_);
                value_.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        item_.setStringValue(editable.toString());
                    }
                });
            }
        }

        /**
         * Row whose value is picked from a spinner: either known descriptions or the entries of a
         * one-level value list.
         */
        public class SpinnerViewHolder extends ViewHolder {
            public final Spinner value_;

            public SpinnerViewHolder(ViewGroup view) {
                super(view);

                value_ = (Spinner) view.findViewById(R.id.value);
            }

            @Override
            protected void bindViewHolder(final int position) {
                super.bindViewHolder(position);

                // Reads the filter chosen in the spinner that super.bindViewHolder has just set
                // up.
                final AttributeTypeSpinnerValue filterSpinnerValue = (AttributeTypeSpinnerValue)
                        filter_.getItemAtPosition(filter_.getSelectedItemPosition());

                int selection = 0;
                SpinnerAdapter adapter = null;
                if (filterSpinnerValue.getId() == DESCRIPTION_FILTER) {
                    adapter = descriptionsAdapter_;

                    // Selects the description equal to the stored text; when none matches, the
                    // selection stays at 0 ("Alle" in select mode).
                    for (int ii = 0; ii < adapter.getCount(); ii++) {
                        if (((String) adapter.getItem(ii)).contentEquals(item_.getStringValue())) {
                            selection = ii;
                            break;
                        }
                    }
                } else {
                    AttributeTypeConfiguration config = filterSpinnerValue.getData();
                    if (config != null) {
                        if (config.attributetype == RegistrationAttribute.attributetype_t.VALUELIST_INT_T
                                || config.attributetype == RegistrationAttribute.attributetype_t.VALUELIST_STRING_T) {

                            // Traverse to top in value tree
                            int listValueId = item_.getIntValue();
                            // The first entry of the branch for the stored id is looked up among
                            // the spinner items to find the selection.
                            ListValue[] parentList = registrationmanager_.getBranch(config.listid, listValueId);
                            int parentId = parentList[0].id;

                            adapter = buildSpinnerAdapter(config);

                            for (int ii = 0; ii < adapter.getCount(); ii++) {
                                if (((SpinnerValue) adapter.getItem(ii)).getId() == parentId) {
                                    selection = ii;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (adapter != null)
                    value_.setAdapter(adapter);
                value_.setPrompt(registrationtype_.registrationTypeName);
                value_.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (filterSpinnerValue.getId() == DESCRIPTION_FILTER)
                            item_.setStringValue(position > 0 ? (String) value_.getItemAtPosition(position) : "");
                        else
                            item_.setIntValue(((SpinnerValue) value_.getItemAtPosition(position)).getId());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // Applied after the listener is attached; the false argument only turns off the
                // selection animation.
                value_.setSelection(selection, false);
            }
        }

        /**
         * Row whose value is chosen through a dialog or the value-list activity and shown as a
         * button label.
         */
        public class ButtonViewHolder extends ViewHolder {
            public final Button value_;

            public ButtonViewHolder(ViewGroup view) {
                super(view);

                value_ = (Button) view.findViewById(R.id.value);
                value_.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dialog results are written to this row
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION)
                            activeFilterItemIndex_ = position;

                        AttributeTypeSpinnerValue filterValue = (AttributeTypeSpinnerValue) filter_.getItemAtPosition(filter_.getSelectedItemPosition());
                        AttributeTypeConfiguration config = filterValue.getData();
                        // Dispatches on attribute kind: feature lists, value lists,
                        // timestamp/datetime, date or time each open their own picker.
                        if (config.attributetype == RegistrationAttribute.attributetype_t.FEATURELIST_INT_T ||
                                config.attributetype == RegistrationAttribute.attributetype_t.FEATURELIST_STRING_T) {
                            showFeatureList(config, getAdapterPosition());
                        } else if (config.attributetype == RegistrationAttribute.attributetype_t.VALUELIST_INT_T ||
                                config.attributetype == RegistrationAttribute.attributetype_t.VALUELIST_STRING_T) {
                            showValueList(config, item_);
                        } else if (config.attributetype == RegistrationAttribute.attributetype_t.TIMESTAMP_T ||
                                config.attributetype == RegistrationAttribute.attributetype_t.DATETIME_T) {
                            showDateTimeDialog(config, item_);
                        } else if (config.attributetype == RegistrationAttribute.attributetype_t.DATE_T) {
                            showDateDialog(config, item_);
                        } else if (config.attributetype == RegistrationAttribute.attributetype_t.TIME_T) {
                            showTimeDialog(config, item_);
                        }
                    }
                });
            }

            @Override
            protected void bindViewHolder(final int position) {
                super.bindViewHolder(position);

                AttributeTypeSpinnerValue filterValue = (AttributeTypeSpinnerValue) filter_.getItemAtPosition(filter_.getSelectedItemPosition());
                AttributeTypeConfiguration config = filterValue.getData();
                // Unset values (INT_T 0, empty STRING_T or UNKNOWN_T) show a prompt made of "Velg"
                // and the lower-cased legend.
                if ((item_.getValuetype() == FilterItem.valuetype_t.INT_T && item_.getIntValue() == 0)
                        || (item_.getValuetype() == FilterItem.valuetype_t.STRING_T && item_.getStringValue().isEmpty())
                        || item_.getValuetype() == FilterItem.valuetype_t.UNKNOWN_T) {
                    value_.setText(String.format("Velg %s", config.legend.toLowerCase(Locale.getDefault())));
                } else if (config.attributetype == RegistrationAttribute.attributetype_t.FEATURELIST_INT_T ||
                        config.attributetype == RegistrationAttribute.attributetype_t.FEATURELIST_STRING_T) {
                    // The feature type id is derived from listid as in showFeatureList, and the
                    // description is looked up under it.
                    int featuretypeId = Math.abs(config.listid) > 10000 ? Math.abs(config.listid) % 10000 : config.listid;
                    String display = sima24Manager_.getDescription(featuretypeId, item_.getIntValue());
                    // When no description exists, the raw id is shown instead, so 42 is displayed
                    // as "#42".
                    value_.setText(display.isEmpty() ? String.format(Locale.getDefault(), "#%d", item_.getIntValue()) : display);
                } else if (config.attributetype == RegistrationAttribute.attributetype_t.VALUELIST_INT_T ||
                        config.attributetype == RegistrationAttribute.attributetype_t.VALUELIST_STRING_T) {
                    String display = registrationmanager_.getListValue(config.listid, item_.getIntValue(), '\\', true);
                    // Value-list rows show the list value's text, or "#id" when that text is
                    // empty.
                    value_.setText(display.isEmpty() ? String.format(Locale.getDefault(), "#%d", item_.getIntValue()) : display);
                } else if (config.attributetype == RegistrationAttribute.attributetype_t.TIMESTAMP_T ||
                        config.attributetype == RegistrationAttribute.attributetype_t.DATETIME_T) {
                    // The date and time kinds format the stored long or packed int through
                    // DateTimeHelper.
                    value_.setText(DateTimeHelper.formatDateTime(item_.getLongValue()));
                } else if (config.attributetype == RegistrationAttribute.attributetype_t.DATE_T) {
                    value_.setText(DateTimeHelper.formatDate(item_.getIntValue()));
                } else if (config.attributetype == RegistrationAttribute.attributetype_t.TIME_T) {
                    value_.setText(DateTimeHelper.formatTime(item_.getIntValue()));
                }
            }
        }
    }
}
