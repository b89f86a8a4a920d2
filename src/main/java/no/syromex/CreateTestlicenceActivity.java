package no.syromex;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Asks the licence server for a trial licence for this device (LicenceManager.activateTestlicence),
 * shows the answer and closes on "Lukk". RESULT_OK when a valid trial licence was stored;
 * LicenceDialog checks the licence itself afterwards.
 */
public class CreateTestlicenceActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<AsyncResult<Boolean>>
{
	private static final int LOADER_CREATE_TESTLICENCE = 1;

	private TextView message_;
	private ProgressBar progress_;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_testlicence);
		setTitle(R.string.testlicence_title);

		message_ = (TextView) findViewById(R.id.testlicence_message);
		progress_ = (ProgressBar) findViewById(R.id.testlicence_progress);
		message_.setText(R.string.testlicence_asking);

		// The loader is kept until the activity finishes, so a recreated activity gets the same
		// answer instead of asking again.
		getSupportLoaderManager().initLoader(LOADER_CREATE_TESTLICENCE, null, this);
	}

	public void onClose(View v)
	{
		finish();
	}

	@Override
	public Loader<AsyncResult<Boolean>> onCreateLoader(int id, Bundle args)
	{
		ServerLoader<Boolean> loader = new ServerLoader<Boolean>(this, new Worker<Boolean>()
		{
			@Override
			public Boolean doWork()
			{
				LicenceManager licenceManager = new LicenceManager(getApplicationContext());
				boolean result = licenceManager.activateTestlicence();
				Bundle extra = new Bundle();
				extra.putString("message", licenceManager.getErrorMsg());
				setExtra(extra);
				return result;
			}
		});
		loader.forceLoad();
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<AsyncResult<Boolean>> loader, AsyncResult<Boolean> result)
	{
		progress_.setVisibility(View.GONE);
		if (result.getException() != null)
		{
			message_.setText(result.getException().getMessage());
		}
		else if (result.getData())
		{
			message_.setText(R.string.testlicence_activated);
			setResult(RESULT_OK);
		}
		else
		{
			message_.setText(getString(R.string.testlicence_refused, result.getExtra().getString("message")));
		}
	}

	@Override
	public void onLoaderReset(Loader<AsyncResult<Boolean>> loader)
	{
	}
}
