/*
 * Shows work orders as clustered map markers for one day, chosen as an offset from today, with
 * buttons to step back, step forward or return to today. Each change of the offset calls
 * refreshList, which restarts a background loader that fetches work orders through Sima24Manager
 * and hands them back in a Bundle. onLoadFinished turns the orders that have a position into
 * coloured markers and counts the rest. Marker hues come from configuration read once in onCreate,
 * with overrides per priority. Tapping a marker or the count label opens a detail or list
 * activity, and an OK result from either is passed to the host activity through
 * OnChangedDataListener, which onAttach requires the host to implement.
 */
package no.syromex.workorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import no.syromex.AsyncResult;
import no.syromex.DateTimeHelper;
import no.syromex.ErrorReporter;
import no.syromex.OnChangedDataListener;
import no.syromex.Picture;
import no.syromex.ProjectManager;
import no.syromex.R;
import no.syromex.ServerLoader;
import no.syromex.Sima24Manager;
import no.syromex.SimaException;
import no.syromex.Utils.Utils;
import no.syromex.Worker;
import no.syromex.dialog.MessageDialog;
import no.syromex.gps.GpsActivity;
import no.syromex.navigator.MapFragment;
import no.syromex.registration.MapMarker;
import no.syromex.widgets.PagerAdapter;

public class WorkorderMapFragment extends MapFragment implements LoaderManager.LoaderCallbacks<AsyncResult<Boolean>> {
    /**
     * Fallback name used when the configuration has no markerDefaultColour.
     */
    public static final String MARKER_DEFAULT_COLOUR = "RED"; // Matches HUE_RED

    private ProgressBar progressbar_;
    private ImageButton previousDay_;
    private ImageButton gotoToday_;
    private ImageButton nextDay_;

    /**
     * Offset in days from today of the shown day: 0 is today and -1 is yesterday. It is saved in
     * onSaveInstanceState and restored in onCreateView.
     */
    private int daydiff_;
    private TextView date_;
    /**
     * Hue used for any priority that is not listed in markerPriorityColours_.
     */
    private float markerDefaultColour_;
    /**
     * Maps a work order priority to a marker hue; it is filled once in onCreate.
     */
    private SparseArray<Float> markerPriorityColours_;
    private OnChangedDataListener listener_;

    // Used to load data in a background thread
    private Sima24Manager sima24Manager_;
    /**
     * The only loader id that onCreateLoader does work for; any other id yields a null result.
     */
    private final int LOADER_GET_WORKORDERS = 1;
    /**
     * Request codes checked in onActivityResult to tell a closed work order apart from a closed
     * list of work orders without position.
     */
    private final int RESULT_WORKORDER = Utils.getNextInt();
    private final int RESULT_WORKORDERS_WITHOUT_POSITION = Utils.getNextInt();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sima24Manager_ = new Sima24Manager();
        setMapmode(mapmode_t.CLUSTER_OBJECTS);

        // Get workorder marker colours from configuration table
        ProjectManager p = new ProjectManager(getActivity());

        // Default color for markers is RED
        markerDefaultColour_ = convertMarkerColour(p.getConfigurationValue("workorder", "markerDefaultColour", MARKER_DEFAULT_COLOUR));

        // Priorities and their corresponding color is in the format: P1;COLOR;P2;COLOR...
        String markerPriorityColours = p.getConfigurationValue("workorder", "markerPriorityColours", "");
        markerPriorityColours_ = new SparseArray<Float>();

        // An empty setting splits to one empty element, so the loop below does not run and every
        // marker gets the default hue.
        String[] parts = markerPriorityColours.split(";");
        // Reads the entries in pairs and drops a trailing odd element. For example,
        // "1;GREEN;2;YELLOW;3" gives five parts, so i takes 0 and 2 and "3" is ignored.
        for (int i = 0; i < parts.length - 1; i += 2) {
            try {
                // A non-numeric priority skips its whole pair, and the loop still steps by two, so
                // later pairs stay aligned.
                int priority = Integer.parseInt(parts[i]);
                // If a priority appears twice, SparseArray.append falls back to put, so the later
                // colour wins.
                markerPriorityColours_.append(priority, convertMarkerColour(parts[i + 1]));
            } catch (NumberFormatException ex) {
                // Do nothing
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener_ = (OnChangedDataListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnChangedDataListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base MapFragment supplies the layout, and the date buttons in it are made visible
        // here.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        progressbar_ = (ProgressBar) v.findViewById(R.id.progressbar);
        previousDay_ = (ImageButton) v.findViewById(R.id.previous);
        gotoToday_ = (ImageButton) v.findViewById(R.id.today);
        nextDay_ = (ImageButton) v.findViewById(R.id.next);
        date_ = (TextView) v.findViewById(R.id.date);
        
        View dateButtons = v.findViewById(R.id.date_buttons);
        dateButtons.setVisibility(View.VISIBLE);
        previousDay_.setOnClickListener(previousDayListener_);
        gotoToday_.setOnClickListener(gotoTodayListener_);
        nextDay_.setOnClickListener(nextDayListener_);
        
        // The offset is restored before refreshList so that a recreated fragment reloads the same
        // day.
        if (savedInstanceState != null)
            daydiff_ = savedInstanceState.getInt("daydiff");

        refreshList();
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("daydiff", daydiff_);
    }

    /**
     * Each day button changes daydiff_ and then reloads. The worker reads daydiff_ when it runs,
     * so it uses the newest value.
     */
    private View.OnClickListener previousDayListener_ = new View.OnClickListener() {
        public void onClick(View v) {
            daydiff_--;
            refreshList();
        }
    };

    private View.OnClickListener gotoTodayListener_ = new View.OnClickListener() {
        public void onClick(View v) {
            daydiff_ = 0;
            refreshList();
        }
    };
    
    private View.OnClickListener nextDayListener_ = new View.OnClickListener() {
        public void onClick(View v) {
            daydiff_++;
            refreshList();
        }
    };

    public void refreshList() {
        // Nothing loads until the view exists and Google Play services are available; in those
        // cases the progress bar is not shown.
        if (view_ == null)
            return;

        if (!isGooglePlayAvailable_)
            return;

        progressbar_.setVisibility(ProgressBar.VISIBLE);
        // restartLoader drops any running load with this id, so rapid clicks on the day buttons
        // end with one load for the last offset.
        getLoaderManager().restartLoader(LOADER_GET_WORKORDERS, null, this);
    }

    @Override
    public Loader<AsyncResult<Boolean>> onCreateLoader(final int loaderid, Bundle args) {
        ServerLoader<Boolean> loader = new ServerLoader<Boolean>(getActivity(), new Worker<Boolean>() {
            @Override
            public Boolean doWork() {
                // The query runs from time 0 up to addToCalendar(DATE, daydiff_ + 1) passed
                // through resetTime. Orders from all earlier days are included, and the end lies
                // one day past the selected day; with daydiff_ = 0 it is based on tomorrow.
                if (loaderid == LOADER_GET_WORKORDERS) {
                    Workorder[] wol = sima24Manager_.getWorklistWithPositions(0L, DateTimeHelper.getDateTime(DateTimeHelper.resetTime(DateTimeHelper.addToCalendar(Calendar.DATE, daydiff_+1))));
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArray("workorders", wol);
                    // The work orders reach onLoadFinished in the extra Bundle. The Boolean value
                    // itself is not read there.
                    setExtra(bundle);
                    return true;
                }
                
                return null;
            }
        });

        // Starts the background work as soon as the loader is created.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<AsyncResult<Boolean>> tLoader) {}

    @Override
    public void onLoadFinished(Loader<AsyncResult<Boolean>> loader, AsyncResult<Boolean> result) {
        // The id is read first because the loader is destroyed on the next line, before the result
        // is used.
        int id = loader.getId();
        getLoaderManager().destroyLoader(loader.getId());

        SimaException exception = result.getException();
        // On failure the error is reported and shown in a dialog, and the existing markers and
        // date label are left as they were.
        if (exception != null) {
            ErrorReporter.makeErrorReport(exception);
            MessageDialog dialog = MessageDialog.newInstance("Sima24", String.format("%s", exception.getMessage()));
            dialog.show(getFragmentManager());
            progressbar_.setVisibility(ProgressBar.GONE);
            return;
        }

        if (id == LOADER_GET_WORKORDERS) {
            // The label shows the selected day itself, while the query ended one day later.
            if (date_ != null)
                date_.setText(DateTimeHelper.formatDate(DateTimeHelper.addToCalendar(Calendar.DATE, daydiff_)));

            ArrayList<MapMarker> markers = new ArrayList<MapMarker>();
            Workorder[] workorder = (Workorder[])result.getExtra().getParcelableArray("workorders");
            int cntWithoutPosition = 0;

            for (Workorder wo : workorder) {
                // A missing position, or a position of exactly 0,0, counts as no position. Such
                // orders get no marker and are counted for the label below.
                if (wo.startPosition == null || (wo.startPosition.latitude == 0.0 && wo.startPosition.longitude == 0.0)) {
                    cntWithoutPosition++;
                    continue;
                }

                // With priority 2 the first line of the snippet is "2 - " plus the work
                // description, followed by the description, then the id with the earliest start
                // and latest end. A priority of 0 or less drops the prefix.
                String desc = String.format("%s%s\n%s\n%d - %s - %s",
                        (wo.priority > 0 ? String.format("%d - ", wo.priority) : ""),
                        wo.workdescription,
                        wo.description,
                        wo.id,
                        DateTimeHelper.formatDateTime(wo.earliestStartDate),
                        DateTimeHelper.formatDateTime(wo.latestEndDate)
                        );

                MarkerOptions m = new MarkerOptions();
                // The hue comes from the priority table and falls back to the configured default.
                m.icon(BitmapDescriptorFactory.defaultMarker(getMarkerColour(wo)));
                m.position(new LatLng(wo.startPosition.latitude, wo.startPosition.longitude));
                m.title(wo.customer.name);
                m.snippet(desc);
                markers.add(new MapMarker(wo.id, 1, m, null));
            }

            TextView tvWithoutPosition = (TextView) view_.findViewById(R.id.workorders_without_position);
            // The label is updated only if the layout contains it, and it is hidden when every
            // order has a position.
            if (tvWithoutPosition != null) {
                tvWithoutPosition.setVisibility(cntWithoutPosition == 0 ? View.GONE : View.VISIBLE);
                tvWithoutPosition.setText(String.format("%d arbeidsordre har ikke posisjon", cntWithoutPosition));
                tvWithoutPosition.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Built at click time from the current daydiff_. It gives the same date
                        // range as the map query, but with searchmode WITHOUT_POSITION.
                        Bundle bundle = new Bundle();
                        bundle.putLong("fromdate", 0L);
                        bundle.putLong("todate", DateTimeHelper.getDateTime(DateTimeHelper.resetTime(DateTimeHelper.addToCalendar(Calendar.DATE, daydiff_+1))));
                        bundle.putInt("searchmode", Worklist.searchmode_t.WITHOUT_POSITION.ordinal());
                        bundle.putBoolean("showNearby", false);
                        Intent i = new Intent();
                        i.setClass(getActivity(), WorklistWithoutPositionActivity.class);
                        i.putExtras(bundle);
                        // An OK result comes back to onActivityResult under
                        // RESULT_WORKORDERS_WITHOUT_POSITION.
                        startActivityForResult(i, RESULT_WORKORDERS_WITHOUT_POSITION);
                    }
                });
            }

            showMarkers(markers);
            // The progress bar is hidden on the failure path as well.
            progressbar_.setVisibility(ProgressBar.GONE);
        }
    }

    /**
     * Matches a colour name to a marker hue, ignoring case, and gives HUE_RED for any unknown
     * name. For example, "azure" gives HUE_AZURE and "PINK" gives HUE_RED.
     */
    public static float convertMarkerColour(String colour) {
        if (colour.compareToIgnoreCase("RED") == 0)
            return BitmapDescriptorFactory.HUE_RED;

        if (colour.compareToIgnoreCase("ORANGE") == 0)
            return BitmapDescriptorFactory.HUE_ORANGE;

        if (colour.compareToIgnoreCase("YELLOW") == 0)
            return BitmapDescriptorFactory.HUE_YELLOW;

        if (colour.compareToIgnoreCase("GREEN") == 0)
            return BitmapDescriptorFactory.HUE_GREEN;

        if (colour.compareToIgnoreCase("CYAN") == 0)
            return BitmapDescriptorFactory.HUE_CYAN;

        if (colour.compareToIgnoreCase("AZURE") == 0)
            return BitmapDescriptorFactory.HUE_AZURE;

        if (colour.compareToIgnoreCase("BLUE") == 0)
            return BitmapDescriptorFactory.HUE_BLUE;

        if (colour.compareToIgnoreCase("VIOLET") == 0)
            return BitmapDescriptorFactory.HUE_VIOLET;

        if (colour.compareToIgnoreCase("MAGENTA") == 0)
            return BitmapDescriptorFactory.HUE_MAGENTA;

        if (colour.compareToIgnoreCase("ROSE") == 0)
            return BitmapDescriptorFactory.HUE_ROSE;

        return BitmapDescriptorFactory.HUE_RED;
    }

    protected float getMarkerColour(Workorder workorder) {
        // SparseArray.get returns the default hue when the priority has no entry.
        return markerPriorityColours_.get(workorder.priority, markerDefaultColour_);
    }

    @Override
    protected void onItemSelected(int id, Object extra) {
        // invalid id
        if (id == 0)
            return;

        // Opens the work order by its id. An OK result from it reaches onActivityResult under
        // RESULT_WORKORDER.
        Intent intent = new Intent(activity_, WorkorderActivity.class);
        intent.putExtra("featureid", id);
        startActivityForResult(intent, RESULT_WORKORDER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes lead to the same onChangedData call on the host activity; other codes
        // and results that are not OK are ignored here.
        super.onActivityResult(requestCode, resultCode, data);

        // Data changed in work order
        if (requestCode == RESULT_WORKORDER && resultCode == Activity.RESULT_OK)
            listener_.onChangedData();

        // Data changed in work order list
        if (requestCode == RESULT_WORKORDERS_WITHOUT_POSITION && resultCode == Activity.RESULT_OK)
            listener_.onChangedData();
    }

    /**
     * Hosts a single Worklist page built from the extras sent by the map's count label, hides the
     * tab strip, and reports RESULT_OK back when data changes.
     */
    public static class WorklistWithoutPositionActivity extends GpsActivity implements OnChangedDataListener {
        private ViewPager pager_;
        private PagerAdapter pagerAdapter_;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            super.setContentView(R.layout.viewpager_layout);

            // Status view handed to GpsActivity through setGpsStatusView.
            TextView tvStatus = new TextView(this);
            tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_gps_status));
            tvStatus.setTypeface(null, Typeface.BOLD);
            tvStatus.setPadding(0, 0, 5, 0);
            setGpsStatusView(tvStatus);
            setTitle("Arbeidsordre uten posisjon");

            pager_ = (ViewPager) super.findViewById(R.id.viewpager);
            pagerAdapter_ = new PagerAdapter(this, getSupportFragmentManager());
            pager_.setAdapter(pagerAdapter_);
            setupViewPager(pager_);

            // The intent extras (date range, searchmode, showNearby) are passed straight to the
            // Worklist page.
            pagerAdapter_.addTab(Worklist.class, getIntent().getExtras(), "");
            pagerAdapter_.notifyDataSetChanged();

            // Skjul tabs
            View tabs = super.findViewById(R.id.tabs);
            if (tabs != null)
                tabs.setVisibility(View.GONE);
        }

        @Override
        public void onAddAttachment(Picture currentAttachment) { }

        @Override
        public void onChangedAttachments(List<Picture> attachments) { }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // An OK result from any child activity becomes this activity's result, so the map
            // fragment can notify its host.
            super.onActivityResult(requestCode, resultCode, data);

            // Inform parent activity that data has changed
            if (resultCode == RESULT_OK)
                setResult(resultCode);
        }

        @Override
        public void onChangedData() {
            // Refreshes every Worklist page in the pager, then sets RESULT_OK so the map
            // fragment's onActivityResult notifies its host.
            int count = pagerAdapter_.getCount();
            for (int i=0; i< count; i++) {
                Fragment item = (Fragment) pagerAdapter_.instantiateItem(pager_, i);
                if (item instanceof Worklist)
                    ((Worklist) item).refreshList();
            }

            // Inform parent activity that data has changed
            setResult(RESULT_OK);
        }
    }
}
