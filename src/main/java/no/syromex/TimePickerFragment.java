/*
 * Dialog fragment that shows a 24-hour time picker preset from its arguments. A confirmed time is
 * delivered to the target fragment through onActivityResult with id, hours and minutes extras, and
 * to the host activity if that activity implements OnDialogClickListener. Cancel reaches only the
 * target fragment. Create instances with newInstance so that onCreateDialog finds its arguments.
 */
package no.syromex;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.TimePicker;

public  class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
	public static final String TITLE="title";
	public static final String HOURS="hours";
	public static final String MINUTES="minutes";
    private OnDialogClickListener listener_;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener is skipped, listener_ stays null, and
            // only the target fragment hears about the chosen time.
            listener_ = (OnDialogClickListener) activity;
        } catch (ClassCastException e) {
        }
    }

    
    /**
     * The id is returned with each result so that a caller with several time fields can tell which
     * one was set.
     */
    public static TimePickerFragment newInstance(int id,String title,int hours,int minutes){
    	TimePickerFragment fragment;

    	fragment=new TimePickerFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString(TITLE, title);
        args.putInt(HOURS, hours);
        args.putInt(MINUTES, minutes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getArguments is null unless newInstance set it, so a directly constructed fragment fails
		// here.
		String title=this.getArguments().getString(TITLE);
		int hours=this.getArguments().getInt(HOURS);
		int minutes=this.getArguments().getInt(MINUTES);

		final TimePicker timePicker = new TimePicker(this.getActivity());
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(hours);
		timePicker.setCurrentMinute(minutes);

		// show is called on the built dialog before it is returned.
		return new AlertDialog.Builder(getActivity())
        .setTitle(title)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// OK sends the picker's current hour and minute through onTimeSet,
								// the same path that notifies both receivers.
								TimePickerFragment.this.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
							}})
		.setNegativeButton(android.R.string.cancel,
		                   new DialogInterface.OnClickListener() {
		                       public void onClick(DialogInterface dialog, int whichButton) {
		        	   				// Cancel sends RESULT_CANCELED with no data to the target
		        	   				// fragment only; the activity listener is not called.
		        	   				Fragment targetFragment = getTargetFragment();
		        	   				
		        	   				if(targetFragment != null)
		        	   					targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
		                       }
		                   })
        .setView(timePicker)
        .show();
    }
    
    @Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    	Fragment targetFragment = getTargetFragment();
		
		if(targetFragment != null){
			Intent data = new Intent();
			data.putExtra("id", getArguments().getInt("id"));
			data.putExtra(HOURS,hourOfDay);
			data.putExtra(MINUTES,minute);
			targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
		}

        if (listener_!=null)
            listener_.onSetTime(getArguments().getInt("id"), hourOfDay, minute);
	}

    public void show(FragmentManager supportFragmentManager) {
        // Every instance shown through this method uses the same fixed tag.
        show(supportFragmentManager,"datefragment");
    }

    public interface OnDialogClickListener {
        void onSetTime(int id, int hours, int minutes);
    } 
}
