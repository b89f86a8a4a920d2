/*
 * Builds deviation settings from JSON and carries them between Android components through Parcel.
 * The static fromJSONArray and fromJSON methods turn a string or an already parsed org.json value
 * into one config or an array of them, and hand each colour entry to the nested Color parser.
 * writeToParcel and readFromParcel must keep the same field order, because a Parcel holds values
 * by position; CREATOR rebuilds instances through the private Parcel constructor.
 */
package no.syromex.registration;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

import no.syromex.Utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DeviationConfig implements Parcelable {

    public String name;
    public int featureTypeId;
    public int configId;
    public int parent_field;
    public int status_field;
    public int priority_field;

    /**
     * Status values copied from the open_status and close_status arrays in JSON order, with
     * duplicates kept.
     */
    public int[] open_status;
    public int[] close_status;

    /**
     * Stays null when the JSON has no colors key; otherwise it is a fixed-size list from
     * Arrays.asList, so add and remove on it throw.
     */
    public List<Color> colors;

    public String open_button_name;
    public int open_button_status_value;

    public String close_button_name;
    public int close_button_status_value;

    /**
     * Colour rule for a status and priority pair; status and priority are boxed so that a key
     * missing from the JSON stays null rather than becoming 0, and color holds whatever
     * Utils.convertMarkerColor returns for the JSON string.
     */
    public static class Color implements Parcelable {

        public Integer status;
        public Integer priority;
        public Float color;

        public Color(){}

        private Color(Parcel parcel) {
            readFromParcel(parcel);
        }

        public static Color[] fromJSONArray(String json) throws JSONException {

            // An empty string gives null without parsing; a JSON object gives a one-element array,
            // an array gives one Color per element, and any other top-level JSON value also falls
            // through to null.
            if (!json.isEmpty()) {

                Object objJson = new JSONTokener(json).nextValue();

                if (objJson instanceof JSONObject) {
                    return new Color[]{fromJSON(json)};
                } else if (objJson instanceof JSONArray) {

                    // Each array element must be an object, otherwise getJSONObject throws
                    // JSONException and the whole parse fails.
                    JSONArray colors = new JSONArray(json);
                    Color[] result = new Color[colors.length()];

                    for (int i = 0, length = colors.length(); i < length; i++) {
                        result[i] = fromJSON(colors.getJSONObject(i));
                    }

                    return result;
                }
            }

            return null;
        }

        public static Color[] fromJSONArray(JSONArray colors) throws JSONException {

            Color[] result = new Color[colors.length()];

            for (int i = 0, length = colors.length(); i < length; i++) {
                result[i] = fromJSON(colors.getJSONObject(i));
            }

            return result;
        }

        public static Color fromJSON(String json) throws JSONException {
            JSONObject obj = new JSONObject(json);
            return fromJSON(obj);
        }

        public static Color fromJSON(JSONObject json) throws JSONException {

            Color color = new Color();

            // status and priority are optional, but color is required: getString throws
            // JSONException when it is missing, so one colour entry without it fails the whole
            // config.
            if (json.has("status"))
                color.status = json.getInt("status");

            if (json.has("priority"))
                color.priority = json.getInt("priority");

            color.color = Utils.convertMarkerColor(json.getString("color"));

            return color;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
                // writeValue tags each value with its type, so a null status or priority survives
                // the round trip; readFromParcel must read the three in this same order.
                dest.writeValue(status);
                dest.writeValue(priority);
                dest.writeValue(color);
        }

        public void readFromParcel(Parcel source) {
            status = (Integer) source.readValue(Integer.class.getClassLoader());
            priority = (Integer) source.readValue(Integer.class.getClassLoader());
            color = (Float) source.readValue(Float.class.getClassLoader());
        }

        public static final Parcelable.Creator<Color> CREATOR = new Parcelable.Creator<Color>() {
            public Color createFromParcel(Parcel in) {
                return new Color(in);
            }

            public Color[] newArray(int size) {
                return new Color[size];
            }
        };

    }

    public DeviationConfig() {}

    private DeviationConfig(Parcel parcel) {
        readFromParcel(parcel);
    }

    public static DeviationConfig[] fromJSONArray(String json) throws JSONException {

        // Same dispatch as Color.fromJSONArray(String): an empty string gives null, an object
        // gives a one-element array, an array gives one config per element, and other values give
        // null. Example: a two-object array yields an array of length 2.
        if (!json.isEmpty()){

            Object objJson = new JSONTokener(json).nextValue();

            if (objJson instanceof JSONObject) {
                return new DeviationConfig[]{fromJSON(json)};
            } else if (objJson instanceof JSONArray) {

                JSONArray deviationJson = new JSONArray(json);

                DeviationConfig[] d = new DeviationConfig[deviationJson.length()];

                for (int i = 0, length = deviationJson.length(); i < length; i++){
                    d[i] = fromJSON(deviationJson.getJSONObject(i));
                }

                return d;
            }
        }
        return null;
    }

    public static DeviationConfig[] fromJSONArray(JSONArray deviationJson) throws JSONException {

        DeviationConfig[] d = new DeviationConfig[deviationJson.length()];

        for (int i = 0, length = deviationJson.length(); i < length; i++){
            d[i] = fromJSON(deviationJson.getJSONObject(i));
        }

        return d;
    }

    public static DeviationConfig fromJSON(String json) throws JSONException {

        JSONObject deviationJson = new JSONObject(json);

        return fromJSON(deviationJson);
    }

    public static DeviationConfig fromJSON(JSONObject deviationJson) throws JSONException {

        DeviationConfig deviation = new DeviationConfig();

        // name, featuretype, parent_field, priority_field and status_field are required and throw
        // JSONException when missing; only config_id is read with optInt and defaults to 0.
        deviation.name = deviationJson.getString("name");
        deviation.featureTypeId = deviationJson.getInt("featuretype");
        deviation.configId = deviationJson.optInt("config_id");
        deviation.parent_field = deviationJson.getInt("parent_field");
        deviation.priority_field = deviationJson.getInt("priority_field");
        deviation.status_field = deviationJson.getInt("status_field");

        if (deviationJson.has("colors"))
            deviation.colors = Arrays.asList(DeviationConfig.Color.fromJSONArray(deviationJson.getJSONArray("colors")));

        // open_status and close_status are required arrays whose elements must convert to int, or
        // getInt throws; an empty array gives a zero-length int[].
        JSONArray openStatus = deviationJson.getJSONArray("open_status");

        deviation.open_status = new int[openStatus.length()];

        for (int i = 0, len = deviation.open_status.length; i < len; i++) {
            deviation.open_status[i] = openStatus.getInt(i);
        }

        JSONArray closeStatus = deviationJson.getJSONArray("close_status");

        deviation.close_status = new int[closeStatus.length()];

        for (int i = 0, len = deviation.close_status.length; i < len; i++) {
            deviation.close_status[i] = closeStatus.getInt(i);
        }

        // Buttons are optional: without open_button, open_button_name stays null and
        // open_button_status_value stays 0. When the object is present, both name and status_value
        // inside it are required.
        JSONObject openButton = deviationJson.optJSONObject("open_button");

        if (openButton != null) {
            deviation.open_button_name = openButton.getString("name");
            deviation.open_button_status_value = openButton.getInt("status_value");
        }

        JSONObject closeButton = deviationJson.optJSONObject("close_button");

        if (closeButton != null) {
            deviation.close_button_name = closeButton.getString("name");
            deviation.close_button_status_value = closeButton.getInt("status_value");
        }

        return deviation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Written in this order: name, feature type, config id, parent, priority, status, the two
        // status arrays, colours, then the two buttons. readFromParcel reads exactly this
        // sequence, so a new field has to go in at the same position in both.
        dest.writeString(name);
        dest.writeInt(featureTypeId);
        dest.writeInt(configId);
        dest.writeInt(parent_field);
        dest.writeInt(priority_field);
        dest.writeInt(status_field);

        dest.writeIntArray(open_status);
        dest.writeIntArray(close_status);

        // Each Color is written through its own writeToParcel; createTypedArrayList on the read
        // side rebuilds them with Color.CREATOR.
        dest.writeTypedList(colors);

        dest.writeString(open_button_name);
        dest.writeInt(open_button_status_value);

        dest.writeString(close_button_name);
        dest.writeInt(close_button_status_value);
    }

    public void readFromParcel(Parcel source) {
        name = source.readString();
        featureTypeId = source.readInt();
        configId = source.readInt();
        parent_field = source.readInt();
        priority_field = source.readInt();
        status_field = source.readInt();

        open_status = source.createIntArray();
        close_status = source.createIntArray();

        colors = source.createTypedArrayList(Color.CREATOR);

        open_button_name = source.readString();
        open_button_status_value = source.readInt();

        close_button_name = source.readString();
        close_button_status_value = source.readInt();
    }

    public static final Parcelable.Creator<DeviationConfig> CREATOR = new Parcelable.Creator<DeviationConfig>() {
        public DeviationConfig createFromParcel(Parcel in) {
            return new DeviationConfig(in);
        }

        public DeviationConfig[] newArray(int size) {
            return new DeviationConfig[size];
        }
    };
}
