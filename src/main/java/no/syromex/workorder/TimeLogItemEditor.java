/*
 * Edits one time log entry received as the "timelogitem" extra and returns it in the result when
 * the user presses back. The start and end buttons open date-time dialogs whose choice arrives in
 * onSetDateTime. That method rejects a start after the end or an end before the start, and
 * otherwise stores and shows the new time. The comment field is read back into the entry only on
 * back press. The entry and the changed flag are kept in the instance state.
 */
package no.syromex.workorder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import no.syromex.DateTimeDialog;
import no.syromex.DateTimeHelper;
import no.syromex.R;
import no.syromex.Utils.Utils;
import no.syromex.dialog.MessageDialog;
import no.syromex.gps.GpsActivity;

public class TimeLogItemEditor extends GpsActivity
	implements DateTimeDialog.OnDialogClickListener
{
	/**
	 * Separate request ids let onSetDateTime tell which of the two dialogs answered.
	 */
	private final static int DIALOG_STARTTIME = Utils.getNextInt();
	private final static int DIALOG_ENDTIME = Utils.getNextInt();

	private Button starttime_;
	private Button endtime_;
	private EditText comment_;

	private TimelogItem timelogItem_;
	/**
	 * True after any accepted time or a changed comment, and selects RESULT_OK over
	 * RESULT_CANCELED.
	 */
	private boolean isChanged_ = false;

	View.OnClickListener onClickStarttime_ = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DateTimeDialog dlg = DateTimeDialog.newInstance(
				DIALOG_STARTTIME, "Start tidspunkt", timelogItem_.starttime);
			dlg.show(getSupportFragmentManager());
		}
	};

	View.OnClickListener onClickEndtime_ = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DateTimeDialog dlg = DateTimeDialog.newInstance(
				DIALOG_ENDTIME, "Slutt tidspunkt", timelogItem_.endtime);
			dlg.show(getSupportFragmentManager());
		}
	};

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.timelogitemeditor);
		setTitle(getResources().getString(R.string.timelog));

		starttime_ = (Button)findViewById(R.id.starttime);
		endtime_ = (Button)findViewById(R.id.endtime);
		comment_ = (EditText)findViewById(R.id.comment);

		starttime_.setOnClickListener(onClickStarttime_);
		endtime_.setOnClickListener(onClickEndtime_);

		// After recreation the saved entry replaces the intent's, so times already chosen are
		// kept.
		Bundle args = (state != null) ? state : getIntent().getExtras();
		timelogItem_ = (TimelogItem)args.getParcelable("timelogitem");
		isChanged_ = (state != null) && state.getBoolean("isChanged");

		if (timelogItem_ != null){
			starttime_.setText(DateTimeHelper.formatDateTime(timelogItem_.starttime));
			endtime_.setText(DateTimeHelper.formatDateTime(timelogItem_.endtime));
			comment_.setText(timelogItem_.comment);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("timelogitem", timelogItem_);
		outState.putBoolean("isChanged", isChanged_);
	}

	@Override
	public void onBackPressed() {
		if (timelogItem_ != null) {
			// A null comment counts as empty, so an empty field left untouched is not a change.
			String oldComment = (timelogItem_.comment != null) ? timelogItem_.comment : "";
			if (!oldComment.contentEquals(comment_.getText().toString()))
			{
				timelogItem_.comment = comment_.getText().toString();
				isChanged_ = true;
			}
		}

		Intent intent = new Intent();
		intent.putExtra("timelogitem", timelogItem_);
		// The entry is attached even when unchanged, so the caller must check the result code.
		setResult(isChanged_ ? RESULT_OK : RESULT_CANCELED, intent);
		super.onBackPressed();
	}

	@Override
	public void onSetDateTime(int id, long timeMsec) {
		if (id == DIALOG_STARTTIME)
		{
			// An end time of 0 means unset, so any start is accepted then. With the end at 10:00,
			// choosing 11:00 shows an error and keeps the old start.
			if (timelogItem_.endtime != 0 && timeMsec > timelogItem_.endtime) {
				MessageDialog dlg = MessageDialog.newInstance(
					"Starttid kan ikke være etter sluttid", null);
				dlg.show(getSupportFragmentManager());
			} else {
				timelogItem_.starttime = timeMsec;
				starttime_.setText(DateTimeHelper.formatDateTime(timelogItem_.starttime));
				isChanged_ = true;
			}
		} else if (id == DIALOG_ENDTIME) {
			// A start of 0 likewise skips the check. An end equal to the start is accepted,
			// because only a strictly earlier end is rejected.
			if (timelogItem_.starttime != 0 && timeMsec < timelogItem_.starttime) {
				MessageDialog dlg = MessageDialog.newInstance(
					"", "Sluttid kan ikke være før starttid");
				dlg.show(getSupportFragmentManager());
			} else {
				timelogItem_.endtime = timeMsec;
				endtime_.setText(DateTimeHelper.formatDateTime(timelogItem_.endtime));
				isChanged_ = true;
			}
		}
	}
}
