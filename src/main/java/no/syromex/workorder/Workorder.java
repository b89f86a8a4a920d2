/*
 * Holds one work order as a Feature that can be passed between Android components as a Parcelable.
 * writeToParcel writes the superclass fields and then its own fields in a fixed order, and
 * readFromParcel reads them back in exactly that order. CREATOR rebuilds an instance through the
 * private constructor. A field added to one method must be added at the same position in the
 * other, or every later value is read into the wrong field. getPosition reports the start
 * position.
 */
package no.syromex.workorder;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import no.syromex.EnumValue;
import no.syromex.Feature2Struct;
import no.syromex.Picture;
import no.syromex.core.Feature;
import no.syromex.core.Signature;
import no.syromex.gps.GpsPosition;
import no.syromex.roadref.RoadRef;

public class Workorder extends Feature implements Parcelable
{
	/**
	 * Returned by getTypeId to tell work orders apart from other Feature types.
	 */
	public final static int TYPEID = 19;

	public long reportedDate;
	public String reportedBy;
	public EnumValue status;
	public long statusDate;
	public int workroutineId;
	public int assignedTo;
	public String note;
	public String workdescription;
	public String comment;
	public GpsPosition startPosition;
	public RoadRef startRoadRef;
	public GpsPosition endPosition;
	public RoadRef endRoadRef;
	public long earliestStartDate;
	public long latestEndDate;
	public long actualStartDate;
	public long actualEndDate;
	public int priority;

	public Customer customer;
	public Signature signature;
	public Project project;
	public String changedBy;
	public long changedDate;
	public String createdBy;
	public long createdDate;

	public List<Picture> pictures;
	public List<WorkorderItem> items;
	public List<Feature2Struct> features;
	public List<TimelogItem> timelog;

	@Override
	public int getTypeId()
	{
		return TYPEID;
	}
	
	public Workorder()
	{
	}

	/**
	 * Used by CREATOR; it fills the fields by reading the parcel.
	 */
	private Workorder(Parcel in)
	{
		readFromParcel(in);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The superclass part comes first, matching the read in readFromParcel.
		super.writeToParcel(out, flags);
		out.writeString(comment);
		out.writeString(workdescription);
		out.writeString(changedBy);
		out.writeLong(changedDate);
		out.writeString(createdBy);
		out.writeLong(createdDate);
		out.writeLong(earliestStartDate);
		out.writeLong(latestEndDate);
		out.writeLong(actualStartDate);
		out.writeLong(actualEndDate);
		out.writeString(reportedBy);
		out.writeLong(reportedDate);
		// writeParcelable records the object's class, so a null status or customer is read back as
		// null.
		out.writeParcelable(status, flags);
		out.writeLong(statusDate);
		out.writeInt(workroutineId);
		out.writeInt(assignedTo);
		out.writeInt(priority);
		out.writeString(note);
		out.writeParcelable(customer, flags);
		out.writeParcelable(project, flags);
		out.writeParcelable(startPosition, flags);
		out.writeParcelable(startRoadRef, flags);
		out.writeParcelable(endPosition, flags);
		out.writeParcelable(endRoadRef, flags);
		out.writeParcelable(signature, flags);
		// A null list is written as a marker and comes back from createTypedArrayList as null, not
		// empty.
		out.writeTypedList(pictures);
		out.writeTypedList(items);
		out.writeTypedList(features);
		out.writeTypedList(timelog);
	}

	@Override
	public void readFromParcel(Parcel in)
	{
		super.readFromParcel(in);
		comment = in.readString();
		workdescription = in.readString();
		changedBy = in.readString();
		changedDate = in.readLong();
		createdBy = in.readString();
		createdDate = in.readLong();
		earliestStartDate = in.readLong();
		latestEndDate = in.readLong();
		actualStartDate = in.readLong();
		actualEndDate = in.readLong();
		reportedBy = in.readString();
		reportedDate = in.readLong();
		// Each nested object is read with its own class's loader so that its Creator can be found.
		status = in.readParcelable(EnumValue.class.getClassLoader());
		statusDate = in.readLong();
		workroutineId = in.readInt();
		assignedTo = in.readInt();
		priority = in.readInt();
		note = in.readString();
		customer = in.readParcelable(Customer.class.getClassLoader());
		project = in.readParcelable(Project.class.getClassLoader());
		startPosition = in.readParcelable(GpsPosition.class.getClassLoader());
		startRoadRef = in.readParcelable(RoadRef.class.getClassLoader());
		endPosition = in.readParcelable(GpsPosition.class.getClassLoader());
		endRoadRef = in.readParcelable(RoadRef.class.getClassLoader());
		signature = in.readParcelable(Signature.class.getClassLoader());
		pictures = in.createTypedArrayList(Picture.CREATOR);
		items = in.createTypedArrayList(WorkorderItem.CREATOR);
		features = in.createTypedArrayList(Feature2Struct.CREATOR);
		timelog = in.createTypedArrayList(TimelogItem.CREATOR);
	}

	/**
	 * Needed by Parcelable so that intents and readParcelable can rebuild a Workorder.
	 */
	public static final Parcelable.Creator<Workorder> CREATOR = new Parcelable.Creator<Workorder>()
	{
		@Override
		public Workorder createFromParcel(Parcel in)
		{
			return new Workorder(in);
		}

		@Override
		public Workorder[] newArray(int size)
		{
			return new Workorder[size];
		}
	};

	@Override
	public GpsPosition getPosition()
	{
		// Gives the start position; endPosition is not used here, and the result is null when no
		// start was set.
		return startPosition;
	}

}
