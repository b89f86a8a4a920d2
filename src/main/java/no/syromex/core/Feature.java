/*
 * Base type for features, holding an id, start and end times, an incomplete flag and a
 * description. writeToParcel writes these in a fixed order that readFromParcel reads back;
 * subclasses supply getTypeId.
 */
package no.syromex.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.LinearLayout;

import no.syromex.gps.GpsPosition;

public abstract class Feature implements Parcelable {

  public int id = 0;
  public long startdate = 0;
  public long enddate = 0;
  public boolean isIncomplete = false;

  public String description;

  public GpsPosition getPosition(){
    return null;
  }

  public abstract int getTypeId();

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeLong(startdate);
    dest.writeLong(enddate);
    // The boolean travels as an int, 1 or 0.
    dest.writeInt(isIncomplete?1:0);
    dest.writeString(description);
  }

  public void readFromParcel(Parcel in) {
    id = in.readInt();
    startdate = in.readLong();
    enddate = in.readLong();
    isIncomplete = in.readInt()==1;
    description = in.readString();
  }
  public void addListColumns(LinearLayout layout,  float factor){
  }
}
