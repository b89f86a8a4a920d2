/*
 * Lists a feature's attribute name and value pairs and offers buttons to edit the feature or show
 * it on a map. The type id, feature id and position come from the fragment arguments, and the list
 * is reloaded from Sima24Manager on every onResume, so values saved in the edit dialog show up on
 * return. The edit button opens a dialog chosen by type id for a result, and RESULT_OK is passed
 * on to the host activity through OnChangedDataListener, which onAttach requires the host to
 * implement. Row text is scaled by the font size preference.
 */
package no.syromex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.syromex.Utils.Utils;
import no.syromex.feature2.Feature2Dialog;
import no.syromex.gps.GpsFragment;
import no.syromex.gps.GpsPosition;
import no.syromex.mmm.TrafficSignDialog;
import no.syromex.roadref.RoadrefFragment;

public class AttributesFragment extends GpsFragment {

	private View view_;
	private ListView listview_;
	private OptionsAdapter listadapter_;
	private Button showOnMap_;
	private Button editFeature_;

	private int featureTypeId_;
	private int featureId_;
	private ProjectManager.NameValuePair[] attributes_;

	private Sima24Manager sima24Manager_;

	private GpsPosition gpsposition_;
	
	private boolean hideWorkorderButton_;
	
	private Activity activity_;

	OnChangedDataListener listener_;

	private RoadrefFragment.fontsize_t fontsize_ = null; 
	
	// Container Activity must implement this interface
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the listener fails here with a message naming the
			// activity, instead of failing later when an edit result arrives.
			listener_ = (OnChangedDataListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnChangedDataListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sima24Manager_ = new Sima24Manager();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container no view is built, so the list, buttons and ids stay unset.
		if (container == null) return null;
		
		activity_ = super.getActivity();

		view_ = inflater.inflate(R.layout.attributelist, container, false);
		listview_ = (ListView) view_.findViewById(android.R.id.list);
		
		showOnMap_ = (Button) view_.findViewById(R.id.map);
		editFeature_ = (Button) view_.findViewById(R.id.edit);
		editFeature_.setOnClickListener(editFeatureListener_);
		
		showOnMap_.setOnClickListener(showOnMapListener_);

		Bundle bundle = getArguments();
		
		featureTypeId_ = bundle.getInt("featureTypeId");
		featureId_ = bundle.getInt("featureId");
		gpsposition_ = bundle.getParcelable("gpsposition");
		
		// The flag comes from the host activity's intent, not the fragment arguments, and is
		// passed on to Feature2Dialog.
		hideWorkorderButton_ = activity_.getIntent().getExtras().getBoolean("hideWorkorderButton");

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity_);
		// The preference holds the enum constant's name and falls back to NORMAL when unset.
		fontsize_ = RoadrefFragment.fontsize_t.valueOf(settings.getString("fontsize", RoadrefFragment.fontsize_t.NORMAL.name()));

		// Because && binds tighter than ||, the map button is disabled for a null position or one
		// at exactly (0, 0); a position such as (0.0, 5.0) keeps it enabled.
		if (gpsposition_ == null || Double.compare(gpsposition_.latitude, 0.0) == 0 && Double.compare(gpsposition_.longitude, 0.0) == 0)
			showOnMap_.setEnabled(false);
		
		return view_;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		showAttributes();
	}

	private void showAttributes() {
		// Runs on every resume so attributes edited in the dialog are reread from storage.
		attributes_ = sima24Manager_.getAttributes(featureTypeId_, featureId_);
		
		listadapter_ = new OptionsAdapter(activity_, getData(), R.layout.settings, new String[] {"name", "value"}, new int[] { R.id.name, R.id.value });
		listview_.setAdapter(listadapter_);
	}

	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		if (attributes_ != null) {
			// Each row map gets id 0, and only name and value are bound to views by the adapter.
			for (ProjectManager.NameValuePair nvp : attributes_)
				result.add(getMap(0, nvp.name, nvp.value));
		}
		
		return result;
	}
	
	private Map<String, Object> getMap(int id, String name, String value) {
		Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("name", name);
        map.put("value", value);
        return map;
	}
	
	private View.OnClickListener editFeatureListener_ = new View.OnClickListener() {
		public void onClick(View v) {
			// 2 = feature2 (registration type 51), 5 = traffic sign
			if (featureTypeId_ == 2) {
				Bundle addArgs = new Bundle();
				addArgs.putInt("featureId", featureId_);
				addArgs.putInt("featureTypeId", 2);
				addArgs.putInt("registrationTypeId", 51);
				int registrationTypeValue = sima24Manager_.getFeature2(featureId_).registrationTypeValue;
				addArgs.putInt("registrationTypeValue", registrationTypeValue);
				addArgs.putBoolean("hideWorkorderButton", hideWorkorderButton_);
				
				Bundle extras = activity_.getIntent().getExtras();
				if (extras != null) {
					addArgs.putParcelable("parentRegistrationType", extras.getParcelable("parentRegistrationType"));
					addArgs.putInt("parentFeatureId", extras.getInt("parentFeatureId"));
					addArgs.putParcelable("workorder", extras.getParcelable("workorder"));
				}
				
				Intent intent = new Intent(activity_, Feature2Dialog.class);
				intent.putExtras(addArgs);
				// The request code is not checked in onActivityResult; any RESULT_OK counts as a
				// change.
				startActivityForResult(intent, 0);
			} else if (featureTypeId_ == 5) {
				Bundle addArgs = new Bundle();
				addArgs.putInt("featureId", featureId_);
				
				Intent intent = new Intent(activity_, TrafficSignDialog.class);
				intent.putExtras(addArgs);
				startActivityForResult(intent, 0);
			}
		}
	};
	
	private View.OnClickListener showOnMapListener_ = new View.OnClickListener() {
		public void onClick(View v) {
			RegistrationManager registrationManager = new RegistrationManager();
			String name = "";
			int registrationType = 0;
			int registrationTypeValue = 0;
			// For any type other than 2, the registration type and value stay 0 when the display
			// name is looked up.
			if (featureTypeId_ == 2) {
				registrationType = 51;
				registrationTypeValue = sima24Manager_.getFeature2(featureId_).registrationTypeValue;
			}
			name = registrationManager.getRegistrationTypeName(featureTypeId_, registrationType, registrationTypeValue);
			
			// The map marker text is just the feature id, e.g. "Id: 42".
			String msg = String.format("Id: %d", featureId_);
			
			Utils.showOnMap(activity_, gpsposition_.latitude, gpsposition_.longitude, name, msg);
		}
	};
	
	private class OptionsAdapter extends SimpleAdapter {
	    
		/**
		 * Base text sizes are taken from the first row's layout and cached, so the preference
		 * scale is always applied to the unscaled size, e.g. a 20 px base with scale 1.5 gives 30
		 * px.
		 */
		private float nameFontSize_ = 0, valueFontSize_ = 0;
		
		public OptionsAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
	        super(context, data, resource, from, to);
	    }

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, Object> map = (Map<String, Object>)getItem(position);
	        LayoutInflater inflater = (LayoutInflater)activity_.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	        // convertView is ignored, so every row is inflated afresh, which keeps the layout's
	        // own text size available as the base.
	        View view = inflater.inflate(R.layout.settings, null);
		    view.setFocusable(true);
		    TextView tv_name = (TextView)view.findViewById(R.id.name);
		    TextView tv_value = (TextView)view.findViewById(R.id.value);
		    if (tv_name != null) {
		    	if (nameFontSize_ == 0)
		    		nameFontSize_ = tv_name.getTextSize();
		    	tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameFontSize_ * fontsize_.getScale());
		    	tv_name.setText((String)map.get("name"));
		    }
		    if (tv_value != null) {
		    	if (valueFontSize_ == 0)
		    		valueFontSize_ = tv_value.getTextSize();
		    	tv_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueFontSize_ * fontsize_.getScale());
		    	tv_value.setText((String)map.get("value"));
		    }
		    return view;
		}
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK tells the host to reread the feature; a cancelled edit leaves its changed
		// flag as it was.
		if (resultCode == Activity.RESULT_OK) {
			listener_.onChangedData();
		}
	}
	
}
