/*
 * Plain data holder with public fields, passed between the two activities as a Parcelable. Its
 * times are millisecond values where 0 means not yet set.
 */
package no.syromex.workorder;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holding one part of timelog (from-to-comment)
 *
 */
public class TimelogItem
	implements Parcelable
{
	public int userid;
	public long starttime;
	public long endtime;
	public String comment;

	public static final Parcelable.Creator<TimelogItem> CREATOR =
		new Parcelable.Creator<TimelogItem>() {
		@Override
		public TimelogItem createFromParcel(Parcel in) {
			return new TimelogItem(in);
		}

		@Override
		public TimelogItem[] newArray(int size) {
			return new TimelogItem[size];
		}
	};

	public TimelogItem() {
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them. Changing one order without
	 * the other corrupts every field that follows.
	 */
	protected TimelogItem (Parcel in)
	{
		userid = in.readInt();
		starttime = in.readLong();
		endtime = in.readLong();
		comment = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(userid);
		dest.writeLong(starttime);
		dest.writeLong(endtime);
		dest.writeString(comment);
	}
}
