/*
 * Shows one work order as an editable list and drives its life cycle. onCreate takes the Workorder
 * from saved state or the "feature" argument, getData flattens it into row maps that
 * WorkorderAdapter renders, and taps go through onItemClick to dialogs or child activities whose
 * answers come back in onActivityResult, keyed by listIndex_, the row last tapped. The start/pause
 * and finish buttons move the status through setEnumValue and record work periods in the timelog;
 * finishing also writes timesheet items. Edits end by calling the host's OnChangedDataListener,
 * which the host activity must implement. A background task counts other work orders near the
 * start position and links to NearbyWorklistActivity.
 */
package no.syromex.workorder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import no.syromex.CaptureSignature;
import no.syromex.CoordinatesystemConverter;
import no.syromex.DateTimeHelper;
import no.syromex.EnumValue;
import no.syromex.ErrorReporter;
import no.syromex.ListValue;
import no.syromex.OnChangedDataListener;
import no.syromex.Picture;
import no.syromex.PositionDialog;
import no.syromex.ProjectManager;
import no.syromex.R;
import no.syromex.RegistrationManager;
import no.syromex.RegistrationValueDialog;
import no.syromex.RoadrefManager;
import no.syromex.Sima24Manager;
import no.syromex.Utils.Utils;
import no.syromex.core.Signature;
import no.syromex.dialog.AddressDialog;
import no.syromex.dialog.EditTextActivity;
import no.syromex.dialog.MessageDialog;
import no.syromex.gps.GpsActivity;
import no.syromex.gps.GpsFragment;
import no.syromex.gps.GpsPosition;
import no.syromex.roadref.RoadrefFragment;
import no.syromex.timesheet.Timesheet;
import no.syromex.widgets.PagerAdapter;

public class WorkorderFragment extends GpsFragment implements AdapterView.OnItemClickListener {
	/**
	 * Request codes for startActivityForResult and for the target-fragment dialogs; each is taken
	 * from Utils.getNextInt at class load, and onActivityResult tells the answers apart only by
	 * comparing against these fields.
	 */
	private static final int GET_LISTVALUE_RESULT = Utils.getNextInt();
	private static final int UPDATE_POSITION_RESULT = Utils.getNextInt();
	private static final int PICTURE_FROM_CAMERA_RESULT = Utils.getNextInt();
	private static final int GET_SIGNATURE_RESULT = Utils.getNextInt();
	private static final int VIEW_SIGNATURE_RESULT = Utils.getNextInt();
	private static final int DIALOG_ADDITIONAL_WORKROUTINES = Utils.getNextInt();
	private static final int DIALOG_ADDRESS = Utils.getNextInt();
	private static final int RESULT_NEARBY_WORKORDERS = Utils.getNextInt();
	private static final int RESULT_TIMELOG = Utils.getNextInt();
	private static final int RESULT_EDIT_TEXT = Utils.getNextInt();
	
	/**
	 * Status enum value ids, matched against workorder_.status.id and passed to setEnumValue.
	 */
	private static final int ENUMVALUE_WO_STATUS_ACCEPTED = 938;
	
	/**
	 * Attribute type ids: the status type selects which enum list setEnumValue searches, and the
	 * two signature ids locate the stored signature blob for exportBlob.
	 */
	private static final int ATTRIBUTETYPE_WO_STATUS = 194;
	private static final int ATTRIBUTETYPE_SIGNATURE_STRUCT = 278;
	private static final int ATTRIBUTETYPE_SIGNATURE = 279;
	
	private static final int ENUMVALUE_WO_STATUS_POSTPONED = 931;
	private static final int ENUMVALUE_WO_STATUS_REJECTED = 932;
	private static final int ENUMVALUE_WO_STATUS_CANCELLED = 934;
	private static final int ENUMVALUE_WO_STATUS_STARTED = 936;
	private static final int ENUMVALUE_WO_STATUS_COMPLETED = 937;


	/**
	 * Static, so the pending file outlives a single fragment instance; it is also saved in
	 * onSaveInstanceState. It holds the camera target file until PICTURE_FROM_CAMERA_RESULT, or an
	 * exported signature file until VIEW_SIGNATURE_RESULT deletes it.
	 */
	private static Uri pictureUri_ = null;
	/**
	 * Both are read from the default shared preferences in onCreateView; fontsize_ scales row text
	 * and coordinatesystem_ formats the position row when no road reference name exists.
	 */
	private RoadrefFragment.fontsize_t fontsize_ = null;
	private CoordinatesystemConverter.coordinatesystems_t coordinatesystem_ = null;

	private Button finishbutton_ = null;
	private Button startPauseButton_ = null;
	private Button showOnMap_ = null;
	private Button camera_ = null;
	private Button addWorkroutine_ = null;
	private ListView listview_ = null;

	private OnChangedDataListener listener_ = null;
	
	/**
	 * Timesheet settings read from the project configuration in onCreate; updateTimesheet does
	 * nothing unless both the activate and generate flags are true. The default task id goes on
	 * every generated item, and the filter names the work order item whose value holds the used
	 * time.
	 */
	private boolean activate_timesheet_ = false;
	private boolean generate_timesheet_ = false;
	private int timesheet_default_taskid_ = 0;
	private String timesheet_usedtime_filter_ = null;
	
	// caching
	private Activity activity_ = null;
	private WorkorderAdapter adapter_ = null;
	private ProjectManager projectManager_ = null;
	private RegistrationManager registrationManager_ = null;
	private Sima24Manager sima24Manager_ = null;
	private View view_ = null;
	private Workorder workorder_ = null;
	private int listIndex_ = -1; // used to remember which entry that was last selected by user
	private Location cameraLocation_ = null; // remember the location where the picture was taken

	/**
	 * Codes compared with WorkorderItem.valuetype; they pick the edit dialog in onItemClick and
	 * the display form in WorkorderAdapter.getView, and BOOL rows are shown as checkboxes.
	 */
	private final int VALUETYPE_INT_T = 1;
	private final int VALUETYPE_DOUBLE_T = 2;
	private final int VALUETYPE_BOOL_T = 3;
	private final int VALUETYPE_STRING_T = 7;
	private final int VALUETYPE_LIST_T = 11;
	private final int VALUETYPE_ADDRESS_T = 12;

	/**
	 * Ordinals serve as the "id" of TYPE_WORKORDER rows; the rows built in getData use COMMENT,
	 * START_POSITION, NOTE, TIMELOG and SIGNATURE, and onItemClick, setValue and updateButtons
	 * dispatch on those ordinals.
	 */
	private enum AttributeIndex {
		FEATURETYPEID, COMMENT, DESCRIPTION, CHANGED_BY, CHANGED_DATE, CREATED_BY, CREATED_DATE, EARLIEST_STARTDATE, LATEST_ENDDATE, ACTUAL_STARTDATE, ACTUAL_ENDDATE, REPORTED_DATE, REPORTED_BY, STATUS, STATUS_DATE, START_POSITION, END_POSITION, SIGNATURE, TIMELOG, NOTE
	}

	/**
	 * Row kinds stored under "type": a workorder row carries an AttributeIndex ordinal and a
	 * display string, an item row carries the index into workorder_.items and the WorkorderItem
	 * itself.
	 */
	private final int TYPE_WORKORDER = 1;
	private final int TYPE_WORKORDERITEM = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The managers are created first because the configuration reads at the end of this method
		// need projectManager_.
		sima24Manager_ = new Sima24Manager();
		registrationManager_ = new RegistrationManager();
		projectManager_ = new ProjectManager(super.getActivity());
		
		//restore class state
		if(savedInstanceState != null) {
			workorder_ = savedInstanceState.getParcelable("workorder");
			listIndex_ = savedInstanceState.getInt("listindex");
			pictureUri_ = savedInstanceState.getParcelable("pictureUri");
			cameraLocation_ = savedInstanceState.getParcelable("cameraLocation");
		} else {
			// A fresh start takes the work order from the "feature" argument; on recreation the
			// saved state is preferred so the in-memory edits are kept.
			if(getArguments() != null) {
				workorder_ = getArguments().getParcelable("feature");
			}
		}
		
		// Each flag is true only for the text "1"; the defaults turn timesheets and generation
		// from the timelog on and use task id 0.
		activate_timesheet_ = Integer.valueOf(projectManager_.getConfigurationValue("timesheet", "activate", "1")) == 1;
		timesheet_default_taskid_ = Integer.valueOf(projectManager_.getConfigurationValue("timesheet", "defaultActivity", "0"));
		generate_timesheet_ = Integer.valueOf(projectManager_.getConfigurationValue("timesheet", "generateFromTimelog", "1")) == 1;
		timesheet_usedtime_filter_ = projectManager_.getConfigurationValue("timesheet", "usedtimeFilter", "");
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The cast is checked on attach, so a host that lacks OnChangedDataListener fails at
			// once with a clear message rather than at the first edit.
			listener_ = (OnChangedDataListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnChangedDataListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container the fragment returns no view and leaves the buttons and list unset.
		if(container == null) return null;
		
		activity_ = super.getActivity();

		view_ = inflater.inflate(R.layout.workorder, container, false);
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity_);
		// The stored preference names an enum constant and valueOf turns it back; NORMAL and the
		// converter's default coordinate system are used when nothing is stored.
		fontsize_ = RoadrefFragment.fontsize_t.valueOf(sharedPref.getString("fontsize", RoadrefFragment.fontsize_t.NORMAL.name()));
		coordinatesystem_ = CoordinatesystemConverter.coordinatesystems_t.valueOf(sharedPref.getString("coordinatesystem", CoordinatesystemConverter.DEFAULT_COORDINATESYSTEM.name()));

		startPauseButton_ = (Button)view_.findViewById(R.id.button1);
		finishbutton_ = (Button)view_.findViewById(R.id.button2);
		showOnMap_ = (Button)view_.findViewById(R.id.map);
		camera_ = (Button)view_.findViewById(R.id.camera);
		addWorkroutine_ = (Button)view_.findViewById(R.id.add);
		listview_ = (ListView)view_.findViewById(android.R.id.list);
		
		startPauseButton_.setOnClickListener(startPauseButtonListener_);
		finishbutton_.setOnClickListener(finishButtonListener_);
		showOnMap_.setOnClickListener(showOnMapListener_);
		camera_.setOnClickListener(cameraButtonListener_);
		addWorkroutine_.setOnClickListener(addWorkroutineButtonListener_);

		// The adapter and row taps are set up only when a work order is present.
		if(workorder_ != null) {
			adapter_ = new WorkorderAdapter(activity_, getData(), R.layout.list_items_workorderitems);

			listview_.setAdapter(adapter_);		
			listview_.setOnItemClickListener(this);
			
			if(workorder_.startPosition == null || (Double.compare(workorder_.startPosition.latitude, 0) == 0 && Double.compare(workorder_.startPosition.longitude, 0) == 0)) {
				// disable the button to show on map if the workorder contains 0,0 coordinates
				showOnMap_.setEnabled(false);
			} else if(activity_.getIntent().getBooleanExtra("showNearby", true)) {
				// The count of nearby work orders runs in the background from the start position;
				// it is skipped when the host activity's intent carries showNearby set to false.
				new FindWorkordersNearbyTask().execute(workorder_.startPosition);
			}
		}
		// Multiple choice mode lets each checkbox row keep its own checked state; the list view
		// toggles a row's state when it is tapped, which onItemClick relies on.
		listview_.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		updateButtons();

	    return view_;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the same four keys onCreate restores; listIndex_, pictureUri_ and cameraLocation_
		// must survive because the camera and dialogs may return after a recreation.
		super.onSaveInstanceState(outState);

		outState.putParcelable("workorder", workorder_);
		outState.putInt("listindex", listIndex_);
		outState.putParcelable("pictureUri", pictureUri_);
		outState.putParcelable("cameraLocation", cameraLocation_);
	}

	public Workorder getFeature() {
		return workorder_;
	}

	/**
	 * Returns the last timelog entry, but only while the order is started; any other status, or an
	 * empty or missing log, gives null. A last entry with endtime 0 is an open work period.
	 */
	private TimelogItem getTimelogItem() {
		if(workorder_.status.id == ENUMVALUE_WO_STATUS_STARTED) {
			if(workorder_.timelog != null && workorder_.timelog.size() != 0) {
				return workorder_.timelog.get(workorder_.timelog.size()-1);
			}
			return null;
		} else {
			return null;
		}
	}
	
	/**
	 * Derives the used time in whole minutes from the two stored times: both go through
	 * DateTimeHelper.getCalendar and the millisecond gap is truncated, so 08:00:00 to 10:00:59
	 * gives 120.
	 */
	private void addTimesheetItem(ArrayList<Timesheet.Item> items, long starttime, long endtime, String comment, int taskid) {
		addTimesheetItem(items, starttime, endtime, TimeUnit.MILLISECONDS.toMinutes(DateTimeHelper.getCalendar(endtime).getTimeInMillis() - DateTimeHelper.getCalendar(starttime).getTimeInMillis()), comment, taskid);
	}
	
	/**
	 * Builds one timesheet item; the external id is the work order id as text, or null for ids of
	 * 0 or below.
	 */
	private void addTimesheetItem(ArrayList<Timesheet.Item> items, long starttime, long endtime, long usedtime, String comment, int taskid) {
		Timesheet.Item item = new Timesheet.Item();
		item.externalId = workorder_.id > 0 ? String.valueOf(workorder_.id) : null;
		item.starttime = DateTimeHelper.getCalendar(starttime).getTime();
		item.endtime = DateTimeHelper.getCalendar(endtime).getTime();
		item.comment = comment;
		item.usedTime = usedtime;
		item.taskid = taskid;
		items.add(item);
	}
	
	private void updateTimesheet() {
		if(activate_timesheet_ && generate_timesheet_) {
			ArrayList<Timesheet.Item> items = new ArrayList<Timesheet.Item>();
			
			String customerFirstname = workorder_.customer != null ? workorder_.customer.name : "";
			String description = "";
			if(workorder_.id > 0) {
				// The description reads "{id} customer,[description]"; for id 42, customer name N
				// and description D it is "{42} N,[D]", and without a positive id the braced part
				// is left off.
				description += String.format(Locale.US, "{%d} ", workorder_.id);
			}
			description += String.format(Locale.US, "%s,[%s]", customerFirstname, workorder_.description);

			// Each timelog entry becomes its own item carrying its own comment; the order
			// description is used only when there is no timelog.
			if(workorder_.timelog != null && !workorder_.timelog.isEmpty()) {
				for(TimelogItem item : workorder_.timelog) {
					addTimesheetItem(items, item.starttime, item.endtime, item.comment, timesheet_default_taskid_);
				}
			} else {
				long usedTime = -1;
				// Looks for the first item whose description equals the configured filter and
				// parses its value as a time; an empty value, a parse failure or no match leaves
				// -1.
				if(timesheet_usedtime_filter_ != null && !timesheet_usedtime_filter_.isEmpty()) {
					for(WorkorderItem item : workorder_.items) {
						if(item.description.contentEquals(timesheet_usedtime_filter_)) {
							try {
								usedTime = item.value != null && !item.value.isEmpty() ? Utils.parseTime(item.value, true) : -1;
							} catch(NumberFormatException e) {
								// just ignore
								e.printStackTrace();
							}
							break;
						}
					}
				}
				// -1 means no used time was found, so the minutes come from the actual start and
				// end dates; otherwise the parsed value is stored as the used time with the same
				// start and end.
				if(usedTime == -1) {
					addTimesheetItem(items, workorder_.actualStartDate, workorder_.actualEndDate, description, timesheet_default_taskid_);
				} else {
					addTimesheetItem(items, workorder_.actualStartDate, workorder_.actualEndDate, usedTime, description, timesheet_default_taskid_);
				}
			}
			
			// All items go to the manager in one call under the current user's id.
			sima24Manager_.saveTimesheetItems(projectManager_.getUserId(), (Timesheet.Item[])items.toArray(new Timesheet.Item[items.size()]));
		}
	}

	protected void setEnumValue(int statusid) {
		// Changes the status only when it differs, so repeated calls leave statusDate as it was;
		// the new EnumValue is found by id among the values the manager returns for
		// ATTRIBUTETYPE_WO_STATUS.
		if(workorder_.status.id != statusid) {
			workorder_.statusDate = DateTimeHelper.getDateTime(Calendar.getInstance());

			EnumValue enumvalue = null;
			EnumValue[] statuses = sima24Manager_.getEnumValues(19, ATTRIBUTETYPE_WO_STATUS);

			for(int i = 0; i < statuses.length; ++i) {
				if(statuses[i].id == statusid) {
					enumvalue = statuses[i];
					break;
				}
			}
			workorder_.status = enumvalue;
		}
	}

	private View.OnClickListener finishButtonListener_ = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Finishing needs a started order; in any other status this button starts the order
			// instead.
			if(workorder_.status.id == ENUMVALUE_WO_STATUS_STARTED) {
				// An open work period is closed at the finish time before the mandatory check, so
				// it is closed even when the check stops the finish.
				TimelogItem timelogitem = getTimelogItem();
				if(timelogitem != null && timelogitem.endtime == 0) {
					timelogitem.endtime = DateTimeHelper.getDateTime(Calendar.getInstance());
				}
				
				// make sure the work routines that are mandatory has been set
				for(WorkorderItem v : workorder_.items) {
					if(v.isMandatory && v.value.length() == 0) {
						MessageDialog.newInstance("Obligatoriske felt", "Obligatoriske felt må fylles ut for å fullføre arbeidsordren").show(getFragmentManager());
						return; // terminate pre-maturely
					}
				}
				// Order matters: status and actual end date are set before updateTimesheet, which
				// reads actualEndDate, and onChangedData runs before onBackPressed closes the
				// screen.
				setEnumValue(ENUMVALUE_WO_STATUS_COMPLETED);
				workorder_.actualEndDate = DateTimeHelper.getDateTime(Calendar.getInstance());
				updateTimesheet();
				listener_.onChangedData();
				activity_.onBackPressed();
			} else {
				setEnumValue(ENUMVALUE_WO_STATUS_STARTED);
				
				if(workorder_.actualStartDate == 0) {
					// only update the start date the first time
					workorder_.actualStartDate = DateTimeHelper.getDateTime(Calendar.getInstance());
				}
			}
			listener_.onChangedData();
			updateButtons();
		}
	};
	
	private View.OnClickListener startPauseButtonListener_ = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// While started, the button toggles work periods: an open last entry (endtime 0) is
			// closed now, otherwise an entry is added. The first entry spans actualStartDate to
			// now; later ones start now and stay open. Example: start 08:00, a tap at 10:00 adds
			// 08:00 to 10:00 and the label becomes Fortsett; a tap at 10:30 adds an open 10:30
			// entry and the label returns to Pause.
			if(workorder_.status.id == ENUMVALUE_WO_STATUS_STARTED) {
				TimelogItem timelogitem = getTimelogItem();
				
				if(timelogitem != null && timelogitem.endtime == 0) {
					// we are already in a timelog pause
					timelogitem.endtime = DateTimeHelper.getDateTime(Calendar.getInstance());
				} else {
					// start a timelog pause
					long starttime = timelogitem == null ? workorder_.actualStartDate : DateTimeHelper.getDateTime(Calendar.getInstance());
					long endtime = timelogitem == null ? DateTimeHelper.getDateTime(Calendar.getInstance()) : 0;
	
					TimelogItem item = new TimelogItem();
					item.userid = projectManager_.getUserId();
					item.starttime = starttime;
		            item.endtime = endtime;
		            // The entry is appended, so getTimelogItem sees it as the last one on the next
		            // tap.
		            workorder_.timelog.add(item);					
				}
			} else {
				// Before the first start this button starts the order the same way the finish
				// button's other branch does, keeping the first actual start date.
				setEnumValue(ENUMVALUE_WO_STATUS_STARTED);
				
				if(workorder_.actualStartDate == 0) {
					// only update the start date the first time
					workorder_.actualStartDate = DateTimeHelper.getDateTime(Calendar.getInstance());
				}
			}
			listener_.onChangedData();
			updateButtons();
		}
	};

	private View.OnClickListener showOnMapListener_ = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			ProjectManager projectManager = new ProjectManager(getActivity());

			// Starts from the configured default marker colour, which a priority mapping below may
			// replace.
			float markerColour = WorkorderMapFragment.convertMarkerColour(projectManager.getConfigurationValue("workorder", "markerDefaultColour", "RED"));
			String value = projectManager.getConfigurationValue("workorder", "markerPriorityColours", "");
			// The setting alternates priority and colour, split on ";": with "1;BLUE;2;GREEN" and
			// priority 2 the pair at index 2 matches and GREEN is used. The first match wins, a
			// trailing unpaired entry is skipped by the length-1 bound, and an empty setting gives
			// one empty entry, so the default stays.
			String[] mappings = value.split(";");
			int length = mappings.length;
			for(int i = 0; i < length-1; i+=2) {
				try {
					if(workorder_.priority == Integer.parseInt(mappings[i])) {
						markerColour = WorkorderMapFragment.convertMarkerColour(mappings[i + 1]);
						break;
					}
				} catch(NumberFormatException e) {
					// skip mappings with an invalid priority
				}
			}
			// onCreateView disables this button when there is no start position or it is 0,0.
			Utils.showOnMap(activity_, workorder_.startPosition.latitude, workorder_.startPosition.longitude, "Arbeidsordre", String.format("Id: %d", workorder_.id), markerColour);
		}
	};
	
	private View.OnClickListener cameraButtonListener_ = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// remember the GPS coordinates when the picture was taken
			cameraLocation_ = currentLocation_;

			// The target uri is kept in the static pictureUri_, which is also saved in state,
			// because onActivityResult needs its path after the camera returns.
			pictureUri_ = Utils.getOutputMediaFileUri(activity_);
			Intent intent = Utils.createCameraIntent(activity_, pictureUri_.getPath());
			startActivityKeepGpsForResult(intent, PICTURE_FROM_CAMERA_RESULT);	
		}
	};

	private View.OnClickListener addWorkroutineButtonListener_ = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The dialog reports back through setTargetFragment, arriving in onActivityResult
			// under DIALOG_ADDITIONAL_WORKROUTINES with the chosen "featureid".
			AdditionalWorkroutines dialog = AdditionalWorkroutines.newInstance(DIALOG_ADDITIONAL_WORKROUTINES);
			dialog.setTargetFragment(WorkorderFragment.this, DIALOG_ADDITIONAL_WORKROUTINES);
			dialog.setTitle("Velg tilleggsrutine");
			dialog.setFeatureTypeId(17, 0, 0);
			dialog.show(getFragmentManager());
		}
	};
	
	protected void updateButtons() {
		// While started, the start/pause button reads Fortsett when the last timelog entry is
		// closed and Pause otherwise, and the finish button is shown; in any other status the
		// finish button is hidden and the first button reads Start.
		if(workorder_.status.id == ENUMVALUE_WO_STATUS_STARTED) {
			TimelogItem timelogitem = getTimelogItem();
			boolean pauseButtonEnabled = (timelogitem != null && timelogitem.endtime != 0);
			startPauseButton_.setText(pauseButtonEnabled ? "Fortsett" : "Pause");

			finishbutton_.setVisibility(View.VISIBLE);
			finishbutton_.setText("Ferdig");
		} else {
			finishbutton_.setVisibility(View.GONE);
			startPauseButton_.setText("Start");
		}

		// update the list if the timelog is present
		int index = adapter_.getCount()-1;
		// Scans from the end because getData puts the timelog row near the bottom; the text is "1
		// linje" for one entry, "3 linjer" for three and empty for none.
		for (int i = index; i >= 0; --i) {
			Map<String, Object> item = (Map<String, Object>)adapter_.getItem(i);

			int type = (Integer)item.get("type");
			if(type == TYPE_WORKORDER) {
				int id = (Integer)item.get("id");
				
				if(id == AttributeIndex.TIMELOG.ordinal()) {
					item.put("value", workorder_.timelog != null && workorder_.timelog.size() > 0 ?
							String.format(Locale.getDefault(), "%d linje%s", workorder_.timelog.size(), workorder_.timelog.size() > 1 ? "r" : ""): "");
					adapter_.notifyDataSetChanged();
					break;
				}
			}					
		}		
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Remembered so that dialog and activity results, which arrive later, know which row to
		// update.
		listIndex_ = position;
		
		Map<String, Object> item = (Map<String, Object>)adapter_.getItem(position);
		int type = (Integer)item.get("type");

		// Rows can be edited only on a started order. The list view has already toggled a checkbox
		// row's checked state before this call, so it is flipped back to keep the display matching
		// the stored value.
		if(workorder_.status.id != ENUMVALUE_WO_STATUS_STARTED) {
			Toast.makeText(activity_, "Arbeidsordren må startes først", Toast.LENGTH_SHORT).show();
			if(type == TYPE_WORKORDERITEM) {
				WorkorderItem tmp = (WorkorderItem)item.get("value");
				
				if(tmp.valuetype == VALUETYPE_BOOL_T) {
					boolean isChecked = listview_.isItemChecked(position); 
					listview_.setItemChecked(position, !isChecked);
				}
			}
			return; // terminate pre-maturely
		}
		
		if(type == TYPE_WORKORDER) {
			int index = (Integer)item.get("id");

			// The position row opens PositionDialog with both start and end positions and road
			// references; the answer arrives as UPDATE_POSITION_RESULT.
			if(index == AttributeIndex.START_POSITION.ordinal()) {
				Bundle arguments = new Bundle();
				arguments.putInt("featureid", workorder_.id);
				arguments.putInt("numpositions", 2);
				arguments.putParcelable("startGpsPosition", workorder_.startPosition);
				arguments.putParcelable("startRoadref", workorder_.startRoadRef);
				arguments.putParcelable("endGpsPosition", workorder_.endPosition);
				arguments.putParcelable("endRoadref", workorder_.endRoadRef);

				Intent intent = new Intent(activity_, PositionDialog.class);
				intent.putExtras(arguments);
				startActivityForResult(intent, UPDATE_POSITION_RESULT);
			} else if(index == AttributeIndex.COMMENT.ordinal()) {
				// pop up a dialog to edit the comment
				showEditDialog("Kommentar", workorder_.comment, VALUETYPE_STRING_T);
			} else if(index == AttributeIndex.NOTE.ordinal()) {
				// pop up a dialog to edit the note
				showFullscreenEditDialog("Notat", workorder_.note);
			} else if(index == AttributeIndex.TIMELOG.ordinal()) {
				// The timelog activity gets a copy of the list in the bundle, and the edited list
				// comes back under the same "timelog" key.
				Intent intent = new Intent(activity_, TimeLogActivity.class);
				Bundle args = new Bundle();
				args.putInt("featureid", workorder_.id);
				args.putParcelableArrayList("timelog", new ArrayList<TimelogItem>(workorder_.timelog));
				intent.putExtras(args);
				startActivityForResult(intent, RESULT_TIMELOG);
			} else if(index == AttributeIndex.SIGNATURE.ordinal()) {
				// A signature counts as present only with a picture and a non-zero date; otherwise
				// the tap captures a new one.
				if(workorder_.signature != null && workorder_.signature.picture != null && workorder_.signature.date != 0) {
					Picture picture = workorder_.signature.picture;
					String destDir = activity_.getExternalCacheDir().getAbsolutePath();

					// A picture id of 0 means the signature is a local file shown from its
					// filename; any other id exports it from storage into the external cache
					// directory.
					String filename = picture.id == 0 ? picture.filename : sima24Manager_.exportBlob(19, workorder_.id, ATTRIBUTETYPE_SIGNATURE_STRUCT, ATTRIBUTETYPE_SIGNATURE, destDir);
					File tempFile = new File(filename);
					
					// Only the exported copy is remembered, so VIEW_SIGNATURE_RESULT deletes it
					// and leaves a local signature file alone.
					if(picture.id != 0) {
						pictureUri_ = Uri.fromFile(tempFile);
					}
					
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					
					MimeTypeMap map = MimeTypeMap.getSingleton();
					// Takes the text after the last dot, lower-cased. "signature.PNG" gives
					// "png".
					String ext = tempFile.getName().substring(tempFile.getName().lastIndexOf(".") + 1).toLowerCase();
					String mimeType = map.getMimeTypeFromExtension(ext);
			        // Viewers get a content uri from the app's FileProvider, whose authority is
			        // the package name plus ".provider", and the read grant flag lets them open
			        // it.
			        Uri uriForFile = FileProvider.getUriForFile(activity_, activity_.getApplicationContext().getPackageName() + ".provider", tempFile);
					intent.setDataAndType(uriForFile, mimeType);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					try {
						startActivityForResult(intent, VIEW_SIGNATURE_RESULT);
					} catch(Exception e) {
						e.printStackTrace();
	
						new AlertDialog.Builder(activity_).setTitle("Sima24").setMessage("Finner ikke program for å vise vedlegg.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();						
					}
				} else {
					// get signature from user
					Intent intent = new Intent(activity_, CaptureSignature.class);
					startActivityForResult(intent, GET_SIGNATURE_RESULT);
				}
			}
		} else if (type == TYPE_WORKORDERITEM) {
			WorkorderItem tmp = (WorkorderItem)item.get("value");
			
			String title = tmp.description;
			
			// The unit is added to the title, so description Length with unit m gives "Length
			// (m)".
			if(tmp.unit != null && tmp.unit.shortvalue.length() > 0) {
				title += " (" + tmp.unit.shortvalue + ")";
			}
			
			switch(tmp.valuetype) {
			case VALUETYPE_STRING_T:
			case VALUETYPE_INT_T:
			case VALUETYPE_DOUBLE_T:
				showEditDialog(title, tmp.value, tmp.valuetype);
				break;

			case VALUETYPE_LIST_T:
				// The stored value is the id of the chosen list entry; an empty or non-numeric
				// value is passed on as 0.
				int value = 0;
				try {
					String valueStr = tmp.value.trim();
					if(valueStr.length() > 0)
						value = Integer.parseInt(valueStr);
				} catch(NumberFormatException e) {
					// keep the default value
				}
				
				showList(title, value, tmp.listid);
				break;

			case VALUETYPE_BOOL_T:
				// The list view toggled the check before this call, so its new state is stored as
				// "1" or "0".
				tmp.value = listview_.isItemChecked(position) ? "1" : "0";
				listener_.onChangedData();
				break;

			case VALUETYPE_ADDRESS_T:
				showAddressDialog(title, tmp.value);
				break;
				
			default:
				break;
			}
		}
	}

	void showEditDialog(String title, String value, final int valuetype) {
		// Edits one value in a five-line field; INT allows signed whole numbers, DOUBLE signed
		// decimals and other types free text. The value must not be null because the cursor is
		// placed at its end, and Ok writes through setValue to the row in listIndex_.
		final EditText input = new EditText(activity_);
		input.setLines(5);
		input.setGravity(Gravity.TOP);
		input.setText(value);
		input.setSelection(value.length());

		if(valuetype == VALUETYPE_INT_T) {
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		} else if(valuetype == VALUETYPE_DOUBLE_T) {
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		final AlertDialog dialog = new AlertDialog.Builder(activity_).create();
		dialog.setTitle(title);		
		dialog.setView(input);

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// get current input text

				Editable value = input.getText();
				setValue(listIndex_, value.toString());
				adapter_.notifyDataSetChanged();
				listener_.onChangedData();
			}
		});		
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Avbryt", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}			
		});
		// Keeps the soft keyboard shown when the dialog opens.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
	}

	void showFullscreenEditDialog(String title, String value) {
		// Opens a full-screen editor; its text returns as RESULT_EDIT_TEXT under "value" and is
		// written with setValue.
		Intent intent = new Intent(activity_, EditTextActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("value", value);
		startActivityForResult(intent, RESULT_EDIT_TEXT);
	}

	void setValue(int index, String value) {
		// For workorder rows only COMMENT and NOTE change, in both the work order and the row map;
		// other ids are ignored. For item rows the map holds the same WorkorderItem as
		// workorder_.items, so setting its value updates the order and getView shows it.
		Map<String, Object> item = (Map<String, Object>)adapter_.getItem(index);
		int type = (Integer)item.get("type");

		if(type == TYPE_WORKORDER) {
			int id = (Integer)item.get("id");
			if(id == AttributeIndex.COMMENT.ordinal()) {
				workorder_.comment = value;
				item.put("value", value);
			} else if(id == AttributeIndex.NOTE.ordinal()) {
				workorder_.note = value;
				item.put("value", value);
			}
		}  else if(type == TYPE_WORKORDERITEM) {
			WorkorderItem o = (WorkorderItem)item.get("value");
			o.value = value;
		}
	}

	private void showList(String title, final int valueid, final int listid) {
        // Picks the picker by list depth: 0 levels shows a toast, 1 level a single-choice dialog,
        // more levels RegistrationValueDialog.
        int levels = registrationManager_.getLevelCount(listid);
        if(levels == 0) {
        	// no list associated
        	Toast.makeText(activity_, "Det er ikke tilknyttet liste", Toast.LENGTH_SHORT).show();
        } else if(registrationManager_.getLevelCount(listid) == 1) {
			// single level list, show them all at once
			final ListValue[] listvalues = registrationManager_.getChilds(listid, 0);
			
			String[] array = new String[listvalues.length];
			// Stays -1 when the current id is not in the list, so no entry is preselected.
			int checkedItem = -1;
			for(int i = 0;i<array.length;++i) {
				array[i] = listvalues[i].value;
				if(listvalues[i].id == valueid) {
					checkedItem = i;
				}
			}
			new AlertDialog.Builder(activity_)
            .setTitle(title)
            .setSingleChoiceItems(array, checkedItem, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// Finds the row through listIndex_, the row tapped to open this dialog, and
                	// stores the chosen entry's id rather than its text; the dialog closes after
                	// one choice.
                	Map<String, Object> tmp = (Map<String, Object>)adapter_.getItem(listIndex_);
                	WorkorderItem item = (WorkorderItem)tmp.get("value");
                	item.value = String.valueOf(listvalues[which].id);
					adapter_.notifyDataSetChanged();
					listener_.onChangedData();
                    dialog.cancel();
                }
            })
            .setNegativeButton("Avbryt", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .show();
		} else {
			// lists with more than one level are picked in a separate dialog
			Bundle arguments = new Bundle();
			// The activity returns the chosen id under "valueid", handled as GET_LISTVALUE_RESULT.
			arguments.putInt("listid", listid);
			arguments.putInt("valueid", valueid);
			arguments.putString("legend", title);
			arguments.putBoolean("useComment", false);

			Intent intent = new Intent(activity_, RegistrationValueDialog.class);
			intent.putExtras(arguments);
			startActivityForResult(intent, GET_LISTVALUE_RESULT);
		}
	}
	
	void showAddressDialog(String title, String value) {
		AddressDialog dialog = AddressDialog.newInstance(DIALOG_ADDRESS);
		dialog.setTargetFragment(this, DIALOG_ADDRESS);
		dialog.setTitle(title);
		// The stored value is an encoded address split into fields for the dialog; DIALOG_ADDRESS
		// brings the fields back to be re-encoded with encodeAddress.
		no.syromex.core.Address address = new no.syromex.core.Address(value);
		dialog.setAddress(address.getName(), address.getStreetname1(), address.getStreetname2(), address.getPostalcode(), address.getTown());
		dialog.show(getFragmentManager());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == UPDATE_POSITION_RESULT && resultCode == Activity.RESULT_OK) {
			if(data == null) return;
			
			Bundle extras = data.getExtras();
			if(extras == null) return;

			// The position row then shows the road reference street name or, when that is empty,
			// the start coordinates in the chosen coordinate system, the same rule getData uses.
			workorder_.startPosition = extras.getParcelable("startGpsPosition");
			workorder_.startRoadRef = extras.getParcelable("startRoadref");
			workorder_.endPosition = extras.getParcelable("endGpsPosition");
			workorder_.endRoadRef = extras.getParcelable("endRoadref");
			String streetname = RoadrefManager.formatRoadRefStreetname(workorder_.startRoadRef);

			if(streetname.length() == 0 && workorder_.startPosition != null) {
				streetname = Sima24Manager.formatPosition(coordinatesystem_, workorder_.startPosition.latitude, workorder_.startPosition.longitude);
			}

			Map<String, Object> item = (Map<String, Object>)adapter_.getItem(listIndex_);
			item.put("value", streetname);

			adapter_.notifyDataSetChanged();
			listener_.onChangedData();
		} else if (requestCode == PICTURE_FROM_CAMERA_RESULT) {
			// Read permission on the picture file is revoked whatever the result, since the camera
			// is done with it.
			Utils.revokeFileReadPermissions(activity_, pictureUri_.getPath());
			
			if (resultCode == Activity.RESULT_OK) {
				try {
					Picture picture = new Picture();
					picture.filename = pictureUri_.getPath();
					// Cleared once its path is copied, so a later result does not reuse it.
					pictureUri_ = null;

					Utils.processPicture(activity_, getFragmentManager(), picture.filename, cameraLocation_);
					cameraLocation_ = null;
					
					listener_.onAddAttachment(picture);
				} catch (Throwable e) {
					e.printStackTrace();
					ErrorReporter.makeErrorReport(e);
					
					MessageDialog.newInstance("Feil", "Det oppstod en feil ved behandling av bilde.").show(getFragmentManager());
				}
			}
		} else if (requestCode == GET_SIGNATURE_RESULT && resultCode == Activity.RESULT_OK) {
			if(data == null) return;
			
			Bundle extras = data.getExtras();
			if(extras == null) return;
			
			// TODO: TBD: consider showing a picture of the signature in the entry
			workorder_.signature = new Signature();
			workorder_.signature.picture = new Picture();
			workorder_.signature.picture.filename = extras.getString("filename");
			workorder_.signature.signedBy = extras.getString("name");
			workorder_.signature.date = extras.getLong("date");
			
			Map<String, Object> item = (Map<String, Object>)adapter_.getItem(listIndex_);
			item.put("value", workorder_.signature.signedBy);

			adapter_.notifyDataSetChanged();
			listener_.onChangedData();
		} else if (requestCode == GET_LISTVALUE_RESULT && resultCode == Activity.RESULT_OK) {
			if(data == null) return;

			// the value of a list item is the id of the chosen list entry
			setValue(listIndex_, String.valueOf(data.getIntExtra("valueid", 0)));
			adapter_.notifyDataSetChanged();
			listener_.onChangedData();
		} else if (requestCode == VIEW_SIGNATURE_RESULT) {
			// Runs for any result code; pictureUri_ is set only when the signature was exported,
			// so a local signature file is not deleted here.
			if(pictureUri_ != null) {
				File file = new File(pictureUri_.getPath());
				file.delete();
				pictureUri_ = null;
			}
		} else if (requestCode == DIALOG_ADDITIONAL_WORKROUTINES && resultCode == Activity.RESULT_OK) {
			if(data == null) return;
			
			Bundle extras = data.getExtras();
			if(extras == null) return;
			
			// remember the scroll position
			int index = listview_.getFirstVisiblePosition();
			View v = listview_.getChildAt(0);
			// The top offset of the first visible child lets setSelectionFromTop restore the exact
			// scroll after the adapter is replaced.
			int top = (v == null) ? 0 : v.getTop();
			
			// add the work routine
			int featureid = extras.getInt("featureid");
			// The manager returns the work order with the routine added; the list is rebuilt
			// because item row ids are indexes into workorder_.items.
			workorder_ = sima24Manager_.addAdditionalWorkroutine(workorder_, featureid);
			
			adapter_ = new WorkorderAdapter(activity_, getData(), R.layout.list_items_workorderitems);
			listview_.setAdapter(adapter_);		
			listview_.setSelectionFromTop(index, top);
			listener_.onChangedData();
		} else if (requestCode == DIALOG_ADDRESS && resultCode == Activity.RESULT_OK) {
			if(data == null) return;
			
			Bundle extras = data.getExtras();
			if(extras == null) return;
			
			String name = extras.getString("name");
			String streetname1 = extras.getString("streetname1");
			String streetname2 = extras.getString("streetname2");
			String postalcode = extras.getString("postalcode");
			String town = extras.getString("town");

			// The fields come back separately and are encoded into one string before storage.
			no.syromex.core.Address address = new no.syromex.core.Address(name, streetname1, streetname2, postalcode, town);
			setValue(listIndex_, address.encodeAddress());
			adapter_.notifyDataSetChanged();
			listener_.onChangedData();
		} else if (requestCode == RESULT_NEARBY_WORKORDERS && resultCode == Activity.RESULT_OK) {
			// refresh the count of nearby workorders
			new FindWorkordersNearbyTask().execute(workorder_.startPosition);
			// RESULT_OK tells this screen's opener that data changed.
			activity_.setResult(Activity.RESULT_OK);
		} else if (requestCode == RESULT_TIMELOG && resultCode == Activity.RESULT_OK) {
			if(data == null) return;
			
			Bundle extras = data.getExtras();
			if(extras == null) return;
			
			// The edited timelog replaces the old list; updateButtons then refreshes the pause
			// label and the row's line count.
			workorder_.timelog = extras.getParcelableArrayList("timelog");
			listener_.onChangedData();
			updateButtons();
		} else if (requestCode == RESULT_EDIT_TEXT && resultCode == Activity.RESULT_OK) {
			if(data == null) return;
			
			Bundle extras = data.getExtras();
			if(extras == null) return;
			
			setValue(listIndex_, extras.getString("value"));
			adapter_.notifyDataSetChanged();
			listener_.onChangedData();
		}
	}

	private List<Map<String, Object>> getData() {
		// Rows in order: comment, position, one per work order item with its index as id, then
		// note, timelog and signature. WorkorderAdapter reads an item row through
		// workorder_.items.get(id), so item ids must equal positions in items.
		List<Map<String, Object>> aList = new ArrayList<Map<String, Object>>();

		if(workorder_ != null) {
			aList.add(getMap(TYPE_WORKORDER, AttributeIndex.COMMENT.ordinal(), "Kommentar", workorder_.comment));
			String streetname = RoadrefManager.formatRoadRefStreetname(workorder_.startRoadRef);
			if(streetname.length() == 0 && workorder_.startPosition != null) {
				streetname = Sima24Manager.formatPosition(coordinatesystem_, workorder_.startPosition.latitude, workorder_.startPosition.longitude);
			}
			aList.add(getMap(TYPE_WORKORDER, AttributeIndex.START_POSITION.ordinal(), "Posisjon", streetname));

			if(workorder_.items != null) {
				// assemble the workorder items
				int index = 0;
				for (WorkorderItem item : workorder_.items) {
					aList.add(getMap(TYPE_WORKORDERITEM, index++, "", item));
				}
			}
		}

		// note, timelog and signature are always at the end of the list
		aList.add(getMap(TYPE_WORKORDER, AttributeIndex.NOTE.ordinal(), "Notat", workorder_.note));

		aList.add(getMap(TYPE_WORKORDER, AttributeIndex.TIMELOG.ordinal(), "Tidslogg",
				workorder_.timelog != null && workorder_.timelog.size() > 0 ?
						String.format(Locale.getDefault(), "%d linje%s", workorder_.timelog.size(), workorder_.timelog.size() > 1 ? "r" : "") : ""));
		aList.add(getMap(TYPE_WORKORDER, AttributeIndex.SIGNATURE.ordinal(), "Signatur", workorder_.signature != null ? workorder_.signature.signedBy : ""));

		return aList;
	}

	private Map<String, Object> getMap(int type, int index, String label, Object value) {
		// The keys "type", "id", "name" and "value" are what the adapter, onItemClick and setValue
		// read back.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", type);
		map.put("id", index);
		map.put("name", label);
		map.put("value", value);
		return map;
	}

	/**
	 * Given no from/to mapping, so getView does all binding from the row maps itself.
	 */
	private class WorkorderAdapter extends SimpleAdapter {
		private int resource_ = 0;	
		private float nameFontSize_ = 0;
		private float valueFontSize_ = 0;

		public WorkorderAdapter(Context context, List<? extends Map<String, ?>> data, int resource) {
			super(context, data, resource, null, null);
			
			resource_ = resource;
		}
		
		public View getView (final int position, View convertView, ViewGroup parent) {
			
			final TextView name;
			final TextView value;
			final TextView mandatoryColumn;
			final CheckedTextView checkbox;
			final ImageButton usedTime;
			
			// Views are recycled, and the child views are looked up again on each call.
			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater)activity_.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(resource_, null);
			}
			
			name = (TextView)convertView.findViewById(R.id.title);
			value = (TextView)convertView.findViewById(R.id.description);
			mandatoryColumn = (TextView)convertView.findViewById(R.id.mandatory);
			checkbox = (CheckedTextView)convertView.findViewById(R.id.checkbox);
			usedTime = (ImageButton)convertView.findViewById(R.id.usedtime);
			
			if(name != null) {
				// The base text size is read once and cached; reading it from a recycled view that
				// was already scaled would grow the size on each reuse. Base 40 px with scale 1.25
				// gives 50 px every time.
				if(nameFontSize_ == 0)
					nameFontSize_ = name.getTextSize();
				name.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameFontSize_ * fontsize_.getScale());
			}
			if(value != null) {
				if(valueFontSize_ == 0)
					valueFontSize_ = value.getTextSize();
				value.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueFontSize_ * fontsize_.getScale());
			}
			
			Map<String, Object> item = (Map<String, Object>)getItem(position);
			int type = (Integer)item.get("type");
			
			if(type == TYPE_WORKORDER) {
				// Workorder rows show label and value only; the mandatory column is INVISIBLE
				// rather than GONE, so it keeps its space.
				checkbox.setVisibility(View.GONE);
				usedTime.setVisibility(View.GONE);
				mandatoryColumn.setVisibility(View.INVISIBLE);
				name.setText((String)item.get("name"));
				value.setText((String)item.get("value"));
				value.setVisibility(View.VISIBLE);
			} else if(type == TYPE_WORKORDERITEM) {
				int id = (Integer)item.get("id");
				// id indexes workorder_.items, as built in getData.
				final WorkorderItem workorderItem = workorder_.items.get(id);

				if(workorderItem != null) {
					if(name != null) {
						name.setText(workorderItem.description);						
					}
					if(value != null) {
						String out = "";
						
						value.setVisibility(workorderItem.valuetype == VALUETYPE_BOOL_T ? View.GONE : View.VISIBLE);
						
						switch(workorderItem.valuetype) {
						case VALUETYPE_INT_T:
						case VALUETYPE_DOUBLE_T:
						case VALUETYPE_STRING_T:
							out = workorderItem.value;
							break;
							
						case VALUETYPE_BOOL_T:
							// The list view's checked state for a checkbox row is set from its
							// value, "1" meaning checked.
							listview_.setItemChecked(position, workorderItem.value.compareTo("1") == 0);
							break;
							
						case VALUETYPE_LIST_T:
							// List values are entry ids shown as entry text; a value that is not a
							// number leaves the text empty.
							if(!workorderItem.value.isEmpty()) {
								// the value is the id of the list entry
								int tmp = -1;
								try {
									tmp = Integer.parseInt(workorderItem.value);
									out = registrationManager_.getListValue(workorderItem.listid, tmp);
								} catch(NumberFormatException e) {
									;
								}
							}
							break;

						case VALUETYPE_ADDRESS_T:
							if(!workorderItem.value.isEmpty()) {
								no.syromex.core.Address address = new no.syromex.core.Address(workorderItem.value);
								out = address.formatAddress();
							}
							break;
							
						default:
							out = workorderItem.value;
							break;
						}
						value.setText(out);
					}
					checkbox.setVisibility(workorderItem.valuetype == VALUETYPE_BOOL_T ? View.VISIBLE : View.GONE);
					usedTime.setVisibility(workorderItem.hasUsedtime ? View.VISIBLE : View.GONE);
					mandatoryColumn.setVisibility(workorderItem.isMandatory ? View.VISIBLE : View.INVISIBLE);
					
					if(workorderItem.hasUsedtime && usedTime != null) {
						usedTime.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(workorder_.status.id != ENUMVALUE_WO_STATUS_STARTED) {
									Toast.makeText(activity_, "Arbeidsordren må startes først", Toast.LENGTH_SHORT).show();
								} else {
									// pop up a dialog to edit the usedtime
									final EditText input = new EditText(activity_);
									input.setLines(1);
									input.setGravity(Gravity.CENTER);
									input.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
									// usedtime is in minutes and shown as HH:MM, so 135 becomes
									// "02:15".
									final int hours = workorderItem.usedtime / 60;
									final int minutes = workorderItem.usedtime % 60;
									String tmp = String.format("%02d:%02d", hours, minutes);
									input.setText(tmp);
									input.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_textview_large));
									input.setSelection(input.getText().length());
									input.addTextChangedListener(new TextWatcher() {
										@Override
										public void onTextChanged(CharSequence s, int start, int before, int count) {
										}
										
										// Guards against re-entry, since replacing the text below
										// fires afterTextChanged again.
										boolean editing_ = false;
										@Override
										public void beforeTextChanged(CharSequence s, int start, int count, int after) {
										}
										
										@Override
										public void afterTextChanged(Editable s) {
									        if (!editing_) {
									            editing_ = true;

									            String str = s.toString();
									            // Text not in the two-character, colon,
									            // two-character form is rebuilt: colons are dropped,
									            // the rest is zero-padded on the left and its last
									            // four characters kept. Typing 9 after "02:15" gives
									            // "02159", kept as "2159", shown "21:59"; deleting
									            // from "02:15" leaves "021", padded to "0021", shown
									            // "00:21".
									            if (!str.matches("^[\\-0-9]{2}\\:[\\-0-9]{2}")) {
									                String userInput = str.replace(":", "");

									                // Prefixing four zeros and cutting off as many
									                // leading characters as the input had leaves exactly
									                // four characters.
									                userInput = ("0000" + userInput).substring(userInput.length());

									                userInput = userInput.substring(userInput.length() - 4);

									                str = String.format("%s:%s", userInput.substring(0, 2), userInput.substring(2));
									                s.replace(0, s.length(), str);
									            }

									            editing_ = false;
									        }
										}
									});

									final AlertDialog dialog = new AlertDialog.Builder(activity_).create();
									dialog.setTitle("Brukt tid");		
									dialog.setView(input);

									dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// get current input text

											String value = input.getText().toString();
											// Hours are the first two characters and minutes
											// everything after the colon: "21:59" gives 21*60+59 =
											// 1319 minutes.
											workorderItem.usedtime = (Integer.valueOf(value.substring(0, 2)) * 60) + Integer.valueOf(value.substring(3));

											listener_.onChangedData();
										}
									});		
									dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Avbryt", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}			
									});
									dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
									dialog.show();
								}								
							}
						});
					}
				}
			}

			return convertView;
		}	
	}

	private class FindWorkordersNearbyTask extends AsyncTask<GpsPosition, Integer, Integer> {
		@Override
		protected Integer doInBackground(GpsPosition... positions) {
			// Searches work orders from date 0 up to the start of tomorrow, that is today plus one
			// day with the time reset.
			long endDate = DateTimeHelper.getDateTime(DateTimeHelper.resetTime(DateTimeHelper.addToCalendar(Calendar.DAY_OF_MONTH, 1)));
			int count = 0;
			
			for(GpsPosition position : positions) {
				// A 0,0 position is treated as no position and not searched.
				if(Double.compare(position.latitude, 0) != 0 || Double.compare(position.longitude, 0) != 0) {
					Workorder[] workorders = sima24Manager_.getWorklist(0, endDate, position.latitude, position.longitude, RoadrefManager.getInstance().getSearchDistanceEquipment(), Sima24Manager.sortorder_t.NONE);
					for(Workorder workorder : workorders) {
						// The shown work order is left out of the count.
						if(workorder.id != workorder_.id) {
							count++;
						}
					}
				}
			}
			return count;
		}
		
		@Override
		protected void onPostExecute(Integer count) {
			TextView view = (TextView)view_.findViewById(R.id.workorders_nearby);
			
			if(view != null) {
				// Hidden when no other work order is near; otherwise the text shows the count and
				// a tap opens the nearby list.
				view.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
				view.setText(String.format("%d arbeidsordre er i nærheten", count));
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle arguments = new Bundle();
						// The nearby list uses the same date window and a location search, sets
						// showNearby to false and passes this order's id under hideWorkorder.
						arguments.putLong("fromdate", 0);
						arguments.putLong("todate", DateTimeHelper.getDateTime(DateTimeHelper.resetTime(DateTimeHelper.addToCalendar(Calendar.DAY_OF_MONTH, 1))));
						arguments.putInt("searchmode", Worklist.searchmode_t.LOCATION.ordinal());
						Location location = new Location("");
						location.setLatitude(workorder_.startPosition.latitude);
						location.setLongitude(workorder_.startPosition.longitude);
						arguments.putParcelable("location", location);
						arguments.putBoolean("showNearby", false);
						arguments.putInt("hideWorkorder", workorder_.id);

						Intent intent = new Intent();
						intent.setClass(WorkorderFragment.this.getActivity(), WorkorderFragment.NearbyWorklistActivity.class);
						intent.putExtras(arguments);
						// Started from the fragment, so the result returns as
						// RESULT_NEARBY_WORKORDERS in this fragment's onActivityResult.
						WorkorderFragment.this.startActivityForResult(intent, RESULT_NEARBY_WORKORDERS); 
					}
				});
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}
	
	/**
	 * Hosts a single Worklist page in a ViewPager with the tab strip hidden; the launching
	 * intent's extras become the list's arguments.
	 */
	public static class NearbyWorklistActivity extends GpsActivity implements OnChangedDataListener {
		private ViewPager pager_ = null;
		private PagerAdapter pagerAdapter_ = null;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			super.setContentView(R.layout.viewpager_layout);

			TextView view = new TextView(this);
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_gps_status));
			view.setTypeface(null, Typeface.BOLD);
			view.setPadding(0, 0, 5, 0);
			// A bold text view handed to the GPS base activity as its status view.
			setGpsStatusView(view);

			setTitle("Arbeidsordre i nærheten");
			
			// Instantiate a ViewPagerAdapter and a ViewPager.
			pager_ = (ViewPager)super.findViewById(R.id.viewpager);
			pagerAdapter_ = new PagerAdapter(this, getSupportFragmentManager());
			pager_.setAdapter(pagerAdapter_);
			setupViewPager(pager_);
			
			// Add the list fragment to the adapter.
			pagerAdapter_.addTab(Worklist.class, getIntent().getExtras(), "");
			pagerAdapter_.notifyDataSetChanged();

			View tabs = super.findViewById(R.id.tabs);
			if(tabs != null) {
				tabs.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void onChangedData() {
			int numTabs = pagerAdapter_.getCount();
			for(int i = 0; i < numTabs; ++i) {
				// instantiateItem returns the fragment for each page, so its list can be refreshed
				// in place.
				Fragment tmp = (Fragment)pagerAdapter_.instantiateItem(pager_, i);
				if(tmp instanceof Worklist) {
					Worklist worklist = (Worklist)tmp;
					worklist.refreshList();
				}
			}
			setResult(Activity.RESULT_OK); // ok to refresh list
		}

		@Override
		public void onAddAttachment(Picture picture) {
			// do nothing
		}

		@Override
		public void onChangedAttachments(List<Picture> pictures) {
			// do nothing
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// pass the result on to the caller
			super.onActivityResult(requestCode, resultCode, data);
			// Passes a child's RESULT_OK on as this activity's result, and a later cancel does not
			// clear it. Only RESULT_OK makes the opener refresh.
			if(resultCode == Activity.RESULT_OK) {
				setResult(resultCode);
			}
		}
	}
}
