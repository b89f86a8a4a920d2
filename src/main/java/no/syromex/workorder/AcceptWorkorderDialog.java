/*
 * Lists inbox workorders in a multiple-choice list under "Dag", "Uke" and "Måned" header rows. The
 * user can accept every checked workorder, or reject one from its context menu, and both paths
 * look up a status EnumValue, stamp the current time and save through Sima24Manager. Each row is a
 * map from getMap with a kind tag under "id", a label under "name" and the Workorder under
 * "value". data_, adapter_ and the list's checked positions all index those same rows. A server
 * refresh runs through a loader behind a progress dialog and rebuilds the rows through loadData
 * when it succeeds.
 */
package no.syromex.workorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.syromex.AsyncResult;
import no.syromex.DateTimeHelper;
import no.syromex.EnumValue;
import no.syromex.ErrorReporter;
import no.syromex.ProgressDialogFragment;
import no.syromex.ProjectManager;
import no.syromex.R;
import no.syromex.ServerLoader;
import no.syromex.Sima24Manager;
import no.syromex.SimaException;
import no.syromex.Worker;
import no.syromex.dialog.MessageDialog;
import no.syromex.dialog.WebViewDialog;
import no.syromex.gps.GpsListActivity;
import no.syromex.roadref.RoadrefFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptWorkorderDialog extends GpsListActivity implements LoaderManager.LoaderCallbacks<AsyncResult<Boolean>>
{
	private List<Map<String, Object>> data_;
	private WorkorderAdapter adapter_;
	private Button check_all_button_;
	private Button accept_button_;
	private Sima24Manager sima24Manager_;
	/**
	 * Both are used with getEnumValues(19, ATTRIBUTETYPE_WO_STATUS): the first picks the status
	 * attribute's values and the second is the id chosen when a workorder is rejected.
	 */
	private static final int ATTRIBUTETYPE_WO_STATUS = 194;
	private static final int ENUMVALUE_WO_STATUS_REJECTED = 932;
	/**
	 * Row kind tags stored under each row map's "id" key; only WORKORDER rows carry a Workorder,
	 * so every consumer compares this tag before casting "value".
	 */
	private static final int HEADER = 1;
	private static final int WORKORDER = 2;
	/**
	 * Context menu item id; it shares the value 2 with WORKORDER but the two are compared in
	 * separate places, so they never collide.
	 */
	private final int REJECT_WORKORDER = 2;
	/**
	 * Loader id for the server refresh; onCreate, onCreateLoader, onLoadFinished and the
	 * destroyLoader call all key on it.
	 */
	private final int LOADER_GET_DATA_FROM_SERVER = 1;
	/**
	 * Set from the "showDescription" configuration; when false the adapter hides description2 on
	 * workorder rows.
	 */
	private boolean showDescription_;
	/**
	 * Scale factor applied to every row's text size, read from the "fontsize" preference in
	 * onCreate.
	 */
	private RoadrefFragment.fontsize_t fontsize_ = null;
	/**
	 * Filled from the "workpool" configuration JSON; workpoolurl_ decides whether the workpool
	 * menu item is shown, and the three field names are handed to WebViewDialog for form login.
	 */
	private String workpoolurl_;
	private String workpoolname_;
	private String usernamefield_;
	private String passwordfield_;
	private String loginbuttonfield_;

	private View.OnClickListener checkAllListener_ = new View.OnClickListener()
	{
        @Override
		public void onClick(View v)
		{
			// Header rows get checked too; the accept listener later skips them by their tag.
			ListView list = getListView();
			for (int i = 0; i < adapter_.getCount(); ++i)
				list.setItemChecked(i, true);
		}
	};

	private View.OnClickListener acceptListener_ = new View.OnClickListener()
	{
        @Override
		public void onClick(View v)
		{
			// Maps positions to flags, and an entry can be false after the user unchecks it, hence
			// the valueAt test below.
			SparseBooleanArray checked_items = getListView().getCheckedItemPositions();

			if (checked_items != null)
			{
				EnumValue enum_value = null;
				EnumValue[] enum_values = sima24Manager_.getEnumValues(19, ATTRIBUTETYPE_WO_STATUS);

				// status value given to accepted workorders
				for (int i = 0; i<enum_values.length;++i)
				{
					if (enum_values[i].id == 938)
					{
						enum_value = enum_values[i];
						break;
					}
				}

				// Taken once before the loop, so every workorder accepted in this click gets the
				// same statusDate.
				long dateTime = DateTimeHelper.getDateTime(Calendar.getInstance());
				for (int i = 0; i < checked_items.size(); ++i)
				{
					if (checked_items.valueAt(i))
					{
						// If no value with id 938 was returned, enum_value stays null and nothing
						// is saved, yet the activity still finishes with RESULT_OK.
						if (enum_value != null)
						{
							@SuppressWarnings("unchecked")
                            Map<String, Object> map = (Map<String, Object>) adapter_.getItem(checked_items.keyAt(i));
							// keyAt gives the adapter position; HEADER rows fall through
							// untouched.
							if ((Integer)map.get("id") == WORKORDER)
							{
								Workorder workorder = (Workorder)map.get("value");
								workorder.status = enum_value;
								workorder.statusDate = dateTime;
								sima24Manager_.saveWorkorder(workorder);
							}
						}
					}
				}
			}
			// RESULT_OK is set even when checked_items is null or nothing was saved.
			setResult(Activity.RESULT_OK);
			finish();
		}
	};

	/**
	 * Order matters: sima24Manager_ and fontsize_ must be set before loadData, because getData
	 * queries the manager and the adapter scales text with fontsize_.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accept_workorder);
		setTitle(getResources().getString(R.string.inbox));

		check_all_button_ = (Button)findViewById(R.id.check_all);
		accept_button_ = (Button)findViewById(R.id.accept);
		check_all_button_.setOnClickListener(checkAllListener_);
		accept_button_.setOnClickListener(acceptListener_);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// valueOf needs the stored string to match a fontsize_t constant name; NORMAL is used when
		// the preference is absent.
		fontsize_ = RoadrefFragment.fontsize_t.valueOf(prefs.getString("fontsize", RoadrefFragment.fontsize_t.NORMAL.name()));
		
		sima24Manager_ = new Sima24Manager();

		ProjectManager projectManager = new ProjectManager(this);
		// Only the exact string "1" enables descriptions, and the default "1" keeps them on when
		// the key is missing.
		showDescription_ = projectManager.getConfigurationValue("workorder", "showDescription", "1").compareTo("1") == 0;
		
		// The JSON must carry "url" and "name" and may carry an "auth" object; the field names are
		// read only when auth "type" is "form".
		String s = projectManager.getConfigurationValue("workorder", "workpool", "");
		if (!s.isEmpty())
		{
			try
			{
				JSONObject obj = new JSONObject(s);
				workpoolurl_ = obj.getString("url");
				workpoolname_ = obj.getString("name");
				
				if (obj.has("auth"))
				{
					JSONObject auth = obj.getJSONObject("auth");
					if (auth.getString("type").contentEquals("form"))
					{
						usernamefield_ = auth.getString("usernamefield");
						passwordfield_ = auth.getString("passwordfield");
						loginbuttonfield_ = auth.getString("loginbuttonfield");
					}
				}

			}
			catch (JSONException e)
			{
				// Fields assigned before the failing key keep their values and later ones stay
				// null, so a valid url with a missing name still shows the workpool item under its
				// resource title.
				e.printStackTrace();
			}
		}

		loadData();

		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		registerForContextMenu(getListView());

		// getLoader is non-null only when a refresh loader already exists, for example one still
		// running across an activity re-creation; initLoader then reattaches this activity so its
		// result still reaches onLoadFinished. Without the check, every launch would start a new
		// fetch.
		LoaderManager loaderManager = getSupportLoaderManager();
		Loader<AsyncResult<Boolean>> loader = loaderManager.getLoader(LOADER_GET_DATA_FROM_SERVER);
		if (loader != null)
			loaderManager.initLoader(LOADER_GET_DATA_FROM_SERVER, null, this);
	}
	
	/**
	 * Replaces both data_ and the adapter; called from onCreate and after a successful server
	 * refresh.
	 */
	private void loadData()
	{
		data_ = getData();
		adapter_ = new WorkorderAdapter(this, data_, R.layout.list_items_4_cb);
		setListAdapter(adapter_);
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only workorder rows get a header title and the reject entry; a long press on a header
		// adds nothing here.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		@SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) adapter_.getItem(info.position);
		if ((Integer)map.get("id") == WORKORDER)
		{
			Workorder workorder = (Workorder)map.get("value");
			menu.setHeaderTitle(String.format("%s - %s", workorder.customer.name, workorder.workdescription));
			menu.add(0, REJECT_WORKORDER, 0, "Tilbakefør");
		}
	}
	
    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId())
		{
		// Looks up the value with id ENUMVALUE_WO_STATUS_REJECTED, saves the workorder with it,
		// then drops the row from the local list.
		case REJECT_WORKORDER:
			@SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>)adapter_.getItem(info.position);
			if ((Integer)map.get("id") == WORKORDER)
			{
				Workorder workorder = (Workorder)map.get("value");
				EnumValue enum_value = null;
				EnumValue[] enum_values = sima24Manager_.getEnumValues(19, ATTRIBUTETYPE_WO_STATUS);

				for (int i = 0; i<enum_values.length;++i)
				{
					if (enum_values[i].id == ENUMVALUE_WO_STATUS_REJECTED)
					{
						enum_value = enum_values[i];
						break;
					}
				}
				
				workorder.status = enum_value;
			    workorder.statusDate = DateTimeHelper.getDateTime(Calendar.getInstance());
				sima24Manager_.saveWorkorder(workorder);
				ListView list = getListView();
				// The copy is needed because clearChoices below would otherwise empty the array
				// being read.
				SparseBooleanArray checked = list.getCheckedItemPositions().clone();
				// The adapter holds this same list, so removing from data_ and calling
				// notifyDataSetChanged updates the display.
				data_.remove(info.position);
				adapter_.notifyDataSetChanged();
				list.clearChoices();
				// Rows after the removed one shift up by one: with checks at 1, 4 and 6 and row 4
				// rejected, 4 is dropped and 1 and 5 are checked again.
				for (int i = 0; i < checked.size(); ++i)
				{
					int pos = checked.keyAt(i);
					if (checked.valueAt(i) && pos != info.position)
						list.setItemChecked(pos > info.position ? pos - 1 : pos, true);
				}
				return true;
			}
			// A header row lands here, and the item still counts as handled.
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
    	getMenuInflater().inflate(R.menu.workpool, menu);

    	// gpsEnabled_ and gpsStatus_ come from GpsListActivity; the status view is installed only
    	// while GPS is enabled.
    	if (gpsEnabled_)
    	{
			MenuItem item = menu.findItem(R.id.gps_status);
			if (item != null)
			{
				item.setVisible(true);
				item.setActionView(gpsStatus_);
			}
    	}
    	
    	MenuItem item = menu.findItem(R.id.workpool);

    	if (item != null)
    	{
    		// Without a configured url the item is hidden; with one, the title becomes
    		// workpoolname_ only when that is non-empty.
    		if (workpoolurl_ != null && !workpoolurl_.isEmpty())
    		{
    			if (workpoolname_ != null && !workpoolname_.isEmpty()) item.setTitle(workpoolname_);
    		}
    		else
    			item.setVisible(false);
    	}
	    
        return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.getdata:
				getDataFromServer();
				return true;
			
			case R.id.workpool:
				showWorkpoolDialog();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
    
	private void getDataFromServer()
	{
		// The dialog is removed again in onLoadFinished through dismissDialog.
		ProgressDialogFragment fragment = ProgressDialogFragment.newInstance("Vennligst vent...", "Henter data fra server...");
		fragment.show(getSupportFragmentManager());

		// If a loader with this id is still running this call just reattaches to it; a new fetch
		// starts only because onLoadFinished destroys each finished loader.
		getSupportLoaderManager().initLoader(LOADER_GET_DATA_FROM_SERVER, null, this);
	}
	
	private void showWorkpoolDialog()
	{
		// FORM authentication and JavaScript are always requested; without form auth in the
		// configuration the three field extras are null.
		Intent intent = new Intent(this, WebViewDialog.class);
		Bundle extras = new Bundle();
		extras.putString("url", workpoolurl_);
		extras.putBoolean("enableJavaScript", true);
		extras.putSerializable("authmode", WebViewDialog.AUTHMODE.FORM);

		extras.putString("usernamefield", usernamefield_); 
		extras.putString("passwordfield", passwordfield_);
		extras.putString("loginbuttonfield", loginbuttonfield_);
		
		intent.putExtras(extras);
		startActivity(intent);		
			
	}
	
	/**
	 * Splits inbox items into three consecutive groups by comparing earliestStartDate with
	 * boundaries one day, one week and one month ahead, each derived from the current calendar
	 * through DateTimeHelper. The loops never step back, so they need the array ordered by
	 * ascending earliestStartDate, and the first item at or past a boundary closes that group. For
	 * example, items starting now, in three days and in ten days land under "Dag", "Uke" and
	 * "Måned".
	 */
	private List<Map<String, Object>> getData()
	{
		List<Map<String, Object>> data = new ArrayList<>();
		
		Workorder[] workorders = sima24Manager_.getInboxItems(0, DateTimeHelper.getDateTime(DateTimeHelper.resetTime(DateTimeHelper.addToCalendar(Calendar.MONTH, 1))));
		
		long dateTime1 = DateTimeHelper.getDateTime(DateTimeHelper.resetTime(DateTimeHelper.addToCalendar(Calendar.DATE, 1)));
		long dateTime2 = DateTimeHelper.getDateTime(DateTimeHelper.resetTime(DateTimeHelper.addToCalendar(Calendar.WEEK_OF_YEAR, 1)));
		long dateTime3 = DateTimeHelper.getDateTime(DateTimeHelper.resetTime(DateTimeHelper.addToCalendar(Calendar.MONTH, 1)));
		
		int current = 0;
		
		// All three headers are always added, even when their group is empty.
		data.add(getMap(HEADER, "Dag", null));
		while (current < workorders.length)
		{
			if (workorders[current].earliestStartDate < dateTime1)
				data.add(getMap(WORKORDER, "", workorders[current++]));
			else
				break;
		}

		data.add(getMap(HEADER, "Uke", null));
		while (current < workorders.length)
		{
			if (workorders[current].earliestStartDate < dateTime2)
				data.add(getMap(WORKORDER, "", workorders[current++]));
			else
				break;
		}

		data.add(getMap(HEADER, "Måned", null));
		// An item at or past dateTime3 is left out; the query bound above is the same value.
		while (current < workorders.length)
		{
			if (workorders[current].earliestStartDate < dateTime3)
				data.add(getMap(WORKORDER, "", workorders[current++]));
			else
				break;
		}
				
		return data;
	}

	/**
	 * "id" is HEADER or WORKORDER, "name" is the header label or "" for workorders, and "value" is
	 * the Workorder or null.
	 */
	private Map<String, Object> getMap(int id, String name, Object obj)
	{
		Map<String, Object> map = new HashMap<>();
		map.put("id", id);
		map.put("name", name);
		map.put("value", obj);
		return map;
	}

    /**
     * Null from and to arrays turn off SimpleAdapter's own binding, so getView fills each row
     * itself while SimpleAdapter still supplies getCount and getItem over data_.
     */
    private class WorkorderAdapter extends SimpleAdapter
    {
        private int resource_;
        /**
         * Base text sizes in pixels, captured from the first inflated row of each kind; 0 means
         * not yet captured.
         */
        private float titleFontSize_ = 0;
        private float descriptionFontSize_ = 0;
        private float headerFontSize_ = 0;

        public WorkorderAdapter(Context context, List<? extends Map<String, ?>> data, int layout)
        {
            super(context, data, layout, null, null);
            resource_ = layout;
        }

        @Override
        public int getViewTypeCount()
        {
            // Two view types (0 for workorder, 1 for header) make ListView recycle convertView
            // only into a row of the same kind, which is why getView reuses it without checking
            // its layout.
            return 2;
        }

        @Override
        @SuppressWarnings("unchecked")
        public int getItemViewType(int position)
        {
            return ((Integer)((Map<String, Object>)getItem(position)).get("id")) == WORKORDER ? 0 : 1;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Map<String, Object> map = (Map<String, Object>)getItem(position);

            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if ((Integer)map.get("id") == WORKORDER)
                    convertView = inflater.inflate(resource_, null);
                else
                    convertView = inflater.inflate(R.layout.listheader, null);
            }

            if ((Integer)map.get("id") == WORKORDER)
            {
                TextView title = (TextView) convertView.findViewById(R.id.title);
                TextView description1 = (TextView) convertView.findViewById(R.id.description1);
                TextView description2 = (TextView) convertView.findViewById(R.id.description2);
                TextView description3 = (TextView) convertView.findViewById(R.id.description3);

                if (showDescription_ == false)
                    description2.setVisibility(View.GONE);

                // Capturing the base size once matters, because recycled views already carry the
                // scaled size: at scale 1.5, a 20 px base read afresh each time would grow to 30,
                // then 45.
                if (titleFontSize_ == 0)
                    titleFontSize_ = title.getTextSize();

                if (descriptionFontSize_ == 0)
                    descriptionFontSize_ = description1.getTextSize();

                if (title != null)
                    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontSize_ * fontsize_.getScale());

                if (description1 != null)
                    description1.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionFontSize_ * fontsize_.getScale());

                if (description2 != null)
                    description2.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionFontSize_ * fontsize_.getScale());

                if (description3 != null)
                    description3.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionFontSize_ * fontsize_.getScale());


                Workorder workorder = (Workorder)map.get("value");

                if (workorder != null)
                {
                    if (title != null)
                        title.setText(workorder.customer.name);

                    if (description1 != null)
                    {
                        String s = new String();
                        // The prefix appears only for a priority above 0; priority 3 gives "3 - "
                        // followed by workdescription.
                        if (workorder.priority > 0)
                            s += String.format("%d - ", workorder.priority);

                        s += workorder.workdescription;

                        description1.setText(s);
                    }

                    if (description2 != null) description2.setText(workorder.description);

                    if (description3 != null)
                    {
                        // Shows "id - earliest start - latest end", with both dates formatted by
                        // DateTimeHelper.
                        description3.setText(String.format("%d - %s - %s",
                                workorder.id,
                                DateTimeHelper.formatDateTime(workorder.earliestStartDate),
                                DateTimeHelper.formatDateTime(workorder.latestEndDate)));

                        // A result of 0 colours the line orange and -1 red; any other value copies
                        // description1's colour, which clears an earlier red or orange from a
                        // recycled view.
                        int today = DateTimeHelper.isToday(workorder.latestEndDate);
                        if (today == 0)
                            description3.setTextColor(Color.rgb(0xff, 0x80, 0x00));
                        else if (today == -1)
                            description3.setTextColor(Color.RED);
                        else
                            description3.setTextColor(description1.getCurrentTextColor());
                    }
                }
            }
            else
            {
                // Header rows show only "name", scaled by the same factor.
                TextView name = (TextView) convertView.findViewById(R.id.name);
                if (headerFontSize_ == 0)
                    headerFontSize_ = name.getTextSize();

                if (name != null)
                {
                    name.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFontSize_ * fontsize_.getScale());
                    name.setText((String) map.get("name"));
                }
            }

            return convertView;
        }
    }

	@Override
	public Loader<AsyncResult<Boolean>> onCreateLoader(int loaderId, Bundle args)
	{
		// The worker runs ProjectManager.getDataFromServer for the refresh id and returns false
		// for any other id; forceLoad starts the work immediately.
		ServerLoader<Boolean> loader = new ServerLoader<>(this, new Worker<Boolean>()
		{
            @Override
			public Boolean doWork()
			{
				if (loaderId == LOADER_GET_DATA_FROM_SERVER)
					return new ProjectManager(AcceptWorkorderDialog.this).getDataFromServer();
				return false;
			}
		});

		loader.forceLoad();
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<AsyncResult<Boolean>> loader, AsyncResult<Boolean> result)
	{
		// The removal is posted through handler_ instead of committed here, since the support
		// loader framework rejects fragment transactions committed directly inside onLoadFinished.
		dismissDialog();

		int id = loader.getId();

		// A network exception with one of the listed ids still shows the message dialog; only the
		// error report is skipped.
		SimaException exception = result.getException();
		if (exception != null)
		{
			// common network failures are not reported
			if (!((exception.getType() == SimaException.type_t.NETWORK)
          && (exception.getId() == 6
     || exception.getId() == 7
     || exception.getId() == 52
     || exception.getId() == 55
     || exception.getId() == 56)))
			{
				ErrorReporter.makeErrorReport(exception);
			}

			MessageDialog.newInstance("Sima24", String.format("%s", exception.getMessage())).show(getSupportFragmentManager());
		}
		else if (id == LOADER_GET_DATA_FROM_SERVER)
		{
			// A false result leaves the current list as it was and asks the user to try again.
			if (result.getData())
				loadData();
			else
				MessageDialog.newInstance("Sima24", "Feil ved henting fra server, prøv igjen.").show(getSupportFragmentManager());
		}
		// Destroying the loader means the next getDataFromServer call creates a new loader that
		// fetches again, instead of initLoader handing back this finished result.
		getSupportLoaderManager().destroyLoader(loader.getId());
	}

	@Override
	public void onLoaderReset(Loader<AsyncResult<Boolean>> loader)
	{
	}

	private final Handler handler_ = new Handler();
	/**
	 * Removes the fragment tagged "progressdialog" if one is present; commitAllowingStateLoss lets
	 * this run even after the activity's state was saved.
	 */
	void dismissDialog()
	{
		handler_.post(new Runnable()
		{
            @Override
			public void run()
            {
            	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            	Fragment prev = getSupportFragmentManager().findFragmentByTag("progressdialog");
            	if (prev != null)
            	{
            		ft.remove(prev).commitAllowingStateLoss();
            	}
            }
		});
	}
}
