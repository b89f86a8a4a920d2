package no.syromex;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.DatePicker;

/**
 * Dialog with a date picker, the twin of TimePickerFragment. Months are 1-based both in and out
 * (1 = January), as in the packed yyyyMMdd dates. The chosen date goes to the target fragment
 * through onActivityResult (extras "id", "year", "month", "day"), and to the host activity if it
 * implements OnDialogClickListener.
 */
public class DatePickerFragment extends DialogFragment {
	public static final String ID = "id";
	public static final String TITLE = "title";
	public static final String YEAR = "year";
	public static final String MONTH = "month";
	public static final String DAY = "day";
	private OnDialogClickListener listener_;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Hosts that do not implement the listener are allowed; listener_ then stays null.
		try {
			listener_ = (OnDialogClickListener) activity;
		} catch (ClassCastException e) {
		}
	}

	/**
	 * title may be null. month is 1-based.
	 */
	public static DatePickerFragment newInstance(int id, String title, int year, int month, int day) {
		DatePickerFragment fragment = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putInt(ID, id);
		args.putString(TITLE, title);
		args.putInt(YEAR, year);
		args.putInt(MONTH, month);
		args.putInt(DAY, day);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final DatePicker datePicker = new DatePicker(getActivity());
		datePicker.setCalendarViewShown(false);
		datePicker.updateDate(getArguments().getInt(YEAR), getArguments().getInt(MONTH) - 1, getArguments().getInt(DAY));

		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString(TITLE))
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								datePicker.clearFocus();
								onSetDate(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Cancel reaches only the target fragment, with RESULT_CANCELED and
								// no data.
								Fragment targetFragment = getTargetFragment();
								if (targetFragment != null)
									targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
							}
						})
				.setView(datePicker)
				.create();
	}

	private void onSetDate(int year, int month, int day) {
		int id = getArguments().getInt(ID);
		Fragment targetFragment = getTargetFragment();
		if (targetFragment != null) {
			Intent data = new Intent();
			data.putExtra(ID, id);
			data.putExtra(YEAR, year);
			data.putExtra(MONTH, month);
			data.putExtra(DAY, day);
			targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
		}

		if (listener_ != null)
			listener_.onSetDate(id, year, month, day);
	}

	public void show(FragmentManager supportFragmentManager) {
		show(supportFragmentManager, "datefragment");
	}

	public interface OnDialogClickListener {
		void onSetDate(int id, int year, int month, int day);
	}
}
