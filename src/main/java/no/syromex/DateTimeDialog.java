/*
 * Shows a date-and-time picker in a dialog fragment and hands back the chosen moment as a packed
 * yyyyMMddHHmmss long from DateTimeHelper. newInstance stores the id, title and starting value in
 * the fragment's arguments, and onCreateDialog reads them back. When Set is pressed, the result
 * goes to the target fragment through onActivityResult if one was set, and also to the host
 * activity if it implements OnDialogClickListener. A caller can receive it either way, or both
 * ways.
 */
package no.syromex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.Calendar;

import no.syromex.widgets.DateTimePicker;

public class DateTimeDialog extends DialogFragment
{
    /**
     * The host activity implements this to receive the id passed to newInstance together with the
     * packed value.
     */
    public interface OnDialogClickListener
    {
        public void onSetDateTime( int id, long datetime );
    }

    private OnDialogClickListener   listener_;


    /**
     * If the activity does not implement the listener, the cast fails silently and listener_ stays
     * null. Results then reach only a target fragment.
     */
    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach(activity);

        try
        {
            listener_ = (OnDialogClickListener)activity;
        }
        catch (java.lang.ClassCastException ex)
        {
        }
    }


    /**
     * Values go into the arguments Bundle rather than into fields, so the dialog can be rebuilt
     * from them when the fragment is re-created. A datetime of 0 means no starting value.
     */
    public static DateTimeDialog newInstance( int id, String title, long datetime )
    {
        DateTimeDialog dialog = new DateTimeDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("id", id);
        args.putLong("datetime", datetime);
        dialog.setArguments(args);

        return dialog;
    }


    /**
     * Builds a plain Dialog around the inflated layout. Set reads the picker, Cancel cancels the
     * dialog, and Reset calls the picker's reset.
     */
    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        String title = getArguments().getString("title");
        long datetime = getArguments().getLong("datetime");
        final int id = getArguments().getInt("id");

        final Dialog mDateTimeDialog = new Dialog(getActivity());
        RelativeLayout mDateTimeDialogView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.date_time_dialog, null);
        final DateTimePicker mDateTimePicker = (DateTimePicker)mDateTimeDialogView.findViewById(R.id.DateTimePicker);

        Button mBtnSetDateTime = (Button)mDateTimeDialogView.findViewById(R.id.SetDateTime);
        mBtnSetDateTime.setOnClickListener
        (
             new View.OnClickListener()
             {
                 @Override
                 public void onClick(View v)
                 {
                     // Focus is cleared before the calendar is read, so a field still being edited
                     // gives up focus first.
                     mDateTimePicker.clearFocus();

                     Calendar cal = mDateTimePicker.getCalendar();
                     // getDateTime shifts the calendar it is given to UTC before packing it. The
                     // delivered value is therefore in UTC, not local time.
                     long value = DateTimeHelper.getDateTime(cal);

                     // The id and value go into the Intent under the same keys used in the
                     // arguments. The request code is whatever the caller set with
                     // setTargetFragment.
                     Fragment targetFragment = getTargetFragment();
                     if ( targetFragment != null )
                     {
                         Intent resultIntent = new Intent(  );
                         resultIntent.putExtra( "id", id );
                         resultIntent.putExtra( "datetime", value );
                         targetFragment.onActivityResult( getTargetRequestCode(), Activity.RESULT_OK, resultIntent );
                     }

                     if ( listener_ != null )
                     {
                         listener_.onSetDateTime( id, value );
                     }
                     mDateTimeDialog.dismiss();
                 }
             }
        );

        Button mBtnCancel = (Button)mDateTimeDialogView.findViewById(R.id.CancelDialog);
        mBtnCancel.setOnClickListener
        (
             new View.OnClickListener()
             {
                 @Override
                 public void onClick(View v)
                 {
                     mDateTimeDialog.cancel();
                 }
             }
        );

        Button btnReset = (Button)mDateTimeDialogView.findViewById(R.id.ResetDateTime);
        btnReset.setOnClickListener
        (
             new View.OnClickListener()
             {
                 @Override
                 public void onClick(View v)
                 {
                     mDateTimePicker.reset();
                 }
             }
        );

       mDateTimePicker.setIs24HourView ( DateFormat.is24HourFormat(getActivity()) );
       // The title is dropped, so the title argument read above is not displayed.
       mDateTimeDialog.requestWindowFeature ( Window.FEATURE_NO_TITLE );
       mDateTimeDialog.setContentView ( mDateTimeDialogView );
       // A value of 0 is treated as unset, and the picker keeps its own starting value. Otherwise
       // the packed value is turned back into a local Calendar before filling the picker.
       if ( datetime != 0 )
       {
           Calendar cal = DateTimeHelper.getCalendar(datetime);

           mDateTimePicker.updateDate( cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH) );
           mDateTimePicker.updateTime( cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE) );
       }

       return mDateTimeDialog;
    }


    /**
     * Shows the dialog under a fixed tag, so callers need not supply one.
     */
    public void show( FragmentManager fm )
    {
        show ( fm, "datetimedialog" );
    }
}
