/*
 * One typed attribute of a registration that can be stored in a bundle or intent as a Parcelable.
 * The copy constructor makes a deep copy by writing to a Parcel and reading it back. writeToParcel
 * and readFromParcel must keep the same field order.
 */
package no.syromex.feature2;

import android.os.Parcel;
import android.os.Parcelable;

public class RegistrationAttribute implements Parcelable { 
    /**
     * Written by name through Java serialization in writeToParcel.
     */
    public enum attributetype_t {
    	UNKNOWN_T,
    	VALUELIST_INT_T, 
        VALUELIST_STRING_T,
        STRING_T,
        FEATURELIST_INT_T,
        FEATURELIST_STRING_T,
        INT_T,
        DOUBLE_T,
        DATE_T,
        TIME_T,
        DATETIME_T,
        TIMESTAMP_T,
        ADDRESS_T
    }
	
	public attributetype_t attributetype;
	public int attributeTypeId;
	public int listid;
	public String legend;
	public int value_int;
	public String value_string;
	
	public RegistrationAttribute() {}
	
	public RegistrationAttribute(RegistrationAttribute original) {
		Parcel parcel = Parcel.obtain();
		original.writeToParcel(parcel, 0);
		// Rewinds to the start so reading begins at the first written field.
		parcel.setDataPosition(0);
		readFromParcel(parcel);
		parcel.recycle();
	}	
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override	
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeSerializable(attributetype);		
		parcel.writeInt(attributeTypeId);
		parcel.writeInt(listid);
		parcel.writeString(legend);		
		parcel.writeInt(value_int);
		parcel.writeString(value_string);
	}
	
	private RegistrationAttribute(Parcel parcel) {
		readFromParcel(parcel);
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; any other order would put
	 * values in the wrong fields.
	 */
	public void readFromParcel(Parcel parcel) {
		attributetype = (attributetype_t) parcel.readSerializable();
		attributeTypeId = parcel.readInt();
		listid = parcel.readInt();
		legend = parcel.readString();
		value_int = parcel.readInt();
		value_string = parcel.readString();
	}	
	
	/**
	 * The Parcelable machinery needs this to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<RegistrationAttribute> CREATOR = new Parcelable.Creator<RegistrationAttribute>() {
		public RegistrationAttribute createFromParcel(Parcel parcel) {
			return new RegistrationAttribute(parcel);
		}
		
		public RegistrationAttribute[] newArray(int size) {
			return new RegistrationAttribute[size];
		}
	};	
}
