/*
 * Stand-in for the maker's native library sima24api (not available): the timesheet service calls
 * of Sima24Manager.execute. Timesheets (type 23) are kept in the store's features table with
 * columns at3 (user id) and at11 (date, yyyy-MM-dd); they go out in the server's JSON shape
 * (attributes with typeid, name, type and value) and come in as Timesheet.toJson and
 * Timesheet.Item.toJson write them.
 */
package no.syromex;

import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import no.syromex.timesheet.Timesheet;

class Timesheets {
	private static final String DATE_ = "yyyy-MM-dd";
	private static final String TIME_ = "yyyy-MM-dd'T'HH:mm:ssZ";

	/** The user's timesheets, newest date first; &date= one date, &limit=&offset= one page. */
	static String get(Uri uri) throws JSONException {
		StringBuilder sql = new StringBuilder("SELECT f.obj FROM features f WHERE f.typeid=? AND f.at3=CAST(? AS INTEGER)");
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(Timesheet.TYPEID));
		args.add(String.valueOf(Sima24Store.userId()));
		if (uri.getQueryParameter("date") != null) {
			sql.append(" AND f.at11=?");
			args.add(uri.getQueryParameter("date"));
		}
		sql.append(" ORDER BY f.at11 DESC");
		if (uri.getQueryParameter("limit") != null) {
			sql.append(" LIMIT ? OFFSET ?");
			args.add(uri.getQueryParameter("limit"));
			args.add(uri.getQueryParameter("offset"));
		}
		JSONArray result = new JSONArray();
		for (Object[] row : Sima24Store.select(sql.toString(), args.toArray(new String[args.size()])))
			result.put(toJson(Sima24Store.<Timesheet>unmarshall((byte[]) row[0])));
		return result.toString();
	}

	/** Upserts the timesheet by id (0 = new, or the user's timesheet of the same date), replacing its items. */
	static void save(int userId, JSONObject json) throws JSONException, ParseException {
		Timesheet t = new Timesheet();
		t.id = json.optInt("id");
		t.description = json.optString("description");
		t.userId = userId;
		t.items = new ArrayList<>();
		JSONArray attributes = json.optJSONArray("attributes");
		for (int i = 0; attributes != null && i < attributes.length(); i++) {
			JSONObject a = attributes.getJSONObject(i);
			if (a.isNull("value"))
				continue;
			switch (a.getInt("typeid")) {
				case 8:
					t.comment = a.getString("value");
					break;
				case 11:
					t.date = new SimpleDateFormat(DATE_).parse(a.getString("value"));
					break;
				case 296:
					t.starttime = new SimpleDateFormat(TIME_).parse(a.getString("value"));
					break;
				case 297:
					t.endtime = new SimpleDateFormat(TIME_).parse(a.getString("value"));
					break;
				case 298:
					t.isLocked = a.getBoolean("value");
					break;
				case 294:
					JSONArray items = a.getJSONArray("value");
					for (int k = 0; k < items.length(); k++)
						t.items.add(item(items.getJSONObject(k).getJSONArray("value")));
					break;
				default:
					break;
			}
		}
		if (t.id == 0) {
			Timesheet existing = find(userId, t.date);
			t.id = existing != null ? existing.id : Sima24Store.nextId();
		}
		put(t);
	}

	/** Appends each item to the user's timesheet of the item's start date, made when missing. */
	static void addItems(int userId, JSONArray items) throws JSONException, ParseException {
		for (int i = 0; i < items.length(); i++) {
			JSONObject json = items.getJSONObject(i);
			Timesheet.Item item = new Timesheet.Item();
			item.taskid = json.optInt("taskid");
			item.starttime = json.isNull("starttime") ? null : new SimpleDateFormat(TIME_).parse(json.getString("starttime"));
			item.endtime = json.isNull("endtime") ? null : new SimpleDateFormat(TIME_).parse(json.getString("endtime"));
			item.comment = json.isNull("comment") ? null : json.getString("comment");
			item.externalId = json.isNull("externalId") ? null : json.getString("externalId");
			item.usedTime = json.optLong("usedTime");
			Date day = item.starttime != null ? item.starttime : new Date();
			Timesheet t = find(userId, day);
			if (t == null) {
				t = new Timesheet();
				t.id = Sima24Store.nextId();
				t.userId = userId;
				t.description = "";
				t.date = new SimpleDateFormat(DATE_).parse(new SimpleDateFormat(DATE_).format(day));
			}
			if (t.items == null)
				t.items = new ArrayList<>();
			t.items.add(item);
			put(t);
		}
	}

	private static Timesheet.Item item(JSONArray attributes) throws JSONException, ParseException {
		Timesheet.Item item = new Timesheet.Item();
		for (int i = 0; i < attributes.length(); i++) {
			JSONObject a = attributes.getJSONObject(i);
			if (a.isNull("value"))
				continue;
			switch (a.getInt("typeid")) {
				case 2:
					item.taskid = a.getInt("value");
					break;
				case 296:
					item.starttime = new SimpleDateFormat(TIME_).parse(a.getString("value"));
					break;
				case 297:
					item.endtime = new SimpleDateFormat(TIME_).parse(a.getString("value"));
					break;
				case 283:
					item.usedTime = a.getLong("value");
					break;
				case 8:
					item.comment = a.getString("value");
					break;
				case 227:
					item.externalId = a.getString("value");
					break;
				default:
					break;
			}
		}
		return item;
	}

	private static Timesheet find(int userId, Date date) {
		if (date == null)
			return null;
		List<Object[]> rows = Sima24Store.select("SELECT f.obj FROM features f WHERE f.typeid=? AND f.at3=CAST(? AS INTEGER) AND f.at11=?",
				String.valueOf(Timesheet.TYPEID), String.valueOf(userId), new SimpleDateFormat(DATE_).format(date));
		return rows.isEmpty() ? null : Sima24Store.<Timesheet>unmarshall((byte[]) rows.get(0)[0]);
	}

	private static void put(Timesheet t) {
		t.changedDate = new Date();
		t.changedBy = Sima24Store.userName();
		if (t.date != null)
			t.startdate = Long.parseLong(new SimpleDateFormat("yyyyMMdd").format(t.date));
		Map<String, Object> columns = new LinkedHashMap<>();
		columns.put("3", (long) t.userId);
		columns.put("11", t.date != null ? new SimpleDateFormat(DATE_).format(t.date) : null);
		Sima24Store.put(t, t.description, null, columns, true);
	}

	private static JSONObject toJson(Timesheet t) throws JSONException {
		JSONArray attributes = new JSONArray();
		attribute(attributes, 3, "Bruker", 1, t.userId);
		attribute(attributes, 8, "Kommentar", 7, t.comment);
		attribute(attributes, 11, "Dato", 7, t.date != null ? new SimpleDateFormat(DATE_).format(t.date) : null);
		attribute(attributes, 152, "Sist endret", 7, t.changedDate != null ? new SimpleDateFormat(TIME_).format(t.changedDate) : null);
		attribute(attributes, 223, "Endret av", 7, t.changedBy);
		attribute(attributes, 296, "Tidspunkt", 7, t.starttime != null ? new SimpleDateFormat(TIME_).format(t.starttime) : null);
		attribute(attributes, 297, "Tidspunkt til", 7, t.endtime != null ? new SimpleDateFormat(TIME_).format(t.endtime) : null);
		attribute(attributes, 298, "Er stoppet", 3, t.isLocked);
		JSONArray items = new JSONArray();
		for (int i = 0; t.items != null && i < t.items.size(); i++) {
			Timesheet.Item item = t.items.get(i);
			JSONArray values = new JSONArray();
			values.put(new JSONObject().put("typeid", 2).put("value", item.taskid));
			values.put(new JSONObject().put("typeid", 296).put("value", item.starttime != null ? new SimpleDateFormat(TIME_).format(item.starttime) : null));
			values.put(new JSONObject().put("typeid", 297).put("value", item.endtime != null ? new SimpleDateFormat(TIME_).format(item.endtime) : null));
			values.put(new JSONObject().put("typeid", 283).put("value", (int) item.usedTime));
			values.put(new JSONObject().put("typeid", 8).put("value", item.comment));
			values.put(new JSONObject().put("typeid", 227).put("value", item.externalId));
			items.put(new JSONObject().put("typeid", 295).put("value", values));
		}
		attribute(attributes, 294, "Timer", 0, items);
		return new JSONObject().put("id", t.id).put("startdate", t.startdate).put("enddate", t.enddate)
				.put("description", t.description).put("attributes", attributes);
	}

	private static void attribute(JSONArray attributes, int typeId, String name, int type, Object value) throws JSONException {
		attributes.put(new JSONObject().put("typeid", typeId).put("name", name).put("type", type).put("value", value));
	}
}
