/*
 * An activity that shows one TrackingFeature, passed in as the "tracking" parcelable extra, with
 * its date range and editable description and comment fields. When the user goes back, it pushes
 * any edited text into the feature through its setters and returns RESULT_OK only if something
 * differed, so the caller knows to reload its list.
 */
package no.syromex.tracking;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import no.syromex.DateTimeHelper;
import no.syromex.R;
import no.syromex.gps.GpsActivity;

public class TrackingEditor extends GpsActivity
{
    private TrackingFeature tracking_;

    private TextView date_label_;
    private EditText description_;
    private EditText comment_;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trackingeditor);
        setTitle(getResources().getString(R.string.tracking));

        date_label_ = (TextView) findViewById(R.id.date_label);
        description_ = (EditText) findViewById(R.id.description);
        comment_ = (EditText) findViewById(R.id.comment);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // The parceled object is a copy, so edits reach it through its setters rather than
            // back through the intent.
            tracking_ = (TrackingFeature) extras.getParcelable("tracking");

            String date = String.format("%s", DateTimeHelper.formatDateTime("d. MMM HH:mm", tracking_.getStartDatetime()));
            // A stop time of 0 shows only the start, formatted "d. MMM HH:mm"; otherwise the stop
            // is appended as " - HH:mm".
            if (tracking_.getStopDatetime() != 0)
            {
                date += String.format(" - %s", DateTimeHelper.formatDateTime("HH:mm", tracking_.getStopDatetime()));
            }
            date_label_.setText(date);
            description_.setText(tracking_.getDescription());
            comment_.setText(tracking_.getComment());
        }
    } /* onCreate */

    @Override
    public void onBackPressed()
    {
        boolean changed = false;
        if (tracking_ != null)
        {
            // Each field is compared with its text box, so a field that did not change never calls
            // its native setter.
            if (!tracking_.getDescription().contentEquals(description_.getText().toString()))
            {
                tracking_.setDescription(description_.getText().toString());
                changed = true;
            }

            if (!tracking_.getComment().contentEquals(comment_.getText().toString()))
            {
                tracking_.setComment(comment_.getText().toString());
                changed = true;
            }
        }

        // No data intent is returned; the caller acts on the result code alone.
        this.setResult(changed ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);

        super.onBackPressed();
    } /* onBackPressed */
}
/* =============================================================================================== */
