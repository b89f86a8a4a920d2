package no.syromex.workorder;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A customer's project, as Sima24Manager.getProjects gives it. Travels inside a Workorder, so the
 * field order of writeToParcel and the parcel constructor must stay the same.
 */
public class Project implements Parcelable
{
	public int id;
	public String description;

	public Project()
	{
	}

	private Project(Parcel in)
	{
		id = in.readInt();
		description = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(id);
		dest.writeString(description);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Parcelable.Creator<Project> CREATOR = new Parcelable.Creator<Project>()
	{
		public Project createFromParcel(Parcel in)
		{
			return new Project(in);
		}

		public Project[] newArray(int size)
		{
			return new Project[size];
		}
	};
}
