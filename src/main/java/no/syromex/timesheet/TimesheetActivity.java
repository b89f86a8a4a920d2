/*
 * Shows a TimesheetFragment inside a full-screen FrameLayout built in code, keeps GpsActivity's
 * behaviour and takes its title from a string resource.
 */
package no.syromex.timesheet;

import android.os.Bundle;
import android.widget.FrameLayout;

import no.syromex.R;
import no.syromex.Utils.Utils;
import no.syromex.gps.GpsActivity;

public class TimesheetActivity extends GpsActivity {

    /**
     * Given to the frame so that the fragment transaction can target it.
     */
    private static final int CONTENT_VIEW_ID = Utils.getNextInt();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        frame.setId(CONTENT_VIEW_ID);
        setContentView(frame, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Adds the fragment only on first creation; on recreation the fragment manager restores
        // the existing one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(CONTENT_VIEW_ID, new TimesheetFragment()).commit();
        }

        setTitle(getResources().getString(R.string.timesheet));
    }
}
