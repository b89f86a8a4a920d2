/*
 * Holds a work routine as a Feature with type id 17 plus a work description. It is parcelled by
 * letting Feature write or read its own fields first and then the description.
 */
package no.syromex.workorder;

import android.os.Parcel;
import android.os.Parcelable;

import no.syromex.core.Feature;

public class Workroutine extends Feature implements Parcelable {
    public static final int TYPEID = 17;

    public String workdescription;

    public Workroutine() {
    }

    @Override
    public int getTypeId() {
        return TYPEID;
    }


    /*
     * Parcelable implementation
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the Feature fields, so readFromParcel must read in this same order.
        dest.writeString(workdescription);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        workdescription = in.readString();
    }

    /**
     * Used only by CREATOR to rebuild an instance from a parcel.
     */
    private Workroutine(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<Workroutine> CREATOR = new Creator<Workroutine>() {
        @Override
        public Workroutine createFromParcel(Parcel source) {
            return new Workroutine(source);
        }

        @Override
        public Workroutine[] newArray(int size) {
            return new Workroutine[size];
        }
    };
}
