/*
 * Keeps a set of MapMarker wrappers in step with the Google Map markers drawn for them, and
 * indexes each wrapper under its drawn marker's string id so a callback that receives a Marker can
 * find its wrapper. updateMapViewMarker compares a wanted set with the drawn set, then draws new
 * wrappers and erases dropped ones. makersToAdd, makersToRemove, addMarkers and removeMarkers
 * split that same work so a caller can create or erase the Marker objects itself and only register
 * the change here. A separate selection set is kept beside these, and remove and clear leave it
 * untouched.
 */
package no.syromex.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.syromex.registration.MapMarker;

public class MarkerManager {

    /**
     * Wrappers currently registered; each one must also appear in markerindex_ under its Marker's
     * id, or getMapMarker cannot find it.
     */
    private Set<MapMarker> markers_;
    private Set<MapMarker> selectedMarkers_;
    private Map<String, MapMarker> markerindex_;
    private GoogleMap map_;

    public MarkerManager(GoogleMap map){
        markerindex_ = new HashMap<String, MapMarker>();
        markers_ = new HashSet<MapMarker>();
        selectedMarkers_ = new HashSet<MapMarker>();
        this.map_ = map;
    }

    public void addSelectedMarker(Marker marker) {
        // A null marker, a marker missing from the index or a wrapper with id 0 is silently
        // ignored, so only registered wrappers with a nonzero id become selected.
        MapMarker m = (marker == null) ?  null : getMapMarker(marker);
        if (m != null && m.getId() != 0)
            selectedMarkers_.add(m);
    }

    public void removeSelectedMarker(Marker marker) {
        MapMarker m = (marker == null) ?  null : getMapMarker(marker);
        if (m != null && m.getId() != 0)
            selectedMarkers_.remove(m);
    }

    public List<MapMarker> getSelectedMarkers() {
        // Returns a copy, so callers can iterate over it while the selection changes.
        return new ArrayList<MapMarker>(selectedMarkers_);
    }

    public boolean isSelectedMarker(MapMarker mapMarker) {
        return selectedMarkers_.contains(mapMarker);
    }

    public void clearSelectedMarkers() {
        selectedMarkers_.clear();
    }


    public MapMarker getMapMarker(Marker marker){
        // Gives null for a marker that was never registered or has since been removed.
        return markerindex_.get(marker.getId());
    }

    protected void updateMapViewMarker(Set<MapMarker> collection) {
        // Without a map, nothing is drawn or removed and the sets stay as they were.
        if (map_ != null) {
            // The sets are compared with MapMarker equality, e.g. drawn {A,B} and wanted {B,C}
            // give toAdd {C} and toRemove {A}, while B's marker is left as it is.
            Set<MapMarker> toKeep = new HashSet<>(markers_);
            toKeep.retainAll(collection);

            Set<MapMarker> toAdd = new HashSet<>(collection);
            toAdd.removeAll(toKeep);

            Set<MapMarker> toRemove = new HashSet<>(markers_);
            toRemove.removeAll(collection);

            for (MapMarker mapMarker : toAdd) {
                Marker marker = map_.addMarker(mapMarker.getMakeroptions());
                mapMarker.setMarker(marker);
                markers_.add(mapMarker);
                markerindex_.put(marker.getId(), mapMarker);
            }
            for (MapMarker mapMarker : toRemove) {
                Marker marker = mapMarker.getMarker();
                markerindex_.remove(marker.getId());
                markers_.remove(mapMarker);
                marker.remove();
            }
        }
    }

    public Marker addMarker(MapMarker mapMarker) {
        Marker marker = map_.addMarker(mapMarker.getMakeroptions());
        // Unlike markers drawn by updateMapViewMarker, markers added here can be dragged.
        marker.setDraggable(true);
        mapMarker.setMarker(marker);
        markers_.add(mapMarker);
        markerindex_.put(marker.getId(), mapMarker);
        return marker;
    }

    public boolean remove(Marker marker) {
        MapMarker markertoremove =  markerindex_.get(marker.getId());
        if (markertoremove != null) {
            markers_.remove(markertoremove);
            markerindex_.remove(marker.getId());
            markertoremove.getMarker().remove();
            return true;
        }
        return false;
    }

    public void clear() {
        // The selection set is not cleared here, so selected wrappers can outlive their markers.
        for(MapMarker mapMarker : markers_) {
            Marker marker = mapMarker.getMarker();
            marker.remove();
        }
        markers_.clear();
        markerindex_.clear();
    }

    public Set<MapMarker> makersToAdd(Set<MapMarker> collection) {
        Set<MapMarker> toKeep = new HashSet<>(markers_);
        toKeep.retainAll(collection);
        Set<MapMarker> toAdd = new HashSet<>(collection);
        toAdd.removeAll(toKeep);
        return toAdd;
    }

    /**
     * Each wrapper must already carry its Marker, or getId throws; nothing is drawn here, only
     * registered.
     */
    public void addMarkers(Set<MapMarker> toAdd) {
        for (MapMarker m : toAdd) {
            Marker marker = m.getMarker();
            markers_.add(m);
            markerindex_.put(marker.getId(), m);
        }
    }

    public Set<MapMarker> makersToRemove(Set<MapMarker> collection) {
        Set<MapMarker> toRemove = new HashSet<>(markers_);
        toRemove.removeAll(collection);
        return toRemove;
    }

    /**
     * Only the bookkeeping is dropped; the caller must still remove each Marker from the map.
     */
    public void removeMarkers(Set<MapMarker> toRemove) {
        for (MapMarker m : toRemove) {
            Marker marker = m.getMarker();
            markers_.remove(m);
            markerindex_.remove(marker.getId());
        }
    }

}
