/*
 * Receives marker icon refreshes and new item or cluster arrays from ClusterManager for drawing.
 */
package no.syromex.map;

import no.syromex.Sima24Manager.MapItem;
import no.syromex.registration.MapMarker;

public interface ClusterRenderer {
	public void updateMarkerIcon(MapMarker marker);
	public void onItemsChanged(MapItem[] items);
	public void onClustersChanged(MapItem[] clusters);
}
