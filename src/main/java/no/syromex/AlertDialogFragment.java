/*
 * Builds and shows a configurable AlertDialog as a support DialogFragment: a plain message, a
 * multi-choice list, a single-choice list or a text field. The newInstance factories and chainable
 * setters write every setting into the fragment's argument Bundle, and onCreateDialog reads them
 * back from getArguments() to build the dialog, so the configuration survives fragment recreation.
 * Clicks go to onClick, which packs the result into a Bundle. That result is delivered both to the
 * target fragment through onActivityResult and to a hosting Activity that implements
 * OnDialogClickListener. Multi-choice selections are kept in checked_ and carried across
 * recreation through the saved instance state.
 */
package no.syromex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;

public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener
{
	public enum editmode_t {TEXT, INTEGER, DOUBLE};
	
	/**
	 * Modes are stored in the arguments by ordinal, so reordering these constants changes which
	 * mode a stored value maps back to.
	 */
	protected enum mode_t
	{
		Undefined
		, MessageBox
		, MultiChoice
		, SingleChoice
		, EditText
	};

	/**
	 * Values for show(fm, how): a normal commit or one that tolerates state loss.
	 */
	public static final int COMMIT_T			= 0;
	public static final int COMMIT_STATELOSS_T	= COMMIT_T + 1;
	
	private mode_t			mode_		= mode_t.MessageBox;
	private editmode_t		editmode_	= editmode_t.TEXT;
	/**
	 * Per-item checked flags for multi-choice mode, updated in place by the multi-choice click
	 * callback and saved under "checked".
	 */
	private boolean[]		checked_;
	/**
	 * Set only when the attached Activity implements OnDialogClickListener; otherwise clicks reach
	 * only the target fragment.
	 */
	private OnDialogClickListener	listener_;
	private int				id_;
	private Bundle			args_;
	
	public interface OnDialogClickListener { void onDialogClick(int id, int button, Bundle args); }
	
	/**
	 * The id goes both into the arguments and into id_, because onCreateDialog reloads id_ from
	 * the arguments.
	 */
	public static AlertDialogFragment newInstance(int id)
	{
		AlertDialogFragment dlg = new AlertDialogFragment();
		dlg.args_.putInt("id", id);
		dlg.id_ = id;
		return(dlg);
	}
	
	public static AlertDialogFragment newInstance(int id, String title, String message)
	{
		return newInstance(id, title, message, null, null, null, null);
	}
	
	public static AlertDialogFragment newInstance(int id, String title, String message, String positiveButton)
	{
		return newInstance(id, title, message, positiveButton, null, null, null);
	}
	
	public static AlertDialogFragment newInstance(int id, String title, String message, String positiveButton, String negativeButton)
	{
		return newInstance(id, title, message, positiveButton, negativeButton, null, null);
	}
	
	public static AlertDialogFragment newInstance(int id, String title, String message, String positiveButton, String negativeButton, String neutralButton)
	{
		return newInstance(id, title, message, positiveButton, negativeButton, neutralButton, null);
	}

	public static AlertDialogFragment newInstance(int id, String title, String[] items, String positiveButton, String negativeButton)
	{
		return newInstance(id, title, null, positiveButton, negativeButton, null, items);
	}
	
	public static AlertDialogFragment newInstance(int id, String title, String[] items, String positiveButton, String negativeButton, String neutralButton)
	{
		return newInstance(id, title, null, positiveButton, negativeButton, neutralButton, items);
	}

	/**
	 * Only non-null parts are applied. A non-null item array always produces a multi-choice list
	 * with every item unchecked.
	 */
	protected static AlertDialogFragment newInstance(int id, String title, String message, String positiveButton, String negativeButton, String neutralButton, String[] listItems)
	{
		AlertDialogFragment dlg = AlertDialogFragment.newInstance(id);
		if(title != null)
		{
			dlg.setTitle(title);
		}
		if(message != null) 
		{
			dlg.setMessage(message);
		}
		if(positiveButton != null)
		{
			dlg.setPositiveButton(positiveButton);
		}
		if(negativeButton != null)
		{
			dlg.setNegativeButton(negativeButton);
		}
		if(neutralButton != null)
		{
			dlg.setNeutralButton(neutralButton);
		}
		if (listItems != null)
		{
			dlg.setMultiChoiceItems(listItems, (boolean[])null);
		}
		return(dlg);
	}
	
	public AlertDialogFragment()
	{
		super();
		// The Bundle is installed as the fragment arguments, so the setters write directly into
		// state that onCreateDialog later reads back.
		args_ = new Bundle();
		setArguments(args_);
	}

	public void setTargetFragment(Fragment fragment)
	{
		// The dialog id doubles as the request code, so the target's onActivityResult receives it
		// as requestCode.
		super.setTargetFragment(fragment, id_);
	}
	public AlertDialogFragment setTitle(String title)
	{
		args_.putString("title", title);
		return(this);
	}
	public AlertDialogFragment setMessage(String message)
	{
		args_.putString("message", message);
		return(this);
	}
	public AlertDialogFragment setPositiveButton(String text)
	{
		// Records whatever mode_ holds so far, MessageBox by default; a later list or edit setter
		// overwrites it. Without any mode being recorded, onCreateDialog falls back to Undefined.
		args_.putInt("mode", mode_.ordinal());
		args_.putString("positiveButton", text);
		return(this);
	}
	public AlertDialogFragment setNegativeButton(String text)
	{
		args_.putString("negativeButton", text);
		return(this);
	}
	public AlertDialogFragment setNeutralButton(String text)
	{
		args_.putString("neutralButton", text);
		return(this);
	}
	public AlertDialogFragment setMultiChoiceItems(String[] items, boolean[] checked)
	{
		mode_ = mode_t.MultiChoice;
		args_.putInt("mode", mode_.ordinal());
		args_.putStringArray("items", items);
		// A null flag array is replaced by an all-false one of the same length, so clicks have an
		// array to update. For example, 3 items give {false, false, false}.
		if((checked == null) && (items != null))
		{
			checked = new boolean[items.length];
		}
		args_.putBooleanArray("checkeditems", checked);
		return(this);
	}
	public AlertDialogFragment setSingleChoiceItems(String[] items, int activeItem)
	{
		mode_ = mode_t.SingleChoice;
		args_.putInt("mode", mode_.ordinal());
		args_.putStringArray("items", items);
		args_.putInt("activeitem", activeItem);
		return(this);
	}
	public AlertDialogFragment setEditView(int lines, String initialText)
	{
		mode_ = mode_t.EditText;
		args_.putInt("mode", mode_.ordinal());
		args_.putInt("lines", lines);
		args_.putString("initialtext", initialText);
		return(this);
	}
	public AlertDialogFragment setEditMode(editmode_t mode)
	{
		editmode_ = mode;
		args_.putInt("editmode", editmode_.ordinal());
		return(this);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// A ClassCastException just means the Activity does not listen, so it is ignored.
			listener_ = (OnDialogClickListener)activity;
		}
		catch(ClassCastException cce)
		{
		}
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder dialog;
		
		id_ = getArguments().getInt("id");
		// Converts the stored ordinal back to a constant. For example, 2 gives MultiChoice.
		mode_ = mode_t.values()[getArguments().getInt("mode", mode_t.Undefined.ordinal())];
		editmode_ = editmode_t.values()[getArguments().getInt("editmode", editmode_t.TEXT.ordinal())];
		String title = getArguments().getString("title");
		String message = getArguments().getString("message");
		String positiveButton = getArguments().getString("positiveButton");
		String negativeButton = getArguments().getString("negativeButton");
		String neutralButton = getArguments().getString("neutralButton");
		String[] listItems = getArguments().getStringArray("items");
		// After recreation the user's current selections take precedence over the initial flags
		// passed in the arguments.
		if(savedInstanceState != null)
		{
			checked_ = savedInstanceState.getBooleanArray("checked");
		}
		else
		{
			checked_ = getArguments().getBooleanArray("checkeditems");
		}
		String initialText = getArguments().getString("initialtext");
		int editViewLines = getArguments().getInt("lines");
		// -1 means no item is preselected.
		int activeItem = getArguments().getInt("activeitem", -1);
		
		dialog = new AlertDialog.Builder(getActivity());
		if(mode_ == mode_t.MultiChoice)
		{
			dialog.setMultiChoiceItems(listItems, checked_, this);
		}
		else if(mode_ == mode_t.SingleChoice)
		{
			dialog.setSingleChoiceItems(listItems, activeItem, this);
		}
		else if(mode_ == mode_t.EditText)
		{
			final EditText et = new EditText(getActivity());
			// A fixed id lets onClick find this field again through findViewById on the dialog.
			et.setId(android.R.id.text1);
			et.setLines(editViewLines);
			et.setGravity(Gravity.TOP);
			et.setText(initialText);
			if(initialText != null)
			{
				// Puts the cursor after the initial text.
				et.setSelection(initialText.length());
			}
			if(editmode_ == editmode_t.INTEGER)
			{
				et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
			}
			else if(editmode_ == editmode_t.DOUBLE)
			{
				et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			}
			dialog.setView(et);
		}
		dialog.setTitle(title);
		if(message != null)
		{
			dialog.setMessage(message);
		}
		if(positiveButton != null)
		{
			dialog.setPositiveButton(positiveButton, this);
		}
		if(negativeButton != null)
		{
			dialog.setNegativeButton(negativeButton, this);
		}
		if(neutralButton != null)
		{
			dialog.setNeutralButton(neutralButton, this);
		}
		return dialog.create();
	}
	@Override
   public void onSaveInstanceState(Bundle bundle)
	{
      super.onSaveInstanceState(bundle);
      bundle.putBooleanArray("checked", checked_);
	}
	@Override
	public void onClick(DialogInterface di, int button)
	{
		Fragment targetFragment;
		
		Bundle b = null;
		if(mode_ == mode_t.MultiChoice)
		{
			if(checked_ != null)
			{
				b = new Bundle();
				b.putBooleanArray("checked", checked_);
			}
		}
		else if(mode_ == mode_t.SingleChoice)
		{
			// List item taps report the item index, which is 0 or more; the dialog buttons report
			// negative constants.
			if(button >= 0)
			{
				b = new Bundle();
				b.putInt("item", button);
				b.putStringArray("items", getArguments().getStringArray("items"));
				// Reports a list pick as the positive button, so receivers treat it like OK.
				button = Dialog.BUTTON1;	// Result from ListView
			}
		}
		else if(mode_ == mode_t.EditText)
		{
			// The EditText mode is only reached for button clicks, so the dialog's text field is
			// read at that moment.
			Dialog dlg = Dialog.class.cast(di);
			EditText et = (EditText)dlg.findViewById(android.R.id.text1);
			String text = et.getText().toString();
			b = new Bundle();
			b.putString("text", text);
		}
		targetFragment = getTargetFragment();
		if(targetFragment != null)
		{
			Intent i = new Intent();
			i.putExtra("Button", button);
			if(b != null)
			{
				i.putExtras(b);
			}
			// Only the negative button maps to RESULT_CANCELED; positive, neutral and list picks
			// all give RESULT_OK.
			targetFragment.onActivityResult(getTargetRequestCode(), ((button == Dialog.BUTTON2) ? Activity.RESULT_CANCELED : Activity.RESULT_OK), i);
		}
		if(listener_ != null)
		{
			listener_.onDialogClick(id_, button, b);
		}
		// A single-choice dialog is closed after any click, including a list pick.
		if(mode_ == mode_t.SingleChoice)
		{
			di.cancel();
		}
	}
	@Override
	public void	onClick(DialogInterface dialog, int which, boolean isChecked)
	{
		if(checked_ != null)
		{
			// Keeps checked_ in step with the list so the result and the saved state reflect the
			// user's toggles.
			checked_[which] = isChecked;
		}
	}
	public void show(FragmentManager fm)
	{
		// 0 equals COMMIT_T.
		show(fm, 0);
	}

	@SuppressLint("CommitTransaction")
	public void show(FragmentManager fm, int how)
	{
		if(how == COMMIT_T)
		{
			show(fm, "alertdialog");
		}
		else if(how == COMMIT_STATELOSS_T)
		{
			// Adding through commitAllowingStateLoss lets the dialog be shown even after the host
			// has saved its state, at the cost of losing it if that state is restored. Any value
			// of how other than the two constants shows nothing.
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(this, "alertdialog");
			ft.commitAllowingStateLoss();
		}
	}
}
