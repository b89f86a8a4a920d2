/*
 * Hosts RoadrefSearchFragment full-screen in a FrameLayout built in code, and titles the screen
 * with the search string. The fragment is added only on first creation, because after recreation
 * the fragment manager restores the existing one and a second add would stack a duplicate.
 */
package no.syromex.roadref;

import android.os.Bundle;
import android.widget.FrameLayout;

import no.syromex.R;
import no.syromex.Utils.Utils;
import no.syromex.gps.GpsActivity;

public class SearchActivity extends GpsActivity
{
    /**
     * Static, so a recreated activity reuses the same id and the restored fragment finds its
     * container.
     */
    private final static int CONTENT_VIEW_ID = Utils.getNextInt();

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FrameLayout view = new FrameLayout(this);
        view.setId(CONTENT_VIEW_ID);
        setContentView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        if (savedInstanceState == null)
        {
            RoadrefSearchFragment roadrefsearchfragment = new RoadrefSearchFragment();
            getSupportFragmentManager().beginTransaction().add(CONTENT_VIEW_ID, roadrefsearchfragment).commit();
        }

        setTitle(getResources().getString(R.string.search));
    }
}
