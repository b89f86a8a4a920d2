/*
 * Renders a list of features in which Workroutine items show just their work description and null
 * items show a loading row.
 */
package no.syromex.workorder;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import no.syromex.R;
import no.syromex.core.Feature;
import no.syromex.widgets.FeatureAdapter;

public class WorkroutineAdapter extends FeatureAdapter {

    public WorkroutineAdapter(Activity context, int textViewResourceId, ArrayList<Feature> features) {
        super(context, textViewResourceId, features);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Feature feature = getItem(position);

        // convertView is not reused, so each call inflates a fresh row.
        LayoutInflater inflater = (LayoutInflater)context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item;
        
        // A null item is the placeholder shown while loading
        if (feature == null)
            item = inflater.inflate(R.layout.items_loading, null);
        else {
            item = inflater.inflate(resource_, null);
            // The heading is hidden so the row shows only the value field.
            item.findViewById(R.id.heading).setVisibility(View.GONE);

            TextView value = (TextView) item.findViewById(R.id.value);

            // Other Feature types keep whatever value text the inflated layout holds.
            if (feature instanceof Workroutine)
                value.setText(((Workroutine) feature).workdescription);
        }        
        
        return item;
    }
}
