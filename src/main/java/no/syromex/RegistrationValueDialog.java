/*
 * An activity that lets the user pick a value from one hierarchical list. It shows the branch
 * leading to the current value, one row per level. Tapping a row opens a single-choice dialog of
 * that level's siblings. A choice replaces valueid_ and rebuilds the branch. The attribute id and
 * final value id go back in the result intent.
 */
package no.syromex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import no.syromex.gps.GpsListActivity;
import no.syromex.roadref.RoadrefFragment;

public class RegistrationValueDialog extends GpsListActivity {
	private int attributetypeid_;
	private int listid_;
	private int valueid_;
	private String legend_;
	/**
	 * Set only when a choice is made in the dialog; on back it decides between RESULT_OK and
	 * RESULT_CANCELED.
	 */
	private boolean isChanged_;
	
	
	
	private RegistrationManager registrationManager_;
	private RoadrefFragment.fontsize_t fontsize_ = null;

	private RegistrationValueAdapter listadapter_;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.listview);

		registrationManager_ = new RegistrationManager();

		Bundle extras = getIntent().getExtras();

		// Missing int extras read as 0.
		attributetypeid_ = extras.getInt("attributetypeid");
		listid_ = extras.getInt("listid");
		valueid_ = extras.getInt("valueid");
		legend_ = extras.getString("legend");

		setTitle(legend_);


		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		fontsize_ = RoadrefFragment.fontsize_t.valueOf(prefs.getString(
				"fontsize", RoadrefFragment.fontsize_t.NORMAL.name()));

		listadapter_ = new RegistrationValueAdapter(this, R.layout.list_items);
		// Turned off so that clear and each add in showListvalues do not redraw one by one;
		// showListvalues notifies once at the end.
		listadapter_.setNotifyOnChange(false);
		setListAdapter(listadapter_);

		showListvalues();

		isChanged_ = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Also sets RESULT_OK with the current attribute and value ids when the activity is
		// destroyed.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("attributetypeid", attributetypeid_);
		returnIntent.putExtra("valueid", valueid_);
		setResult(Activity.RESULT_OK, returnIntent);
	}

	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("attributetypeid", attributetypeid_);
		returnIntent.putExtra("valueid", valueid_);
		setResult(isChanged_ ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
				returnIntent);

		super.onBackPressed();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("valueid", valueid_);
		outState.putBoolean("isChanged", isChanged_);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			valueid_ = savedInstanceState.getInt("valueid");
			isChanged_ = savedInstanceState.getBoolean("isChanged");

			// Rebuilds the rows from the restored value, since onCreate built them from the value
			// in the intent.
			showListvalues();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ListValue lv = (ListValue) l.getItemAtPosition(position);
		// The tapped row's id is the value at that level, and the dialog lists its siblings.
		showList(lv.id);
	}

	private void showListvalues() {
		// Rows are capped at levelcount and stop early when the branch is shorter. valueid_ ends
		// as the id of the deepest row shown. For example, levelcount 3 with a 2-entry branch
		// gives two rows and valueid_ = lta[1].id.
		int levelcount = registrationManager_.getLevelCount(listid_);
		ListValue[] lta = registrationManager_.getBranch(listid_, valueid_);

		listadapter_.clear();

		for (int i = 0; i < levelcount; i++) {
			if (lta.length > i) {
				valueid_ = lta[i].id;
				listadapter_.add(lta[i]);
			}
		}

		listadapter_.notifyDataSetChanged();
	}

	private void showList(int valueid) {
		final ListValue[] listvalues = registrationManager_.getSiblings(listid_, valueid);
		// A null sibling list shows a short toast and opens no dialog.
		if (listvalues == null) {
			Toast.makeText(this, "Listen er tom", Toast.LENGTH_SHORT)
			.show();
			return;
		}

		// Stays -1, meaning no item is pre-checked, when valueid is not among the siblings.
		int position = -1;
		final String[] listvaluenames = new String[listvalues.length];
		for (int i = 0; i < listvaluenames.length; i++) {
			listvaluenames[i] = listvalues[i].value;
			if (listvalues[i].id == valueid)
				position = i;
		}

		new AlertDialog.Builder(this)
				.setTitle(legend_)
				.setSingleChoiceItems(listvaluenames, position, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								// Picking a sibling at any level replaces the whole value, and
								// showListvalues recomputes the branch from the new id, so the
								// deeper rows follow the new choice.
								valueid_ = listvalues[item].id;
								isChanged_ = true;
								showListvalues();
								dialog.cancel();
							}
						})
				.setNegativeButton("Avbryt",
						new DialogInterface.OnClickListener() {
							// Cancelling leaves valueid_ and isChanged_ unchanged.
							public void onClick(DialogInterface dialog,
									int which) {
							}

						}).show();
	}

	/**
	 * Rows show ListValue.value, scaled by the user's font size setting.
	 */
	private class RegistrationValueAdapter extends ArrayAdapter<ListValue> {
		private float valueFontSize_ = 0;
		
		public RegistrationValueAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base adapter inflates or reuses the row and fills it with the item's toString;
			// the text is then replaced by listValue.value.
			View view = super.getView(position, convertView, parent);

			ListValue listValue = getItem(position);
			TextView valueText = (TextView) view.findViewById(R.id.value);
			if (valueText != null) { 
				// Captured once from the first row, because recycled rows already carry the scaled
				// size and would otherwise be scaled again.
				if (valueFontSize_ == 0) {
					valueFontSize_ = valueText.getTextSize();
				}
				
				valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueFontSize_ * fontsize_.getScale());
				valueText.setText(listValue.value);
			}
			return view;
		}
	}
}
