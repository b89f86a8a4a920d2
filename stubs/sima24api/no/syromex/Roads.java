/*
 * Stand-in for the maker's native library sima24api (not available): the seed's roads for
 * RoadrefManager and SearchHelper. A road: roadtype, roadstatus, roadno, mainsection,
 * municipalityno, streetname and points [metre, latitude, longitude, height] along it; "municipalities":
 * municipalityno, name, county. The road filter is the road type letters joined by "," ("" = all).
 */
package no.syromex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import no.syromex.gps.GpsPosition;
import no.syromex.roadref.RoadRef;

class Roads {

	/** A road reference from a metre to a metre of a road at a height, its distance from the point looked up. */
	static RoadRef roadref(JSONObject road, int meter, int tometer, double height, double distance) {
		RoadRef rr = new RoadRef();
		rr.roadtype = road.optString("roadtype", " ").charAt(0);
		rr.roadstatus = road.optString("roadstatus", " ").charAt(0);
		rr.roadno = road.optInt("roadno");
		rr.mainsection = road.optInt("mainsection");
		rr.frommeter = meter;
		rr.tometer = tometer;
		rr.municipalityno = road.optInt("municipalityno");
		rr.height = (int) Math.round(height);
		rr.distance = (int) Math.round(distance);
		rr.streetname = road.optString("streetname");
		rr.municipality = municipality(rr.municipalityno, "name");
		rr.county = municipality(rr.municipalityno, "county");
		return rr;
	}

	static String municipality(long municipalityno, String key) {
		JSONArray municipalities = Sima24Store.seedArray("municipalities");
		for (int i = 0; i < municipalities.length(); i++) {
			if (municipalities.optJSONObject(i).optLong("municipalityno") == municipalityno)
				return municipalities.optJSONObject(i).optString(key);
		}
		return "";
	}

	/** The roads within distance metres of the point, nearest first, as road references. */
	static List<RoadRef> near(double latitude, double longitude, double distance, String filter) {
		List<RoadRef> result = new ArrayList<>();
		JSONArray roads = Sima24Store.seedArray("roads");
		for (int i = 0; i < roads.length(); i++) {
			JSONObject road = roads.optJSONObject(i);
			if (filter != null && filter.length() > 0 && !Arrays.asList(filter.split(",")).contains(road.optString("roadtype")))
				continue;
			JSONArray points = road.optJSONArray("points");
			double best = Double.MAX_VALUE;
			double bestMeter = 0;
			double bestHeight = 0;
			for (int k = 0; k + 1 < points.length(); k++) {
				JSONArray a = points.optJSONArray(k);
				JSONArray b = points.optJSONArray(k + 1);
				// metres east and north of the point looked up
				double ax = east(a, latitude, longitude), ay = north(a, latitude);
				double bx = east(b, latitude, longitude), by = north(b, latitude);
				double dx = bx - ax, dy = by - ay;
				double t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / (dx * dx + dy * dy)));
				double d = Math.hypot(ax + t * dx, ay + t * dy);
				if (d < best) {
					best = d;
					bestMeter = a.optDouble(0) + t * (b.optDouble(0) - a.optDouble(0));
					bestHeight = a.optDouble(3) + t * (b.optDouble(3) - a.optDouble(3));
				}
			}
			if (best <= distance) {
				RoadRef rr = roadref(road, (int) Math.round(bestMeter), (int) Math.round(bestMeter), bestHeight, best);
				int at = 0;
				while (at < result.size() && result.get(at).distance <= rr.distance)
					at++;
				result.add(at, rr);
			}
		}
		return result;
	}

	private static double east(JSONArray p, double latitude, double longitude) {
		return Math.toRadians(p.optDouble(2) - longitude) * Math.cos(Math.toRadians(latitude)) * 6371000.0;
	}

	private static double north(JSONArray p, double latitude) {
		return Math.toRadians(p.optDouble(1) - latitude) * 6371000.0;
	}

	/** The roads that match; type ' ' = any, roadno 0 or less = any, -1 = any section, metre or municipality. */
	static List<JSONObject> find(char roadtype, long roadno, long mainsection, long meter, long municipalityno) {
		List<JSONObject> result = new ArrayList<>();
		JSONArray roads = Sima24Store.seedArray("roads");
		for (int i = 0; i < roads.length(); i++) {
			JSONObject road = roads.optJSONObject(i);
			JSONArray points = road.optJSONArray("points");
			if ((roadtype == ' ' || road.optString("roadtype").charAt(0) == roadtype)
					&& (roadno <= 0 || road.optLong("roadno") == roadno)
					&& (mainsection == -1 || road.optLong("mainsection") == mainsection)
					&& (municipalityno == -1 || road.optLong("municipalityno") == municipalityno)
					&& (meter == -1 || (meter >= points.optJSONArray(0).optLong(0)
							&& meter <= points.optJSONArray(points.length() - 1).optLong(0))))
				result.add(road);
		}
		return result;
	}

	/** The position at a metre of a road (its start for -1). */
	static GpsPosition position(JSONObject road, long meter) {
		JSONArray points = road.optJSONArray("points");
		JSONArray a = points.optJSONArray(0);
		JSONArray b = a;
		for (int k = 0; k + 1 < points.length() && meter != -1; k++) {
			a = points.optJSONArray(k);
			b = points.optJSONArray(k + 1);
			if (meter <= b.optLong(0))
				break;
		}
		double span = b.optDouble(0) - a.optDouble(0);
		double t = span == 0 ? 0 : (meter - a.optDouble(0)) / span;
		GpsPosition position = new GpsPosition();
		position.latitude = a.optDouble(1) + t * (b.optDouble(1) - a.optDouble(1));
		position.longitude = a.optDouble(2) + t * (b.optDouble(2) - a.optDouble(2));
		Calendar now = Sima24Store.utc();
		position.date = Sima24Store.date(now);
		position.time = Sima24Store.time(now);
		return position;
	}
}
