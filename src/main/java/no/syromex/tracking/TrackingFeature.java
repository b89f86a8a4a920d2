/*
 * A Feature subtype with type id 1 that holds a tracking's start and stop times, description and
 * comment. Setting the text, stopping the tracking and adding positions are native methods from
 * the library loaded in the static block; the only shown Java code that assigns the fields is
 * readFromParcel. It is Parcelable so that activities and services can pass it in intents:
 * writeToParcel writes the base Feature's data first and then its own four fields, and
 * readFromParcel reads them back in the same order.
 */
package no.syromex.tracking;

import android.os.Parcel;
import android.os.Parcelable;

import no.syromex.core.Feature;
import no.syromex.gps.GpsPosition;

public class TrackingFeature extends Feature implements Parcelable
{
    static
    {
        // Runs when the class is initialised, before any of its native methods can be called.
        System.loadLibrary("sima24api");
    }

    public static final int TYPEID = 1;

    /**
     * Formatted through DateTimeHelper by the editor and the list; both treat a stop time of 0 as
     * having no end.
     */
    protected long trackingStartDatetime;
    protected long trackingStopDatetime;
    protected String description;
    protected String comment;

    public native void setDescription(String description);

    public native void setComment(String comment);

    public native void stopTracking();

    public native boolean addPosition(GpsPosition position);

    public long getStartDatetime()
    {
        return this.trackingStartDatetime;
    }

    public long getStopDatetime()
    {
        return this.trackingStopDatetime;
    }

    public String getDescription()
    {
        return this.description;
    }

    public String getComment()
    {
        return this.comment;
    }

    public TrackingFeature()
    {
    }
    
    /**
     * Only CREATOR uses this constructor to rebuild an instance from a parcel.
     */
    private TrackingFeature(Parcel in)
    {
        readFromParcel(in);
    } /* Constructor */

    @Override
    public int describeContents()
    {
        // The parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        // The order must match readFromParcel exactly, because a Parcel stores values by position,
        // not by name.
        dest.writeLong(this.trackingStartDatetime);
        dest.writeLong(this.trackingStopDatetime);
        dest.writeString(this.description);
        dest.writeString(this.comment);
    }

    public static final Parcelable.Creator<TrackingFeature> CREATOR =
            new Parcelable.Creator<TrackingFeature>()
            {
                public TrackingFeature createFromParcel(Parcel in)
                {
                    return new TrackingFeature(in);
                } /* createFromParcel */

                public TrackingFeature[] newArray(int size)
                {
                    return new TrackingFeature[size];
                } /* newArray */
            };

    @Override
    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);

        // Read after the superclass, so the stream position lines up with what writeToParcel
        // wrote.
        this.trackingStartDatetime = in.readLong();
        this.trackingStopDatetime = in.readLong();
        this.description = in.readString();
        this.comment = in.readString();
    } /* readFromParcel */

    @Override
    public int getTypeId()
    {
        return TYPEID;
    } /* getTypeId */
}
/* =============================================================================================== */
