/*
 * Shows a list of work orders fetched through Sima24Manager, with the query chosen by a search
 * mode taken from the fragment arguments: a date range, nearness to the current GPS fix, completed
 * orders, nearness to a given location, or orders without a start position. refreshList restarts a
 * loader whose worker calls getWorklist. onLoadFinished turns the result into row maps that
 * WorkorderAdapter draws either as work orders or as status headers. Tapping a row opens
 * WorkorderActivity. The context menu can copy or reject an order, and each change is reported to
 * the host activity through OnChangedDataListener.
 */
package no.syromex.workorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import no.syromex.AsyncResult;
import no.syromex.DateTimeHelper;
import no.syromex.EnumValue;
import no.syromex.ErrorReporter;
import no.syromex.OnChangedDataListener;
import no.syromex.ProjectManager;
import no.syromex.R;
import no.syromex.RoadrefManager;
import no.syromex.ServerLoader;
import no.syromex.Sima24Manager;
import no.syromex.SimaException;
import no.syromex.Utils.Utils;
import no.syromex.Worker;
import no.syromex.dialog.MessageDialog;
import no.syromex.gps.GpsFragment;
import no.syromex.gps.GpsPosition;
import no.syromex.roadref.RoadrefFragment;

public class Worklist extends GpsFragment implements
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<AsyncResult<Workorder[]>> {
	/**
	 * The ordinal of each constant is what goes into the "searchmode" int in arguments and saved
	 * state, so reordering the constants changes how stored values are read back.
	 */
	public enum searchmode_t {
		DATE, GPS, COMPLETED, LOCATION, WITHOUT_POSITION
	}
	
	/**
	 * Read from the "fontsize" preference in onCreateView, before the adapter exists, because
	 * getView multiplies every text size by its scale.
	 */
	private RoadrefFragment.fontsize_t fontsize_ = null;
	private ListView workorderlist_;
	private ProgressBar progressbar_;
	private searchmode_t searchmode_;
	/**
	 * Along with todate_, this is passed unchanged to every Sima24Manager query except the
	 * completed-list query.
	 */
	private long fromdate_;
	private long todate_;
	/**
	 * In GPS mode getWorklist overwrites this with the current fix, so the distances shown in row
	 * titles are measured from the same point the search used.
	 */
	private Location searchPosition_;
	private OnChangedDataListener mListener;
	private Activity activity_;
	/**
	 * Taken from Utils.getNextInt rather than fixed, and used as the request code when
	 * WorkorderActivity is started for a result.
	 */
	private final int RESULT_WORKORDER = Utils.getNextInt();
	/**
	 * Menu item ids for the context menu, compared in onContextItemSelected.
	 */
	private final int COPY_WORKORDER = 1;
	private final int REJECT_WORKORDER = 2;

	private Sima24Manager sima24Manager_;
	private RoadrefManager roadrefManager_;
	private Button gpsButton_;
	
	private WorkorderAdapter adapter_;
	private View view_;
	private boolean showDescription_;
	private final int LOADER_GET_WORKORDERS = 1;
	
	/**
	 * In GPS mode this button is the only trigger for a reload once the view exists, because
	 * onCreateView skips the first load in that mode.
	 */
	private Button.OnClickListener gpsButtonListener_ = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			refreshList();
		}
	};

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		sima24Manager_ = new Sima24Manager();
		roadrefManager_ = RoadrefManager.getInstance();
		Bundle bundle = getArguments();
		if (bundle != null) {
			fromdate_ = bundle.getLong("fromdate", 0);
			todate_ = bundle.getLong("todate", 0);
			searchmode_ = searchmode_t.values()[bundle.getInt("searchmode", 0)];
			searchPosition_ = (Location) bundle.getParcelable("location");
		}
	}

	/**
	 * The host must implement OnChangedDataListener, because copy, reject and a successful return
	 * from WorkorderActivity all call it. The cast failure is rethrown with a clearer message.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
    	try {
			mListener = (OnChangedDataListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnChangedDataListener");
		}
	}   

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a container no view is created, so view_ stays null and refreshList returns
		// early.
		if (container == null) {
			return null;
		}
        
    	activity_ = super.getActivity();

    	// Saved state takes precedence over the arguments for dates and mode. The search location
    	// is not saved, so it keeps the value read in onCreate.
    	if (savedInstanceState != null) {
    		fromdate_ = savedInstanceState.getLong("fromdate", 0);
    		todate_ = savedInstanceState.getLong("todate", 0);
    		searchmode_ = searchmode_t.values()[savedInstanceState.getInt("searchmode", 0)];
    	}

		view_ = inflater.inflate(R.layout.workorderlist, container, false);

		workorderlist_ = (ListView) view_.findViewById(android.R.id.list);
		progressbar_ = (ProgressBar) view_.findViewById(R.id.progressbar);
		gpsButton_ = (Button) view_.findViewById(R.id.update_gps);
		gpsButton_.setOnClickListener(gpsButtonListener_);
		// The update button is only shown in GPS mode.
		if (searchmode_ == searchmode_t.GPS) {
			gpsButton_.setVisibility(View.VISIBLE);
		}
		
	    SharedPreferences sharedpreferences = PreferenceManager
	    		.getDefaultSharedPreferences(activity_);
 		fontsize_ = RoadrefFragment.fontsize_t.valueOf(sharedpreferences.getString("fontsize", RoadrefFragment.fontsize_t.NORMAL.name()));
 		
 		ProjectManager projectManager = new ProjectManager(activity_);
		String showDescription = projectManager.getConfigurationValue("workorder", "showDescription", "1");
		// Descriptions are shown only when the project value is exactly "1"; any other value hides
		// the second description line.
		showDescription_ = showDescription.compareTo("1") == 0;
		
		adapter_ = new WorkorderAdapter(activity_, R.layout.list_items_4_cb, new ArrayList<Map<String, Object>>());
		workorderlist_.setAdapter(adapter_);
		workorderlist_.setOnItemClickListener(this);
		// The context menu is built in onCreateContextMenu.
		registerForContextMenu(workorderlist_);

        // vi har ingen posisjon enda, så vi helt venter med et listo-oppslag
		// til den foreligger
		if (searchmode_ != Worklist.searchmode_t.GPS) {
			refreshList();
		}
        
		return view_;
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
    	outState.putLong("fromdate", fromdate_);
		outState.putLong("todate", todate_);
		outState.putInt("searchmode", searchmode_.ordinal());
	}
	
	/**
	 * Row kinds stored under the "id" key of each row map built by getMap.
	 */
	private static final int HEADER = 1;
	private static final int WORKORDER = 2;
	
	
	/**
	 * Draws the row maps made by getMap. A WORKORDER row uses the layout passed in as resId, and
	 * any other row uses the list header layout.
	 */
	private class WorkorderAdapter extends ArrayAdapter<Map<String, Object>> {
		int resource_;
		/**
		 * These hold the layout's unscaled text sizes, captured the first time a row is drawn.
		 * Recycled views already carry scaled sizes, so reading them again would compound the
		 * scale: with a scale of 1.2, 20px becomes 24px, and without the cache a reuse would give
		 * 28.8px.
		 */
		private float titleFontSize_ = 0;
		private float descriptionFontSize_ = 0;
		private float headerFontSize_ = 0;

		public WorkorderAdapter(Context context, int resId, List<Map<String, Object>> items) {
			super(context, resId, items);
			resource_ = resId;
		}

		@Override
		public int getViewTypeCount() {
			// This must match the two values returned by getItemViewType, so the list only hands
			// back a convertView of the same layout kind.
			return 2;
		}

		@Override
		public int getItemViewType (int position) {
			//noinspection unchecked
			Map<String, Object> item = getItem(position);
			// Work orders map to type 0 and everything else to 1. This is what lets getView reuse
			// convertView without checking which layout it holds.
			return ((Integer) item.get("id")) == WORKORDER ? 0 : 1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			TextView title, headerName;
			TextView[] description = new TextView[3];
			//noinspection unchecked
			Map<String, Object> item = getItem(position);

			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater)activity_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (((Integer) item.get("id")) == WORKORDER) {
					view = vi.inflate(resource_, null);

				} else {
					view = vi.inflate(R.layout.listheader, null);
				}
			} else {
				view = convertView;
			}

			if (((Integer) item.get("id")) == WORKORDER) {

				title = (TextView) view.findViewById(R.id.title);
				description[0] = (TextView) view.findViewById(R.id.description1);
				description[1] = (TextView) view.findViewById(R.id.description2);
				description[2] = (TextView) view.findViewById(R.id.description3);

				View checkBox = view.findViewById(R.id.checkbox);
				// The checkbox in the shared item layout has no use in this list, so it is always
				// hidden.
				checkBox.setVisibility(View.GONE);

				if (!showDescription_) {
					description[1].setVisibility(View.GONE);
				}

				if (titleFontSize_ == 0) {
					titleFontSize_ = title.getTextSize();
				}
				if (descriptionFontSize_ == 0) {
					descriptionFontSize_ = description[0].getTextSize();
				}

				if (title != null) {
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontSize_ * fontsize_.getScale());
				}

				if (description[0] != null) {
					description[0].setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionFontSize_ * fontsize_.getScale());
				}

				if (description[1] != null) {
					description[1].setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionFontSize_ * fontsize_.getScale());
				}

				if (description[2] != null) {
					description[2].setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionFontSize_ * fontsize_.getScale());
				}

				Workorder workorder = (Workorder) item.get("value");
				if (workorder != null) {
					if (title != null) {
						String str = new String();
						// The distance prefix appears only in GPS mode, and only when both the
						// order's position and the search point exist. For example, a distance of
						// 123.6 is shown as "124m - " before the customer name.
						if (searchmode_ == searchmode_t.GPS) {
							GpsPosition gpsPosition = workorder.getPosition();
							if (gpsPosition != null && searchPosition_ != null) {
								double distance = sima24Manager_.calculateDistance(searchPosition_.getLatitude(),
										searchPosition_.getLongitude(), gpsPosition.latitude, gpsPosition.longitude);
								str = String.format(Locale.US, "%.0fm - ", distance);
							}
						}

						str += workorder.customer.name;

						title.setText(str);
					}
					if (description[0] != null) {

						String str = new String();
						// The priority is prefixed only when it is positive, for example "3 - "
						// followed by the work description.
						if (workorder.priority > 0) {
							str += String.format("%d - ", workorder.priority);
						}
						str += workorder.workdescription;
						description[0].setText(str);
					}

					if (description[1] != null) {
						description[1].setText(workorder.description);
					}

					if (description[2] != null) {
						description[2].setText(String.format("%d - %s - %s", workorder.id,
								DateTimeHelper.formatDateTime(workorder.earliestStartDate),
								DateTimeHelper.formatDateTime(workorder.latestEndDate)));

						// The colour of the date line depends on DateTimeHelper.isToday for the
						// latest end date: -1 gives red and 0 gives orange, except in COMPLETED
						// mode. All other results, and completed orders, use the colour of the
						// first description line, which also undoes a colour left over on a
						// recycled view.
						switch (DateTimeHelper.isToday(workorder.latestEndDate)) {
							case -1:
								if (searchmode_ == searchmode_t.COMPLETED) {
									description[2].setTextColor(description[0].getCurrentTextColor());
								} else {
									description[2].setTextColor(Color.RED);
								}
								break;
							case 0:
								if (searchmode_== searchmode_t.COMPLETED) {
									description[2].setTextColor(description[0].getCurrentTextColor());
								} else {
									description[2].setTextColor(Color.rgb(255, 128, 0));
								}
								break;
							default:
								description[2].setTextColor(description[0].getCurrentTextColor());
								break;
						}
					}
				}
			} else
			{
				headerName = (TextView) view.findViewById(R.id.name);

				// Header rows cache their base size the same way as work order rows, for the same
				// reason.
				if (headerFontSize_ == 0) {
					headerFontSize_ = headerName.getTextSize();
				}
				if (headerName != null) {
					headerName.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFontSize_ * fontsize_.getScale());
					headerName.setText((String) item.get("name"));
				}
			}

			return view;
		}

	}
	

	@Override
	public Loader<AsyncResult<Workorder[]>> onCreateLoader(int id, Bundle bundle) {
		final int loaderid = id;

		ServerLoader<Workorder[]> loader = new ServerLoader<>(getActivity(), new Worker<Workorder[]>() {
			@Override
			public Workorder[] doWork() {
				return loaderid == LOADER_GET_WORKORDERS ? getWorklist() : null;
			}
		});
		loader.forceLoad();

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<AsyncResult<Workorder[]>> loader, AsyncResult<Workorder[]> data) {
		// The loader is destroyed once its result arrives, so the LoaderManager does not hand the
		// same finished result back later, for example when the fragment is recreated.
		int id = loader.getId();
		getLoaderManager().destroyLoader(loader.getId());

		SimaException exception = data.getException();
		// On failure the list is shown again with its previous rows, the error is reported, and
		// its message is shown in a dialog. No rows are replaced.
		if (exception != null) {
			workorderlist_.setVisibility(View.VISIBLE);
			progressbar_.setVisibility(View.GONE);
			ErrorReporter.makeErrorReport(exception);
			MessageDialog.newInstance("Sima24", String.format("%s", exception.getMessage()))
					.show(getFragmentManager());
			return;
		}

		switch (id) {
			case LOADER_GET_WORKORDERS: {
				final List<Map<String, Object>> items = new ArrayList<>();
				int lastStatusId;
				lastStatusId = 0;

				Workorder[] workorders = data.getData();
				for (int i=0; i<workorders.length; i++) {
					// In COMPLETED mode a header is inserted whenever the status id changes from
					// the previous order. Statuses A, A, B therefore give a header A, two orders,
					// a header B and one order. The starting value 0 means the first order always
					// gets a header unless its status id is 0.
					if (searchmode_ == searchmode_t.COMPLETED) {
						if (lastStatusId != workorders[i].status.id) {
							lastStatusId = workorders[i].status.id;
							items.add(getMap(HEADER, workorders[i].status.value, null));
						}
					}
					items.add(getMap(WORKORDER, "", workorders[i]));
				}

				workorderlist_.setVisibility(View.VISIBLE);
				progressbar_.setVisibility(View.GONE);
				adapter_.clear();
				// ArrayAdapter.addAll exists only from Honeycomb on, so older platforms add the
				// rows one at a time.
				if (Utils.hasHoneycomb()) {
					adapter_.addAll(items);
				} else {
					for (Map<String, Object> item : items) {
						adapter_.add(item);
					}
				}
			}
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<AsyncResult<Workorder[]>> loader) {
	}

	/**
	 * Runs as the loader's work, choosing the query by search mode. It returns null when no mode
	 * is set.
	 */
	protected Workorder[] getWorklist() {
        if (searchmode_ == null) {
        	return null;
        }
        
        switch (searchmode_) {
        case DATE: {
    		SharedPreferences sharedpreferences = PreferenceManager
    				.getDefaultSharedPreferences(activity_);
    		Sima24Manager.sortorder_t sortorder = Sima24Manager.sortorder_t.valueOf(sharedpreferences.getString("wo_sortorder",
    				Sima24Manager.sortorder_t.STARTTIME.name()));
    		return sima24Manager_.getWorklist(fromdate_, todate_, sortorder);
        }
        case COMPLETED:
        	return sima24Manager_.getCompletedWorklist();
        case GPS: {
        	// Reads the latest fix held by GpsFragment. Without a fix, latitude and longitude 0
        	// are sent to the search.
        	searchPosition_ = currentLocation_;
        	return sima24Manager_.getWorklist(fromdate_, todate_, 
        			searchPosition_ != null ? searchPosition_.getLatitude() : 0, searchPosition_ != null ? searchPosition_.getLongitude() : 0,
            		roadrefManager_.getSearchDistanceEquipment(), Sima24Manager.sortorder_t.NONE);
        }
        case LOCATION: {
        	Workorder[] workorders = sima24Manager_.getWorklist(fromdate_, todate_,
        			searchPosition_ != null ? searchPosition_.getLatitude() : 0, searchPosition_ != null ? searchPosition_.getLongitude() : 0,
            		roadrefManager_.getSearchDistanceEquipment(), Sima24Manager.sortorder_t.NONE);
        	// When the host intent carries "hideWorkorder", the first order with that id is left
        	// out of the result. If none matches, the array is returned unchanged.
        	if (activity_.getIntent().hasExtra("hideWorkorder")) {
        		int hideId = activity_.getIntent().getIntExtra("hideWorkorder", 0);
        		List<Workorder> list = new ArrayList<>(Arrays.asList(workorders));
	        	for (Workorder workorder : workorders) {
	        		if (workorder.id == hideId) {
	        			list.remove(workorder);
	        			break;
	        		}
	        	}
	        	workorders = list.toArray(new Workorder[list.size()]);
        	}
        	return workorders;
        }
        case WITHOUT_POSITION: {
        	Workorder[] workorders = sima24Manager_.getWorklistWithPositions(fromdate_, todate_);
        	List<Workorder> list = new ArrayList<>(Arrays.asList(workorders));
        	// Only orders whose start position is missing, or exactly at latitude 0 and longitude
        	// 0, are kept. Every order with a real start position is removed.
        	for (Workorder workorder : workorders) {
        		if (workorder.startPosition == null || (workorder.startPosition.latitude == 0 && workorder.startPosition.longitude == 0)) {
        			continue;
        		}
        		list.remove(workorder);
        	}
        	return list.toArray(new Workorder[list.size()]);
        }
        default:
        	return null;
        }
	}
	
	
	private static final int ATTRIBUTETYPE_WO_STATUS = 194;
	private static final int ENUMVALUE_WO_STATUS_REJECTED = 932;
	private static final int ENUMVALUE_WO_STATUS_ACCEPTED = 938;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuinfo) {
		// Only work order rows get a menu, titled with the order id and customer name. Header rows
		// get an empty menu.
		super.onCreateContextMenu(menu, view, menuinfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuinfo;

		//noinspection unchecked
		Map<String,Object> item = (Map<String, Object>) adapter_.getItem(info.position);
		if (((Integer) item.get("id")) == WORKORDER) {
			Workorder workorder = (Workorder) item.get("value");  
			menu.setHeaderTitle(workorder.id + " - " + workorder.customer.name);
			// The items are added under the fragmentid_ group so onContextItemSelected can ignore
			// selections that belong to other fragments, since a context item selection is offered
			// to every fragment.
			menu.add(fragmentid_, COPY_WORKORDER, 0, "Kopier arbeidsordre");
			menu.add(fragmentid_, REJECT_WORKORDER, 0, "Tilbakef\u00f8r");
		}
	}
	
	@Override 
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() != fragmentid_) {
			return false;
		}

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		//noinspection unchecked
		Map<String, Object> selected = (Map<String, Object>) adapter_.getItem(info.position);
		// The order is reloaded by id from Sima24Manager rather than using the row's object. The
		// copy and the rejection therefore start from the stored order, not the one held by the
		// list.
		Workorder workorder = sima24Manager_.getWorkorder(((Workorder) selected.get("value")).id);
		
		switch (item.getItemId()) {
		case COPY_WORKORDER: {

			SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(activity_);
			final String username = sharedpreferences.getString("username", "");
			
			Calendar calendar = Calendar.getInstance();
			long now = DateTimeHelper.getDateTime(calendar);
			// The copy is marked accepted, and both the created and changed fields are set to the
			// current user and time.
			workorder.status = getEnumValue(ENUMVALUE_WO_STATUS_ACCEPTED);
			workorder.statusDate = now;
			workorder.actualStartDate = 0;
			workorder.actualEndDate = 0;
			workorder.changedBy = username;
			workorder.changedDate = now;
			workorder.createdBy = username;
			workorder.createdDate = now;
			workorder.comment = "";
			workorder.note = "";
			workorder.signature = null;
			List<WorkorderItem> workorderitems = workorder.items;
			for (int i=0; i<workorderitems.size(); i++) {
				workorderitems.get(i).value = "";
				workorderitems.get(i).usedtime = 0;
			}
			// A copy starts without pictures, features, time log, signature, note, item values,
			// used times, comment or actual dates.
			workorder.pictures.clear();
			workorder.features.clear();
			workorder.timelog.clear();
			
			workorder.startPosition = null;
			workorder.startRoadRef = null;
			workorder.endPosition = null;
			workorder.endRoadRef = null;
			
			// With a current fix, the copy's start position is filled from it and its road
			// reference is looked up. Without a fix, the start position stays null.
			if (currentLocation_ != null) {
				workorder.startPosition = new GpsPosition();
				workorder.startPosition.latitude = currentLocation_.getLatitude();
				workorder.startPosition.longitude = currentLocation_.getLongitude();
				workorder.startPosition.altitude = currentLocation_.getAltitude();
				calendar.setTimeInMillis(currentLocation_.getTime());
				// The date is packed as year times 10000, plus month times 100, plus day. The time
				// is packed the same way, so 14:05:09 becomes 140509.
				workorder.startPosition.date = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DATE);
				workorder.startPosition.time = calendar.get(Calendar.HOUR_OF_DAY) * 10000
						+ calendar.get(Calendar.MINUTE) * 100
						+ calendar.get(Calendar.SECOND);
				workorder.startPosition.direction = currentLocation_.getBearing();
				// Location speed is in metres per second, and the factor converts it to km/h: 10
				// m/s becomes 36 km/h.
				workorder.startPosition.speed = (double)currentLocation_.getSpeed() * 3.6;
				workorder.startPosition.numSatellites = numSatellites_;
				workorder.startRoadRef = roadrefManager_.getRoadref(workorder.startPosition.latitude, workorder.startPosition.longitude);
			}
			
			// The copy is stored as a new order, and the host is told so it can refresh its lists.
			sima24Manager_.createWorkorder(workorder);
			mListener.onChangedData();
			
			return true;
		}
		case REJECT_WORKORDER:
			// Rejection changes only the status and its date before the order is saved.
			workorder.status = getEnumValue(ENUMVALUE_WO_STATUS_REJECTED);
			workorder.statusDate = DateTimeHelper.getDateTime(Calendar.getInstance());
			sima24Manager_.saveWorkorder(workorder);
			mListener.onChangedData();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Looks up a status value by id with a linear search through the work order status values. It
	 * returns null when the id is not among them.
	 */
	private EnumValue getEnumValue(int id) {
		// 19: feature type of work orders
		EnumValue[] enumvalues = sima24Manager_.getEnumValues(19, ATTRIBUTETYPE_WO_STATUS);
		for (int i=0; i<enumvalues.length; i++) {
			if (enumvalues[i].id == id) {
				return enumvalues[i];
			}
		}
		return null;
	}
	
	/**
	 * Builds the same row list as onLoadFinished, but synchronously, by calling getWorklist
	 * directly.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> items = new ArrayList<>();

		Workorder[] workorders = getWorklist();
		int lastStatusId = 0;
		for (int i=0; i<workorders.length; i++)
		{
			if (searchmode_ == searchmode_t.COMPLETED) {
				if (lastStatusId != workorders[i].status.id) {
					lastStatusId = workorders[i].status.id;
					items.add(getMap(HEADER, workorders[i].status.value, null));
				}
			}

			items.add(getMap(WORKORDER, "", workorders[i]));
		}
	    
		return items;
	}

	/**
	 * Every row is a map with three keys: "id" holds the row kind, "name" the header text, and
	 * "value" the Workorder, which is null for headers.
	 */
	private Map<String, Object> getMap(int id, String name, Object value) {
		Map<String, Object> map = new HashMap<>();
    	map.put("id", id);
    	map.put("name", name);
    	map.put("value", value);
    	return map;
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//noinspection unchecked
		Map<String,Object> item = (Map<String, Object>) adapter_.getItem(position);  
		// Header rows do nothing when tapped.
		if ((Integer)item.get("id") != Worklist.WORKORDER) {
			return;
		}
		
		Workorder workorder = (Workorder) item.get("value");
		
		Intent intent = new Intent();
		intent.setClass(activity_, WorkorderActivity.class);
		intent.putExtra("featureid", workorder.id);
		// "showNearby" is forwarded only when the host's intent has it, so WorkorderActivity falls
		// back to its own default otherwise.
		if (activity_.getIntent().hasExtra("showNearby")) {
			intent.putExtra("showNearby", activity_.getIntent().getBooleanExtra("showNearby", true));
		}
		startActivityForResult(intent, RESULT_WORKORDER);
	}

	public void refreshList() {
		// Before onCreateView has built the view there is nothing to fill, so the call does
		// nothing. The progress bar replaces the list until onLoadFinished runs. restartLoader
		// drops any load still in progress and starts a new one.
		if (view_ == null) {
			return;
		}
		workorderlist_.setVisibility(View.GONE);
		progressbar_.setVisibility(View.VISIBLE);
		getLoaderManager().restartLoader(LOADER_GET_WORKORDERS, null, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // Only a RESULT_OK from WorkorderActivity is treated as a change worth reporting to the
	    // host.
	    if (requestCode == RESULT_WORKORDER && resultCode == Activity.RESULT_OK) {
	        mListener.onChangedData();
	    }
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location == null) {
			gpsButton_.setText("Venter p\u00e5 gps");
			gpsButton_.setEnabled(false);
		} else {
			gpsButton_.setText("Oppdater");
			gpsButton_.setEnabled(true);
		}
	}
}
