/*
 * Shows one registration (a Feature2Struct) as a list of name/value rows and lets the user edit
 * each row. onCreate restores the feature from saved state or fragment arguments, and onCreateView
 * reads the registration type from the host activity's intent before building the rows through
 * showFeature and getData. A row click in onItemClick either edits the value at once, opens an
 * inline dialog, or starts a child activity or dialog fragment tagged with a request code.
 * onActivityResult writes those results back into the feature and into the clicked row's map.
 * listIndex_ and attributeTypeId_ carry the clicked row from the click to the result, and every
 * accepted edit calls listener_.onChangedData on the host.
 */
package no.syromex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import no.syromex.Utils.Utils;
import no.syromex.core.Address;
import no.syromex.dialog.AddressDialog;
import no.syromex.feature2.RegistrationAttribute;
import no.syromex.feature2.RegistrationAttribute.attributetype_t;
import no.syromex.gps.GpsFragment;
import no.syromex.gps.GpsPosition;
import no.syromex.roadref.RoadRef;
import no.syromex.roadref.RoadrefFragment;
import no.syromex.workorder.WorkorderActivity;

/**
 * The inherited fields currentLocation_ and numSatellitesInFix_ come from GpsFragment and supply
 * the GPS fix used by the position row and the camera button. OnItemClickListener is implemented
 * so the fragment itself receives row clicks from listview_.
 */
public class RegistrationDialog extends GpsFragment implements OnItemClickListener {
	private RegistrationManager registrationManager_ = null;
	private ProjectManager projectManager_ = null;
	private Sima24Manager sima24Manager_ = null;

	/**
	 * onActivityResult tells results apart only by comparing requestCode against these eight
	 * values, so they must all differ from each other for each result to reach the right branch.
	 */
	private static final int REGISTRATION_VALUE = Utils.getNextInt();
	private static final int UPDATE_POSITION = Utils.getNextInt();
	private static final int PICTURE_FROM_CAMERA_RESULT = Utils.getNextInt();
	private static final int DIALOG_FEATURELIST = Utils.getNextInt();
	private static final int DIALOG_DATETIME = Utils.getNextInt();
	private static final int DIALOG_DATE = Utils.getNextInt();
	private static final int DIALOG_TIME = Utils.getNextInt();
	private static final int DIALOG_ADDRESS = Utils.getNextInt();

	private View view_ = null;
	private ListView listview_ = null;
	private Button cameraButton_ = null;
	private Button workorderButton_ = null;
	private Activity activity_ = null;
	private RoadrefFragment.fontsize_t fontsize_ = null;
	private CoordinatesystemConverter.coordinatesystems_t coordinatesystem_ = null;
	private OptionsAdapter listadapter_ = null;
	/**
	 * Adapter position of the row being edited. onItemClick sets it, and every result and dialog
	 * handler writes the new text into the map at this position. It stays -1 until the first click
	 * and is saved in instance state.
	 */
	private int listIndex_ = -1;
	/**
	 * Set by getData only when the position row is added. The position result handler and the GPS
	 * shortcut in onItemClick update the row at this index.
	 */
	private int positionIndex_ = -1;
	private Feature2Struct feature_ = null;
	/**
	 * Row id of the last clicked row. It selects the attribute that a dialog result updates, and
	 * in the edit dialog's OK handler it chooses between comment, description or attribute.
	 */
	private int attributeTypeId_ = 0;
	private Registrationtype registrationtype_ = null;
	private boolean hideWorkorderButton_ = false;
	private Registrationtype parentRegistrationType_ = null;
	private int parentFeatureId_ = 0;

	/**
	 * Set when the camera button is pressed and read when the camera result arrives. It is saved
	 * in instance state so the capture can still be processed if the fragment is recreated while
	 * the camera runs. It is reset to null after the picture is stored.
	 */
	private static Uri pictureUri_ = null;
	private RoadrefManager roadrefManager_ = null;
	private LicenceManager licenceManager_ = null;
	private Location cameraLocation_ = null;	// location stored from currentLocation_ at the time the user clicked the
												// camera button

	OnChangedDataListener listener_;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The managers are created before any state is read, because showFeature and the click
		// handlers use them.
		super.onCreate(savedInstanceState);

		// Create manager classes
		registrationManager_ = new RegistrationManager();
		projectManager_ = new ProjectManager(this.getActivity());
		sima24Manager_ = new Sima24Manager();
		roadrefManager_ = RoadrefManager.getInstance();
		licenceManager_ = new LicenceManager(getActivity());

		// Was the dialog started earlier (pressed the home button and started Sima24 again)?
		// Try to recover state
		if (savedInstanceState != null) {
			// feature_ is only replaced when the key exists; otherwise it keeps whatever
			// setFeature stored.
			if (savedInstanceState.containsKey("feature")) {
				feature_ = (Feature2Struct)savedInstanceState.getParcelable("feature");
			}
			// Bundle.getInt returns 0 for a missing key, so a bundle without these keys gives
			// listIndex_ 0 rather than -1.
			listIndex_ = savedInstanceState.getInt("listindex");
			attributeTypeId_ = savedInstanceState.getInt("attributeTypeId");
			pictureUri_ = savedInstanceState.getParcelable("pictureuri");
			cameraLocation_ = savedInstanceState.getParcelable("cameraLocation");
		}
		else if (getArguments() != null) {
			feature_ = (Feature2Struct)getArguments().getParcelable("feature");
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// We need to make the container activity implement interface, otherwise be nice with the user and show a
		// readable errormessage...
		try {
			// The host must implement OnChangedDataListener. Otherwise attaching fails at once
			// with a ClassCastException that names the activity, rather than failing later on the
			// first edit.
			listener_ = (OnChangedDataListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnChangedDataListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container there is nowhere to show the list, so no view is built and none of the
		// view fields are set.
		if (container == null) {
			return null;
		}
		activity_ = super.getActivity();

		// Inflate the layout for this fragment
		view_ = inflater.inflate(R.layout.registration, container, false);
		listview_ = (ListView)view_.findViewById(android.R.id.list);
		cameraButton_ = (Button)view_.findViewById(R.id.camera);
		workorderButton_ = (Button)view_.findViewById(R.id.create_workorder);
		cameraButton_.setOnClickListener(cameraButtonListener_);
		workorderButton_.setOnClickListener(workorderButtonListener_);

		registrationtype_ = new Registrationtype();
		// The registration type comes from the host activity's intent extras, not from the
		// fragment arguments, so that intent must carry extras. Missing int keys read as 0 and a
		// missing boolean reads as false.
		Bundle bundle = activity_.getIntent().getExtras();
		registrationtype_.featureTypeId = bundle.getInt("featureTypeId");
		registrationtype_.registrationTypeId = bundle.getInt("registrationTypeId");
		registrationtype_.registrationTypeValue = bundle.getInt("registrationTypeValue");
		registrationtype_.registrationTypeName = bundle.getString("registrationTypeName");
		hideWorkorderButton_ = bundle.getBoolean("hideWorkorderButton");
		parentRegistrationType_ = bundle.getParcelable("parentRegistrationType");
		parentFeatureId_ = bundle.getInt("parentFeatureId");
		
		// Do we want to enable the camera button?
		boolean cameraEnabled = false;
		RegistrationManager registrationManager = new RegistrationManager();
		AttributeTypeConfiguration[] attributeTypeConfigurations = registrationManager.getFeatureTypeConfiguration(registrationtype_);
		// The camera button is shown only if at least one configured attribute type has id 30.
		for (AttributeTypeConfiguration attributeTypeConfiguration : attributeTypeConfigurations) {
			if (attributeTypeConfiguration.attributeTypeId == 30) {
				cameraEnabled = true;
				break;
			}
		}
		cameraButton_.setVisibility(cameraEnabled ? View.VISIBLE : View.GONE);
		
		// Do we want to use the workorder button?
		LicenceManager licenceManager = new LicenceManager(activity_);
		// The workorder button is hidden when the intent asks for it or when licence flag 128 is
		// not enabled.
		workorderButton_.setVisibility(hideWorkorderButton_ || !licenceManager.isEnabled(128L) ? View.GONE : View.VISIBLE);

		// Read and remember configuration values
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity_);
		// Both preferences are stored as enum names and read back with valueOf, so a stored name
		// that matches no constant throws IllegalArgumentException.
		fontsize_ = RoadrefFragment.fontsize_t.valueOf(sharedPreferences.getString("fontsize",
				RoadrefFragment.fontsize_t.NORMAL.name()));
		coordinatesystem_ = CoordinatesystemConverter.coordinatesystems_t.valueOf(sharedPreferences.getString("coordinatesystem",
				CoordinatesystemConverter.DEFAULT_COORDINATESYSTEM.name()));

		// showFeature reads feature_.attributes, so a feature must be set by now, whether from
		// saved state, arguments or setFeature.
		showFeature();

		return view_;
	}

	public void setFeature(Feature2Struct feature) {
		// The list is built only in onCreateView. Setting a feature after the view exists does not
		// refresh the rows, and result handlers would then update an attribute object the list
		// does not show.
		feature_ = feature;
	}
	
	public Feature2Struct getFeature() {
		return feature_;
	}
	
	/*
	 * Updates all fields in the GUI from the values of feature_
	 */
	private void showFeature() {
		// Put the values in the table
		List<Map<String, Object>> list = getData();
		// The adapter keeps the very maps that getData built. Result handlers change those maps in
		// place and call notifyDataSetChanged instead of rebuilding the list.
		listadapter_ = new OptionsAdapter(activity_, list, R.layout.settings, new String[] { "name", "value" }, new int[] {
				R.id.name, R.id.value });
		listview_.setAdapter(listadapter_);

		// Add a clicklistener if the user wants to change some value
		listview_.setOnItemClickListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("feature", feature_);
		outState.putInt("listindex", listIndex_);
		outState.putInt("attributeTypeId", attributeTypeId_);
		outState.putParcelable("pictureuri", pictureUri_);
		outState.putParcelable("cameraLocation", cameraLocation_);
	}

	/**
	 * Each branch follows one pattern: it requires RESULT_OK and non-null data, finds the
	 * attribute, stores the new value in it, replaces the "value" text of the row at listIndex_
	 * (or positionIndex_), redraws the list and notifies the host. Cancelled results and unknown
	 * request codes change nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //
        // Here we get the result of the Activity that we started
        //
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REGISTRATION_VALUE) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// Unlike the other branches, this one takes the attribute id from the returned
					// intent rather than from attributeTypeId_.
					int attributeTypeId = data.getIntExtra("attributetypeid", 0);
					int valueId = data.getIntExtra("valueid", 0);
					RegistrationAttribute attribute = getAttribute(attributeTypeId);

					// The row always shows the text resolved from the list. The attribute stores
					// the value id for int-typed lists and that same text for string-typed lists.
					String parsedValue = registrationManager_.getListValue(attribute.listid, valueId, '\\', true);
					if (attribute.attributetype == attributetype_t.VALUELIST_INT_T) {
						attribute.value_int = valueId;
					}
					else {
						attribute.value_string = parsedValue;
					}
					Map<String, Object> map = (Map<String, Object>)listadapter_.getItem(listIndex_);
					map.put("value", parsedValue);
					listadapter_.notifyDataSetChanged();
					listener_.onChangedData();
				}
			}
		}
		else if (requestCode == UPDATE_POSITION) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						// Get start- and endpositions from result and update table
						feature_.startPosition = extras.getParcelable("startGpsPosition");
						feature_.endPosition = extras.getParcelable("endGpsPosition");
						feature_.startRoadRef = extras.getParcelable("startRoadref");
						feature_.endRoadRef = extras.getParcelable("endRoadref");
						// The row shows the start road reference's street name. If that is empty
						// it falls back to the start coordinates, formatted in the chosen
						// coordinate system, and it stays empty when there is no start position
						// either.
						String parsedValue = RoadrefManager.formatRoadRefStreetname(feature_.startRoadRef);
						if (parsedValue.length() == 0) {
							if (feature_.startPosition != null) {
								parsedValue = Sima24Manager.formatPosition(coordinatesystem_, feature_.startPosition.latitude,
										feature_.startPosition.longitude);
							}
						}
						Map<String, Object> map = (Map<String, Object>)listadapter_.getItem(positionIndex_);
						map.put("value", parsedValue);
						listadapter_.notifyDataSetChanged();
						listener_.onChangedData();
					}
				}
			}
		}
		else if (requestCode == PICTURE_FROM_CAMERA_RESULT) {
			// Read permission on the file is revoked before the result code is checked, so a
			// cancelled capture also releases it.
			Utils.revokeFileReadPermissions(activity_, pictureUri_.getPath());
			if (resultCode == Activity.RESULT_OK) {
				Picture picture = new Picture();
				picture.filename = pictureUri_.getPath();

				// processPicture receives the location saved when the button was pressed, not the
				// current one, so the photo is tagged with where it was taken.
				Utils.processPicture(activity_, getFragmentManager(), picture.filename, cameraLocation_);
				cameraLocation_ = null;
				
				// Save the picture in the database
				picture = sima24Manager_.savePicture(picture);

				// Delete file
				File file = new File(pictureUri_.getPath());
				// The file is deleted only after savePicture has returned, since the saved picture
				// was read from it.
				file.delete();
				pictureUri_ = null;

				// Pass the picture on to the container activity
				listener_.onAddAttachment(picture);

				Toast.makeText(activity_, "Bildet er lagret", Toast.LENGTH_LONG).show();
			}
		}
		else if (requestCode == DIALOG_FEATURELIST) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						// The returned feature type id is used only to look up the description.
						// The attribute still comes from attributeTypeId_ recorded at click time.
						int featureId = bundle.getInt("featureid");
						int featuretypeid = bundle.getInt("featuretypeid");
						RegistrationAttribute attribute = getAttribute(attributeTypeId_);
						String description = sima24Manager_.getDescription(featuretypeid, featureId);
						// FEATURELIST_INT_T attributes store the chosen feature id; string-typed
						// ones store its description. The row shows the description either way.
						if (attribute.attributetype == attributetype_t.FEATURELIST_INT_T) {
							attribute.value_int = featureId;
						}
						else {
							attribute.value_string = description;
						}
						Map<String, Object> map = (Map<String, Object>)listadapter_.getItem(listIndex_);
						map.put("value", description);
						listadapter_.notifyDataSetChanged();
						listener_.onChangedData();
					}
				}
			}
		}
		else if (requestCode == DIALOG_DATETIME) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						long datetime = bundle.getLong("datetime");

						// Update attribute and listadapter
						RegistrationAttribute attribute = getAttribute(attributeTypeId_);
						// The date-time is stored as its decimal string and shown formatted by
						// DateTimeHelper, the same form that showDateTimeDialog parses back.
						attribute.value_string = String.valueOf(datetime);
						Map<String, Object> map = (Map<String, Object>)listadapter_.getItem(listIndex_);
						map.put("value", DateTimeHelper.formatDateTime(datetime));
						listadapter_.notifyDataSetChanged();
						listener_.onChangedData();
					}
				}
			}
		}
		else if (requestCode == DIALOG_DATE) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						// Encode the date as yyyymmdd
						int value = bundle.getInt("year") * 10000 + bundle.getInt("month") * 100 + bundle.getInt("day");

						// Update attribute and listadapter; the value is kept as text, as date-times are
						RegistrationAttribute attribute = getAttribute(attributeTypeId_);
						attribute.value_string = String.valueOf(value);
						Map<String, Object> map = (Map<String, Object>)listadapter_.getItem(listIndex_);
						map.put("value", DateTimeHelper.formatDate(value));
						listadapter_.notifyDataSetChanged();
						listener_.onChangedData();
					}
				}
			}
		}
		else if (requestCode == DIALOG_TIME) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						// Encode the time as hhmmss
						int value = bundle.getInt("hours") * 10000 + bundle.getInt("minutes") * 100;

						// Update attribute and listadapter; the value is kept as text, as date-times are
						RegistrationAttribute attribute = getAttribute(attributeTypeId_);
						attribute.value_string = String.valueOf(value);
						Map<String, Object> map = (Map<String, Object>)listadapter_.getItem(listIndex_);
						map.put("value", DateTimeHelper.formatTime(value));
						listadapter_.notifyDataSetChanged();
						listener_.onChangedData();
					}
				}
			}
		}
		else if (requestCode == DIALOG_ADDRESS) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						String name = bundle.getString("name");
						String streetname1 = bundle.getString("streetname1");
						String streetname2 = bundle.getString("streetname2");
						String postalcode = bundle.getString("postalcode");
						String town = bundle.getString("town");
						// The attribute keeps the encodeAddress form, which showAddressDialog
						// decodes with decodeAddress. The row shows formatAddress's readable form.
						Address address = new Address(name, streetname1, streetname2, postalcode, town);

						// Update attribute and listadapter
						RegistrationAttribute attribute = getAttribute(attributeTypeId_);
						attribute.value_string = address.encodeAddress();
						Map<String, Object> map = (Map<String, Object>)listadapter_.getItem(listIndex_);
						map.put("value", address.formatAddress());
						listadapter_.notifyDataSetChanged();
						listener_.onChangedData();
					}
				}
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		// Both the row index and its id are recorded before any dialog opens, because result
		// handlers and the edit dialog's OK handler read them later.
		listIndex_ = position;

		// To find out whether to use the description or a value from an attribute, fetch the attribute id
		Map<String, Object> map = (Map<String, Object>)listadapter_.getItem(position);
		// getMap always stores "id" as an Integer. Ids 1, 2 and 8 are the fixed position,
		// description and comment rows, and any other id is an attribute type id of the feature.
		attributeTypeId_ = (Integer)map.get("id");
		String name = (String)map.get("name");
		String value = (String)map.get("value");

		switch (attributeTypeId_) {
			case 1: // Posisjon
				// When licence flag 8 is enabled the full position dialog is opened. Otherwise the
				// current GPS fix is taken as the start position at once, with no dialog.
				if (licenceManager_.isEnabled(8L)) {
					// Fetch the configured number of positions
					String key = String.format(Locale.US, "featuretype_%d_%d_%d", registrationtype_.featureTypeId,
							registrationtype_.registrationTypeId, registrationtype_.registrationTypeValue);
					String defaultValue = projectManager_.getConfigurationValue(key, "numPositions", "2");
					// The configured count defaults to "2". A non-numeric configured value throws
					// NumberFormatException here.
					int numPositions = Integer.parseInt(defaultValue);

					Bundle bundle = new Bundle();
					bundle.putInt("featureid", feature_.id);
					bundle.putInt("numpositions", numPositions);
					bundle.putParcelable("startGpsPosition", feature_.startPosition);
					bundle.putParcelable("endGpsPosition", feature_.endPosition);
					bundle.putParcelable("startRoadref", feature_.startRoadRef);
					bundle.putParcelable("endRoadref", feature_.endRoadRef);
					Intent intent = new Intent(activity_, PositionDialog.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, UPDATE_POSITION);
				}
				else {
					// Only the start position is replaced. When convertGpsPosition gives null, for
					// instance without a fix, the row is cleared to an empty string.
					feature_.startPosition = roadrefManager_.convertGpsPosition(currentLocation_, numSatellitesInFix_);
					String parsedValue = "";
					if (feature_.startPosition != null) {
						parsedValue = Sima24Manager.formatPosition(coordinatesystem_, feature_.startPosition.latitude,
								feature_.startPosition.longitude);
					}
					// Uses positionIndex_, which getData sets when it adds the position row.
					Map<String, Object> entry = (Map<String, Object>)listadapter_.getItem(positionIndex_);
					entry.put("value", parsedValue);
					listadapter_.notifyDataSetChanged();
					listener_.onChangedData();
				}
				break;

			case 8: // Kommentar
				showEditDialog(name, feature_.comment, null);
				break;

			case 2: { // Beskrivelse
				String key = String.format(Locale.US, "featuretype_%d_%d_%d", registrationtype_.featureTypeId,
						registrationtype_.registrationTypeId, registrationtype_.registrationTypeValue);
				String defaultValue = projectManager_.getConfigurationValue(key, "descriptionMode", "");
				String[] descriptions = null;
				// Suggestions are loaded only for the "select" and "editAndSelect" modes. Any
				// other mode leaves descriptions null, which gives a plain text field.
				if (defaultValue.compareTo("select") == 0 || defaultValue.compareTo("editAndSelect") == 0) {
					descriptions = sima24Manager_.getDescriptions(registrationtype_.featureTypeId, registrationtype_.registrationTypeId,
							registrationtype_.registrationTypeValue);
				}
				// Edits feature_.description directly rather than the row text. The OK handler
				// writes the result back there because attributeTypeId_ is 2.
				showEditDialog(name, feature_.description, null, descriptions);
			} break;

			default: {
				// Use the value from the attribute if this is not the Description field. We already have the
				// value in the listadapter anyway.
				RegistrationAttribute attribute = getAttribute(attributeTypeId_);
				// A row id that matches none of the feature's attributes opens nothing.
				if (attribute == null) {
					break;
				}

				// For text attributes, a non-zero listid names another attribute of the same
				// feature, and that attribute's int value filters the suggestions. For example,
				// listid 5 looks for the attribute with type id 5. If that attribute is missing or
				// its value_int is 0, items stays null and a plain text field is shown.
				if (attribute.attributetype == attributetype_t.STRING_T && attribute.listid != 0) {
					// The listid refers to another attribute whose value selects the suggested values
					String[] items = null;
					for (RegistrationAttribute lookupAttribute : feature_.attributes) {
						if (lookupAttribute.attributeTypeId != attribute.listid) {
							continue;
						}

						if (lookupAttribute.value_int != 0) {
							items = sima24Manager_.getUniqueValues(registrationtype_.featureTypeId, attribute.attributeTypeId,
									registrationtype_.registrationTypeValue, lookupAttribute.attributeTypeId, lookupAttribute.value_int);
						}
						break;
					}
					// The spinner is requested here, but showEditDialog only builds it when items
					// is non-null.
					showEditDialog(name, value, attribute, items, true);
				}
				else if (attribute.attributetype == attributetype_t.STRING_T || attribute.attributetype == attributetype_t.INT_T
						|| attribute.attributetype == attributetype_t.DOUBLE_T) {
					// Number types reuse the text dialog. showEditDialog switches the keyboard to
					// numeric input, but the value is still stored as text.
					showEditDialog(name, value, attribute);
				}
				else if (attribute.attributetype == attributetype_t.VALUELIST_INT_T
						|| attribute.attributetype == attributetype_t.VALUELIST_STRING_T) {
					showList(attribute);
				}
				else if (attribute.attributetype == attributetype_t.FEATURELIST_INT_T
						|| attribute.attributetype == attributetype_t.FEATURELIST_STRING_T) {
					showFeatureList(attribute);
				}
				else if (attribute.attributetype == attributetype_t.DATE_T) {
					showDateDialog(attribute);
				}
				else if (attribute.attributetype == attributetype_t.TIME_T) {
					showTimeDialog(attribute);
				}
				else if (attribute.attributetype == attributetype_t.DATETIME_T) {
					showDateTimeDialog(attribute);
				}
				else if (attribute.attributetype == attributetype_t.TIMESTAMP_T) {
					// Set the current timestamp as the value
					long datetime = DateTimeHelper.getDateTime(Calendar.getInstance());

					// Update attribute and listadapter
					attribute.value_string = String.valueOf(datetime);
					Map<String, Object> entry = (Map<String, Object>)listadapter_.getItem(listIndex_);
					entry.put("value", DateTimeHelper.formatDateTime(datetime));
					listadapter_.notifyDataSetChanged();
					listener_.onChangedData();
				}
				else if (attribute.attributetype == attributetype_t.ADDRESS_T) {
					showAddressDialog(attribute);
				}
				else {
					// Types not handled above only get a message, and the value stays unchanged.
					Toast.makeText(activity_, "Egenskapen er av ukjent type og kan derfor ikke redigeres", Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	}

	private View.OnClickListener cameraButtonListener_ = new View.OnClickListener() {
		public void onClick(View v) {
			// Get the current location from the gpshandler, throw this together with the feature and go!
			cameraLocation_ = currentLocation_;
			// The output URI is kept in the static pictureUri_ because the camera result arrives
			// later in onActivityResult.
			pictureUri_ = Utils.getOutputMediaFileUri(activity_);
			Intent intent = Utils.createCameraIntent(activity_, pictureUri_.getPath());
			startActivityKeepGpsForResult(intent, PICTURE_FROM_CAMERA_RESULT);
		}
	};

	private View.OnClickListener workorderButtonListener_ = new View.OnClickListener() {
		public void onClick(View v) {
			// Close this activity and go back to the main UI
			activity_.onBackPressed();

			// Go to the workorder activity and create a new workorder
			Intent intent = new Intent(activity_, WorkorderActivity.class);
			intent.putExtra("associated_featureid", feature_.id);
			startActivity(intent);
		}
	};

	/*
	 * This function returns a list of maps containing the fields to be shown in the listadapter
	 */
	private List<Map<String, Object>> getData() {
		// Row order is: the optional description, the position row, the first attribute, the
		// comment row, then the remaining attributes. Row positions depend on which optional rows
		// are shown; with the description and position rows both present, the first attribute is
		// row 2.
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		int numAttrs = feature_.attributes.size();

		boolean showPosition = false;
		boolean showComment = false;
		AttributeTypeConfiguration[] attributeTypeConfigurations = registrationManager_.getFeatureTypeConfiguration(registrationtype_);
		for (AttributeTypeConfiguration attributeTypeConfiguration : attributeTypeConfigurations) {
			// Configuration id 9 turns on the position row, which then gets row id 1 so that
			// onItemClick's case 1 handles it. Configuration id 8 turns on the comment row, which
			// keeps id 8.
			if (attributeTypeConfiguration.attributeTypeId == 9) {
				showPosition = true;
			}
			else if (attributeTypeConfiguration.attributeTypeId == 8) {
				showComment = true;
			}
		}

		// Show the description field as the first one?
		String key = String.format(Locale.US, "featuretype_%d_%d_%d", registrationtype_.featureTypeId,
				registrationtype_.registrationTypeId, registrationtype_.registrationTypeValue);
		// Only the exact string "1" shows the description row, and its label can be configured,
		// with "Beskrivelse" as the default.
		String defaultValue = projectManager_.getConfigurationValue(key, "showDescription", "0");
		if (defaultValue.compareTo("1") == 0) {
			String descriptionName = projectManager_.getConfigurationValue(key, "descriptionName", "Beskrivelse");
			data.add(getMap(2, descriptionName, feature_.description));
		}

		// Add the position
		int attributeTypeId = 1;
		if (showPosition) {
			String parsedValue = RoadrefManager.formatRoadRefStreetname(feature_.startRoadRef);
			if (parsedValue.length() == 0) {
				if (feature_.startPosition != null) {
					parsedValue = Sima24Manager.formatPosition(coordinatesystem_, feature_.startPosition.latitude,
							feature_.startPosition.longitude);
				}
			}
			data.add(getMap(attributeTypeId, "Posisjon", parsedValue));
			// Records where the position row ended up (0 or 1) so later position updates can find
			// it.
			positionIndex_ = data.size() - 1;
		}

		// Add the main value, always the first value in the registration
		if (numAttrs > 0) {
			RegistrationAttribute attribute = feature_.attributes.get(0);
			// The first attribute is always shown with getRegistrationValueAsString, even when it
			// is a value list. Later value-list attributes resolve their text below.
			data.add(getMap(attribute.attributeTypeId, attribute.legend, feature_.getRegistrationValueAsString(0)));
		}

		// Add the comment
		attributeTypeId = 8;
		if (showComment) {
			data.add(getMap(attributeTypeId, "Kommentar", feature_.comment));
		}

		// Add rest of the attributes if they exists
		if (numAttrs > 1) {
			for (int i = 1; i < numAttrs; i++) {
				RegistrationAttribute attribute = feature_.attributes.get(i);

				if (attribute.attributetype == attributetype_t.VALUELIST_INT_T) {
					RegistrationManager registrationManager = new RegistrationManager();
					// An int value-list attribute shows the text resolved from its list. If
					// nothing resolves but the id is not 0, it shows the raw id, so 42 becomes
					// "#42", while 0 stays empty.
					String parsedValue = registrationManager.getListValue(attribute.listid, attribute.value_int, '\\', true);
					if (parsedValue.isEmpty() && attribute.value_int != 0) {
						parsedValue = String.format(Locale.getDefault(), "#%d", attribute.value_int);
					}
					data.add(getMap(attribute.attributeTypeId, attribute.legend, parsedValue));
				}
				else {
					data.add(getMap(attribute.attributeTypeId, attribute.legend, feature_.getRegistrationValueAsString(i)));
				}
			}
		}
		
		return data;
	}

	private Map<String, Object> getMap(int id, String name, String value) {
		// The keys "id", "name" and "value" must match the adapter's from-array and the keys that
		// onItemClick, getView and the result handlers read.
		Map<String, Object> map = new HashMap<String, Object>();

		// Define the static fields in the map
		map.put("id", id);
		map.put("name", name);
		map.put("value", value);

		return map;
	}

	private void showEditDialog(String caption, String currentvalue, RegistrationAttribute attribute) {
		// Without suggestions or a spinner this builds a plain multi-line EditText.
		showEditDialog(caption, currentvalue, attribute, null, false);
	}

	private void showEditDialog(String caption, String currentvalue, RegistrationAttribute attribute, final String[] items) {
		// Suggestions go into an AutoCompleteTextView without the spinner.
		showEditDialog(caption, currentvalue, attribute, items, false);
	}

	private void showEditDialog(String caption, String currentvalue, final RegistrationAttribute attribute, final String[] items, boolean showItemsInSpinner) {
		final View v;
		final EditText input;
		
		// The input widget depends on the items: with items and the spinner flag there is an
		// inflated spinner plus autocomplete field, with items alone a bare AutoCompleteTextView,
		// and with no items a plain EditText. In every case input is the field whose text the OK
		// button saves.
		if (items != null) {
			// Create an adapter for the AutoCompleteTextView
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity_, android.R.layout.simple_dropdown_item_1line, items);

			if (showItemsInSpinner) {
				// Create a view
				LayoutInflater inflater = (LayoutInflater)activity_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.spinner_autocomplete, null);
				final Spinner spinner = (Spinner)v.findViewById(R.id.textlist);
				final AutoCompleteTextView autocomplete = (AutoCompleteTextView)v.findViewById(R.id.text);
				
				// Create an adapter for the Spinner
				final ArrayList<String> spinnerItems = new ArrayList<String>();
				// An empty first entry makes the spinner start with nothing chosen. The selection
				// callback ignores empty entries, so the initial callback for position 0 does not
				// overwrite the prefilled text.
				spinnerItems.add("");
				spinnerItems.addAll(Arrays.asList(items));
				ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(activity_, R.layout.spinner_item, spinnerItems);
				spinner.setAdapter(spinnerAdapter);
				spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (!spinnerItems.get(position).isEmpty()) {
							// User has selected something, populate the AutoCompleteTextView
							autocomplete.setText(spinnerItems.get(position));
							autocomplete.dismissDropDown();
							autocomplete.setSelection(autocomplete.getText().length());
						}
					}
					
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				
				// We have an edit field and a spinner
				input = autocomplete;
				
				// Set the adapter to the AutoCompleteTextView
				autocomplete.setAdapter(adapter);
			}
			else {
				// Only an AutoCompleteTextView
				v = input = new AutoCompleteTextView(activity_);
				
				// Set the adapter to the AutoCompleteTextView
				((AutoCompleteTextView)v).setAdapter(adapter);
			}
		}
		else {
			v = input = new EditText(activity_);
		}

		// Three top-aligned lines with the cursor after the existing text, so the user can keep
		// typing.
		input.setLines(3);
		input.setGravity(Gravity.TOP);
		input.setText(currentvalue);
		input.setSelection(input.getText().length());
		// Closes any suggestion list so it does not open just because of the prefilled text.
		if (input instanceof AutoCompleteTextView) {
			((AutoCompleteTextView)input).dismissDropDown();
		}
		if (attribute != null) {
			// Only INT_T and DOUBLE_T switch to a numeric keyboard, signed and signed-decimal
			// respectively. Every other case keeps text input.
			if (attribute.attributetype == attributetype_t.INT_T) {
				input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
			}
			else if (attribute.attributetype == attributetype_t.DOUBLE_T) {
				input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			}
		}
		
		AlertDialog alertDialog = new AlertDialog.Builder(activity_).create();
		alertDialog.setTitle(caption);
		alertDialog.setView(v);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Editable newValue = input.getText();
				Map<String, Object> map = (Map<String, Object>)listadapter_.getItem(listIndex_);
				map.put("value", newValue.toString());
				listadapter_.notifyDataSetChanged();
				listener_.onChangedData();
				// The target is chosen by attributeTypeId_ from the click: 8 sets the comment, 2
				// sets the description, and anything else sets the attribute's value_string.
				// attribute is null for the comment and description rows and is only used in the
				// default case.
				switch (attributeTypeId_) {
					case 8: // Kommentar
						feature_.comment = newValue.toString();
						break;
					case 2: // Beskrivelse
						feature_.description = newValue.toString();
						break;
					default:
						attribute.value_string = newValue.toString();
						break;
				}
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Avbryt", new DialogInterface.OnClickListener() {
			// Cancel discards the typed text and leaves both the row and the feature unchanged.
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// Show the virtual keyboard automatically when the dialog pops up
		Window window = alertDialog.getWindow();
		// The window is reached before show() so the keyboard opens together with the dialog.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		// Show the dialog
		alertDialog.show();
	}

	private RegistrationAttribute getAttribute(int attributeTypeId) {
		// Linear search that returns the first attribute with a matching type id, or null when
		// none matches.
		int numAttrs = feature_.attributes.size();

		for (int i = 0; i < numAttrs; i++) {
			if (feature_.attributes.get(i).attributeTypeId == attributeTypeId) {
				return feature_.attributes.get(i);
			}
		}

		return null;
	}

	private void showList(final RegistrationAttribute attribute) {
		// Get number of children to the listid. If the list has more than 1 level, we want to open it in a new
		// Activity, otherwise use a single choice ListActivity.
		int levelCount = registrationManager_.getLevelCount(attribute.listid);
		if (levelCount == 0) {
			// No list is attached to this attribute
			Toast.makeText(activity_, "Det er ikke tilknyttet liste", Toast.LENGTH_SHORT).show();
		}
		else if (registrationManager_.getLevelCount(attribute.listid) == 1) {
			// Get the list
			final ListValue[] listvalues = registrationManager_.getChilds(attribute.listid, 0);

			// Loop through the list until we get the current value
			int valueid = attribute.value_int;
			String[] choises = new String[listvalues.length];
			// Stays -1 when the stored value matches no entry, so the dialog opens with nothing
			// checked.
			int currentindex = -1;
			for (int i = 0; i < choises.length; i++) {
				choises[i] = listvalues[i].value;
				// && binds tighter than ||, so int lists match on the entry id and string lists
				// match on the entry text.
				if (attribute.attributetype == attributetype_t.VALUELIST_INT_T && listvalues[i].id == valueid ||
					attribute.attributetype == attributetype_t.VALUELIST_STRING_T && listvalues[i].value.equals(attribute.value_string)) {
					currentindex = i;
				}
			}

			// Show the list and wait for the user to choose an item
			new AlertDialog.Builder(activity_).setTitle(attribute.legend)
					.setSingleChoiceItems(choises, currentindex, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int index) {
							int valueid = listvalues[index].id;
							// The stored text is resolved by id through getListValue rather than
							// taken from the entry text shown in the dialog.
							String parsedValue = registrationManager_.getListValue(attribute.listid, valueid, '\\', true);
							if (attribute.attributetype == attributetype_t.VALUELIST_INT_T) {
								attribute.value_int = valueid;
							}
							else {
								attribute.value_string = parsedValue;
							}
							Map<String, Object> map = (Map<String, Object>)listadapter_.getItem(listIndex_);
							map.put("value", parsedValue);
							listadapter_.notifyDataSetChanged();
							listener_.onChangedData();
							// The dialog closes as soon as an entry is tapped, with no confirm
							// step.
							dialog.cancel();
						}
					}).setNegativeButton("Avbryt", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		}
		else {
			// We need to create a new dialog that can handle leveled list values, prepare it and send the user to the
			// new Activity
			Bundle bundle = new Bundle();
			bundle.putInt("attributetypeid", attribute.attributeTypeId);
			bundle.putInt("listid", attribute.listid);
			// value_int is passed even for string-typed lists.
			bundle.putInt("valueid", attribute.value_int);
			bundle.putString("legend", attribute.legend);
			Intent intent = new Intent(activity_, RegistrationValueDialog.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REGISTRATION_VALUE);
		}
	}

	private void showFeatureList(RegistrationAttribute attribute) {
		FeatureAlertDialogFragment dialog = FeatureAlertDialogFragment.newInstance(DIALOG_FEATURELIST);
		dialog.setTargetFragment(this, DIALOG_FEATURELIST);
		dialog.setTitle(attribute.legend);
		int featureTypeId = 0;
		// A listid larger than 10000 in absolute value packs two numbers: the remainder is the
		// feature type id and the quotient goes to setFeatureTypeId as its third argument. For
		// example, 30002 gives feature type 2 and 3. For 10000 itself, featureTypeId is 10000 and
		// the quotient is 1.
		if (Math.abs(attribute.listid) > 10000) {
			// List ids above 10000 carry an extra prefix, the featuretypeid is the remainder
			featureTypeId = Math.abs(attribute.listid) % 10000;
		}
		else {
			featureTypeId = attribute.listid;
		}
		int registrationTypeId = 0;

        // Feature type 2 gets registration type 51; every other feature type gets 0.
        if (featureTypeId == 2) {
			registrationTypeId = 51;
		}
		
		dialog.setFeatureTypeId(featureTypeId, registrationTypeId, attribute.listid / 10000);
		// The chosen feature returns through onActivityResult with DIALOG_FEATURELIST because this
		// fragment is the dialog's target.
		dialog.show(getFragmentManager());
	}

	private void showDateTimeDialog(RegistrationAttribute attribute) {
		// Starts from the current time. An unset, empty or non-numeric stored value makes
		// parseLong throw, and the current time is kept.
		long datetime = DateTimeHelper.getDateTime(Calendar.getInstance());
		try {
			datetime = Long.parseLong(attribute.value_string);
		}
		catch (NumberFormatException e) {
		}
		DateTimeDialog dialog = DateTimeDialog.newInstance(DIALOG_DATETIME, "Tidspunkt", datetime);
		dialog.setTargetFragment(this, DIALOG_DATETIME);
		dialog.show(getFragmentManager());
	}

	private void showDateDialog(RegistrationAttribute attribute) {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		try {
			// The date is kept as text; an unset (empty or 0) value keeps today's date
			int value = Integer.parseInt(attribute.value_string);

			// Parse the value
			if (value != 0) {
				year = value / 10000;
				month = (value / 100) % 100;
				day = value % 100;
			}
		}
		catch (NumberFormatException e) {
		}
		
		DatePickerFragment dialog = DatePickerFragment.newInstance(DIALOG_DATE, attribute.legend, year, month, day);
		dialog.setTargetFragment(this, DIALOG_DATE);
		dialog.show(getFragmentManager());
	}

	private void showTimeDialog(RegistrationAttribute attribute) {
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		try {
			// As with dates, the time is kept as text and an empty value keeps the current time
			int value = Integer.parseInt(attribute.value_string);

			// Parse the value
			hour = value / 10000;
			minute = (value / 100) % 100;
		}
		catch (NumberFormatException e) {
		}
		
		TimePickerFragment dialog = TimePickerFragment.newInstance(DIALOG_TIME, attribute.legend, hour, minute);
		dialog.setTargetFragment(this, DIALOG_TIME);
		dialog.show(getFragmentManager());
	}

	void showAddressDialog(RegistrationAttribute attribute) {
		// Get the dialog
		AddressDialog dialog = AddressDialog.newInstance(DIALOG_ADDRESS);
		dialog.setTargetFragment(this, DIALOG_ADDRESS);
		dialog.setTitle(attribute.legend);
		// The address is decoded from the attribute's encoded text and prefilled into the dialog.
		// The edited fields return through DIALOG_ADDRESS.
		Address address = new Address();
		address.decodeAddress(attribute.value_string);
		dialog.setAddress(address.getName(), address.getStreetname1(), address.getStreetname2(), address.getPostalcode(), address.getTown());
		dialog.show(getFragmentManager());
	}

	/**
	 * Row adapter that scales the row text by the chosen font size preference.
	 */
	private class OptionsAdapter extends SimpleAdapter {
		private float nameFontSize_ = 0.0f;
		private float valueFontSize_ = 0.0f;

		public OptionsAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Map<String, Object> map = (Map<String, Object>)getItem(position);
			LayoutInflater vi = (LayoutInflater)activity_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on every call and the recycled view is ignored, so each row
			// starts from the layout's own text sizes.
			view = vi.inflate(R.layout.settings, null);

			TextView name = (TextView)view.findViewById(R.id.name);
			TextView value = (TextView)view.findViewById(R.id.value);

			if (name != null) {
				// The unscaled layout size is captured from the first row only. Because every row
				// is freshly inflated, applying the scale on each call never compounds.
				if (nameFontSize_ == 0.0f) {
					nameFontSize_ = name.getTextSize();
				}
				name.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameFontSize_ * fontsize_.getScale());
				name.setText((String)map.get("name"));
			}
			if (value != null) {
				if (valueFontSize_ == 0.0f) {
					valueFontSize_ = value.getTextSize();
				}
				value.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueFontSize_ * fontsize_.getScale());
				value.setText((String)map.get("value"));
			}

			return view;
		}
	}
}
