/*
 * Adds list handling to GpsActivity. setContentView finds the ListView with id android.R.id.list
 * inside the wrapped layout, attaches an optional empty view and routes item clicks to
 * onListItemClick for subclasses to override.
 */
package no.syromex.gps;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Gps activity with list
 */

public class GpsListActivity extends GpsActivity {
    protected ListAdapter adapter_;
    private ListView listview_;
    private Handler handler_ = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Call only after setContentView, since that is where listview_ is found.
     */
    public void setListAdapter(ListAdapter adapter) {
        adapter_ = adapter;
        listview_.setAdapter(adapter);
    }

    public ListView getListView() {
        return listview_;
    }

    @Override
    public void setContentView(int layoutResID)
    {
        // The parent wraps the layout first, so the list and empty view are searched for in the
        // combined view tree.
        super.setContentView(layoutResID);

        View emptyView = findViewById(android.R.id.empty);

        listview_ = (ListView) findViewById(android.R.id.list);
        if (listview_ == null) {
            throw new RuntimeException(
                    "Your content must have a ListView whose id attribute is " +
                            "'android.R.id.list'");
        }
        if (emptyView != null) {
            listview_.setEmptyView(emptyView);
        }

        listview_.setOnItemClickListener(onClickListener_);
        // Posted rather than run directly, so the focus offer happens after this call returns and
        // the content is installed.
        handler_.post(requestFocus_);
    }

    private Runnable requestFocus_ = new Runnable() {
        public void run() {
            listview_.focusableViewAvailable(listview_);
        }
    };

    AdapterView.OnItemClickListener onClickListener_ = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The parent is the ListView this listener was set on, so the cast holds for clicks
            // routed from setContentView.
            onListItemClick((ListView)parent, view, position, id);
        }
    };

    protected void onListItemClick(ListView l, View v, int position, long id) {}
}
