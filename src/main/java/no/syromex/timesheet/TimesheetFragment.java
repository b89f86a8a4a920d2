/*
 * Shows the user's timesheets as one scrolling list in which each timesheet becomes a date header
 * row followed by its items, newest first. Pages of timesheets are fetched from the server through
 * a loader: the first page when the fragment is created, further pages as the list is scrolled to
 * its end. Each result is appended both to timesheets_, which survives in the saved instance
 * state, and to the flattened rows in adapter_. Clicking an item opens the item editor and copies
 * the edited values back into the row. The context menu deletes an item and saves its timesheet. A
 * new item added through the floating button reloads everything from page one.
 */
package no.syromex.timesheet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import no.syromex.AsyncResult;
import no.syromex.ProjectManager;
import no.syromex.R;
import no.syromex.RegistrationManager;
import no.syromex.ServerLoader;
import no.syromex.Sima24Manager;
import no.syromex.SimaException;
import no.syromex.Utils.Utils;
import no.syromex.Worker;
import no.syromex.dialog.MessageDialog;
import no.syromex.gps.GpsFragment;
import no.syromex.roadref.RoadrefFragment;
import no.syromex.widgets.EndlessScrollListener;

public class TimesheetFragment extends GpsFragment implements
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<AsyncResult<Timesheet[]>>
{
    /**
     * Request codes that onActivityResult uses to tell an edited existing item from a newly
     * created one.
     */
    private static final int TIMESHEET_ITEM_RESULT = Utils.getNextInt();
    private static final int NEW_TIMESHEET_ITEM_RESULT = Utils.getNextInt();
    private View view_;
    private Sima24Manager sima24Manager_;
    private RegistrationManager registrationManager_;
    /**
     * Configured list id, default 0, that the adapter uses to turn an item's taskid into the title
     * it shows.
     */
    private int listid_;
    private ArrayAdapter adapter_;
    /**
     * Timesheets fetched per page; page p starts at offset (p-1)*7.
     */
    private final int pagesize_ = 7;
    private final int LOADER_GET_TIMESHEETS = 1;
    /**
     * Timesheets loaded so far, in load order; null until the first load finishes unless restored
     * from saved state.
     */
    private ArrayList<Timesheet> timesheets_;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        sima24Manager_ = new Sima24Manager();
        registrationManager_ = new RegistrationManager();

        ProjectManager pm = new ProjectManager(getActivity());
        listid_ = Integer.valueOf(pm.getConfigurationValue("timesheet", "listid", "0"));

        // Restored timesheets are reused, so a new load of page one starts only when nothing was
        // saved.
        if (savedInstanceState != null)
            timesheets_ = savedInstanceState.getParcelableArrayList("timesheets");
        if (timesheets_ == null)
        {
            Bundle args = new Bundle();
            args.putInt("page", 1);

            getLoaderManager().initLoader(LOADER_GET_TIMESHEETS, args, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) 
    {
        // No view is built when there is no parent container to attach it to.
        if (container == null)
            return null;

        view_ = inflater.inflate(R.layout.timesheets, container, false);

        // Get and initialize table view to be shown
        ListView list = ((ListView) view_.findViewById(android.R.id.list));
        list.setOnItemClickListener(this);

        FloatingActionButton fab = (FloatingActionButton)view_.findViewById(R.id.add_button);
        fab.setOnClickListener(onNewTimesheetItemListener_);

        adapter_ = new TimesheetAdapter(getActivity(), R.layout.timesheet_listitem, new ArrayList<Object>());

        // After a restore the rows are rebuilt from the saved timesheets, because the new adapter
        // starts empty.
        if (timesheets_ != null)
            fillAdapter(timesheets_.toArray(new Timesheet[timesheets_.size()]));

        list.setAdapter(adapter_);

        // Register for floating menu
        registerForContextMenu(list);

        // Reaching the end of the list asks for the next page, which the loader appends to the
        // existing rows.
        list.setOnScrollListener(new EndlessScrollListener()
        {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount)
            {
                loadNextDataFromApi(page);

                return true;
            }
        });

        return view_;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList("timesheets", timesheets_);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
    {
        super.onCreateContextMenu(menu, view, info);

        AdapterView.AdapterContextMenuInfo minfo = (AdapterView.AdapterContextMenuInfo)info;

        // Check if menu is clicked in timesheet item (not date header)
        if (adapter_.getItem(minfo.position) instanceof Timesheet.Item)
            menu.add(fragmentid_, R.id.delete, 0, "Slett");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Check if selected menu item has correct fragmentid
        if (item.getGroupId() != fragmentid_)
            return false;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        switch(item.getItemId())
        {
            case R.id.delete:
                deleteItem(info.position);
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Maps an adapter row back to its timesheet and item, removes the item from both the list and
     * the timesheet, then sends the whole timesheet to the server.
     */
    private void deleteItem(int position)
    {
        // Find correct timesheet
        Timesheet timesheet = null;
        int pos = 0;
        // Walks backwards from the row above the clicked one until it reaches the date header that
        // owns it.
        int index = position-1;
        while (position >= 0)
        {
            if (adapter_.getItem(index) instanceof Timesheet)
            {
                timesheet = (Timesheet)adapter_.getItem(index);
                pos = index;
                break;
            }
            else
                --index;
        }

        // Get timesheet item index
        index = timesheet.items.size() - (position - pos);

        // Remove item (both from adapter and server side)
        adapter_.remove(timesheet.items.get(index));
        timesheet.items.remove(index);

        ProjectManager pm = new ProjectManager(getActivity());
        sima24Manager_.saveTimesheet(pm.getUserId(), timesheet);
    }

    private void loadNextDataFromApi(int page)
    {
        // initLoader only builds a new loader because onLoadFinished destroys the previous one;
        // otherwise the existing loader, with its old page argument, would be reused.
        Bundle args = new Bundle();
        args.putInt("page", page);

        getLoaderManager().initLoader(LOADER_GET_TIMESHEETS, args, this);
    }

    /**
     * Flattens timesheets into adapter rows: one Timesheet header row, then its items from last to
     * first.
     */
    private void fillAdapter(Timesheet[] timesheets)
    {
        for (Timesheet timesheet: timesheets)
        {
            adapter_.add(timesheet);

            // Add all items in connected date object
            if (timesheet.items != null)
            {
                // Adding them in reverse order to get the most recent added to timesheet item at top
                for (int index = timesheet.items.size()-1; index >= 0; index--)
                    adapter_.add(timesheet.items.get(index));
            }
        }
    }

    @Override
    public Loader<AsyncResult<Timesheet[]>> onCreateLoader(final int loaderId, final Bundle args)
    {
        // The worker runs away from the UI thread and fetches one page of timesheets for the page
        // number in args. With null args, as after a new item is added, it loads page 1.
        ServerLoader<Timesheet[]> loader = new ServerLoader<Timesheet[]>(getActivity(), new Worker<Timesheet[]>()
        {
            @Override
            public Timesheet[] doWork()
            {
                if (loaderId == LOADER_GET_TIMESHEETS)
                {
                    int page = args != null ? args.getInt("page") : 1;
                    // Example: page 3 gives offset 14 and limit 7.
                    int offset = (page-1)*pagesize_;
                    Sima24Manager.trace(String.format("Loading page %d (offset = %d, limit = %d)", page, offset, pagesize_));
                    return sima24Manager_.getTimesheets(null, offset, pagesize_);
                }
                else
                    return null;
            }
        });

        // Starts the load at once instead of waiting for the loader to be started.
        loader.forceLoad();

        return loader;
    }

    /**
     * On failure the error message is shown in a dialog and nothing is added. On success the page
     * is appended to the rows and to timesheets_.
     */
    @Override
    public void onLoadFinished(Loader<AsyncResult<Timesheet[]>> loader, AsyncResult<Timesheet[]> result)
    {
        int loaderId = loader.getId();
        SimaException exception = result.getException();

        if (exception != null)
        {
            MessageDialog d = MessageDialog.newInstance("Sima24", String.format("%s", exception.getMessage()));
            d.show(getFragmentManager());
        }
        else
        {
            if (loaderId == LOADER_GET_TIMESHEETS)
            {
                if (timesheets_ == null)
                    timesheets_ = new ArrayList<Timesheet>();
                if (result.getData() != null)
                {
                    fillAdapter(result.getData());
                    timesheets_.addAll(Arrays.asList(result.getData()));
                }

                adapter_.notifyDataSetChanged();
            }
        }

        // The loader is destroyed after each result so that the next page request builds a fresh
        // loader with its own arguments.
        getLoaderManager().destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<AsyncResult<Timesheet[]>> loader) { }

    /**
     * Opens the item editor with no existing timesheet; a successful result is handled in
     * onActivityResult with NEW_TIMESHEET_ITEM_RESULT.
     */
    private View.OnClickListener onNewTimesheetItemListener_ = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Show editor for a new timesheet item
            Intent timesheetItemEditor = new Intent(getActivity(), TimesheetItemEditor.class);
            startActivityForResult(timesheetItemEditor, NEW_TIMESHEET_ITEM_RESULT);
        }
    };

    /**
     * Called on item click
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Only item rows open the editor; clicks on date headers are ignored.
        Object item = adapter_.getItem(position);
        if (item instanceof Timesheet.Item)
        {
            Timesheet.Item timesheetItem = (Timesheet.Item)item;

            // Get date for clicked timesheet item
            Timesheet savedTimesheet = null;
            int savedPosition = 0;
            // Same backwards search as deleteItem: finds the header row and timesheet that own the
            // clicked item.
            int idx = position-1;
            while (position >= 0)
            {
                if (adapter_.getItem(idx) instanceof Timesheet)
                {
                    savedTimesheet = (Timesheet)adapter_.getItem(idx);
                    savedPosition = idx;
                    break;
                }
                else
                    --idx;
            }

            // Start activity to allow user to edit item

            Intent timesheetItemEditor = new Intent(getActivity(), TimesheetItemEditor.class);
            // The row position is passed through the editor and handed back in its result, so the
            // edited values can be written into the same row.
            timesheetItemEditor.putExtra("clicked_position", position);
            timesheetItemEditor.putExtra("timesheet", savedTimesheet);

            // Due to use of headers as item separators the distance between table view index and
            // timesheet item index has to be set
            timesheetItemEditor.putExtra("position", savedTimesheet.items.size() - (position - (savedPosition)));
            startActivityForResult(timesheetItemEditor, TIMESHEET_ITEM_RESULT);
        }
        else if (item instanceof Timesheet)
        {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A new item may change any page, so all rows and stored timesheets are dropped and page
        // one is loaded again.
        if (requestCode == NEW_TIMESHEET_ITEM_RESULT && resultCode == Activity.RESULT_OK)
        {
            adapter_.clear();
            if (timesheets_ != null)
                timesheets_.clear();
            adapter_.notifyDataSetChanged();
            getLoaderManager().initLoader(LOADER_GET_TIMESHEETS, null, this);
        }
        else if (requestCode == TIMESHEET_ITEM_RESULT && resultCode == Activity.RESULT_OK)
        {
            // Reads the edited item and the row it came from. A missing clicked_position (-1)
            // leaves the list unchanged.
            if (data != null)
            {
                // Get modified timesheet item
                int position = data.getIntExtra("item_position", 0);
                Timesheet timesheet = data.getParcelableExtra("timesheet");
                Timesheet.Item item = data.getParcelableExtra("item");
                int clickedPosition = data.getIntExtra("clicked_position", -1);
                if (clickedPosition >= 0)
                {
                    // Update viewed item
                    Timesheet.Item adapterItem = (Timesheet.Item)adapter_.getItem(clickedPosition);
                    // The edited values are copied into the existing row object through a parcel,
                    // not by replacing it. The same object is also in its timesheet's item list,
                    // so that list sees the change too. The parcel is rewound before reading and
                    // recycled afterwards.
                    Parcel parcel = Parcel.obtain();
                    item.writeToParcel(parcel, 0);
                    parcel.setDataPosition(0);
                    adapterItem.readFromParcel(parcel);
                    parcel.recycle();
                    adapter_.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Renders the two kinds of rows: Timesheet objects as date headers and Timesheet.Item objects
     * as task rows. Text sizes follow the fontsize preference.
     */
    private class TimesheetAdapter extends ArrayAdapter<Object>
    {
        private int resource_;
        /**
         * Base text sizes in pixels, taken from the first view that needs each one. Caching them
         * keeps a recycled view's already scaled size from being scaled again: at 16px and scale
         * 1.25 the text stays at 20px rather than growing to 25px.
         */
        private float titleFontSize_ = 0, descriptionFontSize_ = 0, commentFontSize_ = 0, headerFontSize_ = 0;
        private RoadrefFragment.fontsize_t fontsize_ = null;

        public TimesheetAdapter(Context context, int resource, List<Object> items)
        {
            super(context, resource, items);

            resource_ = resource;

            // Read font size from preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The stored preference name is turned back into the enum; the default is NORMAL when
            // nothing is set.
            String fontsize = prefs.getString("fontsize", RoadrefFragment.fontsize_t.NORMAL.name());
            fontsize_ = RoadrefFragment.fontsize_t.valueOf(fontsize);
        }

        @Override
        public int getItemViewType(int position)
        {
            // Separate view types keep header and item layouts from being recycled into each
            // other's rows.
            return this.getItem(position) instanceof Timesheet ? (0) : (1);
        }

        @Override
        public int getViewTypeCount()
        {
            return(2);
        }

        @Override
        public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
        {
            View view = convertView;
            // A recycled convertView already has the right layout for this row type, so it is only
            // inflated when null.
            boolean isHeader = this.getItem(position) instanceof Timesheet;

            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (isHeader)
                    view = inflater.inflate(R.layout.listheader, null);
                else
                    view = inflater.inflate(resource_, null);
            }

            if (isHeader)
            {
                TextView title =  (TextView)view.findViewById(R.id.name);
                view.setBackgroundColor(getResources().getColor(R.color.light_grey));

                Timesheet timesheet = (Timesheet)this.getItem(position);
                if (timesheet != null)
                {
                    if (title != null)
                    {
                        if (headerFontSize_ == 0)
                            headerFontSize_ = title.getTextSize();
                        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFontSize_ *fontsize_.getScale());
                        // Header text is the timesheet's date in the full date format of the
                        // default locale.
                        title.setText(DateFormat.getDateInstance(DateFormat.FULL).format(timesheet.date));
                    }
                }
            }
            else
            {
                TextView title = (TextView)view.findViewById(R.id.title);
                TextView description = (TextView)view.findViewById(R.id.description);
                TextView comment = (TextView)view.findViewById(R.id.comment);
                Timesheet.Item item = (Timesheet.Item)this.getItem(position);

                if (item != null)
                {
                    if (title != null)
                    {
                        if (titleFontSize_ == 0)
                            titleFontSize_ = title.getTextSize();
                        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontSize_ *fontsize_.getScale());

                        // The task id is shown as its value from the configured list, not as the
                        // raw id.
                        title.setText(registrationManager_.getListValue(listid_, item.taskid));
                    }
                    if (description != null)
                    {
                        if (descriptionFontSize_ == 0)
                            descriptionFontSize_ = description.getTextSize();
                        // Time used is shown as "7t 30min"
                        String timeUsed = "";
                        // usedTime is split into hours ("t") and minutes, and zero parts are left
                        // out. Example: 450 gives "7t 30min", 60 gives "1t", 30 gives "30min", 0
                        // gives an empty string.
                        if (item.usedTime / 60 > 0)
                            timeUsed = String.format(Locale.US, "%dt", item.usedTime / 60);
                        if (item.usedTime % 60 > 0)
                        {
                            if (!timeUsed.isEmpty())
                                timeUsed += " ";
                            timeUsed += String.format(Locale.US, "%dmin", item.usedTime % 60);
                        }

                        // Start and end time is shown as "06:00 - 16:30"
                        String start_and_end = "";
                        // When either time is set, the row shows "start - end"; a missing side
                        // stays blank.
                        if (item.starttime != null || item.endtime != null)
                        {
                            String start = item.starttime == null ? "" : DateFormat.getTimeInstance(DateFormat.SHORT).format(item.starttime);
                            String end = "";
                            if (item.endtime != null)
                            {
                                // Special case when end time is actually 24:00
                                if (item.endtime.getHours() == 23 && item.endtime.getMinutes() == 59 && item.endtime.getSeconds() == 59)
                                    end = "24:00";
                                else
                                    end = DateFormat.getTimeInstance(DateFormat.SHORT).format(item.endtime);
                            }
                            if (!start_and_end.isEmpty())
                                start_and_end += " ";
                            start_and_end += String.format("%s - %s", start, end);
                        }

                        // Combine time used and start/end time (if both present, one space between)
                        String text = "";
                        // The time range comes first, then the used time, separated by one space
                        // only when both are present.
                        if (!start_and_end.isEmpty())
                            text += start_and_end;
                        if (!timeUsed.isEmpty())
                        {
                            if (!text.isEmpty())
                                text += " ";
                            text += String.format("%s", timeUsed);
                        }

                        description.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionFontSize_ *fontsize_.getScale());
                        description.setText(text);
                    }
                    if (comment != null)
                    {
                        if (commentFontSize_ == 0)
                            commentFontSize_ = comment.getTextSize();
                        comment.setTextSize(TypedValue.COMPLEX_UNIT_PX, commentFontSize_ *fontsize_.getScale());
                        comment.setText(item.comment);
                    }
                }
            }

            return(view);
        }
    }
}
