/*
 * Shows a paged, searchable list of features in an alert dialog and reports the chosen one back.
 * Callers build it with newInstance and the chained setters, which write into the arguments
 * Bundle; onCreateDialog reads those values back, builds the header and list, and starts the first
 * load. loadData restarts a loader whose worker calls getFeatures for one page of up to limit_
 * rows, narrowed by search text, an optional GPS position and a configured filter. onLoadFinished
 * then appends that page to the adapter. A row click, a dialog button or an OK result from the
 * add-registration activity is sent both to the target fragment and to the hosting activity's
 * listener.
 */
package no.syromex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import no.syromex.core.Feature;
import no.syromex.core.FeatureQuery;
import no.syromex.core.FeatureRequest;
import no.syromex.dialog.MessageDialog;
import no.syromex.gps.GpsActivity;
import no.syromex.gps.GpsPosition;
import no.syromex.widgets.FeatureAdapter;
import no.syromex.widgets.FeatureListView;

/******************************************************************************
 * class FeatureAlertDialogFragment
 * 
 * Choice dialog box that lets the user select amongst the features.
 *
 ******************************************************************************/
public class FeatureAlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, FeatureListView.OnScrollListener, LoaderManager.LoaderCallbacks<AsyncResult<Feature[]>> {
	/**
	 * Backs the list. It can be supplied through setFeatureAdapter before the dialog is created;
	 * otherwise onCreateDialog makes one through createAdapter. Null entries render as the loading
	 * row.
	 */
	protected FeatureAdapter featureAdapter_;
    /**
     * Last known GPS fix, taken when the location button is pressed, and null outside GPS mode. It
     * both narrows the query and puts a distance in front of each row's text.
     */
    protected Location searchLocation_;
    protected EditText searchBox_;
    protected View headerView_;
	/**
	 * The hosting activity, cast in onAttach. Each result goes to it as well as to the target
	 * fragment.
	 */
	private AlertDialogFragment.OnDialogClickListener listener_;
	/**
	 * Id given by the caller and passed back in onDialogClick, so the activity can tell its
	 * dialogs apart.
	 */
	protected int id_;
	protected int featuretypeid_;
	protected int registrationtypeid_;
	/**
	 * The sign matters. A positive value keeps rows whose attribute equals it; zero or a negative
	 * value keeps rows whose attribute differs from its absolute value. A negative value also
	 * turns on the heading line in each row.
	 */
	protected int registrationtypevalue_;
	/**
	 * Page size. A page that comes back exactly this full is taken to mean more rows may follow.
	 */
	protected final int limit_ = 25;
	/**
	 * Row offset of the page being loaded. It is reset to 0 whenever the search or mode changes,
	 * which also makes onLoadFinished clear the adapter before adding rows.
	 */
	protected int offset_;
	private FeatureListView listview_;
	/**
	 * Search text from the search box, matched with LIKE against the description column.
	 */
	protected String filter_;
    protected View buttonHeading_;
    protected View locationHeading_;
    protected View searchHeading_;
    /**
     * Set by the location button and cleared by either cancel button. While true, getFeatures adds
     * position and search distance to the query.
     */
    protected boolean isGpsMode_;
	protected boolean[] checked_;
    protected Sima24Manager sima24Manager_;
    protected RegistrationManager registrationManager_;
    /**
     * Installed as the fragment arguments in the constructor. The setters write into it so that
     * the values outlive fragment recreation; onCreateDialog reads them back.
     */
    protected Bundle args_;

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener_ = (AlertDialogFragment.OnDialogClickListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement AlertDialogFragment.OnDialogClickListener");
		}
	}

    /**
     * Only takes effect if called before onCreateDialog, which creates its own adapter when this
     * field is still null.
     */
    public void setFeatureAdapter(FeatureAdapter featureAdapter) {
        featureAdapter_ = featureAdapter;
    }

	/**
	 * The id goes into the arguments as well as the field, because onCreateDialog rereads it from
	 * the arguments, and only those survive recreation.
	 */
	public static FeatureAlertDialogFragment newInstance(int id) {
		FeatureAlertDialogFragment fragment = new FeatureAlertDialogFragment();

		fragment.args_.putInt("id", id);
		fragment.id_ = id;
		return fragment;
	}

    /**
     * The Bundle is installed as the arguments here, before the fragment can be added. The later
     * setter calls keep writing into that same Bundle, so they must run before the dialog is
     * shown.
     */
    public FeatureAlertDialogFragment() {
        super();
        this.sima24Manager_ = new Sima24Manager();
        this.registrationManager_ = new RegistrationManager();
        this.args_ = new Bundle();
        setArguments(args_);
    }

    /**
     * Like the other setters, returns this so calls can be chained after newInstance.
     */
    public FeatureAlertDialogFragment setTitle(String title) {
        this.args_.putString("title", title);
        return this;
    }

    public FeatureAlertDialogFragment setHideSearchButton(boolean hide) {
        args_.putBoolean("hideSearchButton", hide);
        return this;
    }

    public FeatureAlertDialogFragment setHideLocationButton(boolean hide) {
        args_.putBoolean("hideLocationButton", hide);
        return this;
    }

    public FeatureAlertDialogFragment setHideAddButton(boolean hide) {
        args_.putBoolean("hideAddButton", hide);
        return this;
    }

    /**
     * These three values together select which rows getFeatures asks for; see
     * registrationtypevalue_ for the meaning of the sign.
     */
    public FeatureAlertDialogFragment setFeatureTypeId(int featuretypeid, int registrationtypeid, int registrationtypevalue) {
        this.args_.putInt("featuretypeid", featuretypeid);
        this.args_.putInt("registrationtypeid", registrationtypeid);
        this.args_.putInt("registrationtypevalue", registrationtypevalue);
        return this;
    }

    /**
     * Builds each row afresh without reusing convertView. Null items become the loading row; other
     * items show a description, an optional heading and an optional distance prefix.
     */
    private class FeatureDistanceAdapter extends FeatureAdapter {
        FeatureDistanceAdapter(Context context, int resource, ArrayList<Feature> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            LayoutInflater vi = (LayoutInflater)context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (items_.get(position) == null) {
                view = vi.inflate(R.layout.items_loading, null);
            } else {
                view = vi.inflate(resource_, null);

                TextView headingTextView = (TextView)view.findViewById(R.id.heading);
                TextView valueTextView = (TextView)view.findViewById(R.id.value);

                Feature feature = items_.get(position);
                if (feature != null) {
                    // An empty description falls back to the id, so feature 42 shows "#42".
                    String description = feature.description.isEmpty() ? String.format(Locale.getDefault(), "#%d", feature.id) : feature.description;

                    // The heading with the registration type name appears only when the list holds
                    // several values, which is the case when registrationtypevalue_ is negative.
                    if (feature instanceof Feature2Struct && registrationtypevalue_ < 0) {
                        Feature2Struct regSigns = (Feature2Struct) feature;

                        headingTextView.setVisibility(View.VISIBLE);
                        headingTextView.setText(registrationManager_.getRegistrationTypeName(
                                2, 51, regSigns.registrationTypeValue));
                    } else
                        headingTextView.setVisibility(View.GONE);

                    // Rows with id 0, or with no position, keep the plain description.
                    if (searchLocation_ != null && feature.id != 0) {
                        GpsPosition gpsposition = feature.getPosition();
                        if (gpsposition != null) {
                            double distance = sima24Manager_.calculateDistance(searchLocation_.getLatitude(), searchLocation_.getLongitude(), gpsposition.latitude, gpsposition.longitude);

                            // The distance is rounded to whole metres, so 123.6 with description
                            // "Gate" becomes "124m - Gate".
                            description = String.format(Locale.getDefault(), "%.0fm - %s", distance, description);
                        }
                    }

                    valueTextView.setText(description);
                }
            }
            return view;
        }
    }

    /**
     * Hook for subclasses to supply another row adapter. It is called only when no adapter was set
     * beforehand.
     */
    protected FeatureAdapter createAdapter(Activity activity, int ressurce, ArrayList<Feature> entries) {
        return new FeatureDistanceAdapter(activity, ressurce, entries);
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBooleanArray("checked", checked_);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(headerView_.getWindowToken(), 0);

		Intent intent = new Intent();
		intent.putExtra("featureid", 0);
		intent.putExtra("featuretypeid", featuretypeid_);
		intent.putExtra("registrationtypeid", registrationtypeid_);
		intent.putExtra("registrationtypevalue", registrationtypevalue_);

		Fragment targetFragment = getTargetFragment();
		if (targetFragment != null)
			targetFragment.onActivityResult(getTargetRequestCode(), which == Dialog.BUTTON_POSITIVE ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);		
		if (listener_ != null)
			listener_.onDialogClick(id_, which, intent.getExtras());
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			Fragment targetFragment = getTargetFragment();
			if (targetFragment != null)
				targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);		
			if (listener_ != null)
				listener_.onDialogClick(id_, Activity.RESULT_OK, data.getExtras());
			dismiss();			
        }
	}

	public void show(FragmentManager manager) {
		show(manager, COMMIT_T);
	}

	public static final int COMMIT_T				= 0;
	public static final int COMMIT_STATELOSS_T		= 1;
	public static String TAG = "FEATUREALERTDIALOGFRAGMENT";

	/**
	 * COMMIT_STATELOSS_T commits with commitAllowingStateLoss, so showing the dialog after the
	 * host has saved its state does not throw. A commitType other than the two constants shows
	 * nothing.
	 */
	public void show(FragmentManager manager, int commitType) {
		if (commitType == COMMIT_T)
			show(manager, TAG);
		else if (commitType == COMMIT_STATELOSS_T) {
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(this, TAG);
			transaction.commitAllowingStateLoss();
		}
	}
	
	private final int LOADER_GET_FEATURES	= 1;
	
	/**
	 * Called by the loader's worker. It builds one FeatureRequest for today's date range and joins
	 * its where-clause parts with AND. For example, type id 51, value 4, search "O'Neil" and a
	 * configured filter "x=1" give "f.at51=4 AND description LIKE '%O''Neil%' AND (x=1)".
	 */
	protected Feature[] getFeatures() {
		FeatureQuery request = new FeatureQuery();
		FeatureRequest featureRequest = new FeatureRequest();
		
		request.startDate = request.endDate = DateTimeHelper.getDate(Calendar.getInstance());

		featureRequest.typeId = featuretypeid_;
		if (registrationtypeid_ > 0)
			featureRequest.whereClause = String.format(Locale.US, "f.at%d%s%d", registrationtypeid_, registrationtypevalue_ > 0 ? "=" : "!=", Math.abs(registrationtypevalue_));
		if (filter_ != null && filter_.length() > 0) {
			if (featureRequest.whereClause.length() > 0)
				featureRequest.whereClause += " AND ";
			// Quotes are doubled so the search text stays inside the SQL literal
			featureRequest.whereClause += String.format("description LIKE '%%%s%%'", filter_.replace("'", "''"));			
		}
		ProjectManager projectManager = new ProjectManager(getActivity());
		// The configuration key joins the three ids, for example "featuretype_2_51_4". The
		// getUserId() and getDateTime() placeholders are replaced as plain text before the filter
		// is wrapped in parentheses.
		String filter = projectManager.getConfigurationValue(String.format(Locale.US, "featuretype_%d_%d_%d", featuretypeid_, registrationtypeid_, registrationtypevalue_), "filter", "");
		if (filter != null && filter.length() > 0) {
			filter = filter.replace("getUserId()", String.valueOf(projectManager.getUserId())).replace("getDateTime()", String.valueOf(DateTimeHelper.getDateTime(Calendar.getInstance())));
			if (featureRequest.whereClause.length() > 0)
				featureRequest.whereClause += " AND ";
			featureRequest.whereClause += String.format("(%s)", filter);
		}

		featureRequest.offset = offset_;
		featureRequest.limit = limit_;

		if (isGpsMode_) {
            if (searchLocation_ != null) {
                request.latitude = searchLocation_.getLatitude();
                request.longitude = searchLocation_.getLongitude();
            }
            // The search distance is set even when no GPS fix was found, in which case the query
            // carries no position.
            request.searchDistance = RoadrefManager.getInstance().getSearchDistanceEquipment();
		}
		// Sorting without regard to case keeps the row order the same from page to page, so offset
		// paging neither skips nor repeats rows.
		featureRequest.sortClause = "description COLLATE NOCASE";
		request.featurerequests = new ArrayList<FeatureRequest>();
		request.featurerequests.add(featureRequest);

		// Feature type 2 is fetched through getRegistrations; every other type goes through
		// getFeatures.
		if (featuretypeid_ == 2)
			return sima24Manager_.getRegistrations(request);
		return sima24Manager_.getFeatures(request);
	}

	@Override
	public void loadData(boolean more) {
		if (more)
			offset_ += limit_;

		LoaderManager loaderManager = getLoaderManager();
		Loader<AsyncResult<Feature[]>> loader = loaderManager.getLoader(LOADER_GET_FEATURES);
		if (loader != null)
			loaderManager.destroyLoader(LOADER_GET_FEATURES);
		loaderManager.initLoader(LOADER_GET_FEATURES, null, this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The fields are read back from the arguments, not kept from newInstance, so a recreated
		// fragment gets the same settings.
		id_ = getArguments().getInt("id");
		String title = getArguments().getString("title");
		featuretypeid_ = getArguments().getInt("featuretypeid");
		registrationtypeid_ = getArguments().getInt("registrationtypeid");
		registrationtypevalue_ = getArguments().getInt("registrationtypevalue");
        boolean hideSearchButton = getArguments().getBoolean("hideSearchButton");
        boolean hideLocationButton = getArguments().getBoolean("hideLocationButton");
        boolean hideAddButton = getArguments().getBoolean("hideAddButton");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
	    listview_ = new FeatureListView(getActivity());
	    listview_.setLoadingView(R.layout.items_loading);
	    listview_.setListener(this);

	    builder.setView(listview_);
	    
	    headerView_ = getActivity().getLayoutInflater().inflate(R.layout.featurelist_heading, null);

        buttonHeading_ = headerView_.findViewById(R.id.button_heading);
        locationHeading_ = headerView_.findViewById(R.id.location_heading);
        searchHeading_ = headerView_.findViewById(R.id.search_heading);
        searchBox_ = (EditText)headerView_.findViewById(R.id.search);

        searchHeading_.setVisibility(View.GONE);
        locationHeading_.setVisibility(View.GONE);

        searchBox_.addTextChangedListener(searchTextChangedListener_);

        headerView_.findViewById(R.id.search_button).setOnClickListener(onChangeHeaderListener_);
        headerView_.findViewById(R.id.location_button).setOnClickListener(onChangeHeaderListener_);
        headerView_.findViewById(R.id.cancel_location_button).setOnClickListener(onChangeHeaderListener_);
        headerView_.findViewById(R.id.cancel_search_button).setOnClickListener(onChangeHeaderListener_);
        headerView_.findViewById(R.id.add_button).setOnClickListener(onAddFeatureListener_);

        /** Hide some buttons if required; **/
        if (hideSearchButton)
            headerView_.findViewById(R.id.search_button).setVisibility(View.GONE);
        if (hideLocationButton)
            headerView_.findViewById(R.id.location_button).setVisibility(View.GONE);
        // The add button is shown only when registrationtypeid_ is 2 and the caller did not hide
        // it.
        if (hideAddButton || registrationtypeid_ != 2)
            headerView_.findViewById(R.id.add_button).setVisibility(View.GONE);

		/** Find location configuration; **/
		Registrationtype registrationtype = new Registrationtype(featuretypeid_, 51, registrationtypevalue_, null);
		AttributeTypeConfiguration[] configurations = registrationManager_.getFeatureTypeConfiguration(registrationtype);
		boolean hasLocation = false;
		for (AttributeTypeConfiguration configuration: configurations)
			if (configuration.attributeTypeId == 9) {
				hasLocation = true;
				break;
			}

		if (!hasLocation)
            headerView_.findViewById(R.id.location_button).setVisibility(View.GONE);

        /** Set title; **/
	    TextView textViewSubHeading = (TextView)headerView_.findViewById(R.id.title);
	    textViewSubHeading.setText(title);
	    
	    builder.setCustomTitle(headerView_);
	    
	    // An adapter set from outside is kept. The progress row stands in until the first page
	    // arrives.
	    if (featureAdapter_ == null)
		    featureAdapter_ = createAdapter(getActivity(), R.layout.list_items_heading, null);
	    featureAdapter_.addProgressbar();
        listview_.setAdapter(featureAdapter_);

	    listview_.setOnItemClickListener(onItemClickListener_);
	    
        // The first page is requested while the dialog is being built, before create returns.
        loadData(false);

		builder.setTitle(title);
		// The positive button is labelled reset. Both buttons go to onClick above.
		builder.setPositiveButton(getResources().getString(R.string.reset), this);
		builder.setNegativeButton(getResources().getString(android.R.string.cancel), this);
		
		return builder.create();
	}

    /**
     * The search and location buttons switch the header into their mode. Either cancel button
     * falls to the default branch, which restores the button header and reloads the unfiltered
     * first page.
     */
    private View.OnClickListener onChangeHeaderListener_ = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.search_button:
                    buttonHeading_.setVisibility(View.GONE);
                    searchHeading_.setVisibility(View.VISIBLE);
                    locationHeading_.setVisibility(View.GONE);

                    searchBox_.setText("");
                    if (headerView_.findViewById(R.id.search).requestFocus()) {
                        // Clearing these window flags lets the edit text inside the dialog bring
                        // up the soft keyboard.
                        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                    break;

                case R.id.location_button:
                    isGpsMode_ = true;

                    buttonHeading_.setVisibility(View.GONE);
                    searchHeading_.setVisibility(View.GONE);
                    locationHeading_.setVisibility(View.VISIBLE);
                    {
                        // Uses the last known GPS fix, which may be null, without waiting for a
                        // new one.
                        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        if (locationManager != null)
                            searchLocation_ = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    offset_ = 0;

                    TextView locationTitleTextView = (TextView)headerView_.findViewById(R.id.location_title);
                    locationTitleTextView.setText(String.format(Locale.getDefault(), "%dm", RoadrefManager.getInstance().getSearchDistanceEquipment()));

                    // The old rows are dropped and a progress row is shown, so results of the
                    // previous query don't mix with the GPS results.
                    featureAdapter_.clear();
                    featureAdapter_.addProgressbar();
                    featureAdapter_.notifyDataSetChanged();

                    loadData(false);
                    break;

                default:
                    isGpsMode_ = false;

                    buttonHeading_.setVisibility(View.VISIBLE);
                    searchHeading_.setVisibility(View.GONE);
                    locationHeading_.setVisibility(View.GONE);
                    {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.hideSoftInputFromWindow(headerView_.getWindowToken(), 0);
                    }
                    // Only the field is cleared here; the search box keeps its text until the
                    // search button is pressed again.
                    filter_ = "";
                    searchLocation_ = null;
                    offset_ = 0;

                    featureAdapter_.clear();
                    featureAdapter_.addProgressbar();
                    featureAdapter_.notifyDataSetChanged();
                    loadData(false);
                    break;
            }
        }
    };

    /**
     * Opens the registration type activity. When registrationtypevalue_ is zero or negative it
     * offers every registration type except the first whose value equals its absolute value, for
     * example -3 leaves out value 3. A positive value offers just that one type. The result
     * returns through onActivityResult.
     */
    private View.OnClickListener onAddFeatureListener_ = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayList<Registrationtype> registrationtypes = new ArrayList<>();

            if (registrationtypevalue_ <= 0) {
                registrationtypes.addAll(Arrays.asList(registrationManager_.getRegistrationtypes()));
                int count = registrationtypes.size();
                for (int i = 0; i < count; i++) {
                    if (registrationtypes.get(i).registrationTypeValue == Math.abs(registrationtypevalue_)) {
                        registrationtypes.remove(i);
                        break;
                    }
                }
            } else if (registrationtypevalue_ > 0) {
                Registrationtype registrationtype = new Registrationtype();

                registrationtype.featureTypeId = featuretypeid_;
                registrationtype.registrationTypeId = registrationtypeid_;
                registrationtype.registrationTypeValue = registrationtypevalue_;
                registrationtypes.add(registrationtype);
            }

            Intent intent = new Intent(getActivity(), RegistrationtypesActivity.class);
            Bundle args = new Bundle();
            args.putParcelableArrayList("registrationtypes", registrationtypes);

            // Passes the host's current location and satellite count to the new activity.
            GpsActivity gpsActivity = (GpsActivity) FeatureAlertDialogFragment.this.getActivity();
            if (gpsActivity != null) {
                args.putParcelable("location", gpsActivity.getCurrentLocation());
                args.putInt("numsatellitesinfix", gpsActivity.getNumSatellitesInFix());
            }

            intent.putExtras(args);
            startActivityForResult(intent, 0);
        }
    };

    /**
     * Each text change goes back to the first page and restarts the loader. Because loadData
     * destroys the previous loader, an older query's result is not delivered.
     */
    TextWatcher searchTextChangedListener_ = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            filter_ = s.toString();
            offset_ = 0;
            loadData(false);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    };

	@Override
	public Loader<AsyncResult<Feature[]>> onCreateLoader(int id, Bundle args) {
		final int loaderid = id;
		ServerLoader<Feature[]> loader = new ServerLoader<Feature[]>(getActivity(), new Worker<Feature[]>() {
			@Override
			public Feature[] doWork() {
				if (loaderid == LOADER_GET_FEATURES) 
					return getFeatures();
                return null;
			}
		}); 
		loader.forceLoad();
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<AsyncResult<Feature[]>> loader, AsyncResult<Feature[]> result) {
		int id = loader.getId(); 

		LoaderManager loaderManager = getLoaderManager(); 
		loaderManager.destroyLoader(loader.getId());

		SimaException exception = result.getException();		
		if (exception != null) {
			ErrorReporter.makeErrorReport(exception);
			MessageDialog.newInstance("Sima24", String.format("%s", exception.getMessage())).show(getFragmentManager());
		} else if (id == LOADER_GET_FEATURES) {
			List<Feature> features = Arrays.asList(result.getData());

			// The progress row is removed before the new rows are added. A full page of 25 adds it
			// back so the list can ask for more; a page of 10 ends the list.
			featureAdapter_.removeProgressbar();
			if (offset_ == 0)
				featureAdapter_.clear();
			featureAdapter_.addAll(features);			
			if (features.size() == limit_)
				featureAdapter_.addProgressbar();
			featureAdapter_.notifyDataSetChanged();
			listview_.notifyDataLoaded();
		}
	}

	@Override
	public void onLoaderReset(Loader<AsyncResult<Feature[]>> loader) {
	}

    private AdapterView.OnItemClickListener onItemClickListener_ = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
            // A click on the loading row yields null and is ignored. The registration type value
            // is sent only for Feature2Struct rows. The result goes to both receivers, then the
            // keyboard is hidden and the dialog closes.
            Feature feature = featureAdapter_.getItem(position);
            if (feature != null) {
                Intent intent = new Intent();
                intent.putExtra("featureid", feature.id);
                intent.putExtra("featuretypeid", featuretypeid_);
                intent.putExtra("registrationtypeid", registrationtypeid_);
                if (feature instanceof Feature2Struct)
                    intent.putExtra("registrationtypevalue", ((Feature2Struct)feature).registrationTypeValue);

                Fragment targetFragment = getTargetFragment();
                if (targetFragment != null)
                    targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                if (listener_ != null)
                    listener_.onDialogClick(id_, Dialog.BUTTON_POSITIVE, intent.getExtras());
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(headerView_.getWindowToken(), 0);

                dismiss();
            }
        }
    };
}
