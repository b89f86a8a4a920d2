/*
 * Builds a feature query restricted to today's date, the chosen registration type and the filter
 * strings, and asks Sima24Manager for the map items that match. getClusters limits the query to a
 * bounding box and sends the zoom level and grid size for clustering, while getItems asks for
 * specific ids at zoom 0. Filter, type and deviation configs are stored by the setters and read by
 * every later query, so they must be set before querying. Lists and blobs are never requested.
 */
package no.syromex.map;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import no.syromex.Registrationtype;
import no.syromex.Sima24Manager;
import no.syromex.core.FeatureQuery;
import no.syromex.core.FeatureRequest;
import no.syromex.registration.DeviationConfig;

public class RegistrationClusterItemProvider implements ClusterItemProvider {

    /**
     * Passed unchanged to getMapItems and stays null until setDeviationConfigs is called.
     */
    private List<DeviationConfig> deviationConfigs_;
    private Registrationtype registrationtype_;
    private String predefinedFilter_;
    private String whereClause_;
    private Sima24Manager sima24Manager_ = new Sima24Manager();
    private int grid_size_ = 200;
    /**
     * With the default of 999, zoom levels are in practice never negated unless setClusterMaxZoom
     * lowers this.
     */
    private int cluster_max_zoom_ = 999;

    public RegistrationClusterItemProvider() {
    }

    @Override
    public void setFilter(Registrationtype type, String predefinedFilter, String whereClause) {
        registrationtype_ = type;
        predefinedFilter_ = predefinedFilter;
        whereClause_ = whereClause;
    }

    void setDeviationConfigs(List<DeviationConfig> deviationConfigs) {
        deviationConfigs_ = deviationConfigs;
    }

    public void setGridSize(int gridSize) {
        grid_size_= gridSize;
    }

    public void setClusterMaxZoom(int maxzoom){cluster_max_zoom_ = maxzoom;};

    @Override
    public Sima24Manager.MapItem[] getClusters(double minlon, double maxlon, double minlat, double maxlat, float zoom){
        FeatureQuery q = new FeatureQuery();
        q.setBoundingBox(minlat, minlon, maxlat, maxlon);

        q.featurerequests = new ArrayList<FeatureRequest>();

        // Today's date as yyyymmdd
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1; giving start and end the same value
        // limits the query to a single day.
        q.startDate = q.endDate = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH)+1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
        q.readLists = false;
        q.readBlobs = false;

        FeatureRequest fr = new FeatureRequest();
        q.featurerequests.add(fr);
        // A null clause becomes empty so the later appends can test isEmpty before adding " AND ".
        fr.whereClause = (whereClause_ != null) ? whereClause_ : "";
        if (registrationtype_ != null) {
            fr.typeId = registrationtype_.featureTypeId;
            if (registrationtype_.featureTypeId == 2) {
                if (!fr.whereClause.isEmpty())
                    fr.whereClause += " AND ";
                // For example, attribute id 5 with value 3 after an existing clause "x" gives "x
                // AND f.at5=3"; Locale.US keeps the digits ASCII.
                fr.whereClause += String.format(Locale.US, "f.at%d=%d", registrationtype_.registrationTypeId, registrationtype_.registrationTypeValue);
            } else if (registrationtype_.featureTypeId == 19) {
                // For this feature type, attribute type 201 is requested instead of adding a where
                // condition.
                fr.attributeTypes.add(201);
            }
        }

        if (predefinedFilter_ != null && !predefinedFilter_.isEmpty()) {
            if (!fr.whereClause.isEmpty())
                fr.whereClause += " AND ";
            // Parentheses keep any OR inside the predefined filter from binding with the preceding
            // AND terms.
            fr.whereClause += String.format("(%s)", predefinedFilter_);
        }
        // At or beyond the cluster max zoom the zoom level is passed negated
        if (zoom >= cluster_max_zoom_)
            zoom *= -1;

        // The cast truncates, e.g. 12.7 becomes 12 and a negated -12.7 becomes -12.
        return sima24Manager_.getMapItems(q, (int) zoom, grid_size_, deviationConfigs_);
    }

    @Override
    public Sima24Manager.MapItem[] getItems(int[] ids){
        FeatureQuery q = new FeatureQuery();

        q.featurerequests = new ArrayList<FeatureRequest>();

        Calendar cal = Calendar.getInstance();
        q.startDate = q.endDate = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH)+1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
        q.readLists = false;
        q.readBlobs = false;

        // One request per id, all with the type's feature type (when a type is set) and no bounding box. An empty array
        // sends no requests.
        for(int id : ids) {
            FeatureRequest fr = new FeatureRequest();
            q.featurerequests.add(fr);
            if (registrationtype_ != null)
                fr.typeId = registrationtype_.featureTypeId;
            fr.id = id;
        }

        // Neither the where clause nor the predefined filter applies here; only the type id
        // narrows each request.
        return sima24Manager_.getMapItems(q, 0, grid_size_, deviationConfigs_);
    }


}
