/*
 * Opens a position on a map, choosing between an external map app reached through a geo URI and
 * the app's own MapActivity, based on a stored preference. The instance methods carry no state:
 * initialize ignores its context and close does nothing, so the static showOnMap does all the
 * work.
 */
package no.syromex.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import no.syromex.navigator.MapActivity;

public class MapHelper {

    public static MapHelper initialize(Context context) {
        return new MapHelper();
    }

    public void close() {
    }

    /**
     * Shortcut for the overload that passes no marker hue.
     */
    public static void showOnMap(Context context, double latitude, double longitude, String title, String description) {
        showOnMap(context, latitude, longitude, title, description, null);
    }

    public static void showOnMap(Context context, double latitude, double longitude, String title, String description, Float hue) {
        // Defaults to false, so the internal map is used until the setting is turned on.
        boolean showPositionInExternalMap = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_position_in_external_map", false);

        if (showPositionInExternalMap) {
            // E.g. 59.9, 10.75 and title A B give geo:0,0?q=59.9,10.75(A%20B); encoding keeps
            // spaces or parentheses in the title from breaking the query. Description and hue are
            // not part of this URI.
            String geoUriString = "geo:0,0?q="+latitude+","+longitude+"("+Uri.encode(title)+")";
            Uri geoUri = Uri.parse(geoUriString);

            Intent mapCall = new Intent(Intent.ACTION_VIEW, geoUri);
            // With no app able to handle the URI, startActivity would throw
            // ActivityNotFoundException, so a dialog is shown instead; it needs a context that can
            // display windows.
            if (mapCall.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(mapCall);
            } else {
                AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
                alert_box.setTitle("Ingen tilgjengelige kartprogram");
                alert_box.setMessage("Installer et kartprogram eller slå av eksternt kart i oppsett.");
                alert_box.setPositiveButton(android.R.string.ok, null);
                alert_box.show();
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putDouble("latitude", latitude);
            bundle.putDouble("longitude", longitude);
            bundle.putString("title", title);
            bundle.putString("description", description);
            // The key is only put when a hue is given, so the bundle carries no default value for
            // it.
            if (hue != null) {
                bundle.putFloat("hue", hue);
            }

            Intent intent = new Intent(context, MapActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

}
