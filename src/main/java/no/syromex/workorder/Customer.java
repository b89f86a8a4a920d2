/*
 * Holds a customer's contact and address strings on top of Feature and carries them through a
 * Parcel. writeToParcel and readFromParcel must handle the fields in the same order, each after
 * the Feature part. CREATOR rebuilds instances through the private constructor.
 */
package no.syromex.workorder;

import android.os.Parcel;
import android.os.Parcelable;

import no.syromex.core.Feature;

public class Customer extends Feature implements Parcelable
{
	/**
	 * Type id returned by getTypeId for this Feature subtype.
	 */
	public static final int TYPEID = 14;

	public String name;
	public String number;
	public String address1;
	public String address2;
	public String postalcode;
	public String town;
	public String organisationnumber;
	public String phonenumber;
	public String email;
	public String web;
	public String comment;

    public Customer()
    {
    }

	private Customer(Parcel parcel)
	{
		readFromParcel(parcel);
	}
	
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The Feature fields come first, matching the super call in readFromParcel; a new field
        // must be added at the same place in both methods.
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(number);
        dest.writeString(address1);
        dest.writeString(address2);
        dest.writeString(postalcode);
        dest.writeString(town);
        dest.writeString(organisationnumber);
        dest.writeString(phonenumber);
        dest.writeString(email);
        dest.writeString(web);
        dest.writeString(comment);
    }

    @Override
	public void readFromParcel(Parcel parcel)
	{
		super.readFromParcel(parcel);
		name = parcel.readString();
		number = parcel.readString();
		address1 = parcel.readString();
		address2 = parcel.readString();
		postalcode = parcel.readString();
		town = parcel.readString();
		organisationnumber = parcel.readString();
		phonenumber = parcel.readString();
		email = parcel.readString();
		web = parcel.readString();
		comment = parcel.readString();
	}
	
	public static final Parcelable.Creator<Customer> CREATOR = new Parcelable.Creator<Customer>()
	{
		public Customer createFromParcel(Parcel in)
		{
			return new Customer(in);
		}

		public Customer[] newArray(int size)
		{
			return new Customer[size];
		}
	};
    
	public int describeContents()
	{
		// Returning 0 declares that the parcelled content holds no file descriptors.
		return 0;
	}

	@Override
	public int getTypeId()
	{
		return TYPEID;
	}
}
