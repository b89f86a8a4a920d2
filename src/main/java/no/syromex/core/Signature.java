package no.syromex.core;

import android.os.Parcel;
import android.os.Parcelable;

import no.syromex.Picture;

/**
 * A work order's signature: the picture of it, who signed and when (packed yyyyMMddHHmmss UTC;
 * 0 = not signed). The field order of writeToParcel and the parcel constructor must stay the same.
 */
public class Signature implements Parcelable {

  public Picture picture;
  public String signedBy;
  public long date;

  public Signature() {
  }

  private Signature(Parcel in) {
    picture = in.readParcelable(Picture.class.getClassLoader());
    signedBy = in.readString();
    date = in.readLong();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(picture, flags);
    dest.writeString(signedBy);
    dest.writeLong(date);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<Signature> CREATOR = new Parcelable.Creator<Signature>() {
    public Signature createFromParcel(Parcel in) {
      return new Signature(in);
    }

    public Signature[] newArray(int size) {
      return new Signature[size];
    }
  };
}
