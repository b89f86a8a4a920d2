/*
 * A thin Java side of the native quick-registration API: button names, per-button flags, success
 * feedback settings and registration creation all come from the native library. The active project
 * id is cached in memory and persisted under "active_project" in the default shared preferences.
 */
package no.syromex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import no.syromex.gps.GpsPosition;
import no.syromex.roadref.RoadRef;

public class QuickRegistrationManager {
	static {
		// Runs once when the class is loaded, before any native method can be called.
		System.loadLibrary("sima24api");
	}

	/**
	 * Filled by QuickRegistration and read by the native createRegistration. Any field the caller
	 * leaves unset stays null or 0.
	 */
	public class ExtraValues {
		Picture picture;
		RoadRef roadref;
		GpsPosition position;
		int projectid;
	}

	private int activeProject_;

	public int getActiveProject(Context context) {
		// 0 counts as "not loaded", so while the stored value is 0 every call reads preferences
		// again.
		if (activeProject_ == 0) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			activeProject_ = prefs.getInt("active_project", 0);
		}

		return activeProject_;
	}

	public void setAvtiveProject(Context context, int projectId) {
		activeProject_ = projectId;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("active_project", activeProject_);
		// apply writes to disk asynchronously; the in-memory field is already updated.
		editor.apply();
	}

	public native String[] getButtonNames();

	public native boolean hasPicture(long buttonId);

	public native boolean hasRoadRef(long buttonId);

	public native boolean hasPosition(long buttonId);

	public native boolean createRegistration(long buttonId,
			ExtraValues extraValues);

	public native boolean notifyOnSuccess();

	public native long getVibrationTime();

	public native boolean beepOnSuccess();
}
