/*
 * Holds the fields of one work order item and carries them through a Parcel. writeToParcel and
 * readFromParcel must handle the fields in exactly the same order and with the same types.
 * Booleans travel as a single byte, 1 or 0, and unit travels as a nested Parcelable.
 */
package no.syromex.workorder;

import android.os.Parcel;
import android.os.Parcelable;

import no.syromex.EnumValue;

public class WorkorderItem implements Parcelable {
	public String comment;
	public String description;
	public int workroutineid;
	public boolean hasPriceCalculation;
	public int listid;
	public int valuetype;
	public boolean isMandatory;
	public int usedtime;
	public boolean hasUsedtime;
	public int groupnum;
	public boolean hasGroupnum;

	public EnumValue unit;
	public String value;	
	public String itemNumber;

	public WorkorderItem() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(comment);
		out.writeString(description);
		// Written as a nested Parcelable so that it can be read back with EnumValue's class
		// loader.
		out.writeParcelable(unit, flags);
		out.writeInt(workroutineid);
		out.writeByte((byte) (hasPriceCalculation ? 1 : 0));
		out.writeString(value);
		out.writeInt(listid);
		out.writeInt(valuetype);
		out.writeByte((byte) (isMandatory ? 1 : 0));
		out.writeString(itemNumber);
		out.writeInt(usedtime);
		out.writeByte((byte) (hasUsedtime ? 1 : 0));
		out.writeInt(groupnum);
		out.writeByte((byte) (hasGroupnum ? 1 : 0));
	}

	private WorkorderItem(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Any field added to writeToParcel must be read here at the same position. Otherwise every
	 * later field is misread.
	 */
	private void readFromParcel(Parcel in) {
		comment = in.readString();
		description = in.readString();
		unit = in.readParcelable(EnumValue.class.getClassLoader());
		workroutineid = in.readInt();
		// Any nonzero byte counts as true, matching the 1 or 0 that writeToParcel writes.
		hasPriceCalculation = in.readByte() != 0;
		value = in.readString();
		listid = in.readInt();
		valuetype = in.readInt();
		isMandatory = in.readByte() != 0;
		itemNumber = in.readString();
		usedtime = in.readInt();
		hasUsedtime = in.readByte() != 0;
		groupnum = in.readInt();
		hasGroupnum = in.readByte() != 0;
	}

	/**
	 * Parcelable requires this public static field. Android uses it to rebuild items and arrays of
	 * items from a Parcel.
	 */
	public static final Parcelable.Creator<WorkorderItem> CREATOR = new Parcelable.Creator<WorkorderItem>() {
		@Override
		public WorkorderItem createFromParcel(Parcel source) {
			return new WorkorderItem(source);
		}

		@Override
		public WorkorderItem[] newArray(int size) {
			return new WorkorderItem[size];
		}
	};
}
