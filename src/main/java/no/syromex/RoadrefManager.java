/*
 * Singleton front end to the native sima24api library for road references and road databases. The
 * static block loads the library and builds the only instance, whose constructor opens the
 * databases in Sima/Data under external storage. Most methods are native. The Java ones turn an
 * Android Location into a GpsPosition or a RoadRef and format a RoadRef as text.
 */
package no.syromex;

import android.location.Location;
import android.os.Environment;

import java.util.Calendar;
import java.util.Locale;

import no.syromex.gps.GpsPosition;
import no.syromex.roadref.RoadRef;

public class RoadrefManager
{
    private static String path_;
    private static RoadrefManager theInstance;

    /**
     * The library is loaded before the instance is built, because the constructor already calls
     * the native open.
     */
    static
    {
        System.loadLibrary("sima24api");
        theInstance = new RoadrefManager();
    }

    public static RoadrefManager getInstance()
    {
        return theInstance;
    }

    private RoadrefManager()
    {
        // path_ is static and set only when empty, so reloadDatabases reopens the same folder.
        if (path_ == null || path_.isEmpty())
        {
            path_ = Environment.getExternalStorageDirectory().getAbsolutePath();
            path_ = path_ + "/Sima/Data/";
        }

        open(path_);
    }

    /**
     * close comes first so that open starts from a closed state at the same path.
     */
    public void reloadDatabases()
    {
        close();
        open(path_);
    }

    private native boolean open(String path);

    public native String[] getAdjacentRoads();

    public native String getDatabase();

    public native void setDatabase(String db);

    public native String getDatabaseName();

    public native String getActiveDatabaseName();

    public native int getSearchDistance();

    public native void setSearchDistance(long distance);

    public native int getSearchDistanceEquipment();

    public native void setSearchDistanceEquipment(long distance);

    public native Databaseinfo[] getRemoteDatabases();

    public native boolean deleteDatabase(String name);

    public interface IProgressCallback
    {
        void progress(float f);
    }

    public native boolean downloadDatabase(String name, IProgressCallback callback);

    public native Databaseinfo[] getDatabases();

    public native GpsPosition findCoordinate(char roadtype,
                                             long roadno,
                                             long mainsection,
                                             long meterposition,
                                             long municipalityno);

    public native String getRoadFilter();

    public native void setRoadFilter(String filter);

    public native boolean hasRoadFilter();

    public native RoadRef getRoadref(double latitude, double longitude);

    public native String getMunicipality(long municipalityno);

    public native String getCounty(long municipalityno);

    public native String[] getEquipment(double latitude, double longitude);

    private native void close();

    public GpsPosition convertGpsPosition(Location location, int numsatellitesinfix)
    {
        GpsPosition gpspos = null;

        if (location != null)
        {
            gpspos = new GpsPosition();
            gpspos.latitude = location.getLatitude();
            gpspos.longitude = location.getLongitude();
            gpspos.altitude = location.getAltitude();

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(location.getTime());
            DateTimeHelper.convertToUTC(calendar);

            // Calendar months start at 0, hence the +1. The date is packed as year*10000 +
            // month*100 + day, and the time the same way, so 9:05:30 becomes 90530.
            gpspos.date = (calendar.get(Calendar.YEAR) * 10000) + ((calendar.get(Calendar.MONTH) + 1) * 100)
                    + calendar.get(Calendar.DAY_OF_MONTH);
            gpspos.time = (calendar.get(Calendar.HOUR_OF_DAY) * 10000)
                    + (calendar.get(Calendar.MINUTE) * 100) + (calendar.get(Calendar.SECOND));
            gpspos.direction = location.getBearing();
            // Location speed is in metres per second; multiplying by 3.6 gives km/h.
            gpspos.speed = location.getSpeed() * 3.6;
            gpspos.numSatellites = numsatellitesinfix;
        }

        return gpspos;
    }

    public RoadRef convertRoadRef(Location location)
    {
        RoadRef rr = null;
        if (location != null)
        {
            rr = new RoadRef();
            rr = getRoadref(location.getLatitude(), location.getLongitude());
        }

        return rr;
    }

    public static String formatRoadRefStreetname(RoadRef rr)
    {
        String result = formatRoadRef(rr);
        // The street name follows " - " only when formatRoadRef produced text; with no road
        // number, the street name stands alone.
        if (rr != null && rr.streetname != null && rr.streetname.length() > 0)
        {
            if (result.length() > 0)
                result = result + " - ";
            result = result + rr.streetname;
        }
        return result;
    }

    public static String formatRoadRef(RoadRef rr)
    {
        // A road number of 0 gives an empty string. Otherwise frommeter is shown in thousands with
        // three decimals, so 1234 prints as 1.234, and Locale.US fixes the decimal point.
        if (rr != null && rr.roadno != 0)
            return String.format(Locale.US, "%c%c%d %d/%.3f", rr.roadtype, rr.roadstatus,
                    rr.roadno, rr.mainsection, ((double) rr.frommeter / 1000));
        else
            return "";
    }
}
