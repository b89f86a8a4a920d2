/*
 * Shows the work-order lists as swipeable tabs beside a map tab and lets the user choose the sort
 * order the lists use. onCreate restores the sort mapping from saved state, replaces the content
 * with a pager layout and builds six tabs, each given a bundle that selects a search mode and a
 * date window, then opens on the "Dag" tab. The sort menu item opens a single-choice dialog built
 * from sortorder_t and records the enum ordinal behind each row in sortorderids_. onDialogClick
 * maps the chosen row back through that list, stores the enum name under "wo_sortorder" and calls
 * onChangedData, which refreshes every list and map tab.
 */
package no.syromex.workorder;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import no.syromex.AlertDialogFragment;
import no.syromex.DateTimeHelper;
import no.syromex.OnChangedDataListener;
import no.syromex.Picture;
import no.syromex.R;
import no.syromex.Sima24Manager;
import no.syromex.Utils.Utils;
import no.syromex.gps.GpsActivity;
import no.syromex.widgets.PagerAdapter;

public class WorklistActivity extends GpsActivity implements OnChangedDataListener, AlertDialogFragment.OnDialogClickListener
{
	/**
	 * Id passed to the dialog and compared in onDialogClick, so clicks from other dialogs are
	 * ignored.
	 */
	private static final int SORT_DIALOG = Utils.getNextInt();
	
	private ViewPager pager_;
	private PagerAdapter pagerAdapter_;
	
	/**
	 * Maps a dialog row index to a sortorder_t ordinal. Rows follow enum order but skip values
	 * that the switch in showSortDialog has no label for, so row i need not be ordinal i. It is
	 * saved across recreation so a click on a dialog that was still open can be mapped.
	 */
	private ArrayList<Integer> sortorderids_;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
		{
			// Null on a fresh start; it stays null until showSortDialog fills it.
			sortorderids_ = savedInstanceState.getIntegerArrayList("sortorderids");
		}

		// We want to completely replace the caller content
		super.setContentView(R.layout.viewpager_layout);

		setTitle(getResources().getString(R.string.worklist));
		
		pager_ = (ViewPager) super.findViewById(R.id.viewpager);
		
		// Needs pager_ to be set first, because the adapter is attached to it.
		initialisePaging();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putIntegerArrayList("sortorderids", sortorderids_);
	}
	
    private void initialisePaging() 
    {
        pagerAdapter_ = new PagerAdapter(this, getSupportFragmentManager());
        pager_.setAdapter(pagerAdapter_);
        setupViewPager(pager_);
        
        Bundle bundle;
        
        bundle = new Bundle();
        // The first tab holds nearby work orders, selected by GPS search mode with no date bounds.
        bundle.putInt("searchmode", Worklist.searchmode_t.GPS.ordinal());
        pagerAdapter_.addTab(Worklist.class, bundle, "I nærheten");
        
        pagerAdapter_.addTab(WorkorderMapFragment.class, null, "Kart");
        
        bundle = new Bundle();
        bundle.putLong("fromdate", 0);
        // The window has fromdate 0 and a todate one day ahead with its time reset by resetTime;
        // the week and month tabs below differ only in the field advanced.
        bundle.putLong("todate", DateTimeHelper.getDateTime(DateTimeHelper.resetTime(DateTimeHelper.addToCalendar(Calendar.DATE, 1))));
        bundle.putInt("searchmode", Worklist.searchmode_t.DATE.ordinal());
        // Read before addTab, so it is the index the "Dag" tab gets: 2, after the GPS tab at 0 and
        // the map at 1.
        int posDay = pagerAdapter_.getCount();
		pagerAdapter_.addTab(Worklist.class, bundle, "Dag");
		
		bundle = new Bundle();
        bundle.putLong("fromdate", 0);
        bundle.putLong("todate", DateTimeHelper.getDateTime(DateTimeHelper.resetTime(DateTimeHelper.addToCalendar(Calendar.WEEK_OF_YEAR, 1))));
        bundle.putInt("searchmode", Worklist.searchmode_t.DATE.ordinal());
		pagerAdapter_.addTab(Worklist.class, bundle, "Uke");

        bundle = new Bundle();
        bundle.putLong("fromdate", 0);
        bundle.putLong("todate", DateTimeHelper.getDateTime(DateTimeHelper.resetTime(DateTimeHelper.addToCalendar(Calendar.MONTH, 1))));
        bundle.putInt("searchmode", Worklist.searchmode_t.DATE.ordinal());
        pagerAdapter_.addTab(Worklist.class, bundle, "Måned");

        bundle = new Bundle();
        bundle.putLong("fromdate", 0);
        bundle.putLong("todate", 0);
        // The completed tab gets no date bounds and sets showCompleted, unlike the date tabs.
        bundle.putBoolean("showCompleted", true);
        bundle.putInt("searchmode", Worklist.searchmode_t.COMPLETED.ordinal());
        pagerAdapter_.addTab(Worklist.class, bundle, "Sluttførte & tilbakeførte");
        
        // Tells the pager about the tabs added above before a current item is selected.
        pagerAdapter_.notifyDataSetChanged();
        pager_.setCurrentItem(posDay);

        TabLayout sldTabLayout = (TabLayout) findViewById(R.id.tabs);
        // The layout may have no tab strip, so the mode is set only when one is found.
        if (sldTabLayout != null)
        {
        	sldTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.workorder, menu);
		// gpsEnabled_ and gpsStatus_ come from GpsActivity; the status view is shown in the menu
		// only when GPS is enabled.
		if (gpsEnabled_)
		{
			MenuItem item_gps_status = menu.findItem(R.id.gps_status);
			if (item_gps_status != null)
			{
				item_gps_status.setVisible(true);
				item_gps_status.setActionView(gpsStatus_);
			}
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		switch (itemId)
		{
		case R.id.sort:
			showSortDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	protected void showSortDialog()
	{
		AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(SORT_DIALOG, "Sortering", null);
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// STARTTIME is used when nothing is stored yet. valueOf throws IllegalArgumentException if
		// the stored text is not a constant name.
		String sortorderstr = sharedPreferences.getString("wo_sortorder", Sima24Manager.sortorder_t.STARTTIME.name());
		Sima24Manager.sortorder_t current = Sima24Manager.sortorder_t.valueOf(sortorderstr);

		int currentindex = 0;
		ArrayList<String> list = new ArrayList<String>();

		// Rebuilt on each opening so that it matches the rows built in this call.
		sortorderids_ = new ArrayList<Integer>();
		
		for(Sima24Manager.sortorder_t sortordernum : Sima24Manager.sortorder_t.values())
		{
			// Taken before the add, so it is the row the current value receives; if the current
			// value is the second labelled value, currentindex is 1.
			if (current == sortordernum)
				currentindex = list.size();
			
			switch (sortordernum)
			{
			case STARTTIME:
				{
					list.add("Starttidspunkt");
					sortorderids_.add(sortordernum.ordinal());
					break;
				}
			case PRIORITY:
				{
					list.add("Prioritet");
					sortorderids_.add(sortordernum.ordinal());
					break;
				}
				case DESCRIPTION:
				{
					list.add("Stedsnavn");
					sortorderids_.add(sortordernum.ordinal());
					break;
				}
				case CUSTOMERNAME:
				{
					list.add("Kundenavn");
					sortorderids_.add(sortordernum.ordinal());
					break;
				}
				case WORK_DESCRIPTION:
				{
					list.add("Beskrivelse");
					sortorderids_.add(sortordernum.ordinal());
					break;
				}
				default:
				{
					break;
				}
			}
		}	
		
		alertDialogFragment.setSingleChoiceItems(list.toArray(new String[list.size()]), currentindex);		
		alertDialogFragment.setNegativeButton("Avbryt");
		
		alertDialogFragment.show(getSupportFragmentManager());
	}

	@Override
	public void onAddAttachment(Picture picture)
	{
	}

	@Override
	public void onChangedAttachments(List<Picture> pictures)
	{
	}

	@Override
	public void onChangedData()
	{
		// Asks the adapter for the fragment at each position and refreshes the Worklist and
		// WorkorderMapFragment ones; other fragment types are skipped.
		int numTabs = pagerAdapter_.getCount();
		for (int itemPosition = 0; itemPosition < numTabs; ++itemPosition)
		{
			Fragment fragementItem = (Fragment)pagerAdapter_.instantiateItem(pager_, itemPosition);
			if (fragementItem instanceof Worklist)
			{
				Worklist worklist = (Worklist)fragementItem;
				worklist.refreshList();
			}
			else if (fragementItem instanceof WorkorderMapFragment)
			{
				WorkorderMapFragment workorderMapFragment = (WorkorderMapFragment)fragementItem;
				workorderMapFragment.refreshList();
			}
		}
	}

	@Override
	public void onDialogClick(int dialogId, int which, Bundle data)
	{
		// Only a positive click with data changes the order; the "Avbryt" button is negative and
		// does nothing here.
		if (dialogId == SORT_DIALOG && which == DialogInterface.BUTTON_POSITIVE && data != null)
		{
			int selected = data.getInt("item");
			
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			// Row to ordinal to name: with sortorderids_ [0, 1, 2] and row 1 selected,
			// values()[1].name() is stored.
			sharedPreferencesEditor.putString("wo_sortorder", Sima24Manager.sortorder_t.values()[sortorderids_.get(selected)].name());
			sharedPreferencesEditor.commit();
			// Refreshes the tabs after the new order is stored so that they can read it.
			onChangedData();
		}
		
	}
}
