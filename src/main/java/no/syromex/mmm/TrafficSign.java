/*
 * Holds one traffic sign record, carries it through Android Parcels, and fills a list row with its
 * display columns. writeToParcel and readFromParcel handle the superclass fields first and then
 * every field in one fixed order, so the two methods must always change together. CREATOR rebuilds
 * an instance through the private constructor, which delegates to readFromParcel.
 * QuickEditFragment depends on this round trip both for saved state and for its backup copies.
 */
package no.syromex.mmm;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.syromex.EnumValue;
import no.syromex.Picture;
import no.syromex.core.Feature;
import no.syromex.gps.GpsPosition;
import no.syromex.roadref.RoadRef;

public class TrafficSign extends Feature implements Parcelable {
  /**
   * Data object type ID for traffic signs 
   */
  public static final int TYPEID = 5;
  public int userid;
  public String comment;
  /**
   * Date packed as yyyymmdd. QuickEditFragment.changeCondition writes it in UTC.
   */
  public long date;
  /**
   * Time packed as hhmmss, for example 90503 for 9:05:03.
   */
  public long time;
  public EnumValue placing;
  public int polelength;
  public String signno;
  public EnumValue twosided;
  public int year;
  public EnumValue condition;
  public EnumValue reflexionclass;
  public EnumValue size;
  public double height;
  public double width; 
  public double area;
  public EnumValue status;
  public String orderno; 
  /**
   * May be null. An empty list does not survive a parcel round trip and comes back as null.
   */
  public List<Picture> pictures;
  public EnumValue profile;
  public GpsPosition gpsPosition;
  public RoadRef roadRef;

  public TrafficSign() {
  }

  private TrafficSign(Parcel in) {
    readFromParcel(in);
  }

  /**
   * Required implementation for Parcelable interface
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The superclass writes first, and readFromParcel reads in the same place, so every field
    // after it lines up with its read.
    super.writeToParcel(out, flags);
    out.writeInt(userid);
    out.writeString(comment);
    out.writeLong(date);
    out.writeLong(time);
    out.writeParcelable(placing, flags);
    out.writeInt(polelength);
    out.writeString(signno);
    out.writeParcelable(twosided, flags);
    out.writeInt(year);
    out.writeParcelable(condition, flags);
    out.writeParcelable(reflexionclass, flags);
    out.writeParcelable(size, flags);
    out.writeDouble(height);
    out.writeDouble(width);
    out.writeDouble(area);
    out.writeParcelable(status, flags);
    out.writeString(orderno);
    out.writeParcelable(profile, flags);
    out.writeParcelable(gpsPosition, flags);
    out.writeParcelable(roadRef, flags);
    // The pictures are written as a count followed by that many items. A null list is written as a
    // count of 0.
    int pictures = this.pictures == null ? 0 : this.pictures.size();
    out.writeInt(pictures);
    for (int i = 0; i < pictures; i++) {
      out.writeParcelable(this.pictures.get(i), flags);
    }
  }

  @Override
  public void readFromParcel(Parcel in) {
    // Must mirror writeToParcel field for field. One swapped or missing read shifts every later
    // value.
    super.readFromParcel(in);
    userid = in.readInt();
    comment = in.readString();
    date = in.readLong();
    time = in.readLong();
    placing = in.readParcelable(EnumValue.class.getClassLoader());
    polelength = in.readInt();
    signno = in.readString();
    twosided = in.readParcelable(EnumValue.class.getClassLoader());
    year = in.readInt();
    condition = in.readParcelable(EnumValue.class.getClassLoader());
    reflexionclass = in.readParcelable(EnumValue.class.getClassLoader());
    size = in.readParcelable(EnumValue.class.getClassLoader());
    height = in.readDouble();
    width = in.readDouble();
    area = in.readDouble();
    status = in.readParcelable(EnumValue.class.getClassLoader());
    orderno = in.readString();
    profile = in.readParcelable(EnumValue.class.getClassLoader());
    gpsPosition = in.readParcelable(GpsPosition.class.getClassLoader());
    roadRef = in.readParcelable(RoadRef.class.getClassLoader());
    int pictures = in.readInt();
    // For a count of 0 the list is left as it was, which for an instance from CREATOR is null.
    if (pictures > 0) {
      this.pictures = new ArrayList<Picture>();
      for (int i = 0; i < pictures; i++)
        this.pictures.add(in.<Picture>readParcelable(Picture.class.getClassLoader()));
    }
    
  }

  /**
   * Android calls this to rebuild signs from a Parcel, for example in getParcelable and in
   * QuickEditFragment.copy.
   */
  public static final Parcelable.Creator<TrafficSign> CREATOR
  = new Parcelable.Creator<TrafficSign>() {
    public TrafficSign createFromParcel(Parcel in) {
      return new TrafficSign(in);
    }

    public TrafficSign[] newArray(int size) {
      return new TrafficSign[size];
    }
  };

  @Override
  public void addListColumns(LinearLayout row, float fontsize) {
    TextView sign_view = new TextView(row.getContext());              
    sign_view.setLayoutParams(new LinearLayout.LayoutParams(
        0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 
        3f));              
    // The font size is taken in raw pixels, not scaled units.
    sign_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
    sign_view.setSingleLine();
    row.addView(sign_view);
    TextView placing_view = new TextView(row.getContext());              
    placing_view.setLayoutParams(new LinearLayout.LayoutParams(
        0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 
        3f));              
    placing_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
    placing_view.setSingleLine();
    row.addView(placing_view);
    TextView roadno_view = new TextView(row.getContext());              
    roadno_view.setLayoutParams(new LinearLayout.LayoutParams(
        0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 
        4f));              
    roadno_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
    roadno_view.setSingleLine();
    row.addView(roadno_view);
    TextView mainsection_view = new TextView(row.getContext());              
    mainsection_view.setLayoutParams(new LinearLayout.LayoutParams(
        0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 
        2f));              
    mainsection_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
    mainsection_view.setSingleLine();
    row.addView(mainsection_view);
    TextView meter_view = new TextView(row.getContext());              
    meter_view.setLayoutParams(new LinearLayout.LayoutParams(
        0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 
        3f));              
    meter_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
    meter_view.setSingleLine();
    row.addView(meter_view);

    sign_view.setText(signno);
    // A shortvalue of "-1" leaves the placing column blank.
    if (placing.shortvalue.compareTo("-1") != 0) {
      placing_view.setText(placing.shortvalue);
    }
    if (roadRef != null && roadRef.roadno != 0) {
      // Two characters and a number are joined, so 'A', 'B' and 12 give "AB12". A road number of 0
      // or a missing roadRef leaves the column blank.
      roadno_view.setText(String.format("%c%c%d", roadRef.roadtype, roadRef.roadstatus, roadRef.roadno));
    }
    // As with the road number, a zero value leaves the column blank rather than showing 0.
    if (roadRef != null && roadRef.mainsection != 0) {
      mainsection_view.setText(String.valueOf(roadRef.mainsection));
    }
    if (roadRef != null && roadRef.frommeter != 0) {
      meter_view.setText(String.valueOf(roadRef.frommeter));
    }
  }

  @Override
  public GpsPosition getPosition() {
    return gpsPosition;
  }

  @Override
  public int getTypeId() {
    return TYPEID;
  }

  @Override
  public int describeContents() {
    // Returns 0 because no special contents such as file descriptors are written.
    return 0;
  }
}
