/*
 * A plain holder for one road reference position that implements Parcelable, so it can travel in
 * Bundles and Intents. writeToParcel and the private constructor must handle the fields in the
 * same order and with the same types.
 */
package no.syromex.roadref;

import android.os.Parcel;
import android.os.Parcelable;

public class RoadRef implements Parcelable {
  public char roadtype;
  public char roadstatus;
  public int roadno;
  public int mainsection;
  public int frommeter;
  public int tometer;
  public int municipalityno;
  public int height;
  public int distance;
  public String streetname;
  public String county;
  public String municipality;

  public RoadRef() {

  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The char fields are widened to long here and narrowed back to char on reading; a Parcel has
    // no field names, so only the order matches values up.
    out.writeLong(roadtype);
    out.writeLong(roadstatus);
    out.writeInt(roadno);
    out.writeInt(mainsection);
    out.writeInt(frommeter);
    out.writeInt(tometer);
    out.writeInt(municipalityno);
    out.writeInt(height);
    out.writeInt(distance);
    out.writeString(streetname);
    out.writeString(county);
    out.writeString(municipality);
  }

  public static final Parcelable.Creator<RoadRef> CREATOR = new Parcelable.Creator<RoadRef>() {
    @Override
    public RoadRef createFromParcel(Parcel source) {
      return new RoadRef(source);
    }

    @Override
    public RoadRef[] newArray(int size) {
      return new RoadRef[size];
    }
  };

  /**
   * Used only by CREATOR; it reads the values in exactly the order writeToParcel wrote them.
   */
  private RoadRef(Parcel source) {
    roadtype = (char) source.readLong();
    roadstatus = (char) source.readLong();
    roadno = source.readInt();
    mainsection = source.readInt();
    frommeter = source.readInt();
    tometer = source.readInt();
    municipalityno = source.readInt();
    height = source.readInt();
    distance = source.readInt();
    streetname = source.readString();
    county = source.readString();
    municipality = source.readString();
  }
}
