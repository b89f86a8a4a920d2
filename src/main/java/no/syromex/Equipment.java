/*
 * Shows a paged, filterable list of features for one chosen registration type, and lets the user
 * open, create, copy or delete entries, or pick one in select mode. A single loader runs
 * loadFeatures to build a FeatureQuery from the active type, the filter clauses and the optional
 * GPS position; onLoadFinished passes the result to showFeatures, which merges it into
 * EquipmentAdapter. The adapter keeps a window of up to about two pages, with null entries at
 * either end acting as loading rows. When the scroll listener sees one of those rows, it asks for
 * the next or previous page. offset_, loadedOffset_, scroll_ and numVisibleFeatures_ carry the
 * paging state between these steps, and nothing loads until onCreateView has built the view.
 */
package no.syromex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import no.syromex.Utils.Utils;
import no.syromex.core.Feature;
import no.syromex.core.FeatureQuery;
import no.syromex.core.FeatureRequest;
import no.syromex.dialog.MessageDialog;
import no.syromex.feature2.Feature2Dialog;
import no.syromex.feature2.RegistrationAttribute;
import no.syromex.gps.GpsFragment;
import no.syromex.gps.GpsPosition;
import no.syromex.mmm.TrafficSign;
import no.syromex.mmm.TrafficSignDialog;
import no.syromex.mmm.TrafficSignFilter;
import no.syromex.roadref.RoadrefFragment;
import no.syromex.workorder.Workorder;
import no.syromex.workorder.WorkorderActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting activity must implement Callbacks, which onAttach checks. The class serves as loader
 * callback for the feature query, as item-click listener for the list and as GpsFragment's refresh
 * hook.
 */
public class Equipment extends GpsFragment implements
		LoaderManager.LoaderCallbacks<AsyncResult<Feature[]>>, AdapterView.OnItemClickListener, GpsFragment.RefreshListener {
	private Activity activity_;
    private RoadrefManager roadrefManager_;
	private RegistrationManager registrationManager_;
	private ListView equipmentlist_;
	private TextView numobjects_;
	private TextView synctime_;
	/**
	 * This is an index into registrationtypes_, not a type id. Code that reads it first checks it
	 * against the list size, because a restored or default value can point past the end.
	 */
	private int activeRegistrationtype_;
	private EquipmentAdapter adapter_;
	private LicenceManager licenceManager_;
	/**
	 * Holds the configured filter for the active type, with its placeholders already replaced in
	 * setRegistrationType; loadFeatures ANDs it into the where clause.
	 */
	private String predefinedFilter_;
	/**
	 * Centre of the distance query and of the distance column. onLocationChanged updates it only
	 * while gpsmode_ is ON.
	 */
	private Location searchPosition_;
	/**
	 * Starts from RoadrefManager's equipment search distance and is replaced by the value of the
	 * GPS entry when a filter result contains one.
	 */
	private int searchdistance_;
	/**
	 * When a parent type is given, loadFeatures uses this id to show only children of that
	 * feature, and new registrations are linked to it.
	 */
	private int parentFeatureId_;
	/**
	 * When set, the list is fixed to this single type, and onPause does not remember the last used
	 * type.
	 */
	private Registrationtype registrationTypeFilter_;
	private RoadrefFragment.fontsize_t fontsize_ = null;
    /**
     * Under OFF, no position is sent. Under ON, the query uses searchPosition_, the date/time sort
     * order and the loading rows are dropped, and every location update reloads. PAUSE still sends
     * the position but does not reload on location updates.
     */
    private gpsmode_t gpsmode_ = gpsmode_t.OFF;
    private Button filter_;
    /**
     * Captured in onCreateView so the filter button can go back to its normal colour once no
     * filter is active.
     */
    private int defaultButtonTextColor_;
	private Button changeRegistrationType_;
	private Button newRegistration_;
	private FloatingActionButton newRegistrationFab_;
	private List<Registrationtype> registrationtypes_;
	private ProjectManager projectManager_;
	private Sima24Manager sima24Manager_;
	private Registrationtype parentRegistrationType_;
	private View view_;
	private Callbacks listener_;
	private boolean isSelectmode_ = false;
	private boolean showDescriptionHeaderInList_;
	private Feature2Struct.listmode_t showInList_;
	private int attributeTypeInList_;
	private Feature2Struct.datemode_t timestampInList_;

    /**
     * Total number of matches for the current query. It is only recounted on non-scroll loads, so
     * it stays fixed while the user pages.
     */
    private int numFeatures_;
	/**
	 * whereClause_ goes into the query; jsonWhereClause_ is handed back to the filter screen and
	 * scanned for the GPS distance entry.
	 */
	private String whereClause_;
	private String jsonWhereClause_;
	/**
	 * Read from the type configuration and sent to the filter screen as showGpsFilter with the
	 * opposite value.
	 */
	private boolean hideGpsButtons_;
	/**
	 * Position in the full result set of the first real feature in the adapter.
	 */
	private int offset_;
	private int limit_;
	/**
	 * Offset of the last completed load. While a page request is in flight it can differ from
	 * offset_, and the scroll listener uses that difference to avoid asking twice.
	 */
	private int loadedOffset_;
	/**
	 * Records which kind of load is in flight (SCROLL_OFF, SCROLL_FORWARD or SCROLL_BACK).
	 * showFeatures reads it to decide how to merge the results, then resets it.
	 */
	private int scroll_;
	/**
	 * Number of real features in the adapter, counted after the loading rows have been removed and
	 * before they are re-added.
	 */
	private int numVisibleFeatures_;
	/**
	 * Saved scroll position (item index and pixel offset of its top), restored after each merge
	 * and across recreation.
	 */
	private int firstVisibleItem_;
	private int firstVisibleItemOffset_;
	private boolean hideWorkorderButton_;
    private boolean useLargeNewButton_;

	/**
	 * One id is used for every query. Because initLoader returns the loader that is already
	 * running under this id, repeated refresh requests during a query do not start a second one;
	 * onLoadFinished destroys the loader so the next request starts fresh.
	 */
	private final int LOADER_GET_FEATURES = 1;
	private final int SCROLL_OFF = 0;
	private final int SCROLL_FORWARD = 1;
	private final int SCROLL_BACK = 2;
	/**
	 * Request codes for the screens started here; onActivityResult branches on them.
	 */
	private final static int SHOW_FEATURE_RESULT = Utils.getNextInt();
	private final static int NEW_FEATURE_RESULT = Utils.getNextInt();
	private final static int FILTER_RESULT = Utils.getNextInt();
	/**
	 * Attribute type numbers used to build the default sort for feature type 2, giving "f.at11
	 * DESC, f.at12 DESC".
	 */
	private final int ATTRIBUTETYPE_DATE = 11;
	private final int ATTRIBUTETYPE_TIME = 12;

	protected enum gpsmode_t {
		OFF,
		ON,
		PAUSE
	}

    /**
     * Creates the managers and reads the large-button preference before onCreateView, which needs
     * useLargeNewButton_ to choose between the bottom button bar and the floating button.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		projectManager_ = new ProjectManager(super.getActivity());
		sima24Manager_ = new Sima24Manager();
        roadrefManager_ = RoadrefManager.getInstance();
		registrationManager_ = new RegistrationManager();
		licenceManager_ = new LicenceManager(getActivity());
        searchdistance_ = roadrefManager_.getSearchDistanceEquipment();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        useLargeNewButton_ = sharedPref.getBoolean("use_large_buttons", false);
    }

    /**
     * Only re-attaches this fragment as callback to a loader that already exists under the id, so
     * that a query still running can deliver here. It never starts a query itself.
     */
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LoaderManager loaderManager = getLoaderManager();
		Loader<AsyncResult<Feature[]>> loader = loaderManager.getLoader(LOADER_GET_FEATURES);
		if(loader != null) {
			loaderManager.initLoader(LOADER_GET_FEATURES, null, this);
		}
	}

    /**
     * Builds the list and its controls, decides the set of registration types, restores saved
     * paging state and starts the first load. The arguments may fix the type to one filter type
     * and may give a parent type and parent feature id, select mode and hideWorkorderButton.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is built; view_ then stays null and refreshFeatures does
		// nothing.
		if (container == null) {
			return null;
		}

		activity_ = super.getActivity();
        view_ = inflater.inflate(R.layout.equipment, container, false);
		equipmentlist_ = (ListView)view_.findViewById(android.R.id.list);
       	changeRegistrationType_ = (Button)view_.findViewById(R.id.registrationtype);
       	newRegistration_ = (Button)view_.findViewById(R.id.new_registration);
        newRegistrationFab_ = (FloatingActionButton) view_.findViewById(R.id.new_registration_fab);
        filter_= (Button)view_.findViewById(R.id.filter);
        numobjects_ = (TextView)view_.findViewById(R.id.numobjects);
        synctime_ = (TextView)view_.findViewById(R.id.synctime);
        defaultButtonTextColor_ = filter_.getTextColors().getDefaultColor();

        // Exactly one of the two "new" controls is shown, chosen by the large-button preference.
        if(useLargeNewButton_) {
            newRegistrationFab_.setVisibility(View.GONE);
            view_.findViewById(R.id.bottom_buttons).setVisibility(View.VISIBLE);
        } else {
            view_.findViewById(R.id.bottom_buttons).setVisibility(View.GONE);
            newRegistrationFab_.setVisibility(View.VISIBLE);
        }

        equipmentlist_.setOnScrollListener(scrollListener_);
		changeRegistrationType_.setOnClickListener(changeRegistrationTypeListener_);
		newRegistration_.setOnClickListener(newRegistrationListener_);
        newRegistrationFab_.setOnClickListener(newRegistrationListener_);
		filter_.setOnClickListener(filterListener_);

        // A whole Registrationtype under "registrationTypeFilter" takes priority. A non-zero
        // "featureTypeFilter" instead builds a bare type in which only featureTypeId is set.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("registrationTypeFilter"))
                registrationTypeFilter_ = bundle.getParcelable("registrationTypeFilter");
            else {
                int featureTypeId=bundle.getInt("featureTypeFilter",0);
                if (featureTypeId != 0) {
                    registrationTypeFilter_ = new Registrationtype();
                    registrationTypeFilter_.featureTypeId = featureTypeId;
                }
            }
            parentRegistrationType_ = bundle.getParcelable("parentRegistrationType");
            parentFeatureId_ = bundle.getInt("parentFeatureId");
            isSelectmode_ = bundle.getBoolean("selectmode");
            hideWorkorderButton_ = bundle.getBoolean("hideWorkorderButton");
        }

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity_);
        // The stored string must be the name of a fontsize_t constant, because Enum.valueOf throws
        // for any other text.
        fontsize_ = RoadrefFragment.fontsize_t.valueOf(sharedPref.getString("fontsize", RoadrefFragment.fontsize_t.NORMAL.name()));

		// Paging always starts on the first page of 25; saved state below may move offset_.
		offset_ = 0;
        limit_ = 25;
		loadedOffset_ = 0;
		scroll_ = SCROLL_OFF;
        int registrationTypePosition = 0;
        List<Feature> features = new ArrayList<Feature>();

        // A restored adapter list includes the null loading rows as they were when saved.
        if(savedInstanceState != null) {
			whereClause_ = savedInstanceState.getString("whereClause");
			jsonWhereClause_ = savedInstanceState.getString("jsonWhereClause");
			offset_ = savedInstanceState.getInt("offset", offset_);
			numVisibleFeatures_ = savedInstanceState.getInt("numVisibleFeatures");
			firstVisibleItem_ = savedInstanceState.getInt("firstVisibleItem");
			firstVisibleItemOffset_ = savedInstanceState.getInt("firstVisibleItemOffset");
			gpsmode_ = (gpsmode_t)savedInstanceState.getSerializable("gpsmode");
            registrationTypePosition = savedInstanceState.getInt("activeRegistrationtype");
            if(savedInstanceState.containsKey("features"))
                features = savedInstanceState.getParcelableArrayList("features");
            if(savedInstanceState.containsKey("registrationtypes"))
				registrationtypes_ = savedInstanceState.getParcelableArrayList("registrationtypes");
 		}
		
		// Sources in order: a restored list, then the single filter type, then a JSON list fetched
		// through sima24Manager_. A JSONException leaves the list null, which disables the new
		// button and hides the type chooser.
		if (registrationtypes_ == null) {
			if (registrationTypeFilter_ != null) {
                registrationtypes_ = new ArrayList<Registrationtype>();
                registrationtypes_.add(registrationTypeFilter_);
            } else {
                String s = sima24Manager_.execute("http://localhost/registrationtypes/?page=equipment", 1, "");
                try {
                    registrationtypes_ = new ArrayList<Registrationtype>(Arrays.asList(Registrationtype.fromJSONArray(s)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // If the remembered name is not found, the position stays at the restored value,
                // or 0.
                if (registrationtypes_ != null) {
                    // Preselect the registration type that was last used
                    String lastAddedRegistrationtypename = sharedPref.getString("equipment_registrationtypename", "");

                    if (!lastAddedRegistrationtypename.equals("")) {
                        for (int i = 0; i < registrationtypes_.size(); ++i) {
                            if (lastAddedRegistrationtypename.equals(registrationtypes_.get(i).registrationTypeName)) {
                                registrationTypePosition = i;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Must run after registrationtypes_ is settled, because it reads the configuration for
        // that index and sets button visibility.
        setRegistrationType(registrationTypePosition);

        if (registrationtypes_ == null || registrationtypes_.size() == 0)
            newRegistration_.setEnabled(false);

		// getParcelableArrayList returns an ArrayList, so the cast holds for both the restored
		// list and the fresh one.
		adapter_ = new EquipmentAdapter(R.layout.tablerow, (ArrayList<Feature>)features);
		equipmentlist_.setAdapter(adapter_);
		equipmentlist_.setOnItemClickListener(this);
		registerForContextMenu(equipmentlist_);
		numobjects_.setText(String.format("0 av 0"));
        // With an empty or null type list, refreshFeatures only updates the sync time and the list
        // stays empty.
        refreshFeatures();

        return view_;
	}

	/**
	 * Remembers the active type's name for the next start, unless the list is fixed to a filter
	 * type. It then stops any running query.
	 */
	@Override
	public void onPause() {
        super.onPause();

		if (registrationTypeFilter_ == null && registrationtypes_ != null && activeRegistrationtype_ < registrationtypes_.size()) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity_);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("equipment_registrationtypename", registrationtypes_.get(activeRegistrationtype_).registrationTypeName);
			editor.apply();
		}

		LoaderManager loaderManager = getLoaderManager();
        Loader<AsyncResult<Feature[]>> loader = loaderManager.getLoader(LOADER_GET_FEATURES);
        if (loader != null) {
            loaderManager.destroyLoader(LOADER_GET_FEATURES);
            // If a page load was cut off, offset_ may already point at a page that was never
            // shown. Rolling it back to loadedOffset_ keeps the saved state in line with the
            // adapter.
            if (scroll_ != SCROLL_OFF) {
                offset_ = loadedOffset_;
                scroll_ = SCROLL_OFF;
            }
        }
    }

	/**
	 * Fails at attach time with a readable message if the activity does not implement Callbacks.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			listener_ = (Callbacks)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass().getName()
					+ " must implement " + getClass().getName() + ".Callbacks");
		}
	}

    /**
     * Saves the paging state, the current GPS mode, the adapter's own list (loading rows included)
     * and the type list, so onCreateView can rebuild the same window without a query.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		outState.putString("whereClause", whereClause_);
		outState.putString("jsonWhereClause", jsonWhereClause_);
        outState.putInt("offset", offset_);
		outState.putInt("numVisibleFeatures", numVisibleFeatures_);
		outState.putInt("firstVisibleItem", firstVisibleItem_);
		outState.putInt("firstVisibleItemOffset", firstVisibleItemOffset_);
        outState.putInt("activeRegistrationtype", activeRegistrationtype_);
		outState.putSerializable("gpsmode", gpsmode_);
        // adapter_ is null if onCreateView never ran, for example with no container.
        if(adapter_ != null)
        	outState.putParcelableArrayList("features", adapter_.getItems());
        if(registrationtypes_ != null) {
			ArrayList<Parcelable> parcels = new ArrayList<Parcelable>();
			parcels.addAll(registrationtypes_);
			outState.putParcelableArrayList("registrationtypes", parcels);
		}
	}

	/**
	 * The header shows the formatted date and time, plus the first registration value or placement
	 * when not empty. All items go in group fragmentid_ so onContextItemSelected can skip menus
	 * from other fragments.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        Feature feature = adapter_.getItem(info.position);
        if (feature instanceof Feature2Struct) {
            Feature2Struct feature2 = (Feature2Struct) feature;
            String title = formatDateTime(feature2.date, feature2.time);
            String descr = feature2.getFirstRegistrationValue();
            if (descr.length() > 0)
                title += " - " + descr;
            menu.setHeaderTitle(title);

            // Copy is offered only for Feature2Struct rows; traffic signs get no copy item.
            menu.add(fragmentid_, R.id.new_registration, 0, "Ny kopi");

			// Delete is offered only for features whose id is negative.
			if (feature2.id < 0) {
				menu.add(fragmentid_, R.id.delete, 0, "Slett");
			}
			LicenceManager l = new LicenceManager(activity_);
			// Select mode offers opening the feature. Otherwise a workorder item appears only when
			// not hidden by the arguments and licence 128 is enabled.
			if (isSelectmode_)
				menu.add(fragmentid_, R.id.equipment, 0, "Vis objekt");
			else if (!hideWorkorderButton_ && l.isEnabled(128))
				menu.add(fragmentid_, R.id.create_workorder, 0, "Opprett arbeidsordre");
        } else if (feature instanceof TrafficSign) {
            TrafficSign traffic = (TrafficSign) feature;
            String title = formatDateTime(traffic.date, traffic.time);
            if (traffic.placing.shortvalue.length() > 0)
                title += " - " + traffic.placing.shortvalue;
            menu.setHeaderTitle(title);

			if (traffic.id < 0) {
				menu.add(fragmentid_, R.id.delete, 0, "Slett");
			}
		}
	}
	
	/**
	 * Android offers a context item selection to each fragment in turn, so returning false for
	 * another group lets the right one handle it.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		if (item.getGroupId() != fragmentid_)
			return false;

		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		final int id = item.getItemId();
		
		if (id == R.id.new_registration) {
            copyRegistration(info.position);
			return true;
		} else if (id == R.id.delete) {
            deleteRegistration(info.position);
			return true;
		} else if (id == R.id.equipment) {
			showFeature(adapter_.getItem(info.position));
			return true;
		} else if (id == R.id.create_workorder) {
			Feature feature = adapter_.getItem(info.position);
			if (feature instanceof Feature2Struct) {
				Intent intent = new Intent(activity_, WorkorderActivity.class);
				intent.putExtra("associated_featureid", (int)feature.id);
				startActivityForResult(intent, 0);
			}
			return true;
		} else 
			return super.onContextItemSelected(item);
	}
	
	/**
	 * Creates a new type-2 registration with the source's registrationTypeValue, then reloads it
	 * and copies over the description, the comment and every attribute. It stamps the copy with
	 * the current GPS position (and the road reference when licence 8 is enabled), saves it and
	 * opens it for editing. Traffic signs are ignored.
	 */
	private void copyRegistration(int position) {
		Feature feature = adapter_.getItem(position);
		if (feature instanceof Feature2Struct) {
            Feature2Struct feature2 = (Feature2Struct) feature;
            Registrationtype type = new Registrationtype();
            type.featureTypeId = 2;
            type.registrationTypeId = 51;
            type.registrationTypeValue = feature2.registrationTypeValue;
            int featureid = sima24Manager_.createRegistration(type);

            feature2 = sima24Manager_.getFeature2(featureid);
            feature2.description = ((Feature2Struct) feature).description;
            feature2.comment = ((Feature2Struct) feature).comment;
			// The copy gets its own list built from new RegistrationAttribute objects, so edits to
			// the copy do not add to or remove from the source's list.
			feature2.attributes = new ArrayList<RegistrationAttribute>();
			for (int i = 0; i < ((Feature2Struct) feature).attributes.size(); ++i) {
				RegistrationAttribute attribute = new RegistrationAttribute(((Feature2Struct) feature).attributes.get(i));
				feature2.attributes.add(i, attribute);
			}

			// Without a current location, the copy keeps whatever position createRegistration gave
			// it.
			if(currentLocation_ != null) {
                feature2.startPosition = roadrefManager_.convertGpsPosition(currentLocation_, numSatellitesInFix_);
                if (licenceManager_.isEnabled(8)) {
                    feature2.startRoadRef = roadrefManager_.convertRoadRef(currentLocation_);
                }
			}
			sima24Manager_.saveFeature2(feature2);
            editFeature(feature2);
		}
	}

	/**
	 * Opens the editor for a feature. For Feature2Struct the type fields are taken from the active
	 * registration type, not from the feature, and NEW_FEATURE_RESULT makes the hosting activity
	 * refresh on return.
	 */
	private void editFeature(Feature feature) {
		if (feature instanceof Feature2Struct) {
            Feature2Struct feature2 = (Feature2Struct) feature;
            Bundle bundle = new Bundle();
			bundle.putInt("featureId", feature2.id);
			bundle.putInt("featureTypeId", registrationtypes_.get(activeRegistrationtype_).featureTypeId);
			bundle.putInt("registrationTypeId", registrationtypes_.get(activeRegistrationtype_).registrationTypeId);
            bundle.putInt("registrationTypeValue", registrationtypes_.get(activeRegistrationtype_).registrationTypeValue);
            bundle.putString("registrationTypeName", registrationtypes_.get(activeRegistrationtype_).registrationTypeName);
            bundle.putParcelable("parentRegistrationType", parentRegistrationType_);
            bundle.putInt("parentFeatureId", parentFeatureId_);
            Intent intent = new Intent(activity_, Feature2Dialog.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, NEW_FEATURE_RESULT);

        } else if (feature instanceof TrafficSign) {
            TrafficSign trafficsign = (TrafficSign) feature;
            Bundle bundle = new Bundle();
            bundle.putInt("featureId", trafficsign.id);
            Intent intent = new Intent(activity_, TrafficSignDialog.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, NEW_FEATURE_RESULT);
        }
    }

    /**
     * Deletes a registration or traffic sign through sima24Manager_, then reloads the list from
     * the current offset.
     */
    private void deleteRegistration(int position) {
		Feature feature = adapter_.getItem(position);

		if (feature instanceof Feature2Struct) {
			sima24Manager_.deleteRegistration((Feature2Struct) feature);
		} else if (feature instanceof TrafficSign) {
			sima24Manager_.deleteTrafficSign((TrafficSign) feature);
		}
		refreshFeatures();
	}
	
	/**
	 * Select mode only: hands the chosen type and id back to the activity that started this
	 * screen, then closes it.
	 */
	private void connectRegistration(int featureTypeId, int featureId) {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putInt("featuertypeid", featureTypeId);
		b.putInt("featureid", featureId);
		intent.putExtras(b);

		activity_.setResult(Activity.RESULT_OK, intent);
		activity_.finish();			
	}
	
	/**
	 * Asks for the next page only when more matches exist than rows and the last row is a loading
	 * placeholder. For example, with limit 25 and 25 rows at offset 0, offset_ stays 0 and the
	 * request fetches offset 25, giving 50 rows. With 50 rows at offset 0, offset_ becomes 25, the
	 * request fetches offset 50 and showFeatures drops the first 25, leaving rows 25..74.
	 */
	protected void onLastListItemDisplayed(int totalItemCount) {
		if (totalItemCount < numFeatures_) {
			if (adapter_.getItem(totalItemCount-1) == null) {
                // offset_ moves only when the window already holds two pages, because only then
                // will showFeatures trim a page from the front.
                if(numVisibleFeatures_ >= 2*limit_)
                    offset_ = offset_ + limit_;
				scroll_ = SCROLL_FORWARD;
				getLoaderManager().initLoader(LOADER_GET_FEATURES, null, this);
			}
		}					
	}
	
	/**
	 * Steps back one page when the first row is a placeholder. For example, with rows 25..74 and
	 * limit 25, offset_ becomes 0, rows 0..24 are fetched, and showFeatures keeps 25..49 and puts
	 * the new page in front. The getCount check keeps getItem(0) off an empty list.
	 */
	protected void onFirstListItemDisplayed(int totalItemCount) {
		if (totalItemCount < numFeatures_) {
			if (adapter_.getCount() > 0 && adapter_.getItem(0) == null) {
				offset_ = offset_ - limit_;
				scroll_ = SCROLL_BACK;
				getLoaderManager().initLoader(LOADER_GET_FEATURES, null, this);
			}
		}					
	}

    /**
     * A cancelled filter screen (null intent) changes nothing. A NEW_FEATURE_RESULT always goes to
     * the hosting activity through Callbacks, whatever the result code; a shown feature triggers a
     * reload only on RESULT_OK.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        boolean filter = false;
		if (requestCode == FILTER_RESULT) {
			if (intent != null) {
				// TrafficSignFilter returns no jsonWhereClause, only whereClause
				String jsonWhereClause = intent.hasExtra("jsonWhereClause") ? intent.getStringExtra("jsonWhereClause") : "[]";
				// GPS mode is recomputed from each filter result: OFF unless the JSON holds the
				// distance entry. A JSON parse error therefore leaves it OFF.
				gpsmode_ = gpsmode_t.OFF;
				try {
					JSONArray arr = new JSONArray(jsonWhereClause);
					// Any JSON entry counts as an active filter for the button colour, even when
					// the where clause is empty.
					filter = arr.length() > 0;
					 for (int i = 0; i < arr.length(); ++i){
						JSONObject obj = arr.getJSONObject(i);
						// Id -5 is the GPS distance filter
						if (obj.getInt("id") == -5) {
							searchdistance_ = obj.getInt("value");
							gpsmode_ = gpsmode_t.ON;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String whereClause = intent.getStringExtra("whereClause");
				// The list reloads from the first page when either clause changed. With GPS on it
				// always reloads, so a new distance or position takes effect even when the clauses
				// are the same.
				if (!jsonWhereClause.equals(jsonWhereClause_) || !whereClause.equals(whereClause_) || gpsmode_ == gpsmode_t.ON) {
					whereClause_ = whereClause;
					jsonWhereClause_ = jsonWhereClause;
					clearList();
					refreshFeatures();
					// The button turns red while a JSON entry or a non-empty where clause is
					// active.
					filter_.setTextColor(filter || whereClause.length() > 0 ? getResources().getColor(R.color.red) : defaultButtonTextColor_);
				}

                
			}
		} else if (requestCode == SHOW_FEATURE_RESULT) {
    	    if (resultCode == Activity.RESULT_OK)
    			refreshFeatures();
        } else if (requestCode == NEW_FEATURE_RESULT) {
			listener_.onRefreshData();
		}
    }
	
	/**
	 * Lets the hosting activity refresh its views after a registration was created or edited.
	 */
	public interface Callbacks {
		public void onRefreshData();
	}
	
	/**
	 * GpsFragment's refresh hook, routed to the same reload as everything else.
	 */
	@Override
	public void refreshData() {
        refreshFeatures();
	}
	
	/**
	 * Reloads the current window. It does not reset offset_; callers that want the first page call
	 * clearList first.
	 */
	public void refreshFeatures() {
        if(view_ == null)
            return;

		// The adapter is reduced to a single null so that one loading row shows until the query
		// returns.
		if(registrationtypes_ != null && activeRegistrationtype_ < registrationtypes_.size()) {
			adapter_.clear();
			adapter_.add(null);
			adapter_.notifyDataSetChanged();
			getLoaderManager().initLoader(LOADER_GET_FEATURES, null, this);
		}

		// Any failure to read the sync time is ignored, leaving the previous text in place.
		try {
			synctime_.setText(projectManager_.getSyncTime());
		}catch (Exception ignored){}
	}

	
	/**
	 * Reloads around the newest position only in ON mode. Updates that arrive during a running
	 * query change searchPosition_ but start no extra query, because initLoader reuses the running
	 * loader.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (gpsmode_ == gpsmode_t.ON) {
			searchPosition_ = currentLocation_;
			getLoaderManager().initLoader(LOADER_GET_FEATURES, null, this);
		}
	}

	/**
	 * Runs inside the loader's worker. It first counts the matches (limit 0) and then fetches one
	 * page, or the whole current window. Conditions are joined with " AND " in this order: user
	 * where clause, parent link, configured filter, the type's own filter, and for type 2 the
	 * registration-type attribute. The call used depends on the feature type, and types other than
	 * 2, 5 and 19 return null.
	 */
	private Feature[] loadFeatures() {
		FeatureQuery query = new FeatureQuery();
		FeatureRequest featurerequest = new FeatureRequest();
		featurerequest.typeId = registrationtypes_.get(activeRegistrationtype_).featureTypeId;
		
		// Type 2 sorts by date and time descending, and type 5 by the four listed columns. In ON
		// mode no sort clause is sent.
		if (gpsmode_ != gpsmode_t.ON) {
			if (featurerequest.typeId == 2) {
				featurerequest.sortClause = String.format(Locale.US, "f.at%d DESC, f.at%d DESC", ATTRIBUTETYPE_DATE, ATTRIBUTETYPE_TIME);
			} else if (featurerequest.typeId == 5) {
				featurerequest.sortClause = "f.at38_40, f.at38_41, f.at38_42, f.at38_43";
			}
		}

        // A forward load fetches the page after the current window start, since
        // onLastListItemDisplayed advanced offset_ by at most one page.
        featurerequest.offset = (scroll_ == SCROLL_FORWARD) ? offset_ + limit_ : offset_;
		
		featurerequest.whereClause = whereClause_ != null ? whereClause_ : "";

        // The parent's list id is registrationTypeValue * 10000 + featureTypeId; for example value
        // 3 and type 2 give 30002. The attribute configured with that list id holds the parent
        // reference. If none matches, attributeType stays 0.
        if (parentRegistrationType_ != null) {
            // Find the attribute that refers to the parent registration type
            int listId = parentRegistrationType_.registrationTypeValue * 10000 + parentRegistrationType_.featureTypeId;
            int attributeType = 0;
            for (AttributeTypeConfiguration attr : registrationManager_.getFeatureTypeConfiguration(registrationtypes_.get(activeRegistrationtype_))) {
                if (attr.listid == listId) {
                    attributeType = attr.attributeTypeId;
                    break;
                }
            }
            // With attribute type 7 and parent feature 123 this yields "f.at7=123".
            String attributeSearchString = String.format(Locale.US, "f.at%d=%d", attributeType, parentFeatureId_);
            if (featurerequest.whereClause.length() > 0)
                featurerequest.whereClause += " AND ";
            featurerequest.whereClause += attributeSearchString;
        }

        // Configured filters are wrapped in parentheses, so an OR inside them cannot widen the AND
        // chain.
        if (predefinedFilter_ != null && predefinedFilter_.length() > 0) {
            if (featurerequest.whereClause.length() > 0)
                featurerequest.whereClause += " AND ";
            featurerequest.whereClause += String.format("(%s)", predefinedFilter_);
        }

        Registrationtype rtype = registrationtypes_.get(activeRegistrationtype_);
        if (rtype.filter != null && rtype.filter.length() > 0)  {
            if (featurerequest.whereClause.length() > 0)
                featurerequest.whereClause += " AND ";
            featurerequest.whereClause += String.format("(%s)", rtype.filter);
        }

		// For type 2 with a positive registrationTypeId, the list is limited to that type's value;
		// id 7 and value 4 give "f.at7=4".
		if (featurerequest.typeId == 2 && rtype.registrationTypeId > 0) {
            if (featurerequest.whereClause.length() > 0)
                featurerequest.whereClause += " AND ";
		    featurerequest.whereClause += String.format(Locale.US, "f.at%d=%d", rtype.registrationTypeId, rtype.registrationTypeValue);
        }

        query.readLists = false;
        query.readBlobs = false;
        // Without a known position, the query is centred on latitude and longitude 0.0.
        if (gpsmode_ != gpsmode_t.OFF) {
            query.latitude = searchPosition_ != null ? searchPosition_.getLatitude() : 0.0;
            query.longitude = searchPosition_ != null ? searchPosition_.getLongitude() : 0.0;
            query.searchDistance = searchdistance_;
        }
        Calendar cal = Calendar.getInstance();
        // Start and end date are both today, encoded as year*10000 + month*100 + day. Calendar
        // months start at 0, hence the +1.
        query.startDate = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
        query.endDate = query.startDate;

        query.featurerequests = new ArrayList<FeatureRequest>();
		query.featurerequests.add(featurerequest);

        // Get number of features
        featurerequest.limit = 0;
        // Counting happens only on non-scroll loads, so the "x-y av n" total and the end-of-list
        // checks stay stable while paging.
        if (scroll_ == SCROLL_OFF) {
			if (featurerequest.typeId == 19) {
				numFeatures_ = sima24Manager_.getWorklistSize(0, 0);
			} else {
				numFeatures_ = sima24Manager_.numFeatures(query);
			}
		}

		// Load features
        featurerequest.limit = scroll_ != SCROLL_OFF || numVisibleFeatures_ < limit_ ? limit_: numVisibleFeatures_;
        // The limit set above is one page when scrolling or when the window is smaller than a
        // page. Otherwise it is the whole current window, so a refresh with 50 rows refetches 50
        // and keeps both pages. Type 19 ignores the request and uses limit_ and offset_ directly.
        if (featurerequest.typeId == 2)
			return sima24Manager_.getRegistrations(query);

		if (featurerequest.typeId == 5)
			return sima24Manager_.getTrafficSigns(query);

		if (featurerequest.typeId == 19)
			return sima24Manager_.getWorklistWithRegistrations(limit_, offset_, Sima24Manager.sortorder_t.STARTTIME);
		
		// Unknown feature types load nothing, and showFeatures then adds no rows.
		return null;
	}
	
	/**
	 * Merges a result into the adapter according to scroll_, re-adds the loading rows, updates the
	 * "x-y av n" label and restores the scroll position. It also sets loadedOffset_ to offset_,
	 * which re-enables the scroll triggers.
	 */
	private void showFeatures(Feature[] features) {
		// A non-scroll load replaces the whole list, including the single loading row from
		// refreshFeatures.
		if (scroll_ == SCROLL_OFF)
			adapter_.clear();
		if (!adapter_.isEmpty() && adapter_.getItem(0) == null)
			adapter_.remove(0);
		if (!adapter_.isEmpty() && adapter_.getItem(adapter_.getCount()-1) == null)
			adapter_.remove(adapter_.getCount()-1);
		// Before a page is added, a window above one page loses the page on the far side: a
		// forward load drops the first limit_ rows, a backward load keeps only the first limit_.
		// This holds the window to about two pages.
		if (adapter_.getCount() > limit_) {
			if (scroll_ == SCROLL_FORWARD)
				adapter_.remove(0, limit_);
			else if (scroll_ == SCROLL_BACK)
				adapter_.remove(limit_, adapter_.getCount());
		}
		// A null result (error-free but unknown type) leaves the trimmed list as it is.
		if (features != null) {
			if (scroll_ == SCROLL_FORWARD || scroll_ == SCROLL_OFF) {
                adapter_.addAll(features);
			} else if (scroll_ == SCROLL_BACK) {
                adapter_.addAll(0, features);
			}
		}
        // Counted before the placeholders go back in, so it covers real features only.
        numVisibleFeatures_ = adapter_.getCount();
		// In ON mode no placeholders are added, so a GPS list shows only the rows of a single
		// load.
		if (gpsmode_ != gpsmode_t.ON) {
			if (features != null) {
                // Null items act as loading placeholders at either end of the list
                if(offset_ > 0)
                    adapter_.add(0, null);
                // A trailing loading row is added only when matches remain beyond the window. With
                // 60 matches, offset 25 and 35 rows, 25 + 35 = 60 is not below 60, so no row is
                // added.
                if(numFeatures_ > offset_ + limit_ && offset_ + numVisibleFeatures_ < numFeatures_)
					adapter_.add(null);
			}
		}
		// The upper bound is capped at the total. With offset 25, 50 rows and 60 matches, the
		// label reads "26-60 av 60".
		if (numFeatures_ > 0) {
            numobjects_.setText(String.format(Locale.US, "%d-%d av %d",
                    numVisibleFeatures_ > 0 ? offset_ + 1 : 0,
                    offset_ + numVisibleFeatures_ > numFeatures_ ? numFeatures_ : offset_ + numVisibleFeatures_,
                    numFeatures_));

        } else {
			numobjects_.setText("0 av 0");
		}
		adapter_.notifyDataSetChanged();
        // The saved index moves by limit_ to follow the rows a forward load trimmed from the front
        // or a backward load inserted there, so the same rows stay on screen.
        if(scroll_ == SCROLL_FORWARD)
            firstVisibleItem_ -= limit_;
        else if(scroll_ == SCROLL_BACK)
            firstVisibleItem_ += limit_;
        // The position is restored only when it lies inside the new list.
        int itemCount = equipmentlist_.getCount();
        if(itemCount > 0 && firstVisibleItem_ < itemCount)
            equipmentlist_.setSelectionFromTop(firstVisibleItem_, firstVisibleItemOffset_);
		loadedOffset_ = offset_;
        scroll_ = SCROLL_OFF;
    }
	
	/**
	 * Resets paging and the saved scroll position to the first page. It leaves the adapter to
	 * refreshFeatures, which callers run next.
	 */
	protected void clearList() {
		offset_ = 0;
		numVisibleFeatures_ = 0;
		firstVisibleItem_ = 0;
		firstVisibleItemOffset_ = 0;
		numobjects_.setText("0 av 0");
	}
	
	/**
	 * In select mode, a placeholder row (null) gives type 0 and is ignored; otherwise the
	 * feature's type and id are returned to the caller. In normal mode the feature is opened, and
	 * showFeature ignores null.
	 */
	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		if (isSelectmode_) {
			Feature feature = adapter_.getItem(position);
			int typeId = feature != null ? feature.getTypeId() : 0;
			if (typeId != 0) {
				connectRegistration(typeId, (int)feature.id);
			}
		} else {
			showFeature(adapter_.getItem(position));
		}
	}

	/**
	 * Opens a feature in AttributesDialog with its type fields and the parent context. A workorder
	 * is shown as its first feature, with the workorder added to the bundle. A workorder without
	 * features opens WorkorderActivity instead. A null feature does nothing.
	 */
	protected void showFeature(Feature feature) {
		if(feature != null) {
            Bundle bundle = new Bundle();
            Workorder workorder = null;
            if (feature instanceof Workorder) {
                workorder = (Workorder)feature;
                if (workorder.features != null && !workorder.features.isEmpty())
                    feature = workorder.features.get(0);
                bundle.putParcelable("workorder", (Workorder)workorder);
            }
            // A workorder without features opens the workorder screen, as on the map
            if (feature instanceof Workorder) {
                Intent intent = new Intent(activity_, WorkorderActivity.class);
                intent.putExtra("featureid", feature.id);
                startActivityForResult(intent, SHOW_FEATURE_RESULT);
                return;
            }
			bundle.putInt("featureId", (int)feature.id);
			bundle.putInt("featureTypeId", feature.getTypeId());
            // Only Feature2Struct rows get a registration type id and value; other types send 0
            // for both.
            int registrationTypeId = 0;
            int registrationTypeValue = 0;
            if (feature instanceof Feature2Struct) {
                registrationTypeId = 51;
                registrationTypeValue = ((Feature2Struct)feature).registrationTypeValue;
            }
            bundle.putInt("registrationTypeId", registrationTypeId);
            bundle.putInt("registrationTypeValue", registrationTypeValue);
            String registrationTypeName = registrationManager_.getRegistrationTypeName(feature.getTypeId(), registrationTypeId, registrationTypeValue);
            bundle.putString("registrationTypeName", registrationTypeName);
            bundle.putBoolean("hideWorkorderButton", hideWorkorderButton_);
            bundle.putParcelable("parentRegistrationType", parentRegistrationType_);
            bundle.putInt("parentFeatureId", parentFeatureId_);
            Intent intent = new Intent(activity_, AttributesDialog.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, SHOW_FEATURE_RESULT);
		}
	}
	
	/**
	 * The worker calls loadFeatures only for LOADER_GET_FEATURES; any other id yields null data.
	 * forceLoad starts the query at once instead of waiting for a content change.
	 */
	@Override
	public Loader<AsyncResult<Feature[]>> onCreateLoader(final int id, Bundle args) {
		Loader<AsyncResult<Feature[]>> loader = new ServerLoader<Feature[]>(activity_, new Worker<Feature[]>() {
			@Override
			public Feature[] doWork() {
				Feature[] features = null;

				switch (id) {
					case LOADER_GET_FEATURES:
						features = loadFeatures();
						break;
				}
				return features;
			}
		});

		loader.forceLoad();
		return loader;
	}

	/**
	 * An error is reported and shown in a dialog, and the list is not updated.
	 */
	@Override
    public void onLoadFinished(Loader<AsyncResult<Feature[]>> loader, AsyncResult<Feature[]> result) {
		int id = loader.getId();
		// The loader is destroyed as soon as its result arrives, so the next initLoader with this
		// id starts a new query instead of delivering this result again.
		getLoaderManager().destroyLoader(loader.getId());
		
		SimaException ex = result.getException();
		if (ex != null) {
			ErrorReporter.makeErrorReport(ex);
			MessageDialog messageDialog = MessageDialog.newInstance("Sima24", String.format("%s", ex.getMessage()));
			messageDialog.show(getFragmentManager());
		} else {
			if (id == LOADER_GET_FEATURES)
				showFeatures(result.getData());
		}
	}
	
	/**
	 * The adapter keeps its own list, so there is nothing held from the loader to release.
	 */
	@Override
    public void onLoaderReset(Loader<AsyncResult<Feature[]>> loader) {
	}
	
    /**
     * Backs the list with a plain ArrayList in which null entries are loading rows. getItems
     * returns that same list object, which onSaveInstanceState stores. Callers must call
     * notifyDataSetChanged after changing it.
     */
    private class EquipmentAdapter extends BaseAdapter {
        private int resource_;
        private ArrayList<Feature> features_;
        private float textFontSize_ = 0;
        private float headerFontSize_ = 0;

        /**
         * A null list is replaced by an empty one, so the other methods never see null.
         */
        EquipmentAdapter(int resource, ArrayList<Feature> features) {
        	resource_ = resource;
        	features_ = features != null ? features : new ArrayList<Feature>();
        }
        
        /**
         * Row views are reused, so the row's columns and heading are cleared each time before
         * being rebuilt for the feature at this position.
         */
        @Override 
        public View getView(final int position, View convertView, final ViewGroup parent) {
        	View v = convertView;

	        if (v == null) {
		        LayoutInflater vi = (LayoutInflater)Equipment.this.activity_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(resource_, null);
	        }
	        
	        LinearLayout row = (LinearLayout)v.findViewById(R.id.table_row);
            row.removeAllViews();
        	
	        Feature feature = getItem(position);
            // A workorder row shows its first feature when it has any; a workorder without
            // features is drawn as itself.
            if(feature instanceof Workorder) {
                Workorder workorder = (Workorder) feature;
                if (workorder.features != null && !workorder.features.isEmpty())
                    feature = workorder.features.get(0);
            }
        	// A null entry shows the loading indicator instead of content.
        	if (feature == null) {
                v.findViewById(R.id.itemContent).setVisibility(View.GONE);
                v.findViewById(R.id.itemLoading).setVisibility(View.VISIBLE);
	        } else {
                v.findViewById(R.id.itemContent).setVisibility(View.VISIBLE);
                v.findViewById(R.id.itemLoading).setVisibility(View.GONE);
	        	// Font sizes are computed on first use from the dimension resource times the
	        	// chosen font scale, then kept for the life of the adapter.
	        	if (textFontSize_ == 0) {
                    textFontSize_ = getResources().getDimension(R.dimen.equipment_textsize_list_items) * fontsize_.getScale();
                }

				FrameLayout heading = (FrameLayout) v.findViewById(R.id.row_heading);
				if (heading != null) {
					heading.removeAllViews();
					// The description header appears only when the type configuration sets
					// showDescriptionInList to 1.
					if (showDescriptionHeaderInList_) {
						TextView header = new TextView(heading.getContext());
						header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
						if (headerFontSize_ == 0) {
							headerFontSize_ = getResources().getDimension(R.dimen.equipment_textsize_list_item_header) * fontsize_.getScale();
						}
						header.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFontSize_);
						header.setSingleLine();
						heading.addView(header);
						header.setText(feature.description);
					}
				}

                // In ON and PAUSE modes a distance column is added first. It stays blank when the
                // feature or the search position has no position, and otherwise shows the distance
                // from sima24Manager_ with no decimals.
                if (gpsmode_ != gpsmode_t.OFF) {
                    TextView distance = new TextView(row.getContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
                    distance.setLayoutParams(params);
                    distance.setTextSize(TypedValue.COMPLEX_UNIT_PX, textFontSize_);
                    distance.setSingleLine();
                    row.addView(distance);

                    GpsPosition featurePosition = feature.getPosition();
                    if (featurePosition != null && searchPosition_ != null) {
                        double dist = sima24Manager_.calculateDistance(searchPosition_.getLatitude(), searchPosition_.getLongitude(), featurePosition.latitude, featurePosition.longitude);
                        distance.setText(String.format(Locale.getDefault(), "%.0f", dist));
                    }
                }

                // The display settings for the active type are written into each Feature2Struct
                // before it draws its columns.
                if (feature instanceof Feature2Struct) {
					Feature2Struct feature2 = ((Feature2Struct) feature);
					feature2.showInList = showInList_;
					feature2.attributeTypeInList = attributeTypeInList_;
					feature2.datemode = timestampInList_;
				}

                feature.addListColumns(row, textFontSize_);
	        }
	        
	        return v;
        }

		@Override
		public int getCount() {
			return features_.size();
		}

		@Override
		public Feature getItem(int position) {
			return features_.get(position);
		}

		/**
		 * Placeholder rows report id 0.
		 */
		@Override
		public long getItemId(int position) {
			Feature item = features_.get(position);
			return item != null ? item.id : 0;
		}
		
		public void clear() {
			features_.clear();
		}
		
		public boolean add(Feature f) {
			return features_.add(f);
		}
		
		public void add(int index, Feature f) {
			features_.add(index, f);
		}
		
		public Feature remove(int index) {
			return features_.remove(index);
		}
		
		/**
		 * subList's end index is exclusive, so remove(0, 25) removes the first 25 entries.
		 */
		public void remove(int first, int last) {
			features_.subList(first, last).clear();
		}
		
		public void addAll(Feature[] features) {
			features_.addAll(Arrays.asList(features));
		}

		public void addAll(int index, Feature[] features) {
			features_.addAll(index, Arrays.asList(features));
		}

		public ArrayList<Feature> getItems() {
            return features_;
		}
	}

	/**
	 * The date and time are integers in the forms yyyymmdd and hhmmss; for example, time 93005
	 * splits into 9, 30 and 5. Adding the zone and daylight offsets reads the stored clock value
	 * as UTC and shows it in device-local time.
	 */
	public String formatDateTime(long date, long time) {
		int year = (int)(date / 10000);
		int month = (int)((date / 100) % 100);
		int day = (int)(date % 100);
		int hour = (int)(time / 10000);
		int minute = (int)((time / 100) % 100);
		int second = (int)(time % 100);

		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month-1, day, hour, minute, second);
		calendar.add(Calendar.MILLISECOND, calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));

		// The pattern has no locale argument, so SimpleDateFormat uses the device's default
		// locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

		return dateFormat.format(calendar.getTime());
	}

	/**
	 * Creates a registration of the active type and opens its editor. For type 2, a position and
	 * the parent link are stored only when the type configuration has attribute type 9 and there
	 * is a location or a parent. For type 5, only the position is stored. Other types create
	 * nothing. An invalid type index shows a toast.
	 */
	private View.OnClickListener newRegistrationListener_ = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (registrationtypes_ != null && registrationtypes_.size() > activeRegistrationtype_) {
				Intent startActivityIntent = null;
				Bundle extras = null;
				if (registrationtypes_.get(activeRegistrationtype_).featureTypeId == 2) {
					extras = new Bundle();
					// createRegistration returns the new feature's id; the feature is re-read and
					// saved only when fields have to be set.
					int savedId = sima24Manager_.createRegistration(registrationtypes_.get(activeRegistrationtype_));
                    boolean set = false;
                    for (AttributeTypeConfiguration attributeTypeConfiguration : registrationManager_.getFeatureTypeConfiguration(registrationtypes_.get(activeRegistrationtype_))) {
                        if (attributeTypeConfiguration.attributeTypeId == 9) {
                            set = true;
							break;
						}
					}

                    if (set  && (currentLocation_ != null || parentRegistrationType_ != null)) {
                        Feature2Struct feature = sima24Manager_.getFeature2(savedId);
						if (currentLocation_ != null) {
                            feature.startPosition = roadrefManager_.convertGpsPosition(currentLocation_, numSatellitesInFix_);
                            if (licenceManager_.isEnabled(8)) {
								feature.startRoadRef = roadrefManager_.convertRoadRef(currentLocation_);
                            }
						}
                        if (parentRegistrationType_ != null) {
                            // Link the new registration to its parent feature
                            int listid = parentRegistrationType_.registrationTypeValue * 10000 + parentRegistrationType_.featureTypeId;
                            for (RegistrationAttribute attribute : feature.attributes) {
                                if (attribute.listid == listid) {
                                    attribute.value_int = parentFeatureId_;
                                    break;
                                }
                            }
                        }
                        sima24Manager_.saveFeature2(feature);
					}

                    extras.putInt("featureId", savedId);
					extras.putInt("featureTypeId", registrationtypes_.get(activeRegistrationtype_).featureTypeId);
					extras.putInt("registrationTypeId", registrationtypes_.get(activeRegistrationtype_).registrationTypeId);
					extras.putInt("registrationTypeValue", registrationtypes_.get(activeRegistrationtype_).registrationTypeValue);
					extras.putString("registrationTypeName", registrationtypes_.get(activeRegistrationtype_).registrationTypeName);
					extras.putBoolean("hideWorkorderButton", hideWorkorderButton_);
                    extras.putParcelable("parentRegistrationType", parentRegistrationType_);
                    extras.putInt("parentFeatureId", parentFeatureId_);
                    startActivityIntent = new Intent(activity_, Feature2Dialog.class);
					startActivityIntent.putExtras(extras);
					// In select mode the new id is returned to the caller and the activity is
					// finished before the editor intent is started.
					if (isSelectmode_) {
						connectRegistration(2, savedId);
					}
				} else if (registrationtypes_.get(activeRegistrationtype_).featureTypeId == 5) {
					extras = new Bundle();
					int savedId = sima24Manager_.createRegistration(registrationtypes_.get(activeRegistrationtype_));
					if (currentLocation_ != null) {
						TrafficSign feature = sima24Manager_.getTrafficSign(savedId);
                        feature.gpsPosition = roadrefManager_.convertGpsPosition(currentLocation_, numSatellitesInFix_);
                        if (licenceManager_.isEnabled(8)) {
                            feature.roadRef = roadrefManager_.convertRoadRef(currentLocation_);
                        }
                        sima24Manager_.saveTrafficSign(feature);
					}

					extras.putInt("featureId", savedId);
					startActivityIntent = new Intent(activity_, TrafficSignDialog.class);
					startActivityIntent.putExtras(extras);

				}
				// Feature types without an editor leave the intent null, so nothing opens.
				if (startActivityIntent != null)
					startActivityForResult(startActivityIntent, NEW_FEATURE_RESULT);
			} else {
				Toast.makeText(activity_, "Ingen gyldige registreringstyper", Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Opens the filter screen for the active type with the current clauses, so it starts with the
	 * present filter. Type 2 also receives the type itself; other types besides 2 and 5 open
	 * nothing.
	 */
	private View.OnClickListener filterListener_ = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (registrationtypes_ == null || registrationtypes_.size() <= activeRegistrationtype_)
				return;
			Bundle extras = new Bundle();
			extras.putString("whereClause", whereClause_);
			extras.putString("jsonWhereClause", jsonWhereClause_);
			extras.putBoolean("showGpsFilter", !hideGpsButtons_);

			Intent startActivityIntent = null;
			if (registrationtypes_.get(activeRegistrationtype_).featureTypeId == 2) {
				extras.putParcelable("registrationtype", registrationtypes_.get(activeRegistrationtype_));
				startActivityIntent = new Intent(activity_, RegistrationFilter.class);
			} else if (registrationtypes_.get(activeRegistrationtype_).featureTypeId == 5) {
				startActivityIntent = new Intent(activity_, TrafficSignFilter.class);
			}

			if (startActivityIntent != null) {
				startActivityIntent.putExtras(extras);
				startActivityForResult(startActivityIntent, FILTER_RESULT);
			}
		}
	};

	/**
	 * scrollState_ holds the AbsListView scroll state. Compared with SCROLL_OFF (0) it matches
	 * SCROLL_STATE_IDLE, so positions are saved and pages requested only while the list is moving,
	 * not on layout passes.
	 */
	private AbsListView.OnScrollListener scrollListener_ = new AbsListView.OnScrollListener() {
		int scrollState_;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (scrollState_ != SCROLL_OFF) {
				firstVisibleItem_ = firstVisibleItem;
				View v = view.getChildAt(0);
				firstVisibleItemOffset_ = v == null ? 0 : v.getTop();
				// A list shorter than the screen never triggers paging. The loadedOffset_ check
				// blocks a second request while one is still loading.
				if (visibleItemCount < totalItemCount && (firstVisibleItem + visibleItemCount) == totalItemCount) {
					if (loadedOffset_ == offset_)
						onLastListItemDisplayed(totalItemCount);
				} else if (visibleItemCount < totalItemCount && firstVisibleItem == 0) {
					if (loadedOffset_ == offset_)
						onFirstListItemDisplayed(totalItemCount);
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			scrollState_ = scrollState;
		}
	};

	/**
	 * Selects the type at this index in registrationtypes_ and applies its configuration from the
	 * key "featuretype_<featureTypeId>_<registrationTypeId>_<registrationTypeValue>"; for example
	 * 2, 7 and 4 give "featuretype_2_7_4". The chooser button is hidden when there are fewer than
	 * two types.
	 */
	protected void setRegistrationType(int registrationTypeId) {
		activeRegistrationtype_ = registrationTypeId;
		if (registrationtypes_ == null || registrationtypes_.size() < 2) {
			changeRegistrationType_.setVisibility(View.GONE);
		} else if (registrationtypes_.size() > activeRegistrationtype_) {
			changeRegistrationType_.setText(registrationtypes_.get(activeRegistrationtype_).registrationTypeName);
		} else {
			changeRegistrationType_.setText("");
		}
		if (registrationtypes_ != null && registrationtypes_.size() > activeRegistrationtype_) {
			Registrationtype r = registrationtypes_.get(activeRegistrationtype_);
			String configurationKey = String.format(Locale.US, "featuretype_%d_%d_%d", r.featureTypeId, r.registrationTypeId, r.registrationTypeValue);
			predefinedFilter_ = projectManager_.getConfigurationValue(configurationKey, "filter", "");
			// The placeholders are replaced once, at selection time, so the time used by the
			// filter stays fixed until the type is selected again.
			predefinedFilter_ = predefinedFilter_.replace("getUserId()", String.valueOf(projectManager_.getUserId()));
			predefinedFilter_ = predefinedFilter_.replace("getDateTime()", String.valueOf(DateTimeHelper.getDateTime(Calendar.getInstance())));
			showDescriptionHeaderInList_ = projectManager_.getConfigurationValue(configurationKey, "showDescriptionInList", "0").compareTo("1") == 0;
			// Unknown timestamp settings fall back to DATETIME.
			String timestampInList = projectManager_.getConfigurationValue(configurationKey, "timestampInList", Feature2Struct.datemode_t.DATETIME.name());
			if (timestampInList.equalsIgnoreCase("NONE"))
				timestampInList_ = Feature2Struct.datemode_t.NONE;
			else if (timestampInList.equalsIgnoreCase("TIME"))
				timestampInList_ = Feature2Struct.datemode_t.TIME;
			else if (timestampInList.equalsIgnoreCase("DATE"))
				timestampInList_ = Feature2Struct.datemode_t.DATE;
			else
				timestampInList_ = Feature2Struct.datemode_t.DATETIME;
			// An empty setting shows the first list value and "description" shows the description.
			// Any other text must be an attribute type number, because Integer.parseInt throws on
			// anything else.
			String showInList = projectManager_.getConfigurationValue(configurationKey, "showInList", "");
			if (showInList.length() == 0)
				showInList_ = Feature2Struct.listmode_t.FIRST_LISTVALUE_T;
			else if (showInList.equalsIgnoreCase("description"))
				showInList_ = Feature2Struct.listmode_t.DESCRIPTION_T;
			else {
				showInList_ = Feature2Struct.listmode_t.ATTRIBUTETYPE_T;
				attributeTypeInList_ = Integer.parseInt(showInList);
			}

			// Type 19 lists get neither filter nor new buttons. Other types follow the
			// configuration flags, which change only the new control in use.
			if (r.featureTypeId == 19) {
				filter_.setVisibility(View.GONE);
				newRegistration_.setVisibility(View.GONE);
                newRegistrationFab_.setVisibility(View.GONE);
			} else {
                boolean hideFilterButtons = projectManager_.getConfigurationValue(configurationKey, "hideFilterButtons", "0").compareTo("1") == 0;
                filter_.setVisibility(hideFilterButtons ? View.GONE : View.VISIBLE);
                boolean hideNewButton = projectManager_.getConfigurationValue(configurationKey, "hideNewButton", "0").compareTo("1") == 0;
                if(useLargeNewButton_) {
                    if(newRegistration_ != null)
                        newRegistration_.setVisibility(hideNewButton ? View.GONE : View.VISIBLE);
                } else {
                    if(newRegistrationFab_ != null)
                        newRegistrationFab_.setVisibility(hideNewButton ? View.GONE : View.VISIBLE);
                }
            }
			hideGpsButtons_ = projectManager_.getConfigurationValue(configurationKey, "hideGpsButtons", "0").compareTo("1") == 0;
		}
	}

	/**
	 * The chooser button is only visible with at least two types, so registrationtypes_ is set
	 * whenever this runs.
	 */
	private View.OnClickListener changeRegistrationTypeListener_ = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int numRegistrationcodes = registrationtypes_.size();
			String[] s = new String[numRegistrationcodes];
			for (int i = 0; i < numRegistrationcodes; ++i) {
				s[i] = registrationtypes_.get(i).registrationTypeName;
			}

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity_);
			alertDialog.setTitle("Velg registreringstype");
			alertDialog.setSingleChoiceItems(s, activeRegistrationtype_, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Switching type drops the user's filter clauses and goes back to the first
					// page before reloading. gpsmode_ keeps its value.
					whereClause_ = "";
					jsonWhereClause_ = "";
					setRegistrationType(which);
					clearList();
					refreshFeatures();

					dialog.cancel();
				}
			});

			alertDialog.setNegativeButton("Avbryt", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Canceled.
				}
			});

			alertDialog.show();
		}
	};


}
