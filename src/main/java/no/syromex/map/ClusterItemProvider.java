package no.syromex.map;

import no.syromex.Registrationtype;
import no.syromex.Sima24Manager;

/**
 * Supplies the items shown on the map, queried by visible bounds or by id.
 */
public interface ClusterItemProvider {
	/*
	 * Get items in the specified boundary and zoom level
	 */
	public Sima24Manager.MapItem[] getClusters(double south, double north, double west, double east, float zoomLevel);

	public Sima24Manager.MapItem[] getItems(int[] ids);

	/**
	 * Set filter keys and values for specified Registrationtype
	 */
	public void setFilter(Registrationtype registrationtype, String filterKey, String filterValue);
}
