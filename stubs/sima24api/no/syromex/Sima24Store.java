/*
 * Stand-in for the maker's native library sima24api (not available): the one store behind all its
 * shadows, cleared between tests (reset, called by Sima24StoreResetter). The seed (seed.json from
 * stubs/sima24api, on the test class path) is read once per test; the features (registrations,
 * traffic signs, work orders, customers, work routines, timesheets, trackings) live in an
 * in-memory SQLite database through the host's android.database.sqlite:
 *   features(id, typeid, description, startdate, enddate, latitude, longitude, updated, obj,
 *            at<N>..., at38_40..at38_43)   queried as f
 *   pictures(id, filename, source)          the store's picture files, source = the local file taken
 *   positions(featureid, datetime, latitude, longitude, altitude, speed)  track points, 0 = live position
 * obj is the parcelled object, updated = 1 marks a local change not yet sent, and an at<N> column
 * (no declared type: numbers and texts keep their kind) is added for each attribute type that a
 * stored object or a query names. Ids: local features negative, the rest positive.
 */
package no.syromex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Resetter;

import no.syromex.core.Feature;
import no.syromex.core.FeatureQuery;
import no.syromex.core.FeatureRequest;
import no.syromex.feature2.RegistrationAttribute;
import no.syromex.gps.GpsPosition;
import no.syromex.roadref.RoadRef;

public class Sima24Store {
	private static final Pattern COLUMN_ = Pattern.compile("\\bat(\\d+(_\\d+)?)\\b", Pattern.CASE_INSENSITIVE);

	private static JSONObject seed_;
	private static SQLiteDatabase db_;
	private static Set<String> columns_;
	private static File dir_;
	private static int nextLocalId_;
	private static int nextId_;

	// session of the user
	static JSONObject user_;
	static boolean syncronizeMode_;
	static long syncTime_;
	static String projectPath_;
	static JSONObject configuration_;

	@Resetter
	public static synchronized void reset() {
		if (db_ != null && db_.isOpen())
			db_.close();
		db_ = null;
		seed_ = null;
		columns_ = null;
		dir_ = null;
		user_ = null;
		syncronizeMode_ = false;
		syncTime_ = 0;
		projectPath_ = null;
		configuration_ = null;
		ShadowRoadrefManager.state_ = null;
	}

	/** The signed-in user's id, 0 before sign-in. */
	public static synchronized int userId() {
		return user_ != null ? user_.optInt("id") : 0;
	}

	/** The signed-in user's name, "" before sign-in. */
	public static synchronized String userName() {
		return user_ != null ? user_.optString("name") : "";
	}

	public static synchronized JSONObject seed() {
		if (seed_ == null) {
			try {
				InputStream in = Sima24Store.class.getResourceAsStream("/seed.json");
				seed_ = new JSONObject(new String(readAll(in), "UTF-8"));
				in.close();
			} catch (IOException | JSONException e) {
				throw new RuntimeException("sima24api stand-in: seed.json", e);
			}
		}
		return seed_;
	}

	/**
	 * The local configuration: a copy of the server side's, which is the seed's "configuration",
	 * made at first use and again at each fetch.
	 */
	public static synchronized JSONObject configuration() {
		if (configuration_ == null) {
			try {
				configuration_ = new JSONObject(seed().optJSONObject("configuration").toString());
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		return configuration_;
	}

	/** A seed section as an array, empty when the seed has none. */
	public static JSONArray seedArray(String name) {
		JSONArray array = seed().optJSONArray(name);
		return array != null ? array : new JSONArray();
	}

	public static synchronized SQLiteDatabase db() {
		if (db_ == null) {
			db_ = SQLiteDatabase.create(null);
			db_.execSQL("CREATE TABLE features (id INTEGER PRIMARY KEY, typeid INTEGER NOT NULL, description TEXT,"
					+ " startdate INTEGER, enddate INTEGER, latitude REAL, longitude REAL, updated INTEGER NOT NULL DEFAULT 0, obj BLOB)");
			db_.execSQL("CREATE TABLE pictures (id INTEGER PRIMARY KEY, filename TEXT, source TEXT)");
			db_.execSQL("CREATE TABLE positions (featureid INTEGER, datetime INTEGER, latitude REAL, longitude REAL,"
					+ " altitude REAL, speed REAL)");
			columns_ = new HashSet<>();
			nextLocalId_ = -1;
			nextId_ = 1000000;
			Seeder.seedFeatures();
		}
		return db_;
	}

	/** The directory that holds the store's picture files. */
	public static synchronized File dir() {
		if (dir_ == null)
			dir_ = RuntimeEnvironment.getApplication().getDir("sima24api", Context.MODE_PRIVATE);
		return dir_;
	}

	/** A new id for a local feature, not yet sent: negative. */
	public static synchronized int nextLocalId() {
		db();
		return nextLocalId_--;
	}

	/** A new id as the server would give it: positive. */
	public static synchronized int nextId() {
		db();
		return nextId_++;
	}

	// --- dates, all UTC

	public static Calendar utc() {
		return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	}

	public static long date(Calendar cal) {
		return cal.get(Calendar.YEAR) * 10000L + (cal.get(Calendar.MONTH) + 1) * 100L + cal.get(Calendar.DAY_OF_MONTH);
	}

	public static long time(Calendar cal) {
		return cal.get(Calendar.HOUR_OF_DAY) * 10000L + cal.get(Calendar.MINUTE) * 100L + cal.get(Calendar.SECOND);
	}

	public static long dateTime(Calendar cal) {
		return date(cal) * 1000000L + time(cal);
	}

	public static long today() {
		return date(utc());
	}

	// --- objects

	public static byte[] marshall(Parcelable object) {
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(object, 0);
		byte[] bytes = parcel.marshall();
		parcel.recycle();
		return bytes;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Parcelable> T unmarshall(byte[] bytes) {
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		parcel.setDataPosition(0);
		T object = parcel.readParcelable(Sima24Store.class.getClassLoader());
		parcel.recycle();
		return object;
	}

	/** A fresh copy: the callers change what they get. */
	public static <T extends Parcelable> T copy(T object) {
		return object == null ? null : Sima24Store.<T>unmarshall(marshall(object));
	}

	// --- features

	/**
	 * Stores a feature (insert or replace) with its columns; columns maps at-column names
	 * ("51", "38_40") to their values.
	 */
	public static synchronized void put(Feature feature, String description, GpsPosition position,
			Map<String, Object> columns, boolean updated) {
		ContentValues values = new ContentValues();
		values.put("id", feature.id);
		values.put("typeid", feature.getTypeId());
		values.put("description", description);
		values.put("startdate", feature.startdate);
		values.put("enddate", feature.enddate);
		if (position != null) {
			values.put("latitude", position.latitude);
			values.put("longitude", position.longitude);
		}
		values.put("updated", updated ? 1 : 0);
		values.put("obj", marshall(feature));
		for (Map.Entry<String, Object> column : columns.entrySet()) {
			String name = "at" + column.getKey();
			addColumn(name);
			Object value = column.getValue();
			if (value == null)
				values.putNull(name);
			else if (value instanceof Long || value instanceof Integer)
				values.put(name, ((Number) value).longValue());
			else if (value instanceof Double)
				values.put(name, (Double) value);
			else
				values.put(name, value.toString());
		}
		db().insertWithOnConflict("features", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The stored object of that type and id, a fresh copy, or null. */
	public static synchronized <T extends Parcelable> T get(int typeId, int id) {
		Cursor c = db().rawQuery("SELECT obj FROM features WHERE typeid=? AND id=?",
				new String[] { String.valueOf(typeId), String.valueOf(id) });
		T object = c.moveToFirst() ? Sima24Store.<T>unmarshall(c.getBlob(0)) : null;
		c.close();
		return object;
	}

	/** Every stored object of a type, in id order. */
	public static synchronized <T extends Parcelable> List<T> all(int typeId) {
		List<T> result = new ArrayList<>();
		Cursor c = db().rawQuery("SELECT obj FROM features WHERE typeid=? ORDER BY id",
				new String[] { String.valueOf(typeId) });
		while (c.moveToNext())
			result.add(Sima24Store.<T>unmarshall(c.getBlob(0)));
		c.close();
		return result;
	}

	public static synchronized boolean delete(int typeId, int id) {
		return db().delete("features", "typeid=? AND id=?", new String[] { String.valueOf(typeId), String.valueOf(id) }) > 0;
	}

	public static synchronized boolean isLocallyModified() {
		Cursor c = db().rawQuery("SELECT COUNT(*) FROM features WHERE updated=1", null);
		c.moveToFirst();
		boolean modified = c.getInt(0) > 0;
		c.close();
		return modified;
	}

	/** Marks every local change sent. */
	public static synchronized void markSent() {
		ContentValues values = new ContentValues();
		values.put("updated", 0);
		db().update("features", values, "updated=1", null);
	}

	private static void addColumn(String name) {
		db();
		if (columns_.contains(name))
			return;
		Cursor c = db_.rawQuery("PRAGMA table_info(features)", null);
		boolean exists = false;
		while (c.moveToNext())
			exists |= c.getString(1).equalsIgnoreCase(name);
		c.close();
		if (!exists)
			db_.execSQL("ALTER TABLE features ADD COLUMN " + name);
		columns_.add(name);
	}

	/** Adds a column for each at<N> that a given clause names, so that the clause runs. */
	private static void addColumns(String clause) {
		if (clause == null)
			return;
		Matcher m = COLUMN_.matcher(clause);
		while (m.find())
			addColumn("at" + m.group(1));
	}

	/**
	 * Runs one request of a query: f.typeid and f.id, the whereClause and sortClause as given,
	 * validity on the query's dates, readOnlyUpdated, the bounding box, the search distance
	 * (nearest first when no sortClause is given) and offset/limit. With count set, limit and
	 * offset are ignored.
	 */
	public static synchronized List<Parcelable> query(FeatureQuery q, FeatureRequest r, boolean count) {
		StringBuilder sql = new StringBuilder("SELECT f.obj, f.latitude, f.longitude FROM features f WHERE f.typeid=?");
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(r.typeId));
		if (r.id != 0) {
			sql.append(" AND f.id=?");
			args.add(String.valueOf(r.id));
		}
		if (r.whereClause != null && r.whereClause.trim().length() > 0) {
			addColumns(r.whereClause);
			sql.append(" AND (").append(r.whereClause).append(")");
		}
		if (q.startDate != 0 || q.endDate != 0) {
			long from = q.startDate != 0 ? q.startDate : q.endDate;
			long to = q.endDate != 0 ? q.endDate : q.startDate;
			sql.append(" AND (f.startdate IS NULL OR f.startdate=0 OR f.startdate<=?) AND (f.enddate IS NULL OR f.enddate=0 OR f.enddate>?)");
			args.add(String.valueOf(to));
			args.add(String.valueOf(from));
		}
		if (q.readOnlyUpdated)
			sql.append(" AND f.updated=1");
		double[] box = boundingBox(q);
		if (box != null) {
			sql.append(" AND f.longitude>=? AND f.latitude>=? AND f.longitude<=? AND f.latitude<=?");
			for (double d : box)
				args.add(String.valueOf(d));
		}
		boolean sorted = r.sortClause != null && r.sortClause.trim().length() > 0;
		if (sorted) {
			addColumns(r.sortClause);
			sql.append(" ORDER BY ").append(r.sortClause);
		} else {
			sql.append(" ORDER BY f.id");
		}
		boolean nearby = q.searchDistance > 0;
		if (!count && !nearby && (r.limit > 0 || r.offset > 0)) {
			sql.append(" LIMIT ? OFFSET ?");
			args.add(String.valueOf(r.limit > 0 ? r.limit : -1));
			args.add(String.valueOf(r.offset));
		}

		final List<Parcelable> result = new ArrayList<>();
		final List<Double> distances = new ArrayList<>();
		Cursor c = db().rawQuery(sql.toString(), args.toArray(new String[args.size()]));
		while (c.moveToNext()) {
			if (nearby) {
				if (c.isNull(1))
					continue;
				double distance = distance(q.latitude, q.longitude, c.getDouble(1), c.getDouble(2));
				if (distance > q.searchDistance)
					continue;
				distances.add(distance);
			}
			result.add(count ? null : Sima24Store.<Parcelable>unmarshall(c.getBlob(0)));
		}
		c.close();

		if (nearby && !count) {
			List<Integer> order = new ArrayList<>();
			for (int i = 0; i < result.size(); i++)
				order.add(i);
			if (!sorted) {
				Collections.sort(order, new Comparator<Integer>() {
					public int compare(Integer a, Integer b) {
						return Double.compare(distances.get(a), distances.get(b));
					}
				});
			}
			List<Parcelable> page = new ArrayList<>();
			long end = r.limit > 0 ? r.offset + r.limit : order.size();
			for (long i = r.offset; i < end && i < order.size(); i++)
				page.add(result.get(order.get((int) i)));
			return page;
		}
		return result;
	}

	/** The rows of every request of the query with that type (0 = any type). */
	public static List<Parcelable> query(FeatureQuery q, int typeId) {
		List<Parcelable> result = new ArrayList<>();
		if (q.featurerequests != null) {
			for (FeatureRequest r : q.featurerequests) {
				if (typeId == 0 || r.typeId == typeId)
					result.addAll(query(q, r, false));
			}
		}
		return result;
	}

	public static int count(FeatureQuery q) {
		int count = 0;
		if (q.featurerequests != null) {
			for (FeatureRequest r : q.featurerequests)
				count += query(q, r, true).size();
		}
		return count;
	}

	/** Runs a select of the caller's making over the features table, with parameters. */
	public static synchronized List<Object[]> select(String sql, String... args) {
		addColumns(sql);
		List<Object[]> rows = new ArrayList<>();
		Cursor c = db().rawQuery(sql, args);
		while (c.moveToNext()) {
			Object[] row = new Object[c.getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				switch (c.getType(i)) {
					case Cursor.FIELD_TYPE_NULL:
						break;
					case Cursor.FIELD_TYPE_INTEGER:
						row[i] = c.getLong(i);
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						row[i] = c.getDouble(i);
						break;
					case Cursor.FIELD_TYPE_BLOB:
						row[i] = c.getBlob(i);
						break;
					default:
						row[i] = c.getString(i);
				}
			}
			rows.add(row);
		}
		c.close();
		return rows;
	}

	/** The query's bounding box as minLon, minLat, maxLon, maxLat, or null (fields without getters). */
	private static double[] boundingBox(FeatureQuery q) {
		try {
			if (!field(q, "hasBoundingBox").getBoolean(q))
				return null;
			return new double[] { field(q, "minLongitude").getDouble(q), field(q, "minLatitude").getDouble(q),
					field(q, "maxLongitude").getDouble(q), field(q, "maxLatitude").getDouble(q) };
		} catch (IllegalAccessException | NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(FeatureQuery q, String name) throws NoSuchFieldException {
		Field f = FeatureQuery.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	// --- columns of the stored types

	/** The at-columns of a registration: 51 type value, 11/12 date/time, 8 comment, each attribute, 38_x. */
	public static Map<String, Object> columns(Feature2Struct f) {
		Map<String, Object> columns = new TreeMap<>();
		columns.put("51", (long) f.registrationTypeValue);
		columns.put("11", f.date);
		columns.put("12", f.time);
		columns.put("8", f.comment);
		for (RegistrationAttribute a : f.attributes)
			columns.put(String.valueOf(a.attributeTypeId), value(a));
		roadColumns(columns, f.startRoadRef);
		return columns;
	}

	/** An attribute's value as the columns hold it: list and feature ids and numbers as numbers. */
	public static Object value(RegistrationAttribute a) {
		switch (a.attributetype) {
			case VALUELIST_INT_T:
			case FEATURELIST_INT_T:
				return (long) a.value_int;
			case INT_T:
			case DATE_T:
			case TIME_T:
			case DATETIME_T:
			case TIMESTAMP_T:
				try {
					return Long.parseLong(a.value_string);
				} catch (NumberFormatException e) {
					return a.value_string;
				}
			case DOUBLE_T:
				try {
					return Double.parseDouble(a.value_string);
				} catch (NumberFormatException | NullPointerException e) {
					return a.value_string;
				}
			default:
				return a.value_string;
		}
	}

	/** 38 road reference: 40 road type, 41 road number, 42 main section, 43 metre. */
	public static void roadColumns(Map<String, Object> columns, RoadRef rr) {
		if (rr != null && rr.roadno != 0) {
			columns.put("38_40", String.valueOf(rr.roadtype));
			columns.put("38_41", (long) rr.roadno);
			columns.put("38_42", (long) rr.mainsection);
			columns.put("38_43", (long) rr.frommeter);
		}
	}

	// --- pictures

	/**
	 * Takes a picture with id 0 from its local file (which the caller deletes afterwards) into the
	 * store: a new id > 0 and the stored file's path. A picture with id 0 whose file is gone was
	 * taken before (the caller's copy still has id 0): the stored one. Others come back unchanged.
	 */
	public static synchronized Picture ingest(Picture picture) {
		if (picture == null || picture.id != 0)
			return picture;
		File source = new File(picture.filename);
		if (!source.exists()) {
			Cursor c = db().rawQuery("SELECT id, filename FROM pictures WHERE source=? ORDER BY id DESC",
					new String[] { picture.filename });
			Picture stored = picture;
			if (c.moveToFirst()) {
				stored = copy(picture);
				stored.id = c.getInt(0);
				stored.filename = c.getString(1);
			}
			c.close();
			return stored;
		}
		Picture stored = copy(picture);
		stored.id = nextId();
		File file = new File(dir(), stored.id + "_" + source.getName());
		copyFile(source, file);
		stored.filename = file.getAbsolutePath();
		stored.size = (int) file.length();
		Calendar now = utc();
		stored.filedate = date(now);
		stored.filetime = time(now);
		ContentValues values = new ContentValues();
		values.put("id", stored.id);
		values.put("filename", stored.filename);
		values.put("source", picture.filename);
		db().insert("pictures", null, values);
		return stored;
	}

	public static List<Picture> ingest(List<Picture> pictures) {
		if (pictures == null)
			return null;
		List<Picture> result = new ArrayList<>();
		for (Picture p : pictures)
			result.add(ingest(p));
		return result;
	}

	/** The stored file of a picture id, or null. */
	public static synchronized File pictureFile(int id) {
		Cursor c = db().rawQuery("SELECT filename FROM pictures WHERE id=?", new String[] { String.valueOf(id) });
		File file = c.moveToFirst() ? new File(c.getString(0)) : null;
		c.close();
		return file;
	}

	public static synchronized void deletePicture(int id) {
		File file = pictureFile(id);
		if (file != null)
			file.delete();
		db().delete("pictures", "id=?", new String[] { String.valueOf(id) });
	}

	/** Writes a copy of a stored picture into a directory; its absolute path, or null. */
	public static String export(int pictureId, String dir) {
		File file = pictureFile(pictureId);
		if (file == null)
			return null;
		File out = new File(dir, file.getName());
		copyFile(file, out);
		return out.getAbsolutePath();
	}

	public static void copyFile(File from, File to) {
		try {
			InputStream in = new FileInputStream(from);
			byte[] bytes = readAll(in);
			in.close();
			FileOutputStream out = new FileOutputStream(to);
			out.write(bytes);
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	// --- positions (trackings; featureid 0 = the live position)

	public static synchronized void addPosition(int featureId, long dateTime, double latitude, double longitude,
			double altitude, double speed) {
		ContentValues values = new ContentValues();
		values.put("featureid", featureId);
		values.put("datetime", dateTime);
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		values.put("altitude", altitude);
		values.put("speed", speed);
		db().insert("positions", null, values);
	}

	// --- geometry

	/** Great-circle distance in metres. */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		double r = 6371000.0;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
