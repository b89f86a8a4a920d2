/*
 * Shows one work order as a scrollable list of label and value rows, and lets the user open or
 * attach registered features. getData flattens the work order into row maps. Each map is tagged
 * with a ListIndex ordinal, and ListAdapter uses that tag to choose the layout, the styling and
 * whether the row can be clicked. Clicking a feature row opens AttributesDialog; clicking the add
 * row opens RegistrationActivity. onActivityResult then updates workorder_.features and rebuilds
 * the rows. workorder_ and listIndex_ are saved in the instance state, so a recreated fragment
 * shows the same order.
 */
package no.syromex.workorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import no.syromex.AttributesDialog;
import no.syromex.CoordinatesystemConverter;
import no.syromex.DateTimeHelper;
import no.syromex.Feature2Struct;
import no.syromex.OnChangedDataListener;
import no.syromex.ProjectManager;
import no.syromex.R;
import no.syromex.RegistrationActivity;
import no.syromex.RegistrationManager;
import no.syromex.RoadrefManager;
import no.syromex.Sima24Manager;
import no.syromex.Utils.Utils;
import no.syromex.core.Address;
import no.syromex.roadref.RoadrefFragment;

public class WorkorderDetails extends Fragment implements AdapterView.OnItemClickListener { 
	/**
	 * Row kinds. Each ordinal is stored under the "id" key of a row map, and rows are compared by
	 * ordinal only, so the order here does not affect display order. getData alone decides the
	 * order in which rows appear.
	 */
	private enum ListIndex {
		HEADER,
		TEXT,
		FEATUREID,
		COMMENT,
		WORKDESCRIPTION,
		CHANGED_BY,
		CHANGED_DATE,
		CREATED_BY,
		CREATED_DATE,
		EARLIEST_STARTDATE,
		LATEST_ENDDATE,
		ACTUAL_STARTDATE,
		ACTUAL_ENDDATE,
		REPORTED_DATE,
		REPORTED_BY,
		STATUS,
		STATUS_DATE,
		START_POSITION,
		END_POSITION,
		PHONE,
		PROJECT,
		DESCRIPTION,
		FEATURE,
		ADD_FEATURE,
	};

	private ProjectManager projectManager_;
	private Sima24Manager sima24Manager_;
	private RegistrationManager registrationManager_;

	private ListAdapter listadapter_;
	private ListView listview_;
	private View view_;
	private Activity activity_;

	private OnChangedDataListener listener_;

	/**
	 * Stays null until onCreateView reads the preferences. ListAdapter multiplies by its scale, so
	 * rows can only be bound after that.
	 */
	private RoadrefFragment.fontsize_t fontsize_ = null;
	private CoordinatesystemConverter.coordinatesystems_t coordinatesystem_;
	/**
	 * Request codes passed to startActivityForResult and compared in onActivityResult to tell
	 * which child activity returned.
	 */
	private static final int ADD_FEATURE_RESULT = Utils.getNextInt();
	private static final int SHOW_FEATURE_RESULT = Utils.getNextInt();

	/**
	 * Position of the last clicked row, or -1 before any click. It is kept across recreation
	 * because onActivityResult uses it to find the feature row that opened AttributesDialog.
	 */
	private int listIndex_ = -1;
	private Workorder workorder_;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		projectManager_ = new ProjectManager(getActivity());
		sima24Manager_ = new Sima24Manager();
		registrationManager_ = new RegistrationManager();

		// Saved state wins over the arguments, so a feature added before a rotation is not lost.
		// Note that the arguments carry the work order under the key "feature", not "workorder".
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("workorder"))
				workorder_ = savedInstanceState.getParcelable("workorder");
			if (savedInstanceState.containsKey("listindex"))
				listIndex_ = savedInstanceState.getInt("listindex");
		} else if (getArguments() != null) {
			workorder_ = getArguments().getParcelable("feature");
		}
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			listener_ = (OnChangedDataListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnChangedDataListener");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {		
		// Without a container no view is built. view_ then stays null, and refreshList does
		// nothing.
		if (container == null) {
			return null;
		}

		activity_ = super.getActivity();
		view_ = inflater.inflate(R.layout.listview, container, false);
		listview_ = (ListView) view_.findViewById(android.R.id.list);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity_);
		// valueOf needs the stored preference string to match a constant name exactly. When
		// nothing is stored, the default constant's own name is used.
		fontsize_ = RoadrefFragment.fontsize_t.valueOf(sharedPreferences.getString("fontsize", RoadrefFragment.fontsize_t.NORMAL.name()));
		coordinatesystem_ = CoordinatesystemConverter.coordinatesystems_t.valueOf(sharedPreferences.getString("coordinatesystem", CoordinatesystemConverter.DEFAULT_COORDINATESYSTEM.name()));

		listadapter_ = new ListAdapter(activity_, R.layout.settings, getData());
		listview_.setAdapter(listadapter_);
		listview_.setOnItemClickListener(this);
		listview_.setFocusableInTouchMode(true);
		listview_.requestFocus();

		return view_;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("workorder", workorder_);
		outState.putInt("listindex", listIndex_);
	}

	public List<Feature2Struct> getFeatures() { return workorder_.features; }

	/**
	 * Does nothing before onCreateView has run, because the adapter only exists after that.
	 */
	public void refreshList() {
		if (view_ == null) {
			return;
		}

		listadapter_.clear();

		// ArrayAdapter.addAll exists only from API 11, so older platforms add the rows one at a
		// time.
		if (Utils.hasHoneycomb()) {
			listadapter_.addAll(getData());
		} else {
			for (Map<String, Object> item : getData()) {
				listadapter_.add(item);
			}
		}

		listadapter_.notifyDataSetChanged();
	}

	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();		
		// With no work order, the result is an empty list, and the adapter shows no rows.
		if (workorder_ == null) {
			return result;
		}

		result.add(getMap(ListIndex.FEATUREID.ordinal(), "Arbeidsordrenummer", String.valueOf(workorder_.id)));
		result.add(getMap(ListIndex.PROJECT.ordinal(), "Prosjekt", workorder_.project.description));
		result.add(getMap(ListIndex.WORKDESCRIPTION.ordinal(), "Beskrivelse", workorder_.workdescription));

		// Whether the work order description row appears, and its label, come from project
		// configuration. The row is shown unless the value is set to something other than "1".
		String showDescription = projectManager_.getConfigurationValue("workorder", "showDescription", "1");
		if (showDescription.compareTo("1") == 0) {
			String descriptionName = projectManager_.getConfigurationValue("workorder", "descriptionName", "Beskrivelse");
			result.add(getMap(ListIndex.DESCRIPTION.ordinal(), descriptionName, workorder_.description));
		}
		
		result.add(getMap(ListIndex.COMMENT.ordinal(), "Kommentar", workorder_.comment));
		result.add(getMap(ListIndex.REPORTED_BY.ordinal(), "Meldt av", workorder_.reportedBy));
		result.add(getMap(ListIndex.REPORTED_DATE.ordinal(), "Meldt dato", DateTimeHelper.formatDateTime(workorder_.reportedDate)));
		result.add(getMap(ListIndex.EARLIEST_STARTDATE.ordinal(), "Tidligste startdato", DateTimeHelper.formatDateTime(workorder_.earliestStartDate)));
		result.add(getMap(ListIndex.LATEST_ENDDATE.ordinal(), "Seneste sluttdato", DateTimeHelper.formatDateTime(workorder_.latestEndDate)));
		result.add(getMap(ListIndex.ACTUAL_STARTDATE.ordinal(), "Startdato", DateTimeHelper.formatDateTime(workorder_.actualStartDate)));
		result.add(getMap(ListIndex.ACTUAL_ENDDATE.ordinal(), "Sluttdato", DateTimeHelper.formatDateTime(workorder_.actualEndDate)));
		result.add(getMap(ListIndex.STATUS.ordinal(), "Status", workorder_.status.value));
		result.add(getMap(ListIndex.STATUS_DATE.ordinal(), "Status dato", DateTimeHelper.formatDateTime(workorder_.statusDate)));
		result.add(getMap(ListIndex.CHANGED_BY.ordinal(), "Endret av", workorder_.changedBy));
		result.add(getMap(ListIndex.CHANGED_DATE.ordinal(), "Endret dato", DateTimeHelper.formatDateTime(workorder_.changedDate)));
		result.add(getMap(ListIndex.CREATED_BY.ordinal(), "Opprettet av", workorder_.createdBy));
		result.add(getMap(ListIndex.CREATED_DATE.ordinal(), "Opprettet dato", DateTimeHelper.formatDateTime(workorder_.createdDate)));

		// Falls back to coordinates, formatted in the chosen coordinate system, only when the
		// street-name road reference is empty and a start position exists. If neither is
		// available, the row shows an empty value.
		String roadReference = RoadrefManager.formatRoadRefStreetname(workorder_.startRoadRef);
		if (roadReference.length() == 0 && workorder_.startPosition != null) {
			roadReference = Sima24Manager.formatPosition(coordinatesystem_, workorder_.startPosition.latitude, workorder_.startPosition.longitude);
		}
		result.add(getMap(ListIndex.START_POSITION.ordinal(), "Posisjon", roadReference));

		// The customer block starts with a HEADER row whose value is empty. PHONE marks the one
		// row that gets a call button.
		if (workorder_.customer != null) {
			result.add(getMap(ListIndex.HEADER.ordinal(), "Kunde", ""));
			result.add(getMap(ListIndex.TEXT.ordinal(), "Kundenr", workorder_.customer.number));
			result.add(getMap(ListIndex.TEXT.ordinal(), "Navn", workorder_.customer.name));
			result.add(getMap(ListIndex.TEXT.ordinal(), "Adresse", new Address("", workorder_.customer.address1, workorder_.customer.address2, workorder_.customer.postalcode, workorder_.customer.town).formatAddress()));
			result.add(getMap(ListIndex.TEXT.ordinal(), "Orgnr. (MVA)", workorder_.customer.organisationnumber));
			result.add(getMap(ListIndex.PHONE.ordinal(), "Telefon", workorder_.customer.phonenumber));
			result.add(getMap(ListIndex.TEXT.ordinal(), "Epost", workorder_.customer.email));
			result.add(getMap(ListIndex.TEXT.ordinal(), "Web", workorder_.customer.web));
			result.add(getMap(ListIndex.TEXT.ordinal(), "Kommentar", workorder_.customer.comment));
		}
		
		if (workorder_.features != null) {
			final int num = workorder_.features.size();
			for (int i = 0; i < num; ++i) {
				final Feature2Struct feature = workorder_.features.get(i);

				// Headers are numbered from one, so the first feature is shown as "Objekt 1".
				result.add(getMap(ListIndex.HEADER.ordinal(), String.format("Objekt %d", i + 1), ""));
				result.add(getMap(ListIndex.TEXT.ordinal(), "Id", Integer.toString(feature.id)));
				result.add(getMap(ListIndex.TEXT.ordinal(), "Registreringstype", registrationManager_.getRegistrationTypeName(2, 51, feature.registrationTypeValue)));

				// Per-type configuration tag. For example, registrationTypeValue 7 gives
				// "featuretype_2_51_7". Locale.US keeps the digits ASCII. The default here is "0",
				// so feature descriptions are hidden unless configured.
				String tag = String.format(Locale.US, "featuretype_%d_%d_%d", 2, 51, feature.registrationTypeValue);
				showDescription = projectManager_.getConfigurationValue(tag, "showDescription", "0");
				if (showDescription.compareTo("1") == 0) {
					String descriptionName = projectManager_.getConfigurationValue(tag, "descriptionName", "Beskrivelse");
					result.add(getMap(ListIndex.TEXT.ordinal(), descriptionName, feature.description));
				}

				// The FEATURE row carries the Feature2Struct itself under "object", so onItemClick
				// and onActivityResult can reach the feature from the row.
				result.add(getMap(ListIndex.FEATURE.ordinal(), "Vis mer ...", "", feature));
			}
		}

		// The add row appears only while the work order has no features. Once one is attached, no
		// further feature can be added from this list.
		if (workorder_.features == null || workorder_.features.size() == 0) {
			result.add(getMap(ListIndex.ADD_FEATURE.ordinal(), "+ Legg til objekt", ""));
		}

		return result;
	}
	
	private Map<String, Object> getMap(int id, String name, String value) {
		return getMap(id, name, value, null);
	}

	/**
	 * Every row map has the same four keys. "object" is null for every row except FEATURE rows.
	 */
	private Map<String, Object> getMap(int id, String name, String value, Object object) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("name", name);
		map.put("value", value);
		map.put("object", object);
		return map;
	}

	private class ListAdapter extends ArrayAdapter<Map<String, Object>> {
		private int resource_;
		private float nameFontSize_ = 0;
		private float valueFontSize_ = 0;
		private float headerFontSize_ = 0;

		public ListAdapter(Context context, int resource, List<? extends Map<String, ?>> objects) {
			super(context, resource, (List<Map<String, Object>>) objects);
			resource_ = resource;
		}

		/**
		 * Only FEATURE and ADD_FEATURE rows can be clicked, so onItemClick only ever receives
		 * those kinds.
		 */
		@Override
		public boolean isEnabled(int position) {
			Map<String, Object> item = getItem(position);
			int id = (Integer) item.get("id");
			return id == ListIndex.FEATURE.ordinal() || id == ListIndex.ADD_FEATURE.ordinal();
		}

		@Override
		public int getItemViewType(int position) {
			Map<String, Object> item = getItem(position);
			int id = (Integer) item.get("id");
			if (id == ListIndex.HEADER.ordinal()) {
				return 0;
			} else if (id == ListIndex.PHONE.ordinal()) {
				return 1;
			} else {
				return 2;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, Object> item = getItem(position);
			int id = (Integer) item.get("id");
			boolean isHeader = id == ListIndex.HEADER.ordinal();
			boolean isPhone = id == ListIndex.PHONE.ordinal();
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)activity_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Rows other than headers and phone rows use the layout passed to the constructor.
				int resource = resource_;
				if (isHeader) {
					resource = R.layout.listheader;
				} else if (isPhone) {
					resource = R.layout.list_item_phone;
				}
				convertView = inflater.inflate(resource, null);
			}

			if (isHeader) {
				TextView name = (TextView)convertView.findViewById(R.id.name);
				// The base size is read once, from the first inflated view, and kept. A recycled
				// view already holds the scaled size: with a base of 14px and a scale of 1.5 it
				// holds 21px, and rescaling it would give 31.5px.
				if (headerFontSize_ == 0) {
					headerFontSize_ = name.getTextSize();
				}
				if (name != null) {
					name.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFontSize_ * fontsize_.getScale());
					name.setText((String)item.get("name"));
				}
			} else {
				TextView name = ((TextView)convertView.findViewById(R.id.name));
				TextView value = ((TextView)convertView.findViewById(R.id.value));

				// Reset, because a recycled type-2 view may have been hidden earlier by a FEATURE
				// or ADD_FEATURE row.
				value.setVisibility(View.VISIBLE);

				if (name != null) {
					if (nameFontSize_ == 0) {
						nameFontSize_ = name.getTextSize();
					}
					name.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameFontSize_ * fontsize_.getScale());
					name.setText((String)item.get("name"));
				}

				if (value != null) {
					if (valueFontSize_ == 0) {
						valueFontSize_ = value.getTextSize();
					}
					value.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueFontSize_ * fontsize_.getScale());
					value.setText((String)item.get("value"));			
				}

				if ((Integer) item.get("id") == ListIndex.ADD_FEATURE.ordinal() || (Integer) item.get("id") == ListIndex.FEATURE.ordinal()) {
					value.setVisibility(View.GONE);
				}

				if (isPhone) {
					ImageButton callButton = (ImageButton) convertView.findViewById(R.id.callbutton);
					// Separators are stripped before the number is checked and dialled. An empty
					// result disables the button. The listener is set on every bind because
					// recycled views are reused for different numbers.
					final String phonenumber = PhoneNumberUtils.stripSeparators((String) item.get("value"));

					callButton.setEnabled(!phonenumber.isEmpty());
					callButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (PhoneNumberUtils.isGlobalPhoneNumber(phonenumber)) {
								Intent intent = new Intent(Intent.ACTION_DIAL);
								intent.setData(Uri.parse("tel:" + phonenumber));
								startActivity(intent);
							} else {
								Toast.makeText(activity_, "Ugyldig telefonnummer", Toast.LENGTH_LONG).show();
							}
						}
					});
				}
				
				// Email addresses in the "Meldt av" value become tappable links.
				if (id == ListIndex.REPORTED_BY.ordinal()) {
					Linkify.addLinks(value, Linkify.EMAIL_ADDRESSES);
				}
			}

			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Recorded before dispatching, so the SHOW_FEATURE_RESULT branch can look up this same
		// row.
		listIndex_ = position;

		@SuppressWarnings("unchecked")
		Map<String, Object> item = (Map<String, Object>)listadapter_.getItem(position);
		int itemid = (Integer)item.get("id");
		if (itemid == ListIndex.FEATURE.ordinal()) {
			Feature2Struct feature = (Feature2Struct)item.get("object");

			Bundle bundle = new Bundle();
			bundle.putInt("featureId", feature.id);
			// Type ids 2 and 51 match those getData uses to look up the registration type name.
			bundle.putInt("featureTypeId", 2);
			bundle.putInt("registrationTypeId", 51);
			bundle.putInt("registrationTypeValue", feature.registrationTypeValue);
			bundle.putString("registrationTypeName", registrationManager_.getRegistrationTypeName(2, 51, feature.registrationTypeValue));
			bundle.putBoolean("hideWorkorderButton", true);
			Intent intent = new Intent(activity_, AttributesDialog.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, SHOW_FEATURE_RESULT);
			
		} else if (itemid == ListIndex.ADD_FEATURE.ordinal()) {
			Intent intent = new Intent(activity_, RegistrationActivity.class);
			Bundle bundle = new Bundle();
			// Opens registration in select mode, filtered to feature type 2, the only type that
			// onActivityResult attaches.
			bundle.putInt("featureTypeFilter", 2);
			bundle.putBoolean("selectmode", true);
			bundle.putBoolean("hideWorkorderButton", true);
			intent.putExtras(bundle);
			startActivityForResult(intent, ADD_FEATURE_RESULT);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A returned feature of any type other than 2 is ignored. The host is still told that data
		// changed.
		if (requestCode == ADD_FEATURE_RESULT && resultCode == Activity.RESULT_OK) {
			Bundle extra = data.getExtras();
			int featuretypeid = extra.getInt("featuertypeid");
			int featureid = extra.getInt("featureid");

			if (featuretypeid == 2) {
				Feature2Struct feature = sima24Manager_.getFeature2(featureid);
				// The list is created on first use, because the work order may arrive without one.
				if (workorder_.features == null) {
					workorder_.features = new ArrayList<Feature2Struct>();
				}
				workorder_.features.add(feature);
			}

			// The list is not rebuilt here. The host is told through onChangedData, and the view
			// then scrolls to its last row.
			listener_.onChangedData();
			listview_.setSelection(listadapter_.getCount() - 1);
			
		} else if (requestCode == SHOW_FEATURE_RESULT && resultCode == Activity.RESULT_OK) {
			@SuppressWarnings("unchecked")
			Map<String, Object> item = (Map<String, Object>)listadapter_.getItem(listIndex_);
			if ((Integer)item.get("id") == ListIndex.FEATURE.ordinal()) {
				Feature2Struct feature = (Feature2Struct)item.get("object");
				int num = workorder_.features.size();
				for (int i = 0; i < num; ++i) {
					// Only the first feature with a matching id is replaced, with a fresh copy
					// from getFeature2.
					if (feature.id == workorder_.features.get(i).id) {
						workorder_.features.set(i, sima24Manager_.getFeature2(feature.id));
						break;
					}
				}
			}

			refreshList();
		}
	}
}
