/*
 * A fragment that lists quick-registration buttons whose names come from QuickRegistrationManager
 * and turns a tap into a stored registration. onItemClick records the tapped index and the current
 * GPS position. If the button wants a picture, it first starts the camera, and onActivityResult
 * resumes the flow. Otherwise it calls createRegistration straight away. createRegistration fills
 * ExtraValues according to the button's flags, asks the native manager to store it, and on success
 * notifies the host activity and can vibrate or beep. activeButton_, currentGPSPosition_,
 * pictureUri_ and cameraLocation_ carry state across the camera round trip and are kept in the
 * saved instance state.
 */
package no.syromex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import no.syromex.Utils.Utils;
import no.syromex.gps.GpsFragment;
import no.syromex.gps.GpsPosition;
import no.syromex.roadref.RoadrefFragment;

/**
 * The host activity must implement OnNewRegistrationListener, and onCreateView casts it to
 * Sima24Activity, so only activities of that kind can host this fragment.
 */
public class QuickRegistration extends GpsFragment implements AdapterView.OnItemClickListener {
	private OnNewRegistrationListener listener_;

	/**
	 * Static, so every instance of this fragment shares one value. It holds the camera output URI
	 * from the tap in onItemClick until onActivityResult reads the picture path.
	 */
	private static Uri pictureUri_ = null;

	/**
	 * Both request codes come from Utils.getNextInt when the class is initialised.
	 * onActivityResult compares requestCode against them to tell a camera result from a project
	 * dialog result.
	 */
	private static final int PICTURE_FROM_CAMERA_RESULT = Utils
			.getNextInt();
	private static final int DIALOG_PROJECTLIST = Utils
			.getNextInt();

	public interface OnNewRegistrationListener {
		public void onNewRegistration();
	}

	private View view_;
	Button projectButton_;

	private QuickRegistrationManager quickRegistrationManager_;
	private RoadrefManager roadrefManager_;
	private Sima24Manager sima24Manager_;

	private ArrayAdapter<String> adapter_;

	/**
	 * Stays 0 when the configuration has no main/projectconfig value, and 0 hides both the project
	 * button and the list divider.
	 */
	private int projectConfig_;
	/**
	 * 0 means no project has been chosen, so the project button keeps its layout text and
	 * createRegistration stores projectid 0.
	 */
	private int activeProject_;

	private Sima24Activity activity_;
	private RoadrefFragment.fontsize_t fontsize_ = null;
	private int activeButton_ = -1;
	/**
	 * The raw location at tap time, handed to Utils.processPicture once the camera returns and
	 * then cleared.
	 */
	private Location cameraLocation_;

	protected GpsPosition currentGPSPosition_ = null;

	private MediaPlayer mediaPlayer_;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that lacks the interface fails at attach time, with a message that names the
			// required interface, rather than later when a registration succeeds.
			listener_ = (OnNewRegistrationListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					activity.toString()
							+ " must implement QuickRegistration.OnNewRegistrationListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		quickRegistrationManager_ = new QuickRegistrationManager();
		roadrefManager_ = RoadrefManager.getInstance();
		sima24Manager_ = new Sima24Manager();
		mediaPlayer_ = new MediaPlayer();

		// Restoring these lets a camera round trip that recreates the fragment still know which
		// button was tapped and where.
		if (savedInstanceState != null) {
			activeButton_ = savedInstanceState.getInt("activeButton");
			currentGPSPosition_ = savedInstanceState.getParcelable("currentGPSPosition");
			pictureUri_ = savedInstanceState.getParcelable("pictureuri");
			cameraLocation_ = savedInstanceState.getParcelable("cameraLocation");
		}

		activeProject_ = quickRegistrationManager_.getActiveProject(getActivity());

		ProjectManager projectManager = new ProjectManager(getActivity());
		if (projectManager.checkConfigurationValue("main", "projectconfig")) {
			// parseInt throws NumberFormatException if the configured value is not a plain
			// integer.
			projectConfig_ = Integer.parseInt(projectManager
					.getConfigurationValue("main", "projectconfig", ""));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container no view is built, so projectButton_ and adapter_ stay null.
		if (container == null)
			return null;

		activity_ = (Sima24Activity) super.getActivity();
		view_ = inflater.inflate(R.layout.quickregistration, container, false);

		ListView listView = (ListView) view_.findViewById(R.id.list);

		// Prosjektknapp
		projectButton_ = (Button) view_.findViewById(R.id.project_button);
		projectButton_.setVisibility(projectConfig_ == 0 ? View.GONE
				: View.VISIBLE);

		if (activeProject_ != 0)
			projectButton_.setText(sima24Manager_.getDescription(
					RegistrationManager.DESCRIPTION_ATTRIBUTETYPE, activeProject_));

		projectButton_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProjectList();
			}

		});

		View divider = view_.findViewById(R.id.list_divider);
		if (divider != null)
			divider.setVisibility(projectConfig_ == 0 ? View.GONE
					: View.VISIBLE);

		String[] buttonNames = quickRegistrationManager_.getButtonNames();
		// The native call may return null, which is treated as an empty button list.
		if (buttonNames == null)
			buttonNames = new String[] {};

		adapter_ = new ListViewAdapter(activity_,
				R.layout.list_items_quickregistration, Arrays.asList(buttonNames));
		listView.setAdapter(adapter_);
		listView.setOnItemClickListener(this);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity_);
		// fontsize_ must be set before the list draws, because ListViewAdapter.getView multiplies
		// by its scale. A stored name that is not a fontsize_t constant makes valueOf throw
		// IllegalArgumentException.
		fontsize_ = RoadrefFragment.fontsize_t.valueOf(prefs.getString("fontsize",
				RoadrefFragment.fontsize_t.NORMAL.name()));

		return view_;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases the player created in onCreate, which createRegistration reuses for every
		// success beep.
		if (mediaPlayer_ != null)
			mediaPlayer_.release();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("activeButton", activeButton_);
		outState.putParcelable("currentGPSPosition", currentGPSPosition_);
		outState.putParcelable("pictureuri", pictureUri_);
		outState.putParcelable("cameraLocation", cameraLocation_);
	}

	/**
	 * Flags are looked up for activeButton_, so it must be set (by onItemClick) before this runs.
	 * The position is attached only when the button wants it, and it may still be null.
	 */
	void createRegistration(QuickRegistrationManager.ExtraValues values) {
		values.projectid = activeProject_;

		if (quickRegistrationManager_.hasPosition(activeButton_))
			values.position = currentGPSPosition_;

		// A road reference is looked up only when a position exists; otherwise values.roadref
		// stays null.
		if (quickRegistrationManager_.hasRoadRef(activeButton_)) {
			if (currentGPSPosition_ != null)
				values.roadref = roadrefManager_.getRoadref(
						currentGPSPosition_.latitude,
						currentGPSPosition_.longitude);
		}

		// The listener, vibration and beep run only when the native call reports success.
		if (quickRegistrationManager_.createRegistration(activeButton_, values)) {
			listener_.onNewRegistration();

			if (quickRegistrationManager_.notifyOnSuccess()) {
				Vibrator v = (Vibrator) activity_
						.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(quickRegistrationManager_.getVibrationTime());
			}

			if (quickRegistrationManager_.beepOnSuccess()) {
				try {
					if (mediaPlayer_ != null) {
						// reset returns the reused player to its idle state, since setDataSource
						// is not allowed on a player that already has a source from an earlier
						// beep.
						mediaPlayer_.reset();
						Uri notification = RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						mediaPlayer_.setDataSource(activity_, notification);
						AudioManager audioManager = (AudioManager) activity_
								.getSystemService(Context.AUDIO_SERVICE);
						// The sound plays on the alarm stream, and only when that stream's volume
						// is not zero.
						if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
							mediaPlayer_
									.setAudioStreamType(AudioManager.STREAM_ALARM);
							mediaPlayer_.setLooping(false);
							mediaPlayer_.prepare();
							mediaPlayer_.start();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// The temporary picture file is deleted after the native call whether or not it succeeded,
		// so the native side must have copied anything it needs.
		if (values.picture != null) {
			File file = new File(values.picture.filename);
			file.delete();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row position is used directly as the button id for the native manager.
		activeButton_ = position;

		// The position is taken at tap time, not when the camera returns.
		// Date and time packed in UTC, as every other position
		currentGPSPosition_ = roadrefManager_.convertGpsPosition(currentLocation_, numSatellitesInFix_);

		// The camera result later flows through onActivityResult into createRegistration with the
		// picture attached.
		if (quickRegistrationManager_.hasPicture(activeButton_)) {
			cameraLocation_ = currentLocation_;

			pictureUri_ = Utils.getOutputMediaFileUri(activity_);

			startActivityKeepGpsForResult(
					Utils.createCameraIntent(activity_, pictureUri_.getPath()),
					PICTURE_FROM_CAMERA_RESULT);
		} else {
			// ExtraValues is a non-static inner class, so it has to be created through a manager
			// instance.
			QuickRegistrationManager.ExtraValues extraValues = quickRegistrationManager_.new ExtraValues();
			createRegistration(extraValues);
		}
	}

	/**
	 * Targeting this fragment with request code DIALOG_PROJECTLIST routes the chosen project back
	 * into onActivityResult.
	 */
	private void showProjectList() {
		FeatureAlertDialogFragment dialog = FeatureAlertDialogFragment
				.newInstance(DIALOG_PROJECTLIST);
		dialog.setTargetFragment(QuickRegistration.this, DIALOG_PROJECTLIST);
		dialog.setFeatureTypeId(2, 51, projectConfig_);
		dialog.show(getFragmentManager());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == PICTURE_FROM_CAMERA_RESULT) {
			// Read permission is revoked whether the camera succeeded or was cancelled.
			Utils.revokeFileReadPermissions(activity_, pictureUri_.getPath());

			// If the camera is cancelled nothing is registered, and cameraLocation_ is left as it
			// was.
			if (resultCode == Activity.RESULT_OK) {
				Picture picture = new Picture();
				picture.filename = pictureUri_.getPath();

				Utils.processPicture(activity_, getFragmentManager(),
						picture.filename, cameraLocation_);
				cameraLocation_ = null;

				QuickRegistrationManager.ExtraValues extraValues = quickRegistrationManager_.new ExtraValues();
				extraValues.picture = picture;

				createRegistration(extraValues);
			}
		} else if (requestCode == DIALOG_PROJECTLIST) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						// A missing featureid key reads as 0, which clears the project and resets
						// the button to the choose_project text.
						activeProject_ = bundle.getInt("featureid");
						quickRegistrationManager_.setAvtiveProject(activity_,
								activeProject_);
						if (activeProject_ != 0)
							projectButton_.setText(sima24Manager_
									.getDescription(RegistrationManager.DESCRIPTION_ATTRIBUTETYPE,
											activeProject_));
						else
							projectButton_.setText(getResources().getString(
									R.string.choose_project));
					}
				}
			}
		}
	}

	/**
	 * Builds each row from a layout resource and scales its text by the user's font size setting.
	 */
	public class ListViewAdapter extends ArrayAdapter<String> {
		/**
		 * The text size comes from the first row's layout. For example, 30 px with a scale of 1.5
		 * draws rows at 45 px.
		 */
		private float valueFontSize_ = 0;

		private int resource_;

		public ListViewAdapter(Context context, int resource,
				List<String> objects) {
			super(context, resource, objects);
			resource_ = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) activity_
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent, so the row's layout params from the resource's root
				// are not applied.
				convertView = inflater.inflate(resource_, null);
			}

			TextView valueText = (TextView) convertView
					.findViewById(R.id.value);

			// Captured only once because recycled rows already carry the scaled size; reading it
			// again would compound the scaling each time a row is reused.
			if (valueFontSize_ == 0) {
				valueFontSize_ = valueText.getTextSize();
			}

			if (valueText != null) {
				valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueFontSize_
						* fontsize_.getScale());
				valueText.setText(getItem(position));
			}

			return convertView;
		}
	}
}
