/*
 * Shows a paged list of locally stored features for one registration type the user picks, and lets
 * the user create, copy, delete, edit or pick them. The features are road registrations (feature
 * type 2) or traffic signs (type 5). Pages of 25 are fetched through a loader whose worker calls
 * getUpdatedObjects; showFeatures then appends each page to the adapter. A null entry at the end
 * of the adapter marks the loading row. Scrolling to that row advances offset_ and starts the next
 * page, and loadedOffset_ stops a second request until the current one is shown. In select mode
 * the hosting activity is finished with the chosen feature ids as its result.
 */
package no.syromex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import no.syromex.core.Feature;
import no.syromex.core.FeatureQuery;
import no.syromex.core.FeatureRequest;
import no.syromex.dialog.MessageDialog;
import no.syromex.feature2.Feature2Dialog;
import no.syromex.feature2.RegistrationAttribute;
import no.syromex.gps.GpsFragment;
import no.syromex.mmm.TrafficSign;
import no.syromex.mmm.TrafficSignDialog;
import no.syromex.roadref.RoadrefFragment;
import no.syromex.workorder.WorkorderActivity;

/**
 * The hosting activity must implement Callbacks, which onAttach checks. This fragment is its own
 * loader callback and list click listener. The paging fields offset_, loadedOffset_ and
 * numFeatures_ are shared by the scroll listener, the loader worker and showFeatures.
 */
public class RegistrationListDialog extends GpsFragment
	implements LoaderManager.LoaderCallbacks<AsyncResult<Feature[]>>,
	AdapterView.OnItemClickListener,
	GpsFragment.RefreshListener
{
	// The activity that contains this fragment must implement this interface
	// in order to receive event callbacks.
	public interface Callbacks {
		/**
		 * Called when the send to server button is clicked; the button is hidden in select mode.
		 */
		public void onSendToServer();
	}

	/**
	 * Each manager is created in onCreate, so all of them exist before onCreateView uses them.
	 */
	private ProjectManager projectManager_;
	private Sima24Manager sima24Manager_;
	private RoadrefManager roadrefManager_;
 	private RegistrationManager registrationManager_;
	private LicenceManager licenceManager_;
	/**
	 * Registration types offered in the chooser, after any caller filter is applied; restored from
	 * saved state when available, otherwise loaded from registrationManager_.
	 */
	private List<Registrationtype> registrationtypes_;
	/**
	 * Index into registrationtypes_, not a type id; it can be out of range when the list is empty,
	 * so most uses check it against the list size first.
	 */
	private int activeRegistrationtype_;

	private ListView registrationlist_;
	private Button changeRegistrationType_;
	private Button newRegistration_;
	private Button sendToServerButton_;
	private View view_;
	private RegistrationsAdapter adapter_;
	private Activity activity_;
	/**
	 * Read from preferences in onCreateView and used by the adapter to scale text sizes.
	 */
	private RoadrefFragment.fontsize_t fontsize_ = null;
	private Callbacks listener_;
	/**
	 * Set from the intent extra "selectmode"; it hides the send button, adds the "Velg objekt"
	 * context item and hands a newly created road registration back to the caller.
	 */
	private boolean isSelectmode_ = false;
	// filter applied to the list of registration types
	private Registrationtype registrationTypeFilter_;

	/**
	 * Start index of the page being requested; it is advanced by limit_ before each next-page
	 * load.
	 */
	private int offset_;
	/**
	 * Page size, set to 25 in onCreateView.
	 */
	private int limit_;
	/**
	 * Offset of the last page shown; the scroll listener requests more only while it equals
	 * offset_, so one page is in flight at a time.
	 */
	private int loadedOffset_;
	private final int LOADER_GET_FEATURES = 1;
	/**
	 * Total count of matching features, written by getUpdatedObjects inside the loader worker and
	 * read when deciding whether another page exists.
	 */
	private int numFeatures_;

	/**
	 * These list display settings come from the project configuration for the active type in
	 * setRegistrationType; getView copies the last three into each road registration before it
	 * draws its columns.
	 */
	private boolean showDescriptionHeaderInList_;
	private Feature2Struct.datemode_t timestampInList_;
	private Feature2Struct.listmode_t showInList_;
	private int attributeTypeInList_;

	// Mandatory constructor for instances created by the Android framework
	public RegistrationListDialog() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		projectManager_ = new ProjectManager(getActivity());
		sima24Manager_ = new Sima24Manager();
		roadrefManager_ = RoadrefManager.getInstance();
		registrationManager_ = new RegistrationManager();
		licenceManager_ = new LicenceManager(getActivity());
	}

	/**
	 * Reattaches this fragment to a loader that is still running after recreation, so its result
	 * reaches this instance; when none exists nothing starts here and onResume's refreshFeatures
	 * does the first load.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LoaderManager lm = getLoaderManager();
		Loader<String> loader = lm.getLoader(LOADER_GET_FEATURES);
		if (loader != null) {
			lm.initLoader(LOADER_GET_FEATURES, null, this);
		}
	}

	/**
	 * Wires the buttons and list, reads caller options from the activity intent, decides which
	 * registration type is active and builds the adapter from any saved rows.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Nothing to show without a container
		if (container == null)
			return null;

		activity_ = super.getActivity();

		view_ = inflater.inflate(R.layout.registrationlist, container, false);

		registrationlist_ = (ListView) view_.findViewById(android.R.id.list);
		changeRegistrationType_ = (Button)view_.findViewById(R.id.registrationtype);
		newRegistration_ = (Button)view_.findViewById(R.id.new_registration);
		sendToServerButton_ = (Button)view_.findViewById(R.id.send_to_server);

		changeRegistrationType_.setOnClickListener(changeRegistrationTypeListener_);
		newRegistration_.setOnClickListener(newRegistrationListener_);
		sendToServerButton_.setOnClickListener(sendToServerListener_);
		registrationlist_.setOnScrollListener(scrollListener_);

		// Options come from the hosting activity's intent extras, not from fragment arguments.
		Bundle args = activity_.getIntent().getExtras();
		if (args != null) {
			// A parcelable "registrationTypeFilter" takes precedence; otherwise a nonzero
			// "featureTypeFilter" builds a filter that sets only featureTypeId.
			if (args.containsKey("registrationTypeFilter"))
				registrationTypeFilter_ = args.getParcelable("registrationTypeFilter");
			else {
				// Check if the caller has requested to filter a particular featuretypeId
				int filter_featuretypeid = args.getInt("featureTypeFilter", 0);
				if (filter_featuretypeid != 0) {
					registrationTypeFilter_ = new Registrationtype();
					registrationTypeFilter_.featureTypeId = filter_featuretypeid;
				}
			}
			isSelectmode_ = args.getBoolean("selectmode", false);
		}

		if (isSelectmode_) {
			sendToServerButton_.setVisibility(View.GONE);
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity_);

		// Enum.valueOf throws IllegalArgumentException if the stored preference is not the name of
		// a constant.
		fontsize_ = RoadrefFragment.fontsize_t.valueOf(preferences.getString("fontsize", RoadrefFragment.fontsize_t.NORMAL.name()));

		// Paging starts at the first page each time the view is built.
		offset_ = 0;
		limit_ = 25;
		loadedOffset_ = 0;
		int registrationtypeid = 0;
		ArrayList<Feature> features = new ArrayList<>();

		// Restores the active index, the rows shown and the type list, so a configuration change
		// doesn't reload the types from the manager.
		if (savedInstanceState != null) {
			// restore data
			registrationtypeid = savedInstanceState.getInt("activeRegistrationtype");

			if (savedInstanceState.containsKey("features")) {
				features = savedInstanceState.getParcelableArrayList("features");
			}

			if (savedInstanceState.containsKey("registrationtypes")) {
				registrationtypes_ = savedInstanceState.getParcelableArrayList("registrationtypes");
			}
		}

		// Only on a fresh start: load all types and look up the one remembered in onPause by name,
		// so the choice survives a change in list order.
		if (registrationtypes_ == null) {
			registrationtypes_ = new ArrayList<>(Arrays.asList(registrationManager_.getRegistrationtypes()));
			String oldRegistrationtypeName = preferences.getString("registrationlist_registrationtypename", "");
			Registrationtype oldRegistrationtype = null;
			if (!oldRegistrationtypeName.equals("")) {
				for (int i = 0; i < registrationtypes_.size(); i++) {
					if (oldRegistrationtypeName.equals(registrationtypes_.get(i).registrationTypeName)) {
						oldRegistrationtype = registrationtypes_.get(i);
						break;
					}
				}
			}
			// check if the caller has provided a filter on the registration types
			if (registrationTypeFilter_ != null) {
				Iterator<Registrationtype> iter = registrationtypes_.iterator();
				while (iter.hasNext()) {
					Registrationtype type = iter.next();
					// && binds tighter than ||, so a type is removed when its featureTypeId
					// differs, or when the filter has a nonzero registrationTypeId and the values
					// differ. A filter of featureTypeId 2 with registrationTypeId 0 keeps every
					// type with featureTypeId 2.
					if (type.featureTypeId != registrationTypeFilter_.featureTypeId ||
							registrationTypeFilter_.registrationTypeId != 0 &&
									registrationTypeFilter_.registrationTypeValue != type.registrationTypeValue)
						iter.remove();
				}
			}
			// The remembered type was looked up before filtering and may have been removed;
			// indexOf then gives -1, which Math.max turns into index 0.
			if (oldRegistrationtype != null)
				registrationtypeid = Math.max(registrationtypes_.indexOf(oldRegistrationtype), 0);
		}

		// Set the registrationtype to be displayed upon startup (either type 0 or the one previously selected)
		setRegistrationType(registrationtypeid);

		// disable the button for new registrations when there are no registration types
		if (registrationtypes_ == null || registrationtypes_.size() == 0)
			newRegistration_.setEnabled(false);

		// The adapter keeps the restored list itself as its backing list; onResume clears it and
		// reloads anyway.
		adapter_ = new RegistrationsAdapter(R.layout.tablerow, features);

		registrationlist_.setAdapter(adapter_);
		registrationlist_.setOnItemClickListener(this);

		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(registrationlist_);

		return view_;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is rethrown with a message naming the activity and the interface it
			// must implement.
			listener_ = (Callbacks)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass().getName()
					+ " must implement " + getClass().getName() + ".Callbacks");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the active type's name, which onCreateView matches on the next fresh start;
		// nothing is saved when the index is out of range.
		if (activeRegistrationtype_ < registrationtypes_.size()) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity_).edit();
			editor.putString("registrationlist_registrationtypename", registrationtypes_.get(activeRegistrationtype_).registrationTypeName);
			editor.apply();
		}
	}
	@Override
	public void onResume() {
		super.onResume();

		// Reloads from the first page on every resume, so changes made in the edit activities show
		// when the user returns.
		refreshFeatures();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the rows shown, including any null loading row, plus the type list and active
		// index that onCreateView restores.
		outState.putInt("activeRegistrationtype", activeRegistrationtype_);
		if (adapter_ != null) {
			outState.putParcelableArrayList("features", adapter_.getItems());
		}
		if (registrationtypes_ != null) {
			ArrayList<Registrationtype> list = new ArrayList<>();
			// putParcelableArrayList needs an ArrayList, while the field is declared as a List, so
			// its items are copied into one.
			list.addAll(registrationtypes_);
			outState.putParcelableArrayList("registrationtypes", list);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Every item is added with group fragmentid_ so onContextItemSelected can ignore items
		// from other fragments. A null loading row matches neither instanceof check and gets an
		// empty menu.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		Feature feature = adapter_.getItem(info.position);

		if (feature instanceof Feature2Struct) {
			Feature2Struct registration = (Feature2Struct)feature;
			String timestamp = formatDateTime(registration.date, registration.time);
			String header;
			String description = registration.getFirstRegistrationValue();
			if (description.length() > 0)
				header = timestamp + " - " + description;
			else
				header = timestamp;
			menu.setHeaderTitle(header);
			// Header is the formatted timestamp, followed by " - " and the first registration
			// value when there is one. Delete is offered only when the id is negative. Select mode
			// offers "Velg objekt"; otherwise licence function 128 adds the work order item.
			menu.add(fragmentid_, R.id.new_registration, 0, "Ny kopi");
			if (registration.id < 0)
				menu.add(fragmentid_, R.id.delete, 0, "Slett");

			if (isSelectmode_)
				menu.add(fragmentid_, R.id.add, 0, "Velg objekt");
			// licence function 128: work orders
			else if (licenceManager_.isEnabled(128L))
				menu.add(fragmentid_, R.id.create_workorder, 0, "Opprett arbeidsordre");
		}
		else if (feature instanceof TrafficSign) {
			TrafficSign trafficSign = (TrafficSign)feature;
			String timestamp = formatDateTime(trafficSign.date, trafficSign.time);
			String header;
			String description = trafficSign.placing.shortvalue;
			if (description.length() > 0)
				header = timestamp + " - " + description;
			else
				header = timestamp;
			menu.setHeaderTitle(header);

			if (trafficSign.id < 0)
				menu.add(fragmentid_, R.id.delete, 0, "Slett");
		}
	}

	/**
	 * Returns false for other groups so the event can reach the fragment that built the menu.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() != fragmentid_)
			return false;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		switch (item.getItemId()) {
			case R.id.create_workorder:
				Feature feature = adapter_.getItem(info.position);
				if (feature instanceof Feature2Struct) {
					Intent intent = new Intent(activity_, WorkorderActivity.class);
					intent.putExtra("associated_featureid", feature.id);
					startActivity(intent);
				}
				return true;

			case R.id.add:
				feature = adapter_.getItem(info.position);
				// A null loading row gives type id 0 and the selection is ignored.
				int feature_type_id = feature != null ? feature.getTypeId() : 0;
				if (feature_type_id != 0)
					connectRegistration(feature_type_id, feature.id);
				return true;

			case R.id.new_registration:
				copyRegistration(info.position);
				return true;

			case R.id.delete:
				deleteRegistration(info.position);
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Returns early when the last index already reaches numFeatures_ or the last row is not the
	 * null loading row. Example: with 60 features, page one shows 25 rows plus the loading row, so
	 * totalItemCount is 26. Index 25 is below 60 and holds null, so offset_ becomes 25.
	 */
	protected void onLastListItemDisplayed(int totalItemCount) {

		// only act if there are more items to be added when scrolling and if the data has already been loaded
		if ( totalItemCount - 1 >= numFeatures_ ||
			 adapter_.getItem(totalItemCount - 1) != null )
			 return;

		offset_ += limit_;

		LoaderManager lm = getLoaderManager();
		// initLoader makes a new loader here because onLoadFinished destroys the previous one; if
		// one were still alive its old result would be reused.
		lm.initLoader(LOADER_GET_FEATURES, null, this);
	}

	/**
	 * Lists the type names in a single-choice dialog with the active one checked; a pick switches
	 * the type and reloads from the first page.
	 */
	private View.OnClickListener changeRegistrationTypeListener_ = new View.OnClickListener() {
	public void onClick(View v) {
		int num_items = registrationtypes_.size();
		String[] types = new String[num_items];
		for (int i = 0; i < num_items; i++)
			types[i] = registrationtypes_.get(i).registrationTypeName;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity_);
		builder.setTitle("Velg registreringstype");
		builder.setSingleChoiceItems(types, activeRegistrationtype_, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				setRegistrationType(item);
				refreshFeatures();
				dialog.cancel();
			}
		});
		builder.setNegativeButton("Avbryt", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Action for 'NO' Button
			}
		});

		// show the registration type selection prompt
		builder.show();
	}
};

	/**
	 * Creates an empty record of the active type, prefills its position from the latest GPS fix
	 * and opens the matching editor. Types other than 2 and 5 do nothing.
	 */
	private View.OnClickListener newRegistrationListener_ = new View.OnClickListener() {
		public void onClick(View v) {
			if (registrationtypes_ == null || registrationtypes_.size() <= activeRegistrationtype_) {
				Toast.makeText(activity_, "Ingen gyldige registreringstyper", Toast.LENGTH_SHORT).show();
				return;
			}

			// feature type 2: road registration
			if (registrationtypes_.get(activeRegistrationtype_).featureTypeId == 2) {
				// allocate an empty registration id
				Bundle args = new Bundle();
				int featureid = sima24Manager_.createRegistration(registrationtypes_.get(activeRegistrationtype_));

				// A road registration gets a start position only when its type is configured with
				// attribute type 9.
				AttributeTypeConfiguration[] attributes = registrationManager_.getFeatureTypeConfiguration(registrationtypes_.get(activeRegistrationtype_));
				boolean haveStartPositionAttribute = false;
				for (AttributeTypeConfiguration attribute : attributes) {
					// attribute type 9: start position
					if (attribute.attributeTypeId == 9) {
						haveStartPositionAttribute = true;
						break;
					}
				}

				// currentLocation_ and numSatellitesInFix_ come from GpsFragment; without a fix
				// the record keeps no position.
				if (haveStartPositionAttribute && currentLocation_ != null) {
					Feature2Struct f = sima24Manager_.getFeature2(featureid);

					// Set start position and roadref attributes equal to the current position
					f.startPosition = roadrefManager_.convertGpsPosition(currentLocation_, numSatellitesInFix_);
					// licence function 8: roadref
					if (licenceManager_.isEnabled(8L))
						f.startRoadRef = roadrefManager_.convertRoadRef(currentLocation_);

					// Saved before the editor opens, so the editor loads a record that already
					// holds the position.
					sima24Manager_.saveFeature2(f);
				}

				args.putInt("featureId", featureid);
				args.putInt("featureTypeId", registrationtypes_.get(activeRegistrationtype_).featureTypeId);
				args.putInt("registrationTypeId", registrationtypes_.get(activeRegistrationtype_).registrationTypeId);
				args.putInt("registrationTypeValue", registrationtypes_.get(activeRegistrationtype_).registrationTypeValue);
				args.putString("registrationTypeName", registrationtypes_.get(activeRegistrationtype_).registrationTypeName);

				// perform edit action
				Intent intent = new Intent(activity_, Feature2Dialog.class);
				intent.putExtras(args);
				startActivity(intent);

				// In select mode the new record is also returned to the caller, and the hosting
				// activity finishes after starting the editor.
				if (isSelectmode_)
					connectRegistration(2, featureid);

			// feature type 5: traffic sign
			} else if (registrationtypes_.get(activeRegistrationtype_).featureTypeId == 5) {
				// allocate an empty registration id
				Bundle args = new Bundle();
				int featureid = sima24Manager_.createRegistration(registrationtypes_.get(activeRegistrationtype_));

				// Traffic signs get a position whenever a fix exists, with no attribute check.
				if (currentLocation_ != null) {
					TrafficSign trafficSign = sima24Manager_.getTrafficSign(featureid);
					// Set start position and roadref attributes equal to the current position
					trafficSign.gpsPosition = roadrefManager_.convertGpsPosition(currentLocation_, numSatellitesInFix_);
					if (licenceManager_.isEnabled(8L))
						trafficSign.roadRef = roadrefManager_.convertRoadRef(currentLocation_);

					sima24Manager_.saveTrafficSign(trafficSign);
				}

				args.putInt("featureId", featureid);

				// perform edit action
				Intent intent = new Intent(activity_, TrafficSignDialog.class);
				intent.putExtras(args);
				startActivity(intent);
			}
		}
	};

	private View.OnClickListener sendToServerListener_ = new View.OnClickListener() {
		public void onClick(View v) {
			// notify the activity that the user has clicked the Send to server button
			listener_.onSendToServer();
		}
	};

	/**
	 * Fires only when the rows overflow the screen and the last row is visible.
	 */
	private AbsListView.OnScrollListener scrollListener_ = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (visibleItemCount < totalItemCount && firstVisibleItem + visibleItemCount == totalItemCount) {
				// offset_ moves ahead when a page is requested and loadedOffset_ catches up in
				// showFeatures, so scrolling during a load sends no second request.
				if (loadedOffset_ == offset_) {
					// we just reached the last item in the list that has been added
					RegistrationListDialog.this.onLastListItemDisplayed(totalItemCount);
				}
    		}
	   	}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	};

	/**
	 * Backed by a Feature list where a null entry stands for the loading row; only the last entry
	 * is ever null when added by refreshFeatures or showFeatures.
	 */
	private class RegistrationsAdapter extends BaseAdapter {

		// Resource that identifies the layout for each row in ListView
		private int resource_;

		// Items to display in list
		private ArrayList<Feature> features_;
		/**
		 * Both sizes are computed once per adapter from dimension resources times the font scale;
		 * 0 means not yet computed.
		 */
		private float textFontSize_ = 0;
		private float headerFontSize_ = 0;

		RegistrationsAdapter(int resource, ArrayList<Feature> features) {
			super();
			resource_ = resource;
			features_ = features == null ? new ArrayList<Feature>() : features;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			// Recycles the row view when the list passes one in.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)activity_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(resource_, null);
			} else {
				view = convertView;
			}

			// A recycled row still holds the cells of its earlier feature, so they are removed
			// before new ones are added.
			LinearLayout row = (LinearLayout)view.findViewById(R.id.table_row);
			// remove all old cells from the row
			row.removeAllViews();

			Feature feature = getItem(position);

			// A null feature marks the loading indicator
			if (feature == null) {
				// Hide content in the view
				view.findViewById(R.id.itemContent).setVisibility(View.GONE);
				// Show progressbar
				view.findViewById(R.id.itemLoading).setVisibility(View.VISIBLE);
			} else {
				// Show content in the view
				view.findViewById(R.id.itemContent).setVisibility(View.VISIBLE);
				// Hide progressbar
				view.findViewById(R.id.itemLoading).setVisibility(View.GONE);

				// Computed on first use because the resources and fontsize_ are read while drawing
				// rows, not in the constructor.
				if (textFontSize_ == 0)
					textFontSize_ = getResources().getDimension(R.dimen.equipment_textsize_list_items) * fontsize_.getScale();

				FrameLayout registrationheading = (FrameLayout) view.findViewById(R.id.row_heading);
				// The heading shows the feature description only when the active type's
				// configuration enables it.
				if (registrationheading != null) {
					registrationheading.removeAllViews();
					if (showDescriptionHeaderInList_) {
						TextView description = new TextView(registrationheading.getContext());
						description.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
						if (headerFontSize_ == 0)
							headerFontSize_ = getResources().getDimension(R.dimen.equipment_textsize_list_item_header) * fontsize_.getScale();
						description.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFontSize_);
						description.setSingleLine();
						registrationheading.addView(description);
						description.setText(feature.description);
					}
				}

				if (feature instanceof Feature2Struct) {
					Feature2Struct registration = (Feature2Struct) feature;

					// The settings of the active type are pushed into each registration before it
					// draws, so switching types changes how existing rows render.
					registration.showInList = showInList_;
					registration.attributeTypeInList = attributeTypeInList_;
					registration.datemode = timestampInList_;
				}

				// The feature adds its own cells to the row at the given text size.
				feature.addListColumns(row, textFontSize_);
			}

			return view;
		}

		public int getCount() {
			return features_.size();
		}

		public Feature getItem(int position) {
			return features_.get(position);
		}

		public long getItemId(int position) {
			// The loading row gets id 0.
			return features_.get(position) != null ? features_.get(position).id : 0;
		}

		public void clear() {
			features_.clear();
		}

		public boolean add(Feature object) {
			return features_.add(object);
		}

		public void add(int index, Feature object) {
			features_.add(index, object);
		}

		public Feature remove(int index) {
			return features_.remove(index);
		}

		/**
		 * Removes indexes from start up to, but not including, end.
		 */
		public void remove(int start, int end) {
			features_.subList(start, end).clear();
		}

		public void addAll(Feature[] collection) {
			features_.addAll(Arrays.asList(collection));
		}

		public void addAll(int location, Feature[] collection) {
			features_.addAll(location, Arrays.asList(collection));
		}

		/**
		 * Returns the backing list itself, so changes made by the caller change the adapter.
		 */
		public ArrayList<Feature> getItems() {
			return features_;
		}
	}

	/**
	 * Reloads through refreshFeatures.
	 */
	public void refreshData() {
		refreshFeatures();
	}

	// Refresh features in fragment.
	public void refreshFeatures() {
		offset_ = 0;
		adapter_.clear();
		adapter_.add(null);
		adapter_.notifyDataSetChanged();

		LoaderManager lm = getLoaderManager();
		lm.restartLoader(LOADER_GET_FEATURES, null, this);
	}

	/**
	 * Runs inside the loader worker. It returns null when no valid type is active or the type is
	 * neither 2 nor 5, and showFeatures accepts null.
	 */
	private Feature[] getUpdatedObjects() {

		if (registrationtypes_ == null || registrationtypes_.size() <= activeRegistrationtype_)
			return null;

		FeatureQuery query = new FeatureQuery();
		// read only updated features, without blobs and lists
		query.readOnlyUpdated = true;
		query.readBlobs = false;
		query.readLists = false;

		FeatureRequest registration_request = new FeatureRequest();

		query.featurerequests = new ArrayList<>();
		query.featurerequests.add(registration_request);
		// Road registrations share feature type 2, so they are narrowed by the attribute holding
		// the type value. Example: registrationTypeId 51 and value 3 give "f.at51=3"; Locale.US
		// keeps the digits ASCII.
		registration_request.typeId = registrationtypes_.get(activeRegistrationtype_).featureTypeId;
		// request only records with id according to filtered registrationtypeid
		if (registration_request.typeId == 2)
			registration_request.whereClause = String.format(Locale.US, "f.at%d=%d",
					registrationtypes_.get(activeRegistrationtype_).registrationTypeId,
					registrationtypes_.get(activeRegistrationtype_).registrationTypeValue);

		// The count is taken before offset and limit are set on the request, so it covers all
		// matching features, not only one page.
		numFeatures_ = sima24Manager_.numFeatures(query);

	 	registration_request.offset	= offset_;
		registration_request.limit = limit_;

		if (registration_request.typeId == 2)
			return sima24Manager_.getRegistrations(query);
		else if (registration_request.typeId == 5)
			return sima24Manager_.getTrafficSigns(query);
		else
			return null;
	}

	/**
	 * Only road registrations are copied. The new record gets the source's type value and copies
	 * of its description, comment and attributes. Its position comes from the current fix, not
	 * from the source.
	 */
	private void copyRegistration(int position) {
		Feature feature = adapter_.getItem(position);

		if (feature instanceof Feature2Struct) {

			Feature2Struct srcfeature = (Feature2Struct)feature;
			Registrationtype rgt = new Registrationtype();
			rgt.featureTypeId = 2;
			rgt.registrationTypeId = 51;
			rgt.registrationTypeValue = srcfeature.registrationTypeValue;

			int featureid = sima24Manager_.createRegistration(rgt);
			Feature2Struct f = sima24Manager_.getFeature2(featureid);

			// copy description, comment and attributes from the source registration
			f.description = srcfeature.description;
			f.comment = srcfeature.comment;
			// Each attribute goes through the RegistrationAttribute constructor, not the same
			// object reference.
			f.attributes = new ArrayList<>();
			for (int i = 0; i < srcfeature.attributes.size(); i++)
				f.attributes.add(new RegistrationAttribute(srcfeature.attributes.get(i)));

			if (currentLocation_ != null) {
				// Set start position and roadref attributes equal to the current position
				f.startPosition = roadrefManager_.convertGpsPosition(currentLocation_, numSatellitesInFix_);
				if (licenceManager_.isEnabled(8L))
					f.startRoadRef = roadrefManager_.convertRoadRef(currentLocation_);
			}

			sima24Manager_.saveFeature2(f);

			// perform edit action
			editFeature(f);
		}
	}

	/**
	 * Deletes through the manager according to the row's class; a null loading row deletes
	 * nothing. The list is then reloaded from the first page.
	 */
	private void deleteRegistration(int position) {
		Feature feature = adapter_.getItem(position);

		if (feature instanceof Feature2Struct) {
			Feature2Struct f = (Feature2Struct)feature;
			sima24Manager_.deleteRegistration(f);
		} else if (feature instanceof TrafficSign) {
			TrafficSign t = (TrafficSign)feature;
			sima24Manager_.deleteTrafficSign(t);
		}

		offset_ = 0;

		refreshFeatures();
	}

	/**
	 * Road registrations open Feature2Dialog with the active type's details; traffic signs open
	 * TrafficSignDialog with only the id. A null row opens nothing.
	 */
	private void editFeature(Feature feature) {
		if (feature instanceof Feature2Struct) {
			Feature2Struct f = (Feature2Struct)feature;

			Bundle args = new Bundle();
			args.putInt("featureId", f.id);
			args.putInt("featureTypeId", registrationtypes_.get(activeRegistrationtype_).featureTypeId);
			args.putInt("registrationTypeId", registrationtypes_.get(activeRegistrationtype_).registrationTypeId);
			args.putInt("registrationTypeValue", registrationtypes_.get(activeRegistrationtype_).registrationTypeValue);
			args.putString("registrationTypeName", registrationtypes_.get(activeRegistrationtype_).registrationTypeName);

			Intent intent = new Intent(activity_, Feature2Dialog.class);
			intent.putExtras(args);
			startActivity(intent);
		} else if (feature instanceof TrafficSign) {
			TrafficSign t = (TrafficSign)feature;

			Bundle args = new Bundle();
			args.putInt("featureId", t.id);

			Intent intent = new Intent(activity_, TrafficSignDialog.class);
			intent.putExtras(args);
			startActivity(intent);
		}
	}

	/**
	 * Returns the ids to the activity that started the host and finishes it; the extra keys must
	 * match what that caller reads.
	 */
	private void connectRegistration(int featuretypeId, int featureId) {
		Intent intent = new Intent();
		final Bundle data = new Bundle();
		data.putInt("featuertypeid", featuretypeId);
		data.putInt("featureid", featureId);
		intent.putExtras(data);

		activity_.setResult(Activity.RESULT_OK, intent);
		activity_.finish();
	}

	/**
	 * Swaps the trailing loading row for the new page and adds a new loading row only when more
	 * features lie beyond this page. Example: numFeatures_ 60 at offset_ 25 gives 60 > 50, so a
	 * row is added; at offset_ 50, 60 > 75 is false and the list ends.
	 */
	private void showFeatures(Feature[] results) {
		if (!adapter_.isEmpty()) {
			// Remove the last item of progress indicator
			if (adapter_.getItem(adapter_.getCount() - 1) == null)
				adapter_.remove(adapter_.getCount() - 1);
		}

		// Add new item to the list
		if (results != null) adapter_.addAll(results);

		// Add new progress indicator to the last of the list
		if (numFeatures_ > offset_ + limit_) {
			adapter_.add(null);
		}

		// Matching offset_ again lets the scroll listener request the next page.
		loadedOffset_ = offset_;

		adapter_.notifyDataSetChanged();

		// Enabled only while the project reports local changes.
		sendToServerButton_.setEnabled(projectManager_.isLocallyModified());
	}

	/**
	 * date is packed as yyyymmdd and time as hhmmss; time 134502 splits into 13, 45 and 2.
	 */
	public String formatDateTime(long date, long time) {
		int year = (int) (date / 10000);
		int month = (int) (date / 100 % 100);
		int day = (int) (date % 100);
		int hh = (int) (time / 10000);
		int mm = (int) (time / 100 % 100);
		int ss = (int) (time % 100);

		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month - 1, day, hh, mm, ss);
		// The calendar value is shifted forward by the zone and daylight offsets; with a total
		// offset of one hour a stored 12:00:00 shows as 13:00:00.
		calendar.add(Calendar.MILLISECOND, calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));
		SimpleDateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

		return dateformat.format(calendar.getTime());
	}

	/**
	 * Sets the active index and updates the chooser button. It then reads the list display options
	 * for that type from the project configuration under a key such as "featuretype_2_51_3".
	 */
	protected void setRegistrationType(int newActiveRegistrationtype) {
		activeRegistrationtype_ = newActiveRegistrationtype;

		// The chooser button is hidden when fewer than two types exist; an out-of-range index
		// shows empty text.
		if (registrationtypes_ != null && registrationtypes_.size() >= 2) {
			// Let the button text correspond to the currently active registration type
			if (registrationtypes_.size() > activeRegistrationtype_) {
				changeRegistrationType_.setText(registrationtypes_.get(activeRegistrationtype_).registrationTypeName);
			} else {
				changeRegistrationType_.setText("");
			}
		} else {
			// Do not show button for selecting registration type if there are less than 2 registration types
			changeRegistrationType_.setVisibility(View.GONE);
		}

	 	if (registrationtypes_ != null && registrationtypes_.size() > activeRegistrationtype_) {

			Registrationtype type = registrationtypes_.get(activeRegistrationtype_);

			String Key = String.format(Locale.US, "featuretype_%d_%d_%d", type.featureTypeId, type.registrationTypeId, type.registrationTypeValue);

			String option = projectManager_.getConfigurationValue(Key, "showDescriptionInList", "0");
			showDescriptionHeaderInList_ = option.compareTo("1") == 0;

			option = projectManager_.getConfigurationValue(Key, "timestampInList", Feature2Struct.datemode_t.DATETIME.name());
			if (option.equalsIgnoreCase("NONE"))
				timestampInList_ =  Feature2Struct.datemode_t.NONE;
			else if (option.equalsIgnoreCase("TIME"))
				timestampInList_ = Feature2Struct.datemode_t.TIME;
			else if (option.equalsIgnoreCase("DATE"))
				timestampInList_ = Feature2Struct.datemode_t.DATE;
			else
				timestampInList_ =Feature2Struct.datemode_t.DATETIME;

			// An empty value shows the first list value, "description" shows the description, and
			// any other value is parsed as an attribute type id. Integer.parseInt throws
			// NumberFormatException if it is not a number.
			option = projectManager_.getConfigurationValue(Key, "showInList", "");
			if (option.length() == 0)
				showInList_ = Feature2Struct.listmode_t.FIRST_LISTVALUE_T;
			else if (option.equalsIgnoreCase("description"))
				showInList_ = Feature2Struct.listmode_t.DESCRIPTION_T;
			else {
				showInList_ = Feature2Struct.listmode_t.ATTRIBUTETYPE_T;
				attributeTypeInList_ = Integer.parseInt(option);
			}
		}
	}

	/**
	 * The worker calls getUpdatedObjects, which reads offset_ at run time, so the same loader id
	 * serves every page.
	 */
	@Override
	public Loader<AsyncResult<Feature[]>> onCreateLoader(int id, Bundle args) {

        ServerLoader<Feature[]> loader = new ServerLoader<>(activity_,
			new Worker<Feature[]>() {
				@Override
				public Feature[] doWork() {
					if (id == LOADER_GET_FEATURES)
						return getUpdatedObjects();
					else return null;
				}
		});

        // forceLoad starts the work at once instead of waiting for the loader to be started.
        loader.forceLoad();

		return loader;
	}

	/**
	 * Errors are reported and shown in a message dialog without changing the list. Results are
	 * appended through showFeatures.
	 */
	@Override
	public void onLoadFinished(Loader<AsyncResult<Feature[]>> loader, AsyncResult<Feature[]> result) {

		int id = loader.getId();
		SimaException exception = result.getException();

		if (exception != null) {
			ErrorReporter.makeErrorReport(exception);
			MessageDialog.newInstance("Sima24", String.format("%s", exception.getMessage())).show(getFragmentManager());
		} else if (id == LOADER_GET_FEATURES) {
			showFeatures(result.getData());
		}

		// The loader is destroyed so that the next initLoader for another page builds a fresh one
		// and does not reuse this result.
		getLoaderManager().destroyLoader(loader.getId());
	}

	/**
	 * No loader data is kept outside the adapter.
	 */
	@Override
	public void onLoaderReset(Loader<AsyncResult<Feature[]>> loader) {

	}

	/**
	 * A tap on the loading row passes null, which editFeature ignores.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Feature feature = adapter_.getItem(position);
		editFeature(feature);
	}

}
