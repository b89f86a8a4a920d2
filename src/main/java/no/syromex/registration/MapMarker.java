/*
 * Pairs a feature id, a count and arbitrary data with the marker options used to place it, and
 * later with the Marker itself once setMarker is called. setIcon and setPosistion do nothing and
 * return false until then.
 */
package no.syromex.registration;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapMarker {
	
	protected int featureId_;
	protected int count_;
	
	protected Marker marker_;
	protected MarkerOptions makeroptions_;
	
	protected Object data_;
	
	public MapMarker(int featureId, int count, MarkerOptions makeroptions, Object data) {
		featureId_ = featureId;
		count_ = count;
		makeroptions_ = makeroptions;
		data_ = data;
	}

	public int getId() {
		return featureId_;
	}

	public int getCount() {
		return count_;
	}
	
	public void setMarker(Marker marker){
		this.marker_ = marker;
	}
	
	public Marker getMarker(){
		return marker_;
	}

	public MarkerOptions getMakeroptions() {
		return makeroptions_;
	}	
	
	public Object getData(){
		return data_;
	}
	
	public boolean setIcon(BitmapDescriptor res){
		if (marker_ != null) {
			marker_.setIcon(res);
			return true;
		}

		return false;
	}

	/**
	 * Moves only the placed Marker; the options position stays at the original place, and so do
	 * hashCode and equals.
	 */
	public boolean setPosistion(double lat, double lon) {
		if (marker_ != null) {
			marker_.setPosition(new LatLng(lat, lon));
			return true;
		}

		return false;
	}
	
	public void setData(Object data) {
		data_ = data;
	} 
	
	/**
	 * Mixes latitude, longitude, featureId_ and count_ with multiplier 31, folding each double's
	 * 64 bits into 32 by XOR of its halves, so the result agrees with equals; both need
	 * makeroptions_ and its position to be non-null.
	 */
	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 32432;
		
		long temp = Double.doubleToLongBits(makeroptions_.getPosition().latitude);
		result = prime * result + (int) (temp ^ (temp >>> 32)); 

		temp = Double.doubleToLongBits(makeroptions_.getPosition().longitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		
		result = prime * result + featureId_;
		result = prime * result + count_;
		
		return result;
	}
	
	@Override
	public boolean equals(Object o){
		// Two markers are equal exactly when their options positions, featureIds and counts match.
		if (o != null && o instanceof MapMarker){
			MapMarker other = (MapMarker) o;
			LatLng a = makeroptions_.getPosition();
			LatLng b = other.makeroptions_.getPosition();
			return featureId_ == other.featureId_ && count_ == other.count_
					&& Double.doubleToLongBits(a.latitude) == Double.doubleToLongBits(b.latitude)
					&& Double.doubleToLongBits(a.longitude) == Double.doubleToLongBits(b.longitude);
		}
		
		return false;
	}
}
