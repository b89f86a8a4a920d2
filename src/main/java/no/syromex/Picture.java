/*
 * Parcelable record of one attached picture: id, file date and time, size, file name and
 * description. writeToParcel and readFromParcel must handle the fields in the same order and with
 * the same types, since a Parcel carries no field names.
 */
package no.syromex;

import android.os.Parcel;
import android.os.Parcelable;

public class Picture implements Parcelable
{
  public int id;
  public long filedate;
  public long filetime;
  public int size;
  public String filename;
  public String description;

  public Picture()
  {
  }

  private Picture( Parcel in )
  {
    readFromParcel( in );
  }

  /**
   * Required by Parcelable; Android uses this static CREATOR to rebuild a Picture, and arrays of
   * them, from a Parcel.
   */
  public static final Parcelable.Creator<Picture> CREATOR = new Parcelable.Creator<Picture>()
  {
    public Picture createFromParcel( Parcel in )
    {
      return new Picture( in );
    }

    public Picture[] newArray( int size )
    {
      return new Picture[size];
    }
  };

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel( Parcel dest, int flags )
  {
    // Order: id, filedate, filetime, size, filename, description; a change here needs the same
    // change in readFromParcel.
    dest.writeInt( id );
    dest.writeLong( filedate );
    dest.writeLong( filetime );
    dest.writeInt( size );
    dest.writeString( filename );
    dest.writeString( description );
  }

  private void readFromParcel( Parcel in )
  {
    id = in.readInt();
    filedate = in.readLong();
    filetime = in.readLong();
    size = in.readInt();
    filename = in.readString();
    description = in.readString();
  }
}
