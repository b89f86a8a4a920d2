package no.syromex.Utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import no.syromex.ProjectManager;
import no.syromex.registration.DeviationConfig;
import no.syromex.registration.DeviationConnection;

import org.json.JSONException;

/**
 * Looks up the deviation configurations. They are kept in the configuration value
 * registration/deviationconfigs: a JSON array of DeviationConfig objects (or a single object),
 * each naming its config_id.
 */
public class DeviationHelper {

    private DeviationConfig[] deviationConfigs_;

    public DeviationHelper(Context context) {
        ProjectManager projectManager = new ProjectManager(context);
        try {
            deviationConfigs_ = DeviationConfig.fromJSONArray(projectManager.getConfigurationValue("registration", "deviationconfigs", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (deviationConfigs_ == null)
            deviationConfigs_ = new DeviationConfig[0];
    }

    /**
     * The configuration with this config id, or null when there is none.
     */
    public DeviationConfig getDeviationConfig(int configId) {
        for (DeviationConfig deviationConfig : deviationConfigs_) {
            if (deviationConfig.configId == configId)
                return deviationConfig;
        }
        return null;
    }

    /**
     * The configurations of the connections, in their order; a connection without one is left
     * out. Null for null.
     */
    public List<DeviationConfig> getDeviationConfigs(List<DeviationConnection> deviationConnections) {
        if (deviationConnections == null)
            return null;
        List<DeviationConfig> result = new ArrayList<>();
        for (DeviationConnection deviationConnection : deviationConnections) {
            DeviationConfig deviationConfig = getDeviationConfig(deviationConnection.configId);
            if (deviationConfig != null)
                result.add(deviationConfig);
        }
        return result;
    }
}
