/*
 * Stand-in for the maker's native library sima24api (not available): lays the seed's customers,
 * work routines and work orders into the store's features table, and builds projects and routine
 * items from the seed. A seed entry's keys name the object's public fields; these keys are read
 * apart: a work order's "status" (enum id of 19/194), "customer", "project" (ids), "latitude" and
 * "longitude" (start position); a routine's and a work order's "items" (WorkorderItem fields, with
 * "unit" as an enum value object); a traffic sign's enum ids of 5/52..71 ("placing", "twosided",
 * "condition", "reflexionclass", "size", "status", "profile"), "latitude" and "longitude" (its
 * position), "road" (a road as in Roads) and "meter" (its road reference).
 */
package no.syromex;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import no.syromex.gps.GpsPosition;
import no.syromex.mmm.TrafficSign;
import no.syromex.workorder.Customer;
import no.syromex.workorder.Project;
import no.syromex.workorder.Workorder;
import no.syromex.workorder.WorkorderItem;
import no.syromex.workorder.Workroutine;

class Seeder {

	static void seedFeatures() {
		JSONArray customers = Sima24Store.seedArray("customers");
		for (int i = 0; i < customers.length(); i++) {
			Customer c = fill(new Customer(), customers.optJSONObject(i));
			if (c.phonenumber == null)
				c.phonenumber = "";
			if (c.comment == null)
				c.comment = "";
			Sima24Store.put(c, c.description, null, new LinkedHashMap<String, Object>(), false);
		}
		JSONArray routines = Sima24Store.seedArray("workroutines");
		for (int i = 0; i < routines.length(); i++) {
			Workroutine r = fill(new Workroutine(), routines.optJSONObject(i));
			Sima24Store.put(r, r.description, null, new LinkedHashMap<String, Object>(), false);
		}
		JSONArray orders = Sima24Store.seedArray("workorders");
		for (int i = 0; i < orders.length(); i++)
			putWorkorder(workorder(orders.optJSONObject(i)), false);
		JSONArray signs = Sima24Store.seedArray("trafficsigns");
		for (int i = 0; i < signs.length(); i++)
			ShadowSima24Manager.putTrafficSign(trafficSign(signs.optJSONObject(i)), false);
	}

	private static TrafficSign trafficSign(JSONObject json) {
		TrafficSign s = fill(new TrafficSign(), json);
		s.placing = ShadowSima24Manager.enumValue(TrafficSign.TYPEID, 52, json.optInt("placing"));
		s.twosided = ShadowSima24Manager.enumValue(TrafficSign.TYPEID, 55, json.optInt("twosided"));
		s.condition = ShadowSima24Manager.enumValue(TrafficSign.TYPEID, 57, json.optInt("condition"));
		s.reflexionclass = ShadowSima24Manager.enumValue(TrafficSign.TYPEID, 58, json.optInt("reflexionclass"));
		s.size = ShadowSima24Manager.enumValue(TrafficSign.TYPEID, 59, json.optInt("size"));
		s.status = ShadowSima24Manager.enumValue(TrafficSign.TYPEID, 63, json.optInt("status"));
		s.profile = ShadowSima24Manager.enumValue(TrafficSign.TYPEID, 71, json.optInt("profile"));
		if (json.has("latitude")) {
			s.gpsPosition = new GpsPosition();
			s.gpsPosition.latitude = json.optDouble("latitude");
			s.gpsPosition.longitude = json.optDouble("longitude");
		}
		if (json.has("road"))
			s.roadRef = Roads.roadref(json.optJSONObject("road"), json.optInt("meter"), 0, 0, 0);
		return s;
	}

	private static Workorder workorder(JSONObject json) {
		Workorder wo = fill(new Workorder(), json);
		wo.status = ShadowSima24Manager.enumValue(Workorder.TYPEID, 194, json.optInt("status"));
		wo.customer = Sima24Store.get(Customer.TYPEID, json.optInt("customer"));
		for (Project p : projects(wo.customer != null ? wo.customer.id : 0)) {
			if (p.id == json.optInt("project"))
				wo.project = p;
		}
		if (json.has("latitude")) {
			wo.startPosition = new GpsPosition();
			wo.startPosition.latitude = json.optDouble("latitude");
			wo.startPosition.longitude = json.optDouble("longitude");
		}
		wo.pictures = new ArrayList<>();
		wo.items = items(json.optJSONArray("items"));
		wo.features = new ArrayList<>();
		wo.timelog = new ArrayList<>();
		return wo;
	}

	/** Columns: 194 status, 211 assigned to, 201 priority, 203 customer name. */
	static void putWorkorder(Workorder wo, boolean updated) {
		Map<String, Object> columns = new LinkedHashMap<>();
		columns.put("194", wo.status != null ? (long) wo.status.id : null);
		columns.put("211", (long) wo.assignedTo);
		columns.put("201", (long) wo.priority);
		columns.put("203", wo.customer != null ? wo.customer.name : null);
		Sima24Store.put(wo, wo.description, wo.startPosition, columns, updated);
	}

	/** The seed's items of a work routine, each marked with the routine. */
	static List<WorkorderItem> routineItems(int routineId) {
		JSONArray routines = Sima24Store.seedArray("workroutines");
		for (int i = 0; i < routines.length(); i++) {
			if (routines.optJSONObject(i).optInt("id") == routineId) {
				List<WorkorderItem> items = items(routines.optJSONObject(i).optJSONArray("items"));
				for (WorkorderItem item : items)
					item.workroutineid = routineId;
				return items;
			}
		}
		return new ArrayList<>();
	}

	private static List<WorkorderItem> items(JSONArray array) {
		List<WorkorderItem> items = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			WorkorderItem item = fill(new WorkorderItem(), json);
			if (item.description == null)
				item.description = "";
			if (item.value == null)
				item.value = "";
			if (json.has("unit"))
				item.unit = ShadowSima24Manager.enumValue(json.optJSONObject("unit"));
			items.add(item);
		}
		return items;
	}

	/** The seed's projects of a customer. */
	static List<Project> projects(int customerId) {
		List<Project> result = new ArrayList<>();
		JSONArray projects = Sima24Store.seedArray("projects");
		for (int i = 0; i < projects.length(); i++) {
			JSONObject json = projects.optJSONObject(i);
			if (json.optInt("customer") == customerId) {
				Project p = new Project();
				p.id = json.optInt("id");
				p.description = json.optString("description");
				result.add(p);
			}
		}
		return result;
	}

	/** Sets the public fields of plain types (number, boolean, text) named by the JSON keys. */
	static <T> T fill(T object, JSONObject json) {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Field field;
			try {
				field = object.getClass().getField(key);
			} catch (NoSuchFieldException e) {
				continue;
			}
			Class<?> type = field.getType();
			try {
				if (type == int.class)
					field.setInt(object, json.optInt(key));
				else if (type == long.class)
					field.setLong(object, json.optLong(key));
				else if (type == double.class)
					field.setDouble(object, json.optDouble(key));
				else if (type == boolean.class)
					field.setBoolean(object, json.optBoolean(key));
				else if (type == String.class)
					field.set(object, json.optString(key));
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		return object;
	}
}
