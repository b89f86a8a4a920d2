/*
 * Holds one enumeration entry as an integer id plus a full text and a short text, and passes it
 * between Android components as a Parcelable.
 */
package no.syromex;

import android.os.Parcel;

public class EnumValue implements android.os.Parcelable
{
    public int id;
    public String value;
    public String shortvalue;


    public int describeContents(){return 0;}

    public void writeToParcel( Parcel pc, int flags )
    {
        pc.writeInt ( id );
        pc.writeString ( value );
        pc.writeString (shortvalue);
    }

    public static final Creator<EnumValue> CREATOR = new Creator<EnumValue>()
    {
        public EnumValue createFromParcel ( Parcel pc )
        {
            return new EnumValue ( pc );
        }
        public EnumValue[] newArray ( int size )
        {
            return new EnumValue[size];
        }
    };

    private EnumValue ( Parcel pc )
    {
        readFromParcel ( pc );
    }
    public EnumValue(){}

    /**
     * The read order of int, string, string must match writeToParcel exactly. Unlike Databaseinfo,
     * this method is public.
     */
    public void readFromParcel ( Parcel pc )
    {
        id = pc.readInt();
        value = pc.readString();
        shortvalue = pc.readString();
    }
}
