/*
 * Stand-in for the native methods of RoadrefManager in the maker's library sima24api (not
 * available): road references from the seed's roads (Roads), the seed's road databases
 * ("roaddatabases": name, filename, url, installedVersion, availableVersion; installed when
 * installedVersion is not 0), and the settings the app gives it. The road filter (the settings'
 * road type letters joined by ",", "" = all) keeps the roads of those types. State in the store,
 * cleared between tests.
 */
package no.syromex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import no.syromex.gps.GpsPosition;
import no.syromex.roadref.RoadRef;

@Implements(value = RoadrefManager.class, isInAndroidSdk = false)
public class ShadowRoadrefManager {
	static State state_;

	static class State {
		String path_;
		String database_ = "Auto";
		String filter_ = "";
		long searchDistance_ = 50;
		long searchDistanceEquipment_ = 100;
		List<RoadRef> adjacent_ = new ArrayList<>();
		JSONArray databases_;
	}

	private static State state() {
		synchronized (Sima24Store.class) {
			if (state_ == null) {
				state_ = new State();
				try {
					state_.databases_ = new JSONArray(Sima24Store.seedArray("roaddatabases").toString());
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}
			return state_;
		}
	}

	@Implementation
	protected boolean open(String path) {
		state().path_ = path;
		return true;
	}

	@Implementation
	protected void close() {
	}

	/** The nearest road within the search distance that passes the filter, or null. */
	@Implementation
	protected RoadRef getRoadref(double latitude, double longitude) {
		State state = state();
		synchronized (Sima24Store.class) {
			state.adjacent_ = Roads.near(latitude, longitude, state.searchDistance_, state.filter_);
			return state.adjacent_.isEmpty() ? null : state.adjacent_.get(0);
		}
	}

	/** The roads found at the last lookup, nearest first. */
	@Implementation
	protected String[] getAdjacentRoads() {
		State state = state();
		synchronized (Sima24Store.class) {
			String[] lines = new String[state.adjacent_.size()];
			for (int i = 0; i < lines.length; i++)
				lines[i] = String.format(Locale.US, "%s (%d m)", RoadrefManager.formatRoadRefStreetname(state.adjacent_.get(i)),
						state.adjacent_.get(i).distance);
			return lines;
		}
	}

	@Implementation
	protected String getDatabase() {
		return state().database_;
	}

	@Implementation
	protected void setDatabase(String db) {
		state().database_ = db;
	}

	/** The database setting: "Auto" or a file name. */
	@Implementation
	protected String getDatabaseName() {
		return state().database_;
	}

	/** The name of the database in use: the chosen one, or with "Auto" the first installed; "" when none. */
	@Implementation
	protected String getActiveDatabaseName() {
		for (Databaseinfo info : getDatabases()) {
			if (state().database_.equals("Auto") || state().database_.equals(info.filename))
				return info.name;
		}
		return "";
	}

	@Implementation
	protected int getSearchDistance() {
		return (int) state().searchDistance_;
	}

	@Implementation
	protected void setSearchDistance(long distance) {
		state().searchDistance_ = distance;
	}

	@Implementation
	protected int getSearchDistanceEquipment() {
		return (int) state().searchDistanceEquipment_;
	}

	@Implementation
	protected void setSearchDistanceEquipment(long distance) {
		state().searchDistanceEquipment_ = distance;
	}

	/** The installed databases. */
	@Implementation
	protected Databaseinfo[] getDatabases() {
		List<Databaseinfo> result = new ArrayList<>();
		for (Databaseinfo info : getRemoteDatabases()) {
			if (info.installedVersion != 0)
				result.add(info);
		}
		return result.toArray(new Databaseinfo[result.size()]);
	}

	/** Every database the server offers. */
	@Implementation
	protected Databaseinfo[] getRemoteDatabases() {
		JSONArray databases = state().databases_;
		synchronized (Sima24Store.class) {
			Databaseinfo[] result = new Databaseinfo[databases.length()];
			for (int i = 0; i < result.length; i++)
				result[i] = Seeder.fill(new Databaseinfo(), databases.optJSONObject(i));
			return result;
		}
	}

	/** Installs the database (name or file name) at its available version; progress as a fraction from 0 to 1. */
	@Implementation
	protected boolean downloadDatabase(String name, RoadrefManager.IProgressCallback callback) {
		JSONObject db = database(name);
		if (db == null)
			return false;
		synchronized (Sima24Store.class) {
			try {
				db.put("installedVersion", db.optLong("availableVersion"));
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		callback.progress(0.5f);
		callback.progress(1f);
		return true;
	}

	@Implementation
	protected boolean deleteDatabase(String name) {
		JSONObject db = database(name);
		if (db == null)
			return false;
		synchronized (Sima24Store.class) {
			db.remove("installedVersion");
		}
		return true;
	}

	private static JSONObject database(String name) {
		JSONArray databases = state().databases_;
		for (int i = 0; i < databases.length(); i++) {
			JSONObject db = databases.optJSONObject(i);
			if (db.optString("name").equals(name) || db.optString("filename").equals(name))
				return db;
		}
		return null;
	}

	@Implementation
	protected GpsPosition findCoordinate(char roadtype, long roadno, long mainsection, long meterposition, long municipalityno) {
		List<JSONObject> roads = Roads.find(roadtype, roadno, mainsection, meterposition, municipalityno);
		return roads.isEmpty() ? null : Roads.position(roads.get(0), meterposition);
	}

	@Implementation
	protected String getRoadFilter() {
		return state().filter_;
	}

	@Implementation
	protected void setRoadFilter(String filter) {
		state().filter_ = filter != null ? filter : "";
	}

	@Implementation
	protected boolean hasRoadFilter() {
		return state().filter_.length() > 0;
	}

	@Implementation
	protected String getMunicipality(long municipalityno) {
		return Roads.municipality(municipalityno, "name");
	}

	@Implementation
	protected String getCounty(long municipalityno) {
		return Roads.municipality(municipalityno, "county");
	}

	/** Unused by the app. Minimal: no equipment. */
	@Implementation
	protected String[] getEquipment(double latitude, double longitude) {
		return new String[0];
	}
}
