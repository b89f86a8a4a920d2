/*
 * Base for dialog fragments that keeps their settings in the arguments bundle and reports results
 * two ways. A target fragment gets them through onActivityResult, and the hosting activity gets
 * them when it implements OnDialogClickListener. Subclasses call setReturnValue from their button
 * handlers. The show overloads choose between a normal commit and one that allows state loss.
 */
package no.syromex.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class BaseDialog extends DialogFragment {
	protected int id_;

	public BaseDialog() {
		// An empty bundle exists from construction so that setId, setTitle and subclass setters
		// can write before the dialog is shown.
		setArguments(new Bundle());
	}

	public void setId(int id) {
		id_ = id;
		getArguments().putInt("id", id);
	}

	public BaseDialog setTitle(String title) {
		getArguments().putString("title", title);
		return this;
	}

	public interface OnDialogClickListener {
		public void onDialogClick(int id, int resultcode, Bundle data);
	}

	/**
	 * Both receivers get RESULT_OK. The target fragment gets the whole Intent with its request
	 * code, while the listener gets only the extras together with id_.
	 */
	protected void setReturnValue(Intent data) {
		Fragment t = getTargetFragment();
		if (t != null) {
			t.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
		}
		if (listener_ != null) {
			listener_.onDialogClick(id_, Activity.RESULT_OK, data.getExtras());
		}
	}

	protected OnDialogClickListener listener_;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface leaves listener_ null, and
			// setReturnValue then skips it.
			listener_ = (OnDialogClickListener) activity;
		} catch (ClassCastException e) {

		}
	}

	public void show(FragmentManager manager) {
		show(manager, COMMIT_T);
	}

	@Override
	public void show(final FragmentManager manager, final String tag) {
		show(manager, tag, COMMIT_T);
	}

	public static final int COMMIT_T = 0;
	public static final int COMMIT_STATELOSS_T = 1;

	public void show(FragmentManager manager, int transactiontype) {
		show(manager, "basedialog", transactiontype);
	}

	/**
	 * COMMIT_STATELOSS_T lets the dialog be added after the host has saved its state; any
	 * transactiontype other than the two constants adds nothing.
	 */
	public void show(final FragmentManager manager, final String tag, int transactiontype) {
		if (transactiontype == COMMIT_T)
			super.show(manager, tag);
		else if (transactiontype == COMMIT_STATELOSS_T) {
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(this, tag);
			transaction.commitAllowingStateLoss();
		}
	}
}
