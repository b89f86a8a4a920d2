/*
 * Shows an editable list of time log entries and hands the edited list back to the caller when the
 * user presses back. The list comes from the launching intent. Adding or tapping an entry stores
 * its position in selectedItem_ and opens TimeLogItemEditor for a result. onActivityResult then
 * replaces the entry at that position with the edited copy. Each row's delete button stores the
 * same position and opens a confirmation dialog, and a positive answer removes that entry. The
 * list, the changed flag and the position are saved in the instance state so they survive
 * recreation.
 */
package no.syromex.workorder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import no.syromex.AlertDialogFragment;
import no.syromex.DateTimeHelper;
import no.syromex.ProjectManager;
import no.syromex.R;
import no.syromex.Utils.Utils;
import no.syromex.gps.GpsActivity;

public class TimeLogActivity extends GpsActivity
	implements AdapterView.OnItemClickListener, AlertDialogFragment.OnDialogClickListener
{
	/**
	 * Request id for the delete confirmation, compared in onDialogClick to recognise this dialog's
	 * answers.
	 */
	private final static int DIALOG_DELETE_ITEM = Utils.getNextInt();

	private Adapter adapter_;
	private Button addButton_;
	private ListView timelog_;

	private ProjectManager projectManager_;

	/**
	 * Set by every add, edit or delete, and decides whether onBackPressed reports RESULT_OK or
	 * RESULT_CANCELED.
	 */
	private boolean isChanged_ = false;
	/**
	 * Index of the entry being edited or about to be deleted. It is shared by the click handlers,
	 * onActivityResult and onDialogClick, since neither the editor result nor the dialog answer
	 * carries a position.
	 */
	private int selectedItem_;

	View.OnClickListener onAddTimelogItem_ = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TimelogItem item = new TimelogItem();
			item.userid = projectManager_.getUserId();
			item.starttime = DateTimeHelper.getDateTime(Calendar.getInstance());

			// The entry is appended before the editor opens, so it stays in the list with only
			// user and start time if the editor returns without RESULT_OK.
			adapter_.insert(item, adapter_.getCount());
			adapter_.notifyDataSetChanged();
			isChanged_ = true;

			// Points at the entry just appended; with 3 entries before the click, the new one is
			// at index 3.
			selectedItem_ = adapter_.getCount() - 1;
			Intent intent = new Intent(TimeLogActivity.this, TimeLogItemEditor.class);
			intent.putExtra("timelogitem", item);
			startActivityForResult(intent, 0);
		}
	};

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.timelogdialog);
		setTitle(getResources().getString(R.string.timelog));

		timelog_ = (ListView)findViewById(R.id.timelog);
		addButton_ = (Button)findViewById(R.id.add_button);
		addButton_.setOnClickListener(onAddTimelogItem_);

		projectManager_ = new ProjectManager(this);

		Bundle args = getIntent().getExtras();
		ArrayList<TimelogItem> timelog;
		// After recreation the saved list and flags take precedence over the intent extras, so
		// changes made before recreation are kept.
		if (state != null) {
			timelog = state.getParcelableArrayList("timelog");
			isChanged_ = state.getBoolean("isChanged");
			selectedItem_ = state.getInt("selectedItem");
		} else {
			// On first start the list comes from the "timelog" extra of the launching intent.
			timelog = args.getParcelableArrayList("timelog");
		}

		adapter_ = new Adapter(this, R.layout.list_item_timelog, timelog);
		timelog_.setOnItemClickListener(this);
		timelog_.setAdapter(adapter_);
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// The list is rebuilt from the adapter so the saved copy includes every add, edit and
		// delete made so far.
		ArrayList<TimelogItem> timelog = new ArrayList<TimelogItem>();
		for (int i=0; i < adapter_.getCount(); i++) {
			timelog.add(adapter_.getItem(i));
		}
		state.putParcelableArrayList("timelog", timelog);
		state.putBoolean("isChanged", isChanged_);
		state.putInt("selectedItem", selectedItem_);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		ArrayList<TimelogItem> timelog = new ArrayList<TimelogItem>();

		for (int i=0; i < adapter_.getCount(); i++) {
			timelog.add(adapter_.getItem(i));
		}
		intent.putParcelableArrayListExtra("timelog", timelog);
		// The current list is attached in both cases, but only RESULT_OK tells the caller that
		// something changed.
		setResult(isChanged_ ? RESULT_OK : RESULT_CANCELED, intent);
		super.onBackPressed();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long itemId) {
		selectedItem_ = position;
		TimelogItem item = adapter_.getItem(position);
		Intent intent = new Intent(TimeLogActivity.this, TimeLogItemEditor.class);
		intent.putExtra("timelogitem", item);
		startActivityForResult(intent, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Any other result code leaves the list as it is.
		if (resultCode == RESULT_OK) {
			TimelogItem editedItem = (TimelogItem)data.getParcelableExtra("timelogitem");
			TimelogItem item = adapter_.getItem(selectedItem_);

			// The editor returns a new parcelled object rather than the one held by the adapter.
			// The old object is therefore removed and the copy inserted at the same index.
			adapter_.remove(item);
			adapter_.insert(editedItem, selectedItem_);
			adapter_.notifyDataSetChanged();
			isChanged_ = true;
		}
	}

	/**
	 * Row adapter that shows each entry's start time, end time and comment and wires the row's
	 * delete button.
	 */
	private class Adapter extends ArrayAdapter<TimelogItem> {
		private int resource_;

		public Adapter(Context context, int resourceId, ArrayList<TimelogItem> items) {
			super(context, resourceId, items);
			resource_ = resourceId;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View listItem;

			// A recycled row view is reused; a new one is inflated only when none is given.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
				listItem = inflater.inflate(resource_, null);
			} else {
				listItem = convertView;
			}

			TextView starttime = (TextView)listItem.findViewById(R.id.starttime);
			TextView endtime = (TextView)listItem.findViewById(R.id.endtime);
			TextView comment = (TextView)listItem.findViewById(R.id.comment);
			ImageButton btn = (ImageButton)listItem.findViewById(R.id.delete);

			// A new listener is set on every bind, so a recycled row's button always refers to the
			// position it currently shows.
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedItem_ = position;
					AlertDialogFragment dialog = AlertDialogFragment.newInstance(
						DIALOG_DELETE_ITEM,
						"Sima24",
						"Vil du slette linjen?",
						getResources().getString(android.R.string.ok),
						getResources().getString(android.R.string.cancel));
					dialog.show(getSupportFragmentManager());
				}
			});

			// Entries created by the add button have endtime 0 until an end time is chosen in the
			// editor.
			TimelogItem item = adapter_.getItem(position);
			starttime.setText(DateTimeHelper.formatDateTime(item.starttime));
			endtime.setText(DateTimeHelper.formatDateTime(item.endtime));
			comment.setText(item.comment);

			return listItem;
		}
	}

	@Override
	public void onDialogClick(int id, int which, Bundle args) {
		// Only the OK button of the delete dialog removes the entry at selectedItem_.
		if (id == DIALOG_DELETE_ITEM && which == DialogInterface.BUTTON_POSITIVE)
		{
			adapter_.remove(adapter_.getItem(selectedItem_));
			adapter_.notifyDataSetChanged();
			isChanged_ = true;
		}
	}
}
