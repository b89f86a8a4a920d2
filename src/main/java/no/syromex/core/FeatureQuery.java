/*
 * Collects search parameters for features: the per-type requests, a time range, a center point
 * with search distance, an optional bounding box and read options.
 */
package no.syromex.core;

import java.util.List;

public class FeatureQuery {
  public List<FeatureRequest> featurerequests;
  
  public long startDate = 0, endDate = 0;
  
  public double latitude;
  public double longitude;
  public double searchDistance = 0.;

  protected boolean hasBoundingBox;
  protected double minLongitude;
  protected double minLatitude;
  protected double maxLongitude;
  protected double maxLatitude;

  public boolean selectAll = false;
  public boolean readLists = false, readBlobs = false;
  public boolean readOnlyUpdated;

  /**
   * Sets the flag together with the box; the protected box fields only count after this call.
   */
  public void setBoundingBox(double minLongitude, double minLatitude, double maxLongitude, double maxLatitude){
    hasBoundingBox = true;
    this.minLongitude = minLongitude;
    this.minLatitude = minLatitude;
    this.maxLongitude = maxLongitude;
    this.maxLatitude = maxLatitude;
  }
}
