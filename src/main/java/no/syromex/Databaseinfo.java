/*
 * Carries one database entry's name, file name, URL and its installed and available version
 * numbers, and lets it pass between Android components as a Parcelable. writeToParcel and
 * readFromParcel must handle the fields in the same order and with the same types, because a
 * Parcel is read back strictly in sequence.
 */
package no.syromex;

import android.os.Parcel;
import android.os.Parcelable;

public class Databaseinfo implements Parcelable
{
    public String name;
    public String filename;
    public String url;
    public long installedVersion;
    public long availableVersion;


    public int describeContents(){return 0;}

    public void writeToParcel( Parcel pc, int flags )
    {
        pc.writeString ( name );
        pc.writeString ( filename );
        pc.writeString ( url );
        pc.writeLong( installedVersion );
        pc.writeLong( availableVersion );
    }

    public static final Creator<Databaseinfo> CREATOR = new Creator<Databaseinfo>()
    {
        public Databaseinfo createFromParcel ( Parcel pc )
        {
            return new Databaseinfo ( pc );
        }
        public Databaseinfo[] newArray ( int size )
        {
            return new Databaseinfo[size];
        }
    };

    /**
     * Used only by CREATOR when unpacking a Parcel. Callers that build an entry by hand use the
     * public no-argument constructor.
     */
    private Databaseinfo ( Parcel pc )
    {
        readFromParcel ( pc );
    }
    public Databaseinfo(){}

    /**
     * Reads three strings and then two longs, mirroring writeToParcel. Adding a field means
     * inserting it at the same position in both methods.
     */
    private void readFromParcel ( Parcel pc )
    {
        name                    = pc.readString();
        filename                = pc.readString();
        url                     = pc.readString();
        installedVersion        = pc.readLong();
        availableVersion        = pc.readLong();
    }
}
