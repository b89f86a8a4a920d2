/*
 * Holds the settings for linking child registrations to a parent: type and config ids, the
 * attribute id that stores the parent, button and confirmation texts, and four marker hues. It
 * implements Parcelable so it can travel in Intent extras and loader bundles, and writeToParcel
 * and readFromParcel must keep the same field order.
 */
package no.syromex.registration;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class ChildConfig implements Parcelable {

	public String name;
	public int featureTypeId;
	public int configId;
	public int parent_field;
	public String button_name;
	public String change_parent_message;
	/**
	 * The hues default to the Maps marker hues, so a config that sets no colours shows yellow
	 * children, a blue parent, red connected and green unconnected markers.
	 */
	public float color_child = BitmapDescriptorFactory.HUE_YELLOW;
	public float color_parent = BitmapDescriptorFactory.HUE_BLUE;
	public float color_connected = BitmapDescriptorFactory.HUE_RED;
	public float color_unconnected = BitmapDescriptorFactory.HUE_GREEN;

	public static final Parcelable.Creator<ChildConfig> CREATOR = new Parcelable.Creator<ChildConfig>() {
		public ChildConfig createFromParcel(Parcel in) {
			return new ChildConfig(in);
		}

		public ChildConfig[] newArray(int size) {
			return new ChildConfig[size];
		}
	};

	public ChildConfig() {

	}

	private ChildConfig(Parcel in) {
		this();
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeInt(featureTypeId);
		out.writeInt(configId);
		out.writeInt(parent_field);
		out.writeString(button_name);
		out.writeString(change_parent_message);
		out.writeFloat(color_child);
		out.writeFloat(color_parent);
		out.writeFloat(color_connected);
		out.writeFloat(color_unconnected);
	}

	/**
	 * Public, so an existing instance can be refilled; it reads exactly what writeToParcel wrote,
	 * in the same order.
	 */
	public void readFromParcel(Parcel in) {
		name = in.readString();
		featureTypeId = in.readInt();
		configId = in.readInt();
		parent_field = in.readInt();
		button_name = in.readString();
		change_parent_message = in.readString();
		color_child = in.readFloat();
		color_parent = in.readFloat();
		color_connected = in.readFloat();
		color_unconnected = in.readFloat();
	}
}
