/*
 * Stand-in for the native methods of tracking.TrackingFeature in the maker's library sima24api
 * (not available): the natives run on parcelled copies and change the stored tracking of the same
 * id (Sima24Store); positions go to the store's positions table.
 */
package no.syromex.tracking;

import java.util.LinkedHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import no.syromex.Sima24Store;
import no.syromex.gps.GpsPosition;

@Implements(value = TrackingFeature.class, isInAndroidSdk = false)
public class ShadowTrackingFeature {
	@RealObject
	private TrackingFeature real_;

	@Implementation
	protected void setDescription(String description) {
		synchronized (Sima24Store.class) {
			TrackingFeature stored = stored();
			stored.description = description;
			put(stored);
		}
	}

	@Implementation
	protected void setComment(String comment) {
		synchronized (Sima24Store.class) {
			TrackingFeature stored = stored();
			stored.comment = comment;
			put(stored);
		}
	}

	/** Stop time = now. */
	@Implementation
	protected void stopTracking() {
		synchronized (Sima24Store.class) {
			TrackingFeature stored = stored();
			stored.trackingStopDatetime = Sima24Store.dateTime(Sima24Store.utc());
			put(stored);
		}
	}

	/** Keeps the position; the tracking counts as changed locally. */
	@Implementation
	protected boolean addPosition(GpsPosition position) {
		synchronized (Sima24Store.class) {
			Sima24Store.addPosition(real_.id, position.date * 1000000L + position.time, position.latitude, position.longitude,
					position.altitude, position.speed);
			put(stored());
		}
		return true;
	}

	private TrackingFeature stored() {
		return Sima24Store.get(TrackingFeature.TYPEID, real_.id);
	}

	/** A new tracking started at that packed date-time, not stopped, with empty texts. */
	public static TrackingFeature create(int id, long startdate, long startDatetime) {
		TrackingFeature tracking = new TrackingFeature();
		tracking.id = id;
		tracking.startdate = startdate;
		tracking.trackingStartDatetime = startDatetime;
		tracking.description = "";
		tracking.comment = "";
		return tracking;
	}

	public static void put(TrackingFeature tracking) {
		Sima24Store.put(tracking, tracking.description, null, new LinkedHashMap<String, Object>(), true);
	}
}
