/*
 * Shows the merged list of installed and server databases and lets the user download, update or
 * delete one. Two loaders share one set of callbacks: LOADER_DATABASES fetches the list through
 * getDatabases, and LOADER_DOWNLOAD runs RoadrefManager.downloadDatabase and reports through its
 * extra Bundle. Download progress is posted through handler_ and drawn on whichever activity
 * current_ holds at that moment, so a download keeps reporting across a recreation. Each finished
 * download or delete reloads RoadrefManager's databases and restarts the list loader; the download
 * loader is destroyed once done, which is what lets chooseAction start another.
 */
package no.syromex;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The road databases: those installed on the device and those the server offers, by name, with
 * installed and available version. A tap offers to download (or update) and to delete. Lists and
 * downloads run off the main thread; a download shows its progress.
 */
public class DatabaseAdministation extends AppCompatActivity implements LoaderManager.LoaderCallbacks<AsyncResult<Databaseinfo[]>>
{
	/**
	 * Loader ids; onCreateLoader and onLoadFinished tell the two jobs apart by them.
	 */
	private static final int LOADER_DATABASES = 1;
	private static final int LOADER_DOWNLOAD = 2;

	/**
	 * Created with the activity on the main thread, so the runnables posted to it run there and
	 * may touch views.
	 */
	private final Handler handler_ = new Handler();
	/** The activity now on screen, which a running download reports its progress to. */
	private static DatabaseAdministation current_;
	private RoadrefManager roadrefManager_;
	private ArrayAdapter<Databaseinfo> adapter_;
	private ProgressBar progress_;
	private TextView status_;
	private TextView empty_;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.database_administation);
		setTitle(R.string.database_admin_databases);

		roadrefManager_ = RoadrefManager.getInstance();
		progress_ = (ProgressBar) findViewById(R.id.database_admin_progress);
		status_ = (TextView) findViewById(R.id.database_admin_status);
		// Set before any loader starts, so progress posted by a running download finds this
		// instance.
		current_ = this;

		adapter_ = new ArrayAdapter<Databaseinfo>(this, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<Databaseinfo>())
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// super fills text1 with toString; it is then overwritten with the name, and text2
				// gets the version line.
				View view = super.getView(position, convertView, parent);
				Databaseinfo database = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(database.name);
				((TextView) view.findViewById(android.R.id.text2)).setText(getVersionText(database));
				return view;
			}
		};
		ListView list = (ListView) findViewById(R.id.database_admin_list);
		list.setAdapter(adapter_);
		empty_ = (TextView) findViewById(R.id.database_admin_empty);
		list.setEmptyView(empty_);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				chooseAction(adapter_.getItem(position));
			}
		});

		// A download still running after a recreation is picked up again.
		LoaderManager lm = getSupportLoaderManager();
		// A download loader exists here only while one is running, since onLoadFinished destroys
		// it; initLoader then reattaches to it instead of starting a new download.
		if (lm.getLoader(LOADER_DOWNLOAD) != null)
		{
			showProgress(getString(R.string.database_admin_downloading));
			lm.initLoader(LOADER_DOWNLOAD, null, this);
		}
		// The list is reloaded on every creation, recreations included.
		loadDatabases();
	}

	@Override
	protected void onDestroy()
	{
		// Compared first, so an older instance that is destroyed late does not clear a newer
		// instance's reference.
		if (current_ == this)
			current_ = null;
		super.onDestroy();
	}

	private String getVersionText(Databaseinfo database)
	{
		// Example: installed 0, available 5 gives "not installed" with 5; installed 3, available 5
		// gives an update from 3 to 5; installed 5, available 5 gives "installed" with 5.
		if (database.installedVersion == 0)
			return getString(R.string.database_admin_not_installed, database.availableVersion);
		if (database.availableVersion > database.installedVersion)
			return getString(R.string.database_admin_update_available, database.installedVersion, database.availableVersion);
		return getString(R.string.database_admin_installed, database.installedVersion);
	}

	private void loadDatabases()
	{
		empty_.setText(R.string.database_admin_loading);
		// restartLoader rather than initLoader, so each call drops any finished list and fetches
		// afresh.
		getSupportLoaderManager().restartLoader(LOADER_DATABASES, null, this);
	}

	private void showProgress(String text)
	{
		status_.setText(text);
		status_.setVisibility(View.VISIBLE);
		// Indeterminate until the first progress callback switches the bar to percentages.
		progress_.setIndeterminate(true);
		progress_.setVisibility(View.VISIBLE);
	}

	private void hideProgress()
	{
		status_.setVisibility(View.GONE);
		progress_.setVisibility(View.GONE);
	}

	/**
	 * Download (or update) when the server has a newer version, delete when installed. Progress
	 * from the download is taken as a fraction from 0 to 1.
	 */
	private void chooseAction(final Databaseinfo database)
	{
		// One download at a time.
		if (getSupportLoaderManager().getLoader(LOADER_DOWNLOAD) != null)
			return;
		final ArrayList<String> actions = new ArrayList<String>();
		// Example: installed 0, available 4 offers Download only; installed 2, available 4 offers
		// Update and Delete; installed 4, available 4 offers Delete only.
		if (database.availableVersion > database.installedVersion)
			actions.add(getString(database.installedVersion == 0 ? R.string.database_admin_download : R.string.database_admin_update));
		if (database.installedVersion != 0)
			actions.add(getString(R.string.database_admin_delete));
		// Nothing installed and nothing newer on the server: no dialog is shown.
		if (actions.isEmpty())
			return;

		new AlertDialog.Builder(this)
				.setTitle(database.name)
				.setItems(actions.toArray(new String[actions.size()]), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Matched by label, because the index of Delete shifts with whether a
						// download entry comes before it.
						if (actions.get(which).equals(getString(R.string.database_admin_delete)))
							deleteDatabase(database);
						else
							downloadDatabase(database);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void downloadDatabase(Databaseinfo database)
	{
		showProgress(getString(R.string.database_admin_downloading_name, database.name));
		Bundle args = new Bundle();
		args.putString("name", database.name);
		// The name travels in args for doWork to read; restartLoader makes the new args take
		// effect.
		getSupportLoaderManager().restartLoader(LOADER_DOWNLOAD, args, this);
	}

	private void deleteDatabase(Databaseinfo database)
	{
		// A failed delete only adds a toast; the databases and the list are reloaded either way.
		if (!roadrefManager_.deleteDatabase(database.name))
			Toast.makeText(this, getString(R.string.database_admin_delete_failed, database.name), Toast.LENGTH_LONG).show();
		roadrefManager_.reloadDatabases();
		loadDatabases();
	}

	@Override
	public Loader<AsyncResult<Databaseinfo[]>> onCreateLoader(final int id, final Bundle args)
	{
		ServerLoader<Databaseinfo[]> loader = new ServerLoader<Databaseinfo[]>(this, new Worker<Databaseinfo[]>()
		{
			@Override
			public Databaseinfo[] doWork()
			{
				// The same Worker serves both loaders, and id picks the job.
				if (id == LOADER_DOWNLOAD)
				{
					boolean result = roadrefManager_.downloadDatabase(args.getString("name"), new RoadrefManager.IProgressCallback()
					{
						@Override
						public void progress(final float f)
						{
							handler_.post(new Runnable()
							{
								@Override
								public void run()
								{
									// Read when the runnable runs, not when it is posted, so
									// progress goes to the activity on screen and is dropped when
									// there is none.
									DatabaseAdministation activity = current_;
									if (activity == null)
										return;
									activity.progress_.setIndeterminate(false);
									// Example: f = 0.375 gives Math.round(37.5) = 38 percent.
									activity.progress_.setProgress(Math.round(f * 100));
								}
							});
						}
					});
					if (result)
						roadrefManager_.reloadDatabases();
					Bundle extra = new Bundle();
					extra.putBoolean("downloaded", result);
					extra.putString("name", args.getString("name"));
					setExtra(extra);
					// A download has no list to return; its outcome is only in the extra Bundle.
					return null;
				}
				return getDatabases();
			}
		});
		loader.forceLoad();
		return loader;
	}

	/**
	 * The installed databases, each with the version the server offers, then those only the
	 * server has. Matched by name.
	 */
	private Databaseinfo[] getDatabases()
	{
		ArrayList<Databaseinfo> databases = new ArrayList<Databaseinfo>();
		for (Databaseinfo installed : roadrefManager_.getDatabases())
			databases.add(installed);
		Databaseinfo[] remoteDatabases = roadrefManager_.getRemoteDatabases();
		// Without a server answer the merge is skipped and only installed databases are listed.
		if (remoteDatabases != null)
		{
			for (Databaseinfo remote : remoteDatabases)
			{
				Databaseinfo found = null;
				for (Databaseinfo database : databases)
				{
					// There is no break, so when names repeat the last matching installed entry
					// wins.
					if (database.name.equals(remote.name))
						found = database;
				}
				if (found == null)
					databases.add(remote);
				else
				{
					// The installed entry keeps its installedVersion and takes the server's
					// version and URL.
					found.availableVersion = remote.availableVersion;
					found.url = remote.url;
				}
			}
		}
		return databases.toArray(new Databaseinfo[databases.size()]);
	}

	@Override
	public void onLoadFinished(Loader<AsyncResult<Databaseinfo[]>> loader, AsyncResult<Databaseinfo[]> result)
	{
		if (loader.getId() == LOADER_DATABASES)
		{
			// Replaces the loading text once an answer has come, so an empty list reads as "no
			// databases".
			empty_.setText(R.string.database_admin_no_databases);
			if (result.getException() != null)
				Toast.makeText(this, result.getException().getMessage(), Toast.LENGTH_LONG).show();
			else
			{
				adapter_.clear();
				// The data is the merged array from getDatabases; on an exception the old rows are
				// kept.
				adapter_.addAll(result.getData());
			}
		}
		else if (loader.getId() == LOADER_DOWNLOAD)
		{
			hideProgress();
			if (result.getException() != null)
				Toast.makeText(this, result.getException().getMessage(), Toast.LENGTH_LONG).show();
			else
			{
				String name = result.getExtra().getString("name");
				Toast.makeText(this, getString(result.getExtra().getBoolean("downloaded") ? R.string.database_admin_downloaded : R.string.database_admin_download_failed, name), Toast.LENGTH_LONG).show();
			}
			// Destroyed so that a recreated activity does not take it for a running download.
			getSupportLoaderManager().destroyLoader(LOADER_DOWNLOAD);
			loadDatabases();
		}
	}

	@Override
	public void onLoaderReset(Loader<AsyncResult<Databaseinfo[]>> loader)
	{
	}
}
