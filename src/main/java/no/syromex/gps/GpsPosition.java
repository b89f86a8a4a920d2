/*
 * Parcelable value holder for one GPS reading: date, time, position, altitude, direction, speed
 * and satellite count. A parcel carries no field names, so writeToParcel and the private Parcel
 * constructor must handle the fields in the same order and types. CREATOR is the entry point
 * Android uses to rebuild instances.
 */
package no.syromex.gps;

import android.os.Parcel;
import android.os.Parcelable;

public class GpsPosition implements Parcelable {
    public long date;
    public long time;
    public double latitude;
    public double longitude;
    public double altitude;
    public double direction;
    public double speed;
    public long numSatellites;

    public GpsPosition() { }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(date);
        out.writeLong(time);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeDouble(altitude);
        out.writeDouble(direction);
        out.writeDouble(speed);
        out.writeLong(numSatellites);
    }

    public static final Parcelable.Creator<GpsPosition> CREATOR = new Parcelable.Creator<GpsPosition>() {

        @Override
        public GpsPosition createFromParcel(Parcel source) {
            return new GpsPosition(source);
        }

        @Override
        public GpsPosition[] newArray(int size) {
            return new GpsPosition[size];
        }
    };

    /**
     * Reads back in exactly the order writeToParcel wrote: two longs, five doubles, then one long.
     */
    private GpsPosition(Parcel in)
    {
        date = in.readLong();
        time = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        direction = in.readDouble();
        speed = in.readDouble();
        numSatellites = in.readLong();
    }
}
