/*
 * Adapts the feature picker dialog to list additional workroutines for one id, fetched through
 * sima24Manager_ with the inherited filter_ and offset_ in pages of 25 and shown through a
 * WorkroutineAdapter.
 */
package no.syromex.workorder;

import android.app.Activity;

import java.util.ArrayList;

import no.syromex.FeatureAlertDialogFragment;
import no.syromex.core.Feature;
import no.syromex.widgets.FeatureAdapter;

public class AdditionalWorkroutines extends FeatureAlertDialogFragment
{
    public static AdditionalWorkroutines newInstance(int id)
    {
        AdditionalWorkroutines fragment = new AdditionalWorkroutines();
        fragment.args_.putInt("id", id);
        // The id goes into both args_ and id_, and the add and location buttons are hidden.
        fragment.id_ = id;
        fragment.setHideAddButton(true);
        fragment.setHideLocationButton(true);
        return fragment;
    }

    @Override
    protected FeatureAdapter createAdapter(Activity activity, int resource, ArrayList<Feature> objects)
    {
        return new WorkroutineAdapter(activity, resource, objects);
    }

    @Override
    protected Feature[] getFeatures()
    {
        return sima24Manager_.getAdditionalWorkroutines(filter_, offset_, 25);
    }
}
