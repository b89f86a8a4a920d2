/*
 * Lets the user activate a licence for the device, either by a 16-character hex licence code or by
 * an email address, and finishes the activity once a licence is in place. onCreate wires up the
 * views and restores a saved code. prepareEditText swaps the input filter and the text watcher
 * whenever the radio choice changes, and the watcher enables the activate button only for
 * well-formed input. Activation runs through a single loader: activateLicence shows a progress
 * dialog and starts it, and onLoadFinished dismisses the dialog, reports the outcome and destroys
 * the loader. A launched test-licence activity can also end this one.
 */
package no.syromex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.regex.Matcher;

import no.syromex.Utils.Utils;
import no.syromex.dialog.MessageDialog;

public class LicenceDialog extends AppCompatActivity implements LoaderManager.LoaderCallbacks<AsyncResult<Boolean>>, AlertDialogFragment.OnDialogClickListener
{
	private static final int DIALOG_UNKNOWN_DEVICEID = Utils.getNextInt();
	private static final int RESULT_CREATE_TESTLICENCE = Utils.getNextInt();
	private final Handler mHandler = new Handler();

	/**
	 * Set in onCreate when a stored activation has expired; onLoadFinished uses it to check
	 * whether reactivation actually cleared the expiry.
	 */
	private boolean isExpired_;
	private RadioGroup licenceChoice_;
	private TextView title_;
	private TextView messagetext_;
	private EditText licencecode_;
	private Button activate_;
	private LicenceManager licenceManager_;
	/**
	 * The single loader id used for every activation, so at most one activation loader is attached
	 * at a time.
	 */
	private final int LOADER_ACTIVATE_LISENCE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.licence);

		setTitle(getResources().getString(R.string.licence));

		Intent i = getIntent();
		if (i.getBooleanExtra("EXIT", false))
		{
			finish();
		}

		licencecode_ = (EditText) findViewById(R.id.licenceno);
		activate_ = (Button) findViewById(R.id.activate);
		licenceChoice_ = (RadioGroup) findViewById(R.id.radiobuttons);
		title_ = (TextView) findViewById(R.id.title);
		messagetext_ = (TextView) findViewById(R.id.messagetext);

		licenceManager_ = new LicenceManager(this);

		licenceChoice_.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				licencecode_.setText("");
				prepareEditText();
			}
		});

		prepareEditText();

		if (!licenceManager_.isDeviceIdValid())
		{
			AlertDialogFragment.newInstance(DIALOG_UNKNOWN_DEVICEID, "Ugyldig enhetsnr.", "Ta kontakt med Sima Software om støtte for denne enheten.", getResources().getString(android.R.string.ok)).show(getSupportFragmentManager(), "alertdialog");
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String tmp = prefs.getString("licencecode", "");
		// Only a full 16-character stored code is restored, split into four groups:
		// "ABCD1234EF567890" becomes "ABCD-1234-EF56-7890". Checking the radio button first runs
		// the change listener, which clears the field and installs the hex filter. The filter then
		// accepts this 19-character text unchanged.
		if (tmp.length() == 16)
		{
			licenceChoice_.check(R.id.choice_licenceno);
			licencecode_.setText(tmp.substring(0, 4) + "-" + tmp.substring(4, 8) + "-" + tmp.substring(8, 12) + "-" + tmp.substring(12));
		}

		isExpired_ = false;
		tmp = prefs.getString("activationcode", "");
		if (tmp.length() > 0)
		{
			Calendar cal = Calendar.getInstance();
			if (licenceManager_.isExpired(cal.getTimeInMillis()))
			{
				isExpired_ = true;
				title_.setText("Lisensen er gått ut på dato");
				messagetext_.setText("For videre bruk av Sima24 må lisensen reaktiveres eller ny lisens må legges inn.\n\nHar du ikke lisens kan du ta kontakt med Sima24 på 00000000 eller salg@firma.example.");
				Linkify.addLinks(messagetext_, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
				findViewById(R.id.createtestlicence).setVisibility(View.GONE);
				findViewById(R.id.testlicencemessage).setVisibility(View.GONE);
			}

		}

		// Reconnect to an activation that is still running
		LoaderManager lm = getSupportLoaderManager();
		Loader<AsyncResult<Boolean>> loader = lm.getLoader(LOADER_ACTIVATE_LISENCE);
		if (loader != null)
		{
			lm.initLoader(LOADER_ACTIVATE_LISENCE, null, this);
		}
	}

	/**
	 * Sets up the input field for the selected activation method.
	 */
	protected void prepareEditText()
	{
		// The button starts disabled for both input modes and is enabled only by the matching text
		// watcher. Any other choice hides the field and enables the button at once.
		activate_.setEnabled(false);
		licencecode_.setVisibility(View.VISIBLE);
		if (licenceChoice_.getCheckedRadioButtonId() == R.id.choice_licenceno)
		{
			InputFilter[] filters = new InputFilter[1];
			filters[0] = new InputFilter()
			{
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
				{
					// Deletions (end <= start) return null, which keeps the edit as typed.
					// Insertions are upper-cased and checked against the text they would produce.
					if (end > start)
					{
						String insertTxt = source.subSequence(start, end).toString().toUpperCase();
						String destTxt = dest.toString();
						String resultingTxt = destTxt.substring(0, dstart) + insertTxt + destTxt.substring(dend);

						// Insert a separator after each complete group of four
						String[] tmp = resultingTxt.split("\\-");
						// When the last group reaches four characters and fewer than 19 characters
						// are in use, a dash is appended. For example, typing "d" after "ABC"
						// inserts "D-", giving "ABCD-". At 19 characters (16 hex plus 3 dashes) no
						// dash is added.
						if (tmp.length > 0 && tmp[tmp.length - 1].length() == 4 && resultingTxt.length() < 19)
						{
							insertTxt += "-";
							resultingTxt = destTxt.substring(0, dstart) + insertTxt + destTxt.substring(dend);
						}

						// The pattern allows at most four dash-separated groups of one to four hex
						// digits, plus a trailing dash. Returning "" discards an insertion that
						// breaks it, such as a 'G' or a fifth group.
						if (!resultingTxt.matches("^[A-F0-9]{1,4}(\\-([A-F0-9]{1,4}(\\-([A-F0-9]{1,4}(\\-([A-F0-9]{1,4})?)?)?)?)?)?"))
						{
							return "";
						}
						return insertTxt;
					}
					return null;
				}
			};
			licencecode_.setFilters(filters);
			// Removing the other watcher before adding this one keeps exactly one validator on the
			// field when the user switches choices. The watcher fields are initialised before
			// onCreate runs, so they are non-null here.
			licencecode_.removeTextChangedListener(emailTextWatcher_);
			licencecode_.addTextChangedListener(licencecodeTextWatcher_);
			// The visible-password variation keeps the keyboard from offering suggestions or
			// autocorrecting the code.
			licencecode_.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			return;
		}

		if (licenceChoice_.getCheckedRadioButtonId() == R.id.choice_email)
		{
			licencecode_.setFilters(new InputFilter[0]);
			licencecode_.removeTextChangedListener(licencecodeTextWatcher_);
			licencecode_.addTextChangedListener(emailTextWatcher_);
			licencecode_.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			return;
		}

		licencecode_.setVisibility(View.GONE);
		activate_.setEnabled(true);
	}

	@Override
	public void onDialogClick(int dialogId, int which, Bundle extras)
	{
		// The invalid-device alert has only an OK button, so closing it ends the activity.
		if (dialogId == DIALOG_UNKNOWN_DEVICEID)
		{
			finish();
		}
	}

	public void onActivate(View v)
	{
		if (licenceChoice_.getCheckedRadioButtonId() == R.id.choice_licenceno)
		{
			String licencecode = licencecode_.getText().toString().replaceAll("\\-", "");
			// Dashes are stripped before counting, so the 19-character formatted code counts as
			// 16.
			if (licencecode.length() > 16)
			{
				MessageDialog.newInstance("Lisens", "Lisenskoden skal være på 16 tegn").show(getSupportFragmentManager());
				return;
			}
		}
		activateLicence();
	}

	public void onCreateTestlicence(View v)
	{
		Intent i = new Intent(this, CreateTestlicenceActivity.class);
		startActivityForResult(i, RESULT_CREATE_TESTLICENCE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is ignored; the activity closes only if the licence manager now reports
		// a valid licence.
		if (requestCode == RESULT_CREATE_TESTLICENCE)
		{
			if (licenceManager_.isLicenceValid())
			{
				finish();
			}
		}
	}

	protected void activateLicence()
	{
		showDialog();
		LoaderManager lm = getSupportLoaderManager();
		// onLoadFinished destroys the loader, so this call creates a fresh one for each activation
		// rather than re-delivering an old result.
		lm.initLoader(LOADER_ACTIVATE_LISENCE, null, this);
	}

	//
	//	LoaderCallbacks
	//
	@Override
	public Loader<AsyncResult<Boolean>> onCreateLoader(int id, Bundle args)
	{
		ServerLoader<Boolean> l = new ServerLoader<Boolean>(this, new Worker<Boolean>()
		{
			public Boolean doWork()
			{
				// The field is read when the work runs, not when the loader is created. Any choice
				// other than the licence code passes the field's text to activateByEmail.
				if (licenceChoice_.getCheckedRadioButtonId() == R.id.choice_licenceno)
				{
					String licencecode = licencecode_.getText().toString().replaceAll("\\-", "");
					return licenceManager_.activateByLicencecode(licencecode);
				}
				else
				{
					String email = licencecode_.getText().toString();
					return licenceManager_.activateByEmail(email);
				}
			}
		});
		// forceLoad starts the work immediately, because initLoader alone does not trigger loading
		// for this loader.
		l.forceLoad();
		return l;
	}

	@Override
	public void onLoadFinished(Loader<AsyncResult<Boolean>> loader, AsyncResult<Boolean> data)
	{
		dismissDialog();
		String errorMsg = new String();
		SimaException e = data.getException();
		if (e != null)
		{
			ErrorReporter.makeErrorReport(e);
			MessageDialog.newInstance("Sima24", String.format("%s", e.getMessage())).show(getSupportFragmentManager());
		}
		else if (data.getData())
		{
			// A successful call can still leave an expired licence in place. The activity then
			// stays open with an explanatory message instead of finishing.
			if (isExpired_ && !licenceManager_.isLicenceValid())
			{
				Calendar cal = Calendar.getInstance();
				if (licenceManager_.isExpired(cal.getTimeInMillis()))
				{
					errorMsg = "Lisensen er gått ut på dato. Hvis faktura er betalt og du fremdeles får denne meldingen ta kontakt med Sima Software.";
				}
			}
			if (errorMsg.length() == 0)
			{
				finish();
			}
		}
		else
		{
			// A false result without an exception takes its message from the licence manager.
			errorMsg = licenceManager_.getErrorMsg();
		}

		if (errorMsg.length() > 0)
		{
			MessageDialog.newInstance("Lisens", errorMsg).show(getSupportFragmentManager());
		}

		LoaderManager lm = getSupportLoaderManager();
		// Destroying the loader stops a finished result from being delivered again after
		// recreation, and lets the next activation start cleanly.
		lm.destroyLoader(loader.getId());
	}

	@Override
	public void onLoaderReset(Loader<AsyncResult<Boolean>> arg0)
	{
	}

	void showDialog()
	{
		ProgressDialogFragment.newInstance("Vennligst vent...", "Aktiverer enhet...").show(getSupportFragmentManager(), "progressdialog");
	}

	void dismissDialog()
	{
		// The removal is posted because fragment transactions cannot be committed from inside
		// onLoadFinished. commitAllowingStateLoss tolerates the activity state having already been
		// saved.
		mHandler.post(new Runnable()
		{
			public void run()
			{
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				Fragment df = getSupportFragmentManager().findFragmentByTag("progressdialog");

				if (df != null)
				{
					ft.remove(df).commitAllowingStateLoss();
				}
			}
		});
	}

	private TextWatcher	licencecodeTextWatcher_ = new TextWatcher()
												{
													@Override
													public void afterTextChanged(Editable s)
													{
														String licencecode = licencecode_.getText().toString().replaceAll("\\-", "");
														// Enables activation only when exactly 16 hex
														// characters are present, ignoring dashes.
														activate_.setEnabled(licencecode.length() == 16);
													}

													@Override
													public void beforeTextChanged(CharSequence s, int start, int count, int after)
													{
														;
													}

													@Override
													public void onTextChanged(CharSequence s, int start, int before, int count)
													{
														;
													}
												};

	private TextWatcher	emailTextWatcher_	= new TextWatcher()
											{
												@Override
												public void afterTextChanged(Editable s)
												{
													String email = licencecode_.getText().toString();
													final Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(email);
													// Enables activation only when the whole text
													// matches Android's email address pattern.
													activate_.setEnabled(matcher.matches());
												}

												@Override
												public void beforeTextChanged(CharSequence s, int start, int count, int after)
												{
													;
												}

												@Override
												public void onTextChanged(CharSequence s, int start, int before, int count)
												{
													;
												}
											};
}
