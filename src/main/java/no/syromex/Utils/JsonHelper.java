/*
 * Parses a JSON document holding a childconfigs array into ChildConfig objects, one per array
 * element and in array order. Empty input yields null rather than an empty list, so callers must
 * tell no content apart from no child configs.
 */
package no.syromex.Utils;

import java.util.ArrayList;
import java.util.List;

import no.syromex.registration.ChildConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    public static List<ChildConfig> toChildConfigs(String content) throws JSONException {
        List<ChildConfig> childConfigs = null;

        // Null content throws NullPointerException here instead of returning null.
        if (!content.isEmpty()) {
            JSONObject jsonObject = new JSONObject(content);
            childConfigs = new ArrayList<>();

            // A missing childconfigs key, or any missing required field below, throws
            // JSONException, so no partial list is ever returned.
            JSONArray childconfigs = jsonObject.getJSONArray("childconfigs");
            for(int i = 0, size = childconfigs.length(); i < size; i++)
            {
                JSONObject childconfig = childconfigs.getJSONObject(i);

                ChildConfig child = new ChildConfig();
                child.name = childconfig.getString("name");
                child.featureTypeId = childconfig.getInt("featuretype");
                // config_id is optional and becomes 0 when it is absent or not numeric.
                child.configId = childconfig.optInt("config_id");
                child.parent_field = childconfig.getInt("parent_field");
                child.button_name = childconfig.getString("button_name");
                child.change_parent_message = childconfig.getString("change_parent_message");

                // Colors are optional as a block and per key; absent keys leave the ChildConfig's
                // own default colors untouched.
                JSONObject colors = childconfig.optJSONObject("colors");
                if (colors != null) {
                    if (colors.has("child")) {
                        child.color_child = Utils.convertMarkerColor(colors.getString("child"));
                    }
                    if (colors.has("parent")) {
                        child.color_parent = Utils.convertMarkerColor(colors.getString("parent"));
                    }
                    if (colors.has("connected")) {
                        child.color_connected = Utils.convertMarkerColor(colors.getString("connected"));
                    }
                    if (colors.has("unconnected")) {
                        child.color_unconnected = Utils.convertMarkerColor(colors.getString("unconnected"));
                    }
                }

                childConfigs.add(child);
            }
        }

        return childConfigs;
    }

}
