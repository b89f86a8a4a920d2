/*
 * A fragment with start and stop buttons, an elapsed-time clock and a list of earlier trackings
 * taken from Sima24Manager. Start creates a tracking through Sima24Manager, inserts it at the top
 * of the list and starts TrackingService with it as the "tracking" extra. Stop halts the service,
 * calls stopTracking and reloads the list. tracking_ holds the tracking in progress, or null when
 * there is none, and decides which button is enabled. A main-thread Handler re-posts the clock
 * runnable every 500 ms from start or onResume until stop or onPause. Tapping a row opens
 * TrackingEditor for a result, and a RESULT_OK reply reloads the list.
 */
package no.syromex.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import no.syromex.DateTimeHelper;
import no.syromex.R;
import no.syromex.Sima24Manager;
import no.syromex.Utils.Utils;
import no.syromex.gps.GpsFragment;

////////////////////////////////////////////////////////////////////////////////////////////////////
public class TrackingFragment extends Fragment implements AdapterView.OnItemClickListener,
        GpsFragment.RefreshListener
{
    private Activity activity_;
    private Sima24Manager sima24Manager_;

    private ListView trackings_;

    private View view_;
    private Button start_;
    private Button stop_;
    private TextView time_;

    private TrackingAdapter adapter_;

    /**
     * Non-null only while a tracking runs; onResume recovers it from TrackingService.
     */
    private TrackingFeature tracking_;

    /**
     * Epoch millis that the clock counts up from.
     */
    private long starttime_;

    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sima24Manager_ = new Sima24Manager();
    } /* onCreate */

    //----------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With no container nothing is inflated, and the view fields stay unset.
        if (container == null)
        {
            return null;
        }

        activity_ = super.getActivity();

        view_ = inflater.inflate(R.layout.tracking, container, false);

        start_ = (Button) view_.findViewById(R.id.start);
        stop_ = (Button) view_.findViewById(R.id.stop);
        time_ = (TextView) view_.findViewById(R.id.time);
        trackings_ = (ListView) view_.findViewById(R.id.trackings);

        start_.setOnClickListener(onStart_);
        stop_.setOnClickListener(onStop_);

        // Backed by the list that getTrackings returns, which the adapter's insert, clear and add
        // then change.
        adapter_ = new TrackingAdapter(
                activity_,
                R.layout.list_item_tracking,
                sima24Manager_.getTrackings());
        trackings_.setAdapter(adapter_);

        trackings_.setOnItemClickListener(this);

        return view_;
    } /* onCreateView */

    //----------------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();

        // Picks up a tracking that was started earlier, even before this fragment was recreated,
        // so the clock resumes from the real start.
        if (TrackingService.isRunning())
        {
            tracking_ = TrackingService.getTracking();

            setTrackingStartTime(tracking_.getStartDatetime());
            // A delay of 0 draws the time at once instead of after the first 500 ms.
            timerHandler.postDelayed(timerRunnable, 0);
        }

        updateButtons();
    } /* onResume */

    //----------------------------------------------------------------------------------------------
    @Override
    public void onPause()
    {
        super.onPause();

        // Stops the self-reposting runnable, so the clock does not keep updating while the
        // fragment is paused.
        timerHandler.removeCallbacks(timerRunnable);
    } /* onPause */

    //----------------------------------------------------------------------------------------------
    private void setTrackingStartTime(long starttime)
    {
        // Going through a Calendar turns the stored start into epoch millis, which the timer can
        // subtract from System.currentTimeMillis.
        Calendar starttimeCal = DateTimeHelper.getCalendar(starttime);

        this.starttime_ = starttimeCal.getTimeInMillis();
    } /* setTrackingStartTime */

    //----------------------------------------------------------------------------------------------
    private void updateButtons()
    {
        start_.setEnabled(tracking_ == null);
        stop_.setEnabled(tracking_ != null);
    } /* updateButtons */

    //----------------------------------------------------------------------------------------------
    View.OnClickListener onStart_ = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Start is enabled only while tracking_ is null, so from the UI this never replaces a
            // running tracking.
            tracking_ = sima24Manager_.startTracking();

            Sima24Manager.trace(String.format(Locale.US, "TrackingFragment.onStart(%d)", tracking_.id));

            setTrackingStartTime(tracking_.getStartDatetime());

            // Inserted at index 0 so the newest tracking appears first, without reloading the
            // whole list.
            adapter_.insert(tracking_, 0);
            adapter_.notifyDataSetChanged();

            Intent serviceIntent = new Intent(activity_, TrackingService.class);
            // The service receives the tracking through the intent as a parcel.
            serviceIntent.putExtra("tracking", tracking_);
            activity_.startService(serviceIntent);
            timerHandler.postDelayed(timerRunnable, 0);

            updateButtons();
        } /* onClick */
    };

    //----------------------------------------------------------------------------------------------
    View.OnClickListener onStop_ = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Sima24Manager.trace("TrackingFragment.onStop");

            Intent serviceIntent = new Intent(activity_, TrackingService.class);
            // The service stops first; the tracking is then closed and the list reloaded from
            // Sima24Manager, so the row reflects stopTracking.
            activity_.stopService(serviceIntent);

            tracking_.stopTracking();
            tracking_ = null;

            timerHandler.removeCallbacks(timerRunnable);
            updateButtons();

            refreshData();
        } /* onClick */
    };

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Timer
    //----------------------------------------------------------------------------------------------
    Handler timerHandler = new Handler();

    Runnable timerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // For example, 3725000 ms gives 3725 s, 62 min and 1 h, and after the modulos it shows
            // 01:02:05; hours are not wrapped, so past 99 h the first field grows beyond two
            // digits.
            long millis = System.currentTimeMillis() - starttime_;
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            int hours = minutes / 60;
            seconds = seconds % 60;
            minutes = minutes % 60;

            time_.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds));

            // Re-posts itself every 500 ms until removeCallbacks runs in stop or onPause; polling
            // twice a second keeps the shown second at most half a second behind.
            timerHandler.postDelayed(this, 500);
        }
    };

    //----------------------------------------------------------------------------------------------
    private class TrackingAdapter extends ArrayAdapter<TrackingFeature>
    {
        private int resource_;

        public TrackingAdapter(Context context, int resource, ArrayList<TrackingFeature> trackings)
        {
            super(context, resource, trackings);
            resource_ = resource;
        } /* contstructor */

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses a recycled row when one is given; otherwise it inflates a new one with no
            // parent.
            if (convertView == null)
            {
                LayoutInflater vi = (LayoutInflater)activity_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(resource_, null);
            }

            TextView dateView = (TextView) convertView.findViewById(R.id.date);
            TextView descriptionView = (TextView) convertView.findViewById(R.id.description);
            TextView commentView = (TextView) convertView.findViewById(R.id.comment);
            // Reads through the outer adapter_, which is this same adapter once it has been
            // assigned.
            TrackingFeature tracking = adapter_.getItem(position);

            String date = String.format("%s", DateTimeHelper.formatDateTime("d. MMM HH:mm", tracking.getStartDatetime()));
            // Same date text as TrackingEditor: the stop time is appended only when it is
            // non-zero.
            if (tracking.getStopDatetime() != 0)
            {
                date += String.format(" - %s", DateTimeHelper.formatDateTime("HH:mm", tracking.getStopDatetime()));
            }
            dateView.setText(date);
            descriptionView.setText(tracking.getDescription());
            commentView.setText(tracking.getComment());

            return convertView;
        } /* getView */
    } /* TrackingAdapter */

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        TrackingFeature tracking = adapter_.getItem(position);

        Intent intent = new Intent(activity_, TrackingEditor.class);
        intent.putExtra("tracking", tracking);

        // onActivityResult does not check request code 0, so any RESULT_OK reply reloads the list.
        startActivityForResult(intent, 0);
    } /* onItemClick */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK)
        {
            refreshData();
        }
    } /* onActivityResult */

    @Override
    public void refreshData()
    {
        // Needed because refreshData can be called as a GpsFragment.RefreshListener before
        // onCreateView has built the adapter.
        if (adapter_ != null)
        {
            adapter_.clear();
            // ArrayAdapter.addAll exists only from API 11 on; on the other branch the items are
            // added one at a time.
            if (Utils.hasHoneycomb())
            {
                adapter_.addAll(sima24Manager_.getTrackings());
            }
            else
            {
                for (TrackingFeature tracking : sima24Manager_.getTrackings())
                {
                    adapter_.add(tracking);
                }
            }
            adapter_.notifyDataSetChanged();
        }
    } /* refreshData */
}
/* =============================================================================================== */
