/*
 * Describes which deviation config applies to which features, optionally limited to a set of
 * municipality numbers. Instances come from JSON through fromJSONArray and fromJSON, go back to
 * JSON through toJson, and cross component boundaries through the Parcel methods. isValid is the
 * check that callers apply to a single feature.
 */
package no.syromex.registration;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ArraySet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.syromex.Feature2Struct;
import no.syromex.core.Feature;
import no.syromex.mmm.TrafficSign;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DeviationConnection implements Parcelable {

    public int featureTypeId;
    public int configId;

    /**
     * Null or empty means there is no municipality limit; see isValid.
     */
    public Set<Integer> municipality_filter;

    public DeviationConnection() {}

    private DeviationConnection(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Returns false for null. With no filter, or an empty one, every other feature passes. With a
     * non-empty filter only a Feature2Struct, checked by its start road reference, or a
     * TrafficSign, checked by its road reference, can pass; other Feature types return false.
     * Example: with filter {301}, a Feature2Struct whose start municipality is 301 passes and one
     * with 1103 does not.
     */
    public boolean isValid(Feature feature){

        if (feature == null)
            return false;

        if (municipality_filter != null && municipality_filter.size() != 0){

            if (feature instanceof Feature2Struct) {

                Feature2Struct feature2Struct = (Feature2Struct) feature;
                return municipality_filter.contains(feature2Struct.startRoadRef.municipalityno);

            } else if (feature instanceof TrafficSign) {

                TrafficSign trafficSign = (TrafficSign) feature;
                return municipality_filter.contains(trafficSign.roadRef.municipalityno);
            }

            return false;
        }

        return true;
    }

    public static List<DeviationConnection> fromJSONArray(String json) throws JSONException {

        // An empty string gives null. An object carrying a deviations array is unwrapped and
        // parsed as that array; an object without it becomes a one-element list; an array gives
        // one entry per element; any other top-level value gives an empty list, not null.
        if (!json.isEmpty()){

            List<DeviationConnection> deviationConnections = new ArrayList<>();

            Object objJson = new JSONTokener(json).nextValue();

            if (objJson instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject)objJson;

                if (jsonObject.has("deviations"))
                    return DeviationConnection.fromJSONArray(jsonObject.getJSONArray("deviations"));
                else
                    deviationConnections.add(fromJSON(json));

            } else if (objJson instanceof JSONArray) {

                JSONArray deviationJson = new JSONArray(json);

                for (int i = 0, length = deviationJson.length(); i < length; i++){
                    deviationConnections.add(fromJSON(deviationJson.getJSONObject(i)));
                }
            }

            return deviationConnections;
        }
        return null;
    }

    public static List<DeviationConnection> fromJSONArray(JSONArray deviationJson) throws JSONException {

        List<DeviationConnection> deviationConnections = new ArrayList<>();

        for (int i = 0, length = deviationJson.length(); i < length; i++){
            deviationConnections.add(fromJSON(deviationJson.getJSONObject(i)));
        }

        return deviationConnections;
    }

    public static DeviationConnection fromJSON(String json) throws JSONException {

        JSONObject deviationJson = new JSONObject(json);

        return fromJSON(deviationJson);
    }

    public static DeviationConnection fromJSON(JSONObject deviationJson) throws JSONException {

        DeviationConnection deviation = new DeviationConnection();

        // Both ids are optional and default to 0 when absent.
        deviation.featureTypeId = deviationJson.optInt("featuretype");
        deviation.configId = deviationJson.optInt("config_id");

        if (deviationJson.has("municipality_filter")) {

            JSONArray municipality_filter = deviationJson.getJSONArray("municipality_filter");

            // The set drops repeated municipality numbers, so [301, 301] stores one entry.
            deviation.municipality_filter = new ArraySet<>(municipality_filter.length());

            for (int i = 0, count = municipality_filter.length(); i < count; i++) {
                deviation.municipality_filter.add(municipality_filter.getInt(i));
            }
        }

        return deviation;
    }

    public static JSONArray toJson(DeviationConnection[] deviationConnections) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (DeviationConnection deviationConnection : deviationConnections){
            jsonArray.put(toJson(deviationConnection));
        }

        return jsonArray;
    }

    private static JSONObject toJson(DeviationConnection deviationConnection) throws JSONException {

        JSONObject json = new JSONObject();

        // The keys written here are featureTypeId and configId, not the featuretype and config_id
        // keys that fromJSON reads.
        json.put("featureTypeId", deviationConnection.featureTypeId);
        json.put("configId", deviationConnection.configId);

        // A null filter is left out of the output entirely, while an empty one is written as an
        // empty array.
        if (deviationConnection.municipality_filter != null){
            JSONArray municipalityFilter = new JSONArray();

            for(int municipality: deviationConnection.municipality_filter)
                municipalityFilter.put(municipality);

            json.put("municipality_filter", municipalityFilter);
        }

        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(featureTypeId);
        dest.writeInt(configId);

        // The count goes first so that readFromParcel knows how many ints follow; a null filter is
        // written as count 0.
        dest.writeInt(municipality_filter != null ? municipality_filter.size() : 0);
        if (municipality_filter != null)
            for(int municipility: municipality_filter)
                dest.writeInt(municipility);
    }

    public void readFromParcel(Parcel source) {

        featureTypeId = source.readInt();
        configId = source.readInt();

        int municipilityCount = source.readInt();

        // With a count of 0 no set is created, so a filter that was null or empty before parceling
        // arrives as null, which isValid treats the same way.
        if (municipilityCount > 0)
            municipality_filter = new HashSet<>();

        for(int i = 0; i < municipilityCount; i++){
            municipality_filter.add(source.readInt());
        }
    }

    public static final Parcelable.Creator<DeviationConnection> CREATOR = new Parcelable.Creator<DeviationConnection>() {
        public DeviationConnection createFromParcel(Parcel in) {
            return new DeviationConnection(in);
        }

        public DeviationConnection[] newArray(int size) {
            return new DeviationConnection[size];
        }
    };
}
