/*
 * Java front end to the native library sima24api, which is loaded in the static initializer before
 * any native method can run. Most methods are native declarations for work orders, features,
 * registrations, pictures, traffic signs, tracking and map items. The Java code adds overloads
 * that fill in default arguments, a helper that formats converted coordinates, and timesheet
 * methods. The timesheet methods build a localhost service path, send it with an optional JSON
 * body through the native execute, and convert between JSON and Timesheet objects.
 */
package no.syromex;

import android.util.SparseArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.syromex.core.Feature;
import no.syromex.core.FeatureQuery;
import no.syromex.core.FeatureRequest;
import no.syromex.mmm.TrafficSign;
import no.syromex.registration.DeviationConfig;
import no.syromex.timesheet.Timesheet;
import no.syromex.tracking.TrackingFeature;
import no.syromex.workorder.Customer;
import no.syromex.workorder.Project;
import no.syromex.workorder.Workorder;
import no.syromex.workorder.Workroutine;

import org.json.JSONException;

public class Sima24Manager {


	/**
	 * Sort keys passed to the native getWorklist and getWorklistWithRegistrations.
	 */
	public static enum sortorder_t {
		NONE,STARTTIME,CUSTOMERNAME,DESCRIPTION,WORK_DESCRIPTION,PRIORITY
	}

	/**
	 * Plain holder whose fields are filled by native code; an array of these hangs off each
	 * MapItem.
	 */
	public static class Deviation {
		public int id;
		public int status;
		public int position;
		public int priority;
	}

    /**
     * Element type returned by the native getMapItems; every field is set on the native side.
     */
    public static class MapItem {
        public int id;
        public double latitude;
        public double longitude;
        public int count;
        public SparseArray<String> attributes;
        public Deviation[] deviations;
    }

	public Sima24Manager() {
	}

	/**
	 * Static, so it can be called without an instance, as Sima24Application does.
	 */
	public static native void trace(String message);

	/**
	 * getTimesheets calls this with type 1 and an empty body and parses the returned string as
	 * JSON; the save methods use type 2 with a JSON body.
	 */
	public native String execute(String url, int type,String objects);

	public native int getInboxSize(long from, long to);

	public native Workorder[] getInboxItems(long from, long to);

	public native int getWorklistSize(long fromDate, long toDate);

	public native Workorder[] getWorklist(long fromDate, long toDate, double latitude, double longitude,
                                           double distance, sortorder_t order);

	/**
	 * Passes zero latitude, longitude and distance; the native overload decides what those zeros
	 * mean.
	 */
	public Workorder[] getWorklist(long fromDate, long toDate, sortorder_t order) {
		return getWorklist(fromDate, toDate, 0.0, 0.0, 0.0, order);
	}

	public native Workorder[] getWorklistWithPositions(long fromDate, long toDate);

    public native Workorder[] getWorklistWithRegistrations(int typeId, int id, sortorder_t order);

    public native Workroutine[] getWorkroutines();

    public native Workorder[] getCompletedWorklist();

    public native Workorder getWorkorder(int workorderid);

    public native boolean saveWorkorder(Workorder workorder);

    public native boolean deleteWorkorder(Workorder workorder);

    public native int createWorkorder(Workorder workorder, int purchaseorderid);

    /**
     * Uses purchase order id 0.
     */
    public int createWorkorder(Workorder workorder) {
        return createWorkorder(workorder, 0);
    }

    public native Workroutine[] getAdditionalWorkroutines(String workorderids, int startDate, int endDate);

    public native Workorder addAdditionalWorkroutine(Workorder mainworkroutine, int workroutineid);

	public native Customer[] getCustomers(FeatureQuery query);

	public native Project[] getProjects(Customer customer);

	public native Feature2Struct getFeature2(int featureId);

	public native Feature[] getFeatures(FeatureQuery fq);

	/**
	 * Queries only today: start and end date are both the current date from DateTimeHelper, with a
	 * single FeatureRequest for the given type and id.
	 */
	public Feature[] getFeatures(int featureTypeId,int featureId) {
		long currentDate = DateTimeHelper.getDate(Calendar.getInstance());

		FeatureQuery fq = new FeatureQuery();

		FeatureRequest fr = new FeatureRequest();
		fr.typeId=featureTypeId;
		fr.id=featureId;

		fq.startDate=currentDate;
		fq.endDate=currentDate;
		fq.featurerequests = new ArrayList<FeatureRequest>();
		fq.featurerequests.add(fr);

		return getFeatures(fq);
	}

	public native int numFeatures(FeatureQuery fq);

	public native Picture savePicture(Picture picture);

	public native boolean deletePicture(Feature2Struct feature,Picture picture);

	public native Feature2Struct[] getRegistrations(FeatureQuery fq);

	public native int createRegistration(Registrationtype type);

	public native boolean saveFeature2(Feature2Struct feature,boolean fullUpload);

	/**
	 * fullUpload defaults to false.
	 */
	public boolean saveFeature2(Feature2Struct feature2) {
		return saveFeature2(feature2,false);
	}

	public native boolean deleteRegistration(Feature2Struct feature2);

	public native ProjectManager.NameValuePair[] getAttributes(int featureTypeId,int featureId);

	public native String getDescription(int featureTypeId,int featureId);

    public native String[] getDescriptions(int attributeTypeId,int attributeId,int languageId);

    public native EnumValue[] getEnumValues(int attributeId,int languageId);

	public native String exportBlob(int attributeId,int featureId,int featureTypeId,int languageId,String path);

    /**
     * Returns an empty string when conversion gives null or either axis string is null; otherwise
     * both strings are joined by " - ", northSouth first.
     */
    public static String formatPosition(CoordinatesystemConverter.coordinatesystems_t coordinateSystem, double coordinate1, double coordinate2) {
        String format="";
        CoordinatesystemConverter converter = new CoordinatesystemConverter();
        CoordinatesystemConverter.CoordinateStrings position = converter.convertCoordinates(coordinateSystem,coordinate1, coordinate2);

        if (position != null && (position.northSouth != null) && (position.eastWest != null))
            format=String.format(Locale.US,"%s - %s",position.northSouth,position.eastWest);

        return format;
    }

    public native double calculateDistance(double latitude1,double longitude1,double latitude2,double longitude2);

    public native String[] getUniqueValues(int attributeType,int attributeId,int attributeTypeSearch,int attributeIdSearch,int languageId);

    public native TrafficSign getTrafficSign(int trafficSignId);

    public native TrafficSign[] getTrafficSigns(FeatureQuery featureQuery);

    public native boolean saveTrafficSign(TrafficSign trafficSign);

    public native boolean deleteTrafficSign(TrafficSign trafficSign);

    public native Picture getPictureFromServer(int pictureId);

    public native ArrayList<TrackingFeature> getTrackings();

    public native TrackingFeature startTracking();

    public native MapItem[] getMapItems(FeatureQuery featureQuery, int zoom, int tileSize, List<DeviationConfig> deviationConfigs);

    public native String getPicturePath(String featureIds, Picture picture);

	/**
	 * First page with no date filter: limit 20, offset 0.
	 */
	public Timesheet[] getTimesheets() {
        return getTimesheets(null, 0, 20);
    }

    /**
     * A limit of -1 skips the paging parameters, so every timesheet for the date is requested.
     */
    public Timesheet[] getTimesheets(Date date) {
        return getTimesheets(date, -1, -1);
    }

    public Timesheet[] getTimesheets(Date date, int offset, int limit){
        // The date uses yyyy-MM-dd in the US locale. With limit 20 and offset 0 the path gets
        // "&limit=20&offset=0" appended. When limit is 0 or less, offset is ignored too.
        String servicepath = "http://localhost/features/?typeid=%d&order=-11";

        servicepath = String.format(Locale.US, servicepath, 23);

        if (date != null){
            // No time zone is set on the formatter, so the device's default zone decides which day
            // the date becomes.
            String dateFormat = String.format("yyyy-MM-dd");
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
            String datestring = sdf.format(date);
            servicepath = servicepath.concat(String.format("&date=%s", datestring));
        }

        if (limit > 0){
            servicepath = servicepath.concat(String.format(Locale.US, "&limit=%d&offset=%d", limit, offset));
        }

        String json = null;
        json = this.execute(servicepath, 1, "");

        Timesheet[] timesheets = null;
        try {
            // A JSONException is printed and reported through ErrorReporter, and the method then
            // returns null, so callers must handle null as well as an array.
            timesheets = Timesheet.fromJSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorReporter.makeErrorReport(e);
            timesheets = null;
        }

        return timesheets;
    }

    /**
     * The id fills the userid parameter; the items are serialized with Timesheet.Item.toJson, sent
     * with type 2, and the execute result is discarded.
     */
    public void saveTimesheetItems(long id, Timesheet.Item[] items) {
        String servicepath = "http://localhost/timesheetitems/?userid=%d";
        servicepath = String.format(Locale.US, servicepath, id);

        String json = Timesheet.Item.toJson(items);

        execute(servicepath, 2, json);
    }

    /**
     * A JSONException from serialization is caught and printed, and in that case no request is
     * sent.
     */
    public void saveTimesheet(long id, Timesheet timesheet) {
        try {
            String servicepath = "http://localhost/timesheets/?userid=%d";
            servicepath = String.format(Locale.US, servicepath, id);

            String json = null;
            json = Timesheet.toJson(timesheet);
            execute(servicepath, 2, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    static {
		// Runs when the class is first initialized, so the native methods above are bound before
		// any call reaches them.
		System.loadLibrary("sima24api");
	}

}
