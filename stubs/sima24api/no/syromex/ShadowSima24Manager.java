/*
 * Stand-in for the native methods of Sima24Manager in the maker's library sima24api (not
 * available): registrations, traffic signs, work orders, customers, timesheets, trackings,
 * pictures and map items over the one store (Sima24Store). Where a parameter's name and its
 * callers disagree, the callers win (shared/ref/natives.md).
 */
package no.syromex;

import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import no.syromex.core.Feature;
import no.syromex.core.FeatureQuery;
import no.syromex.core.FeatureRequest;
import no.syromex.feature2.RegistrationAttribute;
import no.syromex.gps.GpsPosition;
import no.syromex.mmm.TrafficSign;
import no.syromex.registration.DeviationConfig;
import no.syromex.tracking.ShadowTrackingFeature;
import no.syromex.tracking.TrackingFeature;
import no.syromex.workorder.Customer;
import no.syromex.workorder.Project;
import no.syromex.workorder.Workorder;
import no.syromex.workorder.Workroutine;

@Implements(value = Sima24Manager.class, isInAndroidSdk = false)
public class ShadowSima24Manager {
	private static final int[] INBOX_ = { 929 };
	private static final int[] WORKLIST_ = { 938, 936 };
	private static final int[] COMPLETED_ = { 937, 932 };

	@Implementation
	protected static void trace(String message) {
		Log.d("sima24api", message);
	}

	// --- service calls

	/**
	 * GET (type 1) registrationtypes, featuremarkers and the user's timesheets (features of type
	 * 23) as JSON, "[]" for anything else; POST (type 2) timesheets and timesheet items, answer "".
	 */
	@Implementation
	protected String execute(String url, int type, String objects) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		try {
			if (type == 2) {
				if (path.startsWith("/timesheets"))
					Timesheets.save(Integer.parseInt(uri.getQueryParameter("userid")), new JSONObject(objects));
				else if (path.startsWith("/timesheetitems"))
					Timesheets.addItems(Integer.parseInt(uri.getQueryParameter("userid")), new JSONArray(objects));
				return "";
			}
			if (path.startsWith("/registrationtypes"))
				return registrationtypes();
			if (path.startsWith("/featuremarkers"))
				return featuremarkers(uri);
			if (path.startsWith("/features") && "23".equals(uri.getQueryParameter("typeid")))
				return Timesheets.get(uri);
		} catch (JSONException | ParseException e) {
			throw new RuntimeException(e);
		}
		return "[]";
	}

	private static String registrationtypes() throws JSONException {
		JSONArray types = Sima24Store.seedArray("registrationtypes");
		JSONArray result = new JSONArray();
		for (int i = 0; i < types.length(); i++) {
			JSONObject t = types.getJSONObject(i);
			result.put(new JSONObject().put("featureTypeId", t.optInt("featureTypeId")).put("name", t.optString("name"))
					.put("configuration", t.optInt("configuration")).put("filter", t.optString("filter")));
		}
		return result.toString();
	}

	/** Registrations of a configuration within the box, with the parent attribute named by projection. */
	private static String featuremarkers(Uri uri) throws JSONException {
		String parent = "at" + Integer.parseInt(uri.getQueryParameter("projection"));
		List<Object[]> rows = Sima24Store.select("SELECT f.id, f.latitude, f.longitude, f." + parent
				+ " FROM features f WHERE f.typeid=? AND f.at51=CAST(? AS INTEGER) AND f.longitude>=? AND f.latitude>=? AND f.longitude<=? AND f.latitude<=?"
				+ " AND (f.enddate IS NULL OR f.enddate=0 OR f.enddate>?) ORDER BY f.id",
				uri.getQueryParameter("typeid"), uri.getQueryParameter("registrationtypeid"), uri.getQueryParameter("west"),
				uri.getQueryParameter("south"), uri.getQueryParameter("east"), uri.getQueryParameter("north"),
				String.valueOf(Sima24Store.today()));
		JSONArray result = new JSONArray();
		for (Object[] row : rows) {
			JSONObject marker = new JSONObject().put("id", row[0]).put("latitude", row[1]).put("longitude", row[2]);
			if (row[3] instanceof Long)
				marker.put(uri.getQueryParameter("projection"), row[3]);
			result.put(marker);
		}
		return result.toString();
	}

	// --- registrations

	/**
	 * A new local registration (negative id): type 2 with one attribute per configured attribute
	 * type (8 comment, 9 position and 30 attachments are not attributes), type 5 a traffic sign.
	 */
	@Implementation
	protected int createRegistration(Registrationtype type) {
		int id = Sima24Store.nextLocalId();
		Calendar now = Sima24Store.utc();
		if (type.featureTypeId == TrafficSign.TYPEID) {
			TrafficSign sign = new TrafficSign();
			sign.id = id;
			sign.startdate = Sima24Store.date(now);
			sign.description = "";
			sign.userid = userId();
			sign.comment = "";
			sign.date = Sima24Store.date(now);
			sign.time = Sima24Store.time(now);
			sign.placing = emptyEnum();
			sign.twosided = emptyEnum();
			sign.condition = emptyEnum();
			sign.reflexionclass = emptyEnum();
			sign.size = emptyEnum();
			sign.status = emptyEnum();
			sign.profile = emptyEnum();
			sign.signno = "";
			sign.orderno = "";
			putTrafficSign(sign, true);
			return id;
		}
		Feature2Struct f = new Feature2Struct();
		f.id = id;
		f.startdate = Sima24Store.date(now);
		f.description = "";
		f.comment = "";
		f.date = Sima24Store.date(now);
		f.time = Sima24Store.time(now);
		f.registrationTypeValue = type.registrationTypeValue;
		for (AttributeTypeConfiguration c : new RegistrationManager().getFeatureTypeConfiguration(type)) {
			if (c.attributeTypeId == 8 || c.attributeTypeId == 9 || c.attributeTypeId == 30)
				continue;
			RegistrationAttribute a = new RegistrationAttribute();
			a.attributetype = c.attributetype;
			a.attributeTypeId = c.attributeTypeId;
			a.listid = c.listid;
			a.legend = c.legend;
			a.value_string = "";
			f.attributes.add(a);
		}
		putFeature2(f);
		return id;
	}

	@Implementation
	protected Feature2Struct getFeature2(int featureId) {
		return Sima24Store.get(Feature2Struct.TYPEID, featureId);
	}

	/** Stores the registration; pictures with id 0 are taken from their files. */
	@Implementation
	protected boolean saveFeature2(Feature2Struct feature, boolean fullUpload) {
		Feature2Struct f = Sima24Store.copy(feature);
		f.pictures = Sima24Store.ingest(f.pictures);
		putFeature2(f);
		return true;
	}

	@Implementation
	protected boolean deleteRegistration(Feature2Struct feature2) {
		Feature2Struct stored = getFeature2(feature2.id);
		if (stored != null) {
			for (Picture p : stored.pictures)
				Sima24Store.deletePicture(p.id);
		}
		return Sima24Store.delete(Feature2Struct.TYPEID, feature2.id);
	}

	@Implementation
	protected Feature2Struct[] getRegistrations(FeatureQuery fq) {
		List<Parcelable> rows = Sima24Store.query(fq, Feature2Struct.TYPEID);
		return rows.toArray(new Feature2Struct[rows.size()]);
	}

	/** The objects of every request; type 14 gives customers. */
	@Implementation
	protected Feature[] getFeatures(FeatureQuery fq) {
		List<Parcelable> rows = Sima24Store.query(fq, 0);
		return rows.toArray(new Feature[rows.size()]);
	}

	/** The count of every request, without its offset and limit. */
	@Implementation
	protected int numFeatures(FeatureQuery fq) {
		return Sima24Store.count(fq);
	}

	static void putFeature2(Feature2Struct f) {
		Sima24Store.put(f, f.description, f.startPosition, Sima24Store.columns(f), true);
	}

	/**
	 * Display rows of a registration (type, description, date, each attribute, comment,
	 * position), a traffic sign or a work order; null for other types or unknown ids.
	 */
	@Implementation
	protected ProjectManager.NameValuePair[] getAttributes(int featureTypeId, int featureId) {
		List<ProjectManager.NameValuePair> rows = new ArrayList<>();
		if (featureTypeId == Feature2Struct.TYPEID) {
			Feature2Struct f = getFeature2(featureId);
			if (f == null)
				return null;
			rows.add(new ProjectManager.NameValuePair("Type",
					new RegistrationManager().getRegistrationTypeName(Feature2Struct.TYPEID, 51, f.registrationTypeValue)));
			if (f.description != null && f.description.length() > 0)
				rows.add(new ProjectManager.NameValuePair("Beskrivelse", f.description));
			rows.add(new ProjectManager.NameValuePair("Dato", DateTimeHelper.formatDateTime(f.date, f.time)));
			for (int i = 0; i < f.attributes.size(); i++) {
				RegistrationAttribute a = f.attributes.get(i);
				String value = a.attributetype == RegistrationAttribute.attributetype_t.VALUELIST_INT_T
						? new RegistrationManager().getListValue(a.listid, a.value_int, '\\', true)
						: f.getRegistrationValueAsString(i);
				rows.add(new ProjectManager.NameValuePair(a.legend, value));
			}
			if (f.comment != null && f.comment.length() > 0)
				rows.add(new ProjectManager.NameValuePair("Kommentar", f.comment));
			String position = RoadrefManager.formatRoadRefStreetname(f.startRoadRef);
			if (position.length() > 0)
				rows.add(new ProjectManager.NameValuePair("Posisjon", position));
		} else if (featureTypeId == TrafficSign.TYPEID) {
			TrafficSign s = getTrafficSign(featureId);
			if (s == null)
				return null;
			rows.add(new ProjectManager.NameValuePair("Skiltnummer", s.signno));
			rows.add(new ProjectManager.NameValuePair("Plassering", s.placing.value));
			rows.add(new ProjectManager.NameValuePair("Tilstand", s.condition.value));
			rows.add(new ProjectManager.NameValuePair("Status", s.status.value));
			rows.add(new ProjectManager.NameValuePair("Dato", DateTimeHelper.formatDateTime(s.date, s.time)));
			rows.add(new ProjectManager.NameValuePair("Kommentar", s.comment));
			String position = RoadrefManager.formatRoadRefStreetname(s.roadRef);
			if (position.length() > 0)
				rows.add(new ProjectManager.NameValuePair("Posisjon", position));
		} else if (featureTypeId == Workorder.TYPEID) {
			Workorder wo = getWorkorder(featureId);
			if (wo == null)
				return null;
			rows.add(new ProjectManager.NameValuePair("Beskrivelse", wo.description));
			rows.add(new ProjectManager.NameValuePair("Status", wo.status != null ? wo.status.value : ""));
			rows.add(new ProjectManager.NameValuePair("Kunde", wo.customer != null ? wo.customer.name : ""));
			rows.add(new ProjectManager.NameValuePair("Arbeidsbeskrivelse", wo.workdescription));
			rows.add(new ProjectManager.NameValuePair("Tidligste start", DateTimeHelper.formatDateTime(wo.earliestStartDate)));
		} else {
			return null;
		}
		return rows.toArray(new ProjectManager.NameValuePair[rows.size()]);
	}

	/** The description of a stored feature, "" when unknown. */
	@Implementation
	protected String getDescription(int featureTypeId, int featureId) {
		List<Object[]> rows = Sima24Store.select("SELECT f.description FROM features f WHERE f.typeid=? AND f.id=?",
				String.valueOf(featureTypeId), String.valueOf(featureId));
		return rows.isEmpty() || rows.get(0)[0] == null ? "" : rows.get(0)[0].toString();
	}

	/** (featureTypeId, registrationTypeId, registrationTypeValue): the descriptions in use, or null. */
	@Implementation
	protected String[] getDescriptions(int attributeTypeId, int attributeId, int languageId) {
		String sql = "SELECT DISTINCT f.description FROM features f WHERE f.typeid=? AND f.description<>''";
		List<Object[]> rows = attributeTypeId == Feature2Struct.TYPEID
				? Sima24Store.select(sql + " AND f.at51=CAST(? AS INTEGER) ORDER BY f.description", String.valueOf(attributeTypeId), String.valueOf(languageId))
				: Sima24Store.select(sql + " ORDER BY f.description", String.valueOf(attributeTypeId));
		return strings(rows);
	}

	/**
	 * (featureTypeId, attributeTypeId, registrationTypeValue, lookup attribute type, its value):
	 * the values of the attribute in registrations whose lookup attribute has that value, or null.
	 */
	@Implementation
	protected String[] getUniqueValues(int attributeType, int attributeId, int attributeTypeSearch, int attributeIdSearch,
			int languageId) {
		String column = "f.at" + attributeId;
		List<Object[]> rows = Sima24Store.select("SELECT DISTINCT " + column + " FROM features f WHERE f.typeid=? AND f.at51=CAST(? AS INTEGER) AND f.at"
				+ attributeIdSearch + "=CAST(? AS INTEGER) AND " + column + " IS NOT NULL AND " + column + "<>'' ORDER BY " + column,
				String.valueOf(attributeType), String.valueOf(attributeTypeSearch), String.valueOf(languageId));
		return strings(rows);
	}

	private static String[] strings(List<Object[]> rows) {
		if (rows.isEmpty())
			return null;
		String[] result = new String[rows.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = rows.get(i)[0].toString();
		return result;
	}

	/** (featureTypeId, attributeTypeId): the seed's enum values, empty when none. */
	@Implementation
	protected EnumValue[] getEnumValues(int attributeId, int languageId) {
		return enumValues(attributeId, languageId);
	}

	static EnumValue[] enumValues(int featureTypeId, int attributeTypeId) {
		JSONArray lists = Sima24Store.seedArray("enumvalues");
		for (int i = 0; i < lists.length(); i++) {
			JSONObject list = lists.optJSONObject(i);
			if (list.optInt("featureTypeId") == featureTypeId && list.optInt("attributeTypeId") == attributeTypeId) {
				JSONArray values = list.optJSONArray("values");
				EnumValue[] result = new EnumValue[values.length()];
				for (int k = 0; k < result.length; k++)
					result[k] = enumValue(values.optJSONObject(k));
				return result;
			}
		}
		return new EnumValue[0];
	}

	static EnumValue enumValue(JSONObject json) {
		EnumValue value = new EnumValue();
		value.id = json.optInt("id");
		value.value = json.optString("value");
		value.shortvalue = json.optString("shortvalue");
		return value;
	}

	/** The enum value of that id, or one with the id and empty texts. */
	static EnumValue enumValue(int featureTypeId, int attributeTypeId, int id) {
		for (EnumValue value : enumValues(featureTypeId, attributeTypeId)) {
			if (value.id == id)
				return value;
		}
		EnumValue value = emptyEnum();
		value.id = id;
		return value;
	}

	private static EnumValue emptyEnum() {
		EnumValue value = new EnumValue();
		value.value = "";
		value.shortvalue = "";
		return value;
	}

	@Implementation
	protected double calculateDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
		return Sima24Store.distance(latitude1, longitude1, latitude2, longitude2);
	}

	// --- pictures

	/** A stored copy of the local file: id > 0 and the stored file's path. */
	@Implementation
	protected Picture savePicture(Picture picture) {
		return Sima24Store.ingest(picture);
	}

	@Implementation
	protected boolean deletePicture(Feature2Struct feature, Picture picture) {
		Feature2Struct stored = getFeature2(feature.id);
		if (stored != null) {
			for (int i = stored.pictures.size() - 1; i >= 0; i--) {
				if (stored.pictures.get(i).id == picture.id)
					stored.pictures.remove(i);
			}
			putFeature2(stored);
		}
		Sima24Store.deletePicture(picture.id);
		return true;
	}

	/** (directory, picture): the stored picture written into the directory. */
	@Implementation
	protected String getPicturePath(String featureIds, Picture picture) {
		return picture.id == 0 ? picture.filename : Sima24Store.export(picture.id, featureIds);
	}

	/** The stored picture with its local file, or null. */
	@Implementation
	protected Picture getPictureFromServer(int pictureId) {
		File file = Sima24Store.pictureFile(pictureId);
		if (file == null)
			return null;
		Picture picture = new Picture();
		picture.id = pictureId;
		picture.filename = file.getAbsolutePath();
		picture.size = (int) file.length();
		picture.description = "";
		return picture;
	}

	/** (19, work order id, 278, 279, directory): the order's signature picture written into the directory. */
	@Implementation
	protected String exportBlob(int attributeId, int featureId, int featureTypeId, int languageId, String path) {
		Workorder wo = Sima24Store.get(Workorder.TYPEID, featureId);
		if (wo == null || wo.signature == null || wo.signature.picture == null)
			return "";
		String file = Sima24Store.export(wo.signature.picture.id, path);
		return file != null ? file : "";
	}

	// --- traffic signs

	@Implementation
	protected TrafficSign getTrafficSign(int trafficSignId) {
		return Sima24Store.get(TrafficSign.TYPEID, trafficSignId);
	}

	@Implementation
	protected TrafficSign[] getTrafficSigns(FeatureQuery featureQuery) {
		List<Parcelable> rows = Sima24Store.query(featureQuery, TrafficSign.TYPEID);
		return rows.toArray(new TrafficSign[rows.size()]);
	}

	@Implementation
	protected boolean saveTrafficSign(TrafficSign trafficSign) {
		TrafficSign s = Sima24Store.copy(trafficSign);
		s.pictures = Sima24Store.ingest(s.pictures);
		putTrafficSign(s, true);
		return true;
	}

	@Implementation
	protected boolean deleteTrafficSign(TrafficSign trafficSign) {
		return Sima24Store.delete(TrafficSign.TYPEID, trafficSign.id);
	}

	/** Columns: 11/12 date/time, 8 comment, the enum ids 52 55 57 58 59 63 71, 53 54 56 60-62 64, 38_x. */
	static void putTrafficSign(TrafficSign s, boolean updated) {
		Map<String, Object> columns = new LinkedHashMap<>();
		columns.put("11", s.date);
		columns.put("12", s.time);
		columns.put("8", s.comment);
		columns.put("52", id(s.placing));
		columns.put("53", (long) s.polelength);
		columns.put("54", s.signno);
		columns.put("55", id(s.twosided));
		columns.put("56", (long) s.year);
		columns.put("57", id(s.condition));
		columns.put("58", id(s.reflexionclass));
		columns.put("59", id(s.size));
		columns.put("60", s.height);
		columns.put("61", s.width);
		columns.put("62", s.area);
		columns.put("63", id(s.status));
		columns.put("64", s.orderno);
		columns.put("71", id(s.profile));
		Sima24Store.roadColumns(columns, s.roadRef);
		Sima24Store.put(s, s.description, s.gpsPosition, columns, updated);
	}

	private static Long id(EnumValue value) {
		return value != null ? (long) value.id : null;
	}

	// --- work orders

	@Implementation
	protected int getInboxSize(long from, long to) {
		return orders(INBOX_, from, to).size();
	}

	/** Orders assigned to the user and not yet accepted, earliest start first. */
	@Implementation
	protected Workorder[] getInboxItems(long from, long to) {
		List<Workorder> orders = orders(INBOX_, from, to);
		sort(orders, Sima24Manager.sortorder_t.STARTTIME);
		return orders.toArray(new Workorder[orders.size()]);
	}

	@Implementation
	protected int getWorklistSize(long fromDate, long toDate) {
		return orders(WORKLIST_, fromDate, toDate).size();
	}

	/** Accepted and started orders of the user; to 0 = no upper bound, distance > 0 = within that many metres. */
	@Implementation
	protected Workorder[] getWorklist(long fromDate, long toDate, double latitude, double longitude, double distance,
			Sima24Manager.sortorder_t order) {
		List<Workorder> orders = orders(WORKLIST_, fromDate, toDate);
		if (distance > 0) {
			for (int i = orders.size() - 1; i >= 0; i--) {
				Workorder wo = orders.get(i);
				if (wo.startPosition == null || Sima24Store.distance(latitude, longitude, wo.startPosition.latitude,
						wo.startPosition.longitude) > distance)
					orders.remove(i);
			}
		}
		sort(orders, order);
		return orders.toArray(new Workorder[orders.size()]);
	}

	@Implementation
	protected Workorder[] getWorklistWithPositions(long fromDate, long toDate) {
		return getWorklist(fromDate, toDate, 0, 0, 0, Sima24Manager.sortorder_t.STARTTIME);
	}

	/** (limit, offset, order): a page of the work list. */
	@Implementation
	protected Workorder[] getWorklistWithRegistrations(int typeId, int id, Sima24Manager.sortorder_t order) {
		List<Workorder> orders = orders(WORKLIST_, 0, 0);
		sort(orders, order);
		List<Workorder> page = new ArrayList<>();
		for (int i = id; i < orders.size() && (typeId <= 0 || i < id + typeId); i++)
			page.add(orders.get(i));
		return page.toArray(new Workorder[page.size()]);
	}

	/** Completed (937) and rejected (932) orders of the user, by status. */
	@Implementation
	protected Workorder[] getCompletedWorklist() {
		List<Workorder> orders = orders(COMPLETED_, 0, 0);
		Collections.sort(orders, new Comparator<Workorder>() {
			public int compare(Workorder a, Workorder b) {
				return Integer.compare(a.status.id, b.status.id);
			}
		});
		return orders.toArray(new Workorder[orders.size()]);
	}

	@Implementation
	protected Workorder getWorkorder(int workorderid) {
		List<Workorder> orders = workorders("f.id=?", String.valueOf(workorderid));
		return orders.isEmpty() ? null : orders.get(0);
	}

	/** Stored orders with their priority, kept in column at201 as well. */
	private static List<Workorder> workorders(String where, String... args) {
		List<Workorder> result = new ArrayList<>();
		String[] all = new String[args.length + 1];
		all[0] = String.valueOf(Workorder.TYPEID);
		System.arraycopy(args, 0, all, 1, args.length);
		for (Object[] row : Sima24Store.select("SELECT f.obj, f.at201 FROM features f WHERE f.typeid=? AND " + where + " ORDER BY f.id", all)) {
			Workorder wo = Sima24Store.unmarshall((byte[]) row[0]);
			wo.priority = row[1] instanceof Long ? ((Long) row[1]).intValue() : 0;
			result.add(wo);
		}
		return result;
	}

	/** Stores the order; pictures and a signature picture with id 0 are taken from their files. */
	@Implementation
	protected boolean saveWorkorder(Workorder workorder) {
		Workorder stored = getWorkorder(workorder.id);
		Workorder wo = Sima24Store.copy(workorder);
		wo.priority = workorder.priority;
		wo.pictures = Sima24Store.ingest(wo.pictures);
		if (wo.signature != null && wo.signature.picture != null) {
			if (wo.signature.picture.id == 0)
				wo.signature.picture = Sima24Store.ingest(wo.signature.picture);
			else if (stored != null && stored.signature != null)
				wo.signature.picture = stored.signature.picture;
		}
		Seeder.putWorkorder(wo, true);
		return true;
	}

	@Implementation
	protected boolean deleteWorkorder(Workorder workorder) {
		return Sima24Store.delete(Workorder.TYPEID, workorder.id);
	}

	/** (order, work routine id): a new order with a new id > 0, with the routine's items. */
	@Implementation
	protected int createWorkorder(Workorder workorder, int purchaseorderid) {
		Workorder wo = Sima24Store.copy(workorder);
		wo.priority = workorder.priority;
		wo.id = Sima24Store.nextId();
		wo.pictures = Sima24Store.ingest(wo.pictures != null ? wo.pictures : new ArrayList<Picture>());
		if (wo.items == null)
			wo.items = new ArrayList<>();
		if (wo.features == null)
			wo.features = new ArrayList<>();
		if (wo.timelog == null)
			wo.timelog = new ArrayList<>();
		if (purchaseorderid != 0) {
			wo.workroutineId = purchaseorderid;
			wo.items.addAll(Seeder.routineItems(purchaseorderid));
		}
		if (wo.signature != null && wo.signature.picture != null)
			wo.signature.picture = Sima24Store.ingest(wo.signature.picture);
		wo.createdDate = Sima24Store.dateTime(Sima24Store.utc());
		wo.createdBy = Sima24Store.userName();
		Seeder.putWorkorder(wo, true);
		return wo.id;
	}

	@Implementation
	protected Workroutine[] getWorkroutines() {
		List<Workroutine> routines = Sima24Store.all(Workroutine.TYPEID);
		return routines.toArray(new Workroutine[routines.size()]);
	}

	/** (filter text or null, offset, limit): a page of the routines whose description holds the text. */
	@Implementation
	protected Workroutine[] getAdditionalWorkroutines(String workorderids, int startDate, int endDate) {
		List<Workroutine> page = new ArrayList<>();
		int index = 0;
		for (Workroutine r : Sima24Store.<Workroutine>all(Workroutine.TYPEID)) {
			if (workorderids != null && !r.description.toLowerCase(Locale.ROOT).contains(workorderids.toLowerCase(Locale.ROOT)))
				continue;
			if (index >= startDate && (endDate <= 0 || page.size() < endDate))
				page.add(r);
			index++;
		}
		return page.toArray(new Workroutine[page.size()]);
	}

	/** A copy of the order with the routine's items appended. */
	@Implementation
	protected Workorder addAdditionalWorkroutine(Workorder mainworkroutine, int workroutineid) {
		Workorder wo = Sima24Store.copy(mainworkroutine);
		wo.priority = mainworkroutine.priority;
		if (wo.items == null)
			wo.items = new ArrayList<>();
		if (workroutineid != 0)
			wo.items.addAll(Seeder.routineItems(workroutineid));
		return wo;
	}

	@Implementation
	protected Customer[] getCustomers(FeatureQuery query) {
		List<Parcelable> rows = Sima24Store.query(query, Customer.TYPEID);
		return rows.toArray(new Customer[rows.size()]);
	}

	@Implementation
	protected Project[] getProjects(Customer customer) {
		List<Project> projects = Seeder.projects(customer.id);
		return projects.toArray(new Project[projects.size()]);
	}

	private static List<Workorder> orders(int[] statuses, long from, long to) {
		int user = userId();
		List<Workorder> result = new ArrayList<>();
		for (Workorder wo : workorders("1")) {
			boolean status = false;
			for (int s : statuses)
				status |= wo.status != null && wo.status.id == s;
			if (status && wo.assignedTo == user && (from == 0 || wo.earliestStartDate >= from)
					&& (to == 0 || wo.earliestStartDate < to))
				result.add(wo);
		}
		return result;
	}

	private static void sort(List<Workorder> orders, final Sima24Manager.sortorder_t order) {
		if (order == null || order == Sima24Manager.sortorder_t.NONE)
			return;
		Collections.sort(orders, new Comparator<Workorder>() {
			public int compare(Workorder a, Workorder b) {
				switch (order) {
					case CUSTOMERNAME:
						return text(a.customer != null ? a.customer.name : null).compareTo(text(b.customer != null ? b.customer.name : null));
					case DESCRIPTION:
						return text(a.description).compareTo(text(b.description));
					case WORK_DESCRIPTION:
						return text(a.workdescription).compareTo(text(b.workdescription));
					case PRIORITY:
						return Integer.compare(a.priority, b.priority);
					default:
						return Long.compare(a.earliestStartDate, b.earliestStartDate);
				}
			}
		});
	}

	private static String text(String s) {
		return s != null ? s.toLowerCase(Locale.ROOT) : "";
	}

	static int userId() {
		return Sima24Store.userId();
	}

	// --- trackings

	/** The trackings, newest first. */
	@Implementation
	protected ArrayList<TrackingFeature> getTrackings() {
		ArrayList<TrackingFeature> trackings = new ArrayList<>(Sima24Store.<TrackingFeature>all(TrackingFeature.TYPEID));
		Collections.sort(trackings, new Comparator<TrackingFeature>() {
			public int compare(TrackingFeature a, TrackingFeature b) {
				return Long.compare(b.getStartDatetime(), a.getStartDatetime());
			}
		});
		return trackings;
	}

	/** A new stored tracking, started now. */
	@Implementation
	protected TrackingFeature startTracking() {
		Calendar now = Sima24Store.utc();
		TrackingFeature tracking = ShadowTrackingFeature.create(Sima24Store.nextLocalId(), Sima24Store.date(now),
				Sima24Store.dateTime(now));
		ShadowTrackingFeature.put(tracking);
		return Sima24Store.copy(tracking);
	}

	// --- map

	/**
	 * Items of the requests (positions of registrations, traffic signs, work orders) with the
	 * requested attribute values and, for registrations, their deviations; with zoom > 0 those in
	 * one grid cell of tileSize pixels at that zoom become one cluster (id 0, count > 1).
	 */
	@Implementation
	protected Sima24Manager.MapItem[] getMapItems(FeatureQuery featureQuery, int zoom, int tileSize,
			List<DeviationConfig> deviationConfigs) {
		List<Sima24Manager.MapItem> items = new ArrayList<>();
		for (FeatureRequest r : featureQuery.featurerequests) {
			for (Parcelable p : Sima24Store.query(featureQuery, r, false)) {
				Feature feature = (Feature) p;
				GpsPosition position = feature.getPosition();
				if (position == null && r.id == 0)
					continue;
				Sima24Manager.MapItem item = new Sima24Manager.MapItem();
				item.id = feature.id;
				item.latitude = position != null ? position.latitude : 0;
				item.longitude = position != null ? position.longitude : 0;
				item.count = 1;
				item.attributes = new SparseArray<>();
				for (int attributeType : r.attributeTypes) {
					List<Object[]> rows = Sima24Store.select("SELECT f.at" + attributeType + " FROM features f WHERE f.id=?",
							String.valueOf(feature.id));
					if (!rows.isEmpty() && rows.get(0)[0] != null)
						item.attributes.put(attributeType, rows.get(0)[0].toString());
				}
				item.deviations = r.typeId == Feature2Struct.TYPEID ? deviations(feature.id, deviationConfigs)
						: new Sima24Manager.Deviation[0];
				items.add(item);
			}
		}
		if (zoom > 0 && tileSize > 0)
			items = cluster(items, zoom, tileSize);
		return items.toArray(new Sima24Manager.MapItem[items.size()]);
	}

	private static Sima24Manager.Deviation[] deviations(int featureId, List<DeviationConfig> configs) {
		List<Sima24Manager.Deviation> result = new ArrayList<>();
		for (int k = 0; configs != null && k < configs.size(); k++) {
			DeviationConfig c = configs.get(k);
			List<Object[]> rows = Sima24Store.select("SELECT f.id, f.at" + c.status_field + ", f.at" + c.priority_field
					+ " FROM features f WHERE f.typeid=2 AND f.at51=CAST(? AS INTEGER) AND f.at" + c.parent_field
					+ "=CAST(? AS INTEGER) AND (f.enddate IS NULL OR f.enddate=0 OR f.enddate>?) ORDER BY f.id",
					String.valueOf(c.configId), String.valueOf(featureId), String.valueOf(Sima24Store.today()));
			for (Object[] row : rows) {
				Sima24Manager.Deviation d = new Sima24Manager.Deviation();
				d.id = ((Long) row[0]).intValue();
				d.status = row[1] instanceof Long ? ((Long) row[1]).intValue() : 0;
				d.priority = row[2] instanceof Long ? ((Long) row[2]).intValue() : 0;
				d.position = k;
				result.add(d);
			}
		}
		return result.toArray(new Sima24Manager.Deviation[result.size()]);
	}

	/** Web Mercator pixels at that zoom, grouped in cells of tileSize pixels. */
	private static List<Sima24Manager.MapItem> cluster(List<Sima24Manager.MapItem> items, int zoom, int tileSize) {
		Map<String, List<Sima24Manager.MapItem>> cells = new LinkedHashMap<>();
		double world = 256 * Math.pow(2, zoom);
		for (Sima24Manager.MapItem item : items) {
			double x = (item.longitude + 180) / 360 * world;
			double sin = Math.sin(Math.toRadians(item.latitude));
			double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
			String cell = (long) Math.floor(x / tileSize) + ":" + (long) Math.floor(y / tileSize);
			if (!cells.containsKey(cell))
				cells.put(cell, new ArrayList<Sima24Manager.MapItem>());
			cells.get(cell).add(item);
		}
		List<Sima24Manager.MapItem> result = new ArrayList<>();
		for (List<Sima24Manager.MapItem> cell : cells.values()) {
			if (cell.size() == 1) {
				result.add(cell.get(0));
				continue;
			}
			Sima24Manager.MapItem cluster = new Sima24Manager.MapItem();
			cluster.count = cell.size();
			cluster.attributes = new SparseArray<>();
			List<Sima24Manager.Deviation> deviations = new ArrayList<>();
			for (Sima24Manager.MapItem item : cell) {
				cluster.latitude += item.latitude / cell.size();
				cluster.longitude += item.longitude / cell.size();
				Collections.addAll(deviations, item.deviations);
			}
			cluster.deviations = deviations.toArray(new Sima24Manager.Deviation[deviations.size()]);
			result.add(cluster);
		}
		return result;
	}
}
