/*
 * Stand-in for the native methods of SearchHelper in the maker's library sima24api (not
 * available): road search over the seed's roads (Roads). ROADTYPE_EMPTY = any road type, roadno 0
 * or less = any road, -1 = any main section, metre or municipality. The stateful calls keep their
 * criteria in this shadow (one per SearchHelper).
 */
package no.syromex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import no.syromex.gps.GpsPosition;
import no.syromex.roadref.RoadRef;
import no.syromex.roadref.roadtype_t;

@Implements(value = SearchHelper.class, isInAndroidSdk = false)
public class ShadowSearchHelper {
	private roadtype_t roadtype_ = roadtype_t.ROADTYPE_EMPTY;
	private int roadno_;
	private int mainsection_ = -1;
	private int meter_ = -1;
	private long municipalityno_ = -1;

	/** One road reference per matching road: at the metre given, or from the road's first metre to its last. */
	@Implementation
	protected RoadRef[] search(roadtype_t roadtype, int roadno, int mainsection, int meter, long municipalityno) {
		List<RoadRef> result = new ArrayList<>();
		for (JSONObject road : Roads.find(letter(roadtype), roadno, mainsection, meter, municipalityno)) {
			JSONArray points = road.optJSONArray("points");
			result.add(Roads.roadref(road, meter != -1 ? meter : points.optJSONArray(0).optInt(0),
					meter != -1 ? meter : points.optJSONArray(points.length() - 1).optInt(0), 0, 0));
		}
		return result.toArray(new RoadRef[result.size()]);
	}

	@Implementation
	protected GpsPosition findCoordinate(roadtype_t roadtype, int roadno, int mainsection, int meter, long municipalityno) {
		List<JSONObject> roads = Roads.find(letter(roadtype), roadno, mainsection, meter, municipalityno);
		return roads.isEmpty() ? null : Roads.position(roads.get(0), meter);
	}

	private static char letter(roadtype_t roadtype) {
		return roadtype == null || roadtype == roadtype_t.ROADTYPE_EMPTY ? ' ' : roadtype.name().charAt("ROADTYPE_".length());
	}

	@Implementation
	protected boolean clear() {
		roadtype_ = roadtype_t.ROADTYPE_EMPTY;
		roadno_ = 0;
		mainsection_ = -1;
		meter_ = -1;
		municipalityno_ = -1;
		return true;
	}

	@Implementation
	protected RoadRef[] search() {
		return search(roadtype_, roadno_, mainsection_, meter_, municipalityno_);
	}

	@Implementation
	protected GpsPosition findCoordinate() {
		return findCoordinate(roadtype_, roadno_, mainsection_, meter_, municipalityno_);
	}

	@Implementation
	protected int getMeter() {
		return meter_;
	}

	@Implementation
	protected long getMunicipalityNo() {
		return municipalityno_;
	}

	/** The criteria as a road reference is written: type, number, section/metre. */
	@Implementation
	protected String getSearchString() {
		return String.format(Locale.US, "%s%d %d/%d", roadtype_ == roadtype_t.ROADTYPE_EMPTY ? "" : String.valueOf(letter(roadtype_)),
				roadno_, mainsection_, meter_);
	}

	@Implementation
	protected void setMainSection(int mainsection) {
		mainsection_ = mainsection;
	}

	@Implementation
	protected void setMeter(int meter) {
		meter_ = meter;
	}

	@Implementation
	protected void setMunicipalityNo(long municipalityno) {
		municipalityno_ = municipalityno;
	}

	@Implementation
	protected void setRoadNo(int roadno) {
		roadno_ = roadno;
	}

	@Implementation
	protected void setRoadType(roadtype_t roadtype) {
		roadtype_ = roadtype;
	}
}
