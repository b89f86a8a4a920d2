/*
 * Shows one traffic sign record as a two-column name/value list and lets the user edit its
 * attributes in place. onCreateView takes the sign from saved state or from the arguments, reads
 * the font size and coordinate system preferences, and builds one map per row with getData.
 * onItemClick uses the row's attribute id to open a free-text dialog, a single-choice dialog or
 * the PositionDialog activity. An accepted edit updates the row map shown by the adapter and the
 * matching field of the sign, then calls the host's onChangedData. listIndex_ records the clicked
 * row so the dialog and activity callbacks know which row to refresh, and it is saved with the
 * sign when the fragment is recreated.
 */
package no.syromex.mmm;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import no.syromex.CoordinatesystemConverter;
import no.syromex.EnumValue;
import no.syromex.OnChangedDataListener;
import no.syromex.PositionDialog;
import no.syromex.R;
import no.syromex.RoadrefManager;
import no.syromex.Sima24Manager;
import no.syromex.Utils.Utils;
import no.syromex.dialog.MessageDialog;
import no.syromex.gps.GpsPosition;
import no.syromex.roadref.RoadRef;
import no.syromex.roadref.RoadrefFragment;

/**
 * Host activities must implement OnChangedDataListener; onAttach enforces this.
 */
public class TrafficSignAttributesFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Attribute type ids serve as the "id" of each row map, select the editor in onItemClick and
	 * are passed to getEnumValues for choice lists.
	 */
	private static final int ATTRIBUTETYPE_COMMENT = 8;
	private static final int ATTRIBUTETYPE_GPS_POSITION_STRUCT = 10;
	private static final int ATTRIBUTETYPE_DATE = 11;
	private static final int ATTRIBUTETYPE_TIME = 12;
	private static final int ATTRIBUTETYPE_ROADREF_STRUCT = 38;
	private static final int ATTRIBUTETYPE_PLACING = 52;
	private static final int ATTRIBUTETYPE_POLELENGTH = 53;
	private static final int ATTRIBUTETYPE_SIGNNO = 54;
	private static final int ATTRIBUTETYPE_TWOSIDED = 55;
	private static final int ATTRIBUTETYPE_YEAR = 56;
	private static final int ATTRIBUTETYPE_CONDITION = 57;
	private static final int ATTRIBUTETYPE_REFLEXIONCLASS = 58;
	private static final int ATTRIBUTETYPE_SIZE = 59;
	private static final int ATTRIBUTETYPE_HEIGHT = 60;
	private static final int ATTRIBUTETYPE_WIDTH = 61;
	private static final int ATTRIBUTETYPE_AREA = 62;
	private static final int ATTRIBUTETYPE_STATUS = 63;
	private static final int ATTRIBUTETYPE_ORDERNO = 64;
	private static final int ATTRIBUTETYPE_PROFILE = 71;
	/**
	 * Row id of the Id row; onItemClick has no case for it, so that row cannot be edited.
	 */
	private static final int FEATURETYPEID = 1;
	/**
	 * Request code for the PositionDialog activity, checked again in onActivityResult.
	 */
	private static final int UPDATE_POSITION = Utils.getNextInt();

	private Activity activity_;
	private View view_;
	private ListView listview_;
	private OptionsAdapter listadapter_;
	private CoordinatesystemConverter.coordinatesystems_t coordinatesystem_;
	private RoadrefFragment.fontsize_t fontsize_ = null;
	private int listIndex_ = -1; // Index of the last clicked list item
	private TrafficSign trafficsign_;
	private Sima24Manager sima24Manager_;
	/**
	 * Set in onAttach and called after every accepted edit.
	 */
	OnChangedDataListener mListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Used only by showListDialog to fetch the allowed values of choice attributes.
		sima24Manager_ = new Sima24Manager();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Rethrows with a message naming the activity so a missing interface is easy to identify.
		try {
			mListener = (OnChangedDataListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnChangedDataListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// With no container no view is built, and the list and adapter fields stay unset.
		if (container == null)
			return null;
		activity_ = super.getActivity();
		view_ = inflater.inflate(R.layout.listview, container, false);
		listview_ = (ListView)view_.findViewById(android.R.id.list);
		// Saved state is preferred over the arguments so that edits made before recreation
		// survive; note the different keys, "trafficsign" here and "feature" in the arguments.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("listindex"))
				listIndex_ = savedInstanceState.getInt("listindex");
			if (savedInstanceState.containsKey("trafficsign"))
				trafficsign_ = (TrafficSign)savedInstanceState.getParcelable("trafficsign");
		}
		else {
			Bundle extras = super.getArguments();
			if (extras != null)
				trafficsign_ = (TrafficSign)extras.getParcelable("feature");
		}
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity_);
	    // Both preferences fall back to their default enum constant when nothing is stored.
	    fontsize_ = RoadrefFragment.fontsize_t.valueOf(sharedPref.getString("fontsize", RoadrefFragment.fontsize_t.NORMAL.name()));
	    coordinatesystem_ = CoordinatesystemConverter.coordinatesystems_t.valueOf(sharedPref.getString("coordinatesystem", CoordinatesystemConverter.DEFAULT_COORDINATESYSTEM.name()));		/* 
		 * Let the list view use an adapter over all the names and values in the attribute list
		 * Needs a list of maps
		 */
		listadapter_ = new OptionsAdapter(activity_, getData(), R.layout.settings, new String[] {"name", "value"}, new int[] {R.id.name, R.id.value});
		listview_.setAdapter(listadapter_);
		listview_.setOnItemClickListener(this);
		return view_;
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("trafficsign", trafficsign_);
		outState.putInt("listindex", listIndex_);
	}
	public void setFeature(TrafficSign featuredata) {
		trafficsign_ = featuredata;
	}
	public TrafficSign getFeature() {
		return trafficsign_;
	}
	/**
	 * Builds the rows in display order. Each value is a string, and numeric fields equal to 0
	 * appear empty because 0 means unset throughout this class; trafficsign_ must be set before
	 * this runs.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		data.add(getMap(FEATURETYPEID, "Id", String.valueOf(trafficsign_.id)));
		data.add(getMap(ATTRIBUTETYPE_SIGNNO, "Skiltnummer", trafficsign_.signno));
		data.add(getMap(ATTRIBUTETYPE_TWOSIDED, "Tosidig", trafficsign_.twosided.value));
		data.add(getMap(ATTRIBUTETYPE_REFLEXIONCLASS, "Refleksklasse", trafficsign_.reflexionclass.value));
		data.add(getMap(ATTRIBUTETYPE_PLACING, "Plassering", trafficsign_.placing.value));
		data.add(getMap(ATTRIBUTETYPE_CONDITION, "Tilstand", trafficsign_.condition.value));
		data.add(getMap(ATTRIBUTETYPE_STATUS, "Status", trafficsign_.status.value));
		data.add(getMap(ATTRIBUTETYPE_SIZE, "Størrelse", trafficsign_.size.value));
		data.add(getMap(ATTRIBUTETYPE_PROFILE, "Profil", trafficsign_.profile.value));
		data.add(getMap(ATTRIBUTETYPE_YEAR, "Årstall", trafficsign_.year == 0 ? "" : String.valueOf(trafficsign_.year)));
		data.add(getMap(ATTRIBUTETYPE_POLELENGTH, "Stolpelengde", trafficsign_.polelength == 0 ? "" : String.valueOf(trafficsign_.polelength)));
		data.add(getMap(ATTRIBUTETYPE_HEIGHT, "Høyde", Double.compare(trafficsign_.height, 0) == 0 ? "" : String.valueOf(trafficsign_.height)));
		data.add(getMap(ATTRIBUTETYPE_WIDTH, "Bredde", Double.compare(trafficsign_.width, 0) == 0 ? "" : String.valueOf(trafficsign_.width)));
		data.add(getMap(ATTRIBUTETYPE_ORDERNO, "Bestillingsnummer", trafficsign_.orderno));
		data.add(getMap(ATTRIBUTETYPE_COMMENT, "Kommentar", trafficsign_.comment));
		// The position row shows the formatted road reference; only when that string is empty and
		// a GPS position exists does it show coordinates in the chosen coordinate system.
		// onActivityResult repeats this rule and must stay in step with it.
		String roadRef = RoadrefManager.formatRoadRefStreetname(trafficsign_.roadRef);
        data.add(getMap(ATTRIBUTETYPE_GPS_POSITION_STRUCT, "Posisjon", roadRef.length() == 0 && trafficsign_.gpsPosition != null ? Sima24Manager.formatPosition(coordinatesystem_, trafficsign_.gpsPosition.latitude, trafficsign_.gpsPosition.longitude) : roadRef));
		return data;
	}
	/**
	 * "id" drives dispatch in onItemClick, while "name" and "value" are bound to the two text
	 * views by the adapter.
	 */
	private Map<String, Object> getMap(int attributeid, String name, String value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", attributeid);
		map.put("name", name);
		map.put("value", value);
		return map;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		listIndex_ = position;
		@SuppressWarnings("unchecked")
		final Map<String, Object> map = (Map<String, Object>)listadapter_.getItem(position);
		final int attributeType = (Integer)map.get("id");
		switch (attributeType) {
		case ATTRIBUTETYPE_COMMENT:
        	showEditDialog(attributeType, "Kommentar", trafficsign_.comment);
			break;
		case ATTRIBUTETYPE_ORDERNO:
        	showEditDialog(attributeType, "Bestillingsnummer", trafficsign_.orderno);
			break;
		case ATTRIBUTETYPE_POLELENGTH:
			// Uses the same zero-as-empty rule as getData, so the dialog starts with the text the
			// row shows.
			showEditDialog(attributeType, "Stolpelengde", trafficsign_.polelength == 0 ? "" : String.valueOf(trafficsign_.polelength));
			break;
		case ATTRIBUTETYPE_YEAR:
			showEditDialog(attributeType, "Årstall", trafficsign_.year == 0 ? "" : String.valueOf(trafficsign_.year));
			break;
		case ATTRIBUTETYPE_SIGNNO:
			showEditDialog(attributeType, "Skiltnummer", trafficsign_.signno);
			break;
		case ATTRIBUTETYPE_HEIGHT:
			showEditDialog(attributeType, "Høyde", Double.compare(trafficsign_.height, 0) == 0 ? "" : String.valueOf(trafficsign_.height));
			break;
		case ATTRIBUTETYPE_WIDTH:
			showEditDialog(attributeType, "Bredde", Double.compare(trafficsign_.width, 0) == 0 ? "" : String.valueOf(trafficsign_.width));
			break;
		// Passes the current enum id so the matching choice can be pre-checked.
		case ATTRIBUTETYPE_STATUS:
			showListDialog(attributeType, "Status", trafficsign_.status.id);
			break;
		case ATTRIBUTETYPE_TWOSIDED:
			showListDialog(attributeType, "Tosidig", trafficsign_.twosided.id);
			break;
		case ATTRIBUTETYPE_CONDITION:
			showListDialog(attributeType, "Tilstand", trafficsign_.condition.id);
			break;
		case ATTRIBUTETYPE_SIZE:
			showListDialog(attributeType, "Størrelse",trafficsign_.size.id);
			break;
		case ATTRIBUTETYPE_REFLEXIONCLASS:
			showListDialog(attributeType, "Refleksklasse", trafficsign_.reflexionclass.id);
			break;
		case ATTRIBUTETYPE_PLACING:
			showListDialog(attributeType, "Plassering", trafficsign_.placing.id);
			break;
		case ATTRIBUTETYPE_PROFILE:
			showListDialog(attributeType, "Profil", trafficsign_.profile.id);
			break;
		case ATTRIBUTETYPE_GPS_POSITION_STRUCT:
			// Position is edited in a separate activity, seeded with the current GPS position and
			// road reference; the result comes back through onActivityResult under
			// UPDATE_POSITION.
			Bundle bundle = new Bundle();
			bundle.putInt("featureid", trafficsign_.id);
			bundle.putInt("numpositions", 1);
    		bundle.putParcelable("startGpsPosition",  trafficsign_.gpsPosition);
    		bundle.putParcelable("startRoadref",  trafficsign_.roadRef);
			Intent newIntent = new Intent(activity_, PositionDialog.class);
			newIntent.putExtras(bundle);
			startActivityForResult(newIntent, UPDATE_POSITION);
			break;
		}
	}

	// A dialog with an edit text field
	void showEditDialog(final int attributeType, final String title, final String value) {
    	// Five lines with top gravity give room for multi-line text such as comments.
    	final EditText input = new EditText(activity_);
    	input.setLines(5);
    	input.setGravity(Gravity.TOP);
        input.setText(value);
    	// Move cursor to end of the text entered
        input.setSelection(value.length());
        AlertDialog dialog = new AlertDialog.Builder(activity_).create();
        dialog.setTitle(title);
        dialog.setView(input);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				 // OK cleans the text, writes it to the row map and refreshes the list, then
				 // stores it on the sign and notifies the host.
				 Editable value = input.getText();
				 @SuppressWarnings("unchecked")
				 Map<String, Object> map = (Map<String, Object>)listadapter_.getItem(listIndex_);
				 // For example, height "2,5" becomes "2.5" and year "0" becomes "". Invalid
				 // numbers also turn into "", because the converters return 0.
				 String newValue = cleanNumberString(attributeType, value.toString());
		         map.put("value", newValue);
		         listadapter_.notifyDataSetChanged();
		         // setValue parses the cleaned string again; an empty string becomes 0 without a
		         // second error message, so bad input is reported once.
		         setValue(attributeType, newValue);
		         mListener.onChangedData();
			}
        });
        // Cancel leaves both the row and the sign untouched.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Avbryt", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
        });
        // Keeps the soft keyboard open while the dialog is shown.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
	}

	// A dialog with a list of radio buttons
	void showListDialog(final int attributeType, String title, final int selectedId) {
		// Builds the choice list from the allowed values for this attribute type; items and
		// enumvalues share indexes, so the index a click reports selects both the label and the
		// value.
		final EnumValue[] enumvalues = sima24Manager_.getEnumValues(5, attributeType);
        final String[] items = new String[enumvalues.length];
        // Stays -1, so nothing is pre-checked, when the current id is not among the allowed
        // values.
        int initialChecked = -1;
        for (int i = 0; i < enumvalues.length; i++) {
        	items[i] = enumvalues[i].value;
        	if (selectedId == enumvalues[i].id)
        		initialChecked = i;
        }
        new AlertDialog.Builder(activity_)
        .setTitle(title)
        .setSingleChoiceItems(items, initialChecked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A choice is applied at once and the dialog closes; there is no OK step.
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>)listadapter_.getItem(listIndex_);
				map.put("value", items[which]);
				listadapter_.notifyDataSetChanged();
				// Stores the chosen EnumValue object itself, while the row shows only its label.
				setEnumValue(attributeType, enumvalues[which]);
				mListener.onChangedData();
				dialog.cancel();
			}
        })
        .setNegativeButton("Avbryt", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
        })
        .show();
	}
 	/**
 	 * Commas are replaced by dots, so "2,5" parses to 2.5. Empty text returns 0 silently;
 	 * unparsable text shows a message and also returns 0.
 	 */
 	double convertToDouble(String value) {
 		try {
 			if (value.length() > 0)
 				return Double.parseDouble(value.replace(',', '.'));
 		}
 		catch(NumberFormatException e) {
 			MessageDialog.newInstance("Sima24", String.format("Kan ikke konvertere '%s' til flyttall", value)).show(getFragmentManager());
 		}
 		return 0;
	}
 	/**
 	 * No comma handling here, so "12,5" fails, shows a message and returns 0.
 	 */
 	int convertToInt(String value) {
 		try {
 			if (value.length() > 0)
 				return Integer.parseInt(value);
 		}
 		catch(NumberFormatException e) {
 			MessageDialog.newInstance("Sima24", String.format("Kan ikke konvertere '%s' til heltall", value)).show(getFragmentManager());
 		}
 		return 0;
	}
	/**
	 * Normalises numeric input to the form the list displays. Width "3" becomes "3.0", and any
	 * value that converts to 0 becomes "". Other attribute types are returned unchanged.
	 */
	String cleanNumberString(int attributeType, String newValue) {
 		switch (attributeType) {
 		case ATTRIBUTETYPE_HEIGHT:
 		case ATTRIBUTETYPE_WIDTH:
 			double iRetval = convertToDouble(newValue);
 			return Double.compare(iRetval, 0) == 0 ? "" : String.valueOf(iRetval);
 		case ATTRIBUTETYPE_YEAR:
 		case ATTRIBUTETYPE_POLELENGTH:
 			int dRetval = convertToInt(newValue);
 			return dRetval == 0 ? "" : String.valueOf(dRetval);
		default:
			break;
		}
		return newValue;
	}
	/*
	 * Update the variable with the value
	 */
	void setValue(int attributeType, String newValue) {
		switch (attributeType) {
		case ATTRIBUTETYPE_COMMENT:
			trafficsign_.comment = newValue;
			break;
		case ATTRIBUTETYPE_ORDERNO:
			trafficsign_.orderno = newValue;
			break;
		case ATTRIBUTETYPE_POLELENGTH:
			trafficsign_.polelength = convertToInt(newValue);
			break;
		case ATTRIBUTETYPE_YEAR:
			trafficsign_.year = convertToInt(newValue);
			break;
		case ATTRIBUTETYPE_HEIGHT:
			trafficsign_.height = convertToDouble(newValue);
			break;
		case ATTRIBUTETYPE_WIDTH:
			trafficsign_.width = convertToDouble(newValue);
			break;
		case ATTRIBUTETYPE_SIGNNO:
			trafficsign_.signno = newValue;
			break;
		}
	}
	/**
	 * Assigns the chosen value to the matching choice field; a status change also records a
	 * timestamp.
	 */
	void setEnumValue(int attributeType, EnumValue newValue) {
		switch (attributeType) {
		case ATTRIBUTETYPE_PROFILE:
			trafficsign_.profile = newValue;
			break;
		case ATTRIBUTETYPE_STATUS:
			// Stamp date and time (UTC) when the status is changed
			if (trafficsign_.status != newValue) {
				Calendar calendar = Calendar.getInstance();
				TimeZone timezone = calendar.getTimeZone();
				// Finds the zone's offset from UTC and adds the daylight saving amount when it
				// applies. For example, 3600000 + 3600000 ms gives 7200 s, then 120 min, which is
				// 2 hours and 0 minutes to subtract from local time.
				int offset = timezone.getRawOffset();
				if (timezone.inDaylightTime(new Date()))
					offset += timezone.getDSTSavings();
				offset /= 1000;
				offset /= 60;
				int offhour = offset / 60;
				int offmin = offset % 60;
				calendar.add(Calendar.HOUR_OF_DAY, -offhour);
				calendar.add(Calendar.MINUTE, -offmin);
				// The date is packed as YYYYMMDD, adding 1 because Calendar.MONTH starts at zero.
				trafficsign_.date = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
				// The time is packed as HHMMSS, so 14:05:09 becomes 140509.
				trafficsign_.time = calendar.get(Calendar.HOUR_OF_DAY) * 10000 + calendar.get(Calendar.MINUTE) * 100 + calendar.get(Calendar.SECOND);
			}
			// Assigned whether or not the status changed; the timestamp is only touched on a
			// change.
			trafficsign_.status = newValue;
			break;
		case ATTRIBUTETYPE_TWOSIDED:
			trafficsign_.twosided = newValue;
			break;
		case ATTRIBUTETYPE_CONDITION:
			trafficsign_.condition = newValue;
			break;
		case ATTRIBUTETYPE_SIZE:
			trafficsign_.size = newValue;
			break;
		case ATTRIBUTETYPE_REFLEXIONCLASS:
			trafficsign_.reflexionclass = newValue;
			break;
		case ATTRIBUTETYPE_PLACING:
			trafficsign_.placing = newValue;
			break;
		}
	}


	/*
	 * The adapter which display the list with a two column layout
	 */
	private class OptionsAdapter extends SimpleAdapter {
		/**
		 * 0 means the base size has not yet been taken from the layout.
		 */
		private float nameFontSize_ = 0, valueFontSize_ = 0;

		public OptionsAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)getItem(position);
	        // Inflates a new row on every call instead of reusing convertView. Each scaled size is
	        // therefore worked out from the stored base size and applied to a fresh view, so
	        // scaling never compounds.
	        convertView = ((LayoutInflater)activity_.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.settings, null);
			TextView tv = (TextView)convertView.findViewById(R.id.name);
			if (tv != null) {
				if (nameFontSize_ == 0)
					nameFontSize_ = tv.getTextSize();
		        // getTextSize returns pixels, so the scaled size is set in pixel units.
		        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameFontSize_ * fontsize_.getScale());
				tv.setText((CharSequence)map.get("name"));
			}
			tv = (TextView)convertView.findViewById(R.id.value);
			if (tv != null) {
				if (valueFontSize_ == 0)
					valueFontSize_ = tv.getTextSize();
		        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueFontSize_ * fontsize_.getScale());
				tv.setText((CharSequence)map.get("value"));
			}

			return convertView;
		}
	}

    /**
     * Handles only the position request with RESULT_OK and non-null data. It reads back the same
     * "startGpsPosition" and "startRoadref" keys used to start the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UPDATE_POSITION) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    trafficsign_.gpsPosition = (GpsPosition)bundle.getParcelable("startGpsPosition");
                    trafficsign_.roadRef = (RoadRef)bundle.getParcelable("startRoadref");
                    String roadRef = RoadrefManager.formatRoadRefStreetname(trafficsign_.roadRef);
                    // Uses the same road-reference-or-coordinates rule as getData to build the
                    // display text.
                    String pColumn = roadRef.length() == 0 && trafficsign_.gpsPosition != null ? Sima24Manager.formatPosition(coordinatesystem_, trafficsign_.gpsPosition.latitude, trafficsign_.gpsPosition.longitude) : roadRef;
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>)listadapter_.getItem(listIndex_);
	                map.put("value", pColumn);
	                listadapter_.notifyDataSetChanged();
	                mListener.onChangedData();
                }
            }
        }
    }
}
