/*
 * Holds one attribute type's id, list id, legend and attribute type so it can travel in Bundles
 * and Intents as a Parcelable. writeToParcel and readFromParcel handle the fields in the same
 * order, which must stay matched for unparcelling to work, and CREATOR rebuilds instances through
 * the private Parcel constructor.
 */
package no.syromex;

import android.os.Parcel;
import android.os.Parcelable;

import no.syromex.feature2.RegistrationAttribute;

public class AttributeTypeConfiguration implements Parcelable {

	public int attributeTypeId;
	public int listid;
	public String legend;
	public RegistrationAttribute.attributetype_t attributetype;

	public AttributeTypeConfiguration() {
	}
	
    private AttributeTypeConfiguration(Parcel in) {
    	readFromParcel(in);
    }
	
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags){
    	dest.writeInt(attributeTypeId);
    	dest.writeInt(listid);
    	dest.writeString(legend);
    	// The enum goes through Java serialization, so readFromParcel casts it back to its type.
    	dest.writeSerializable(attributetype);
    }

    public static final Parcelable.Creator<AttributeTypeConfiguration> CREATOR = new Parcelable.Creator<AttributeTypeConfiguration>() {
        public AttributeTypeConfiguration createFromParcel(Parcel in) {
            return new AttributeTypeConfiguration(in);
        }

        public AttributeTypeConfiguration[] newArray(int size) {
            return new AttributeTypeConfiguration[size];
        }
    };
    
    public void readFromParcel(Parcel in) {
    	attributeTypeId = in.readInt();
    	listid = in.readInt();
    	legend = in.readString();
    	attributetype = (RegistrationAttribute.attributetype_t)in.readSerializable();
	}	
	
}
