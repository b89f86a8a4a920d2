/*
 * Builds a simple alert with a title, a message and up to three buttons. The button labels live in
 * the arguments bundle and the callbacks live in fields. The static factories fill the bundle, the
 * chained button setters add labels and listeners, and onCreateDialog turns both into an
 * AlertDialog. The dialog's own show method commits it under a fixed tag with state loss allowed.
 */
package no.syromex.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;

public class MessageDialog extends DialogFragment {
	public enum Type {
		MESSAGE, WARNING, ERROR
	}

	public interface OnClickListener {
		public void onClick();
	}

	/**
	 * Listeners are not kept in the arguments, so if the framework rebuilds the dialog the labels
	 * come back but clicks find null listeners and do nothing.
	 */
	OnClickListener positivelistener_;
	OnClickListener negativelistener_;
	OnClickListener neutrallistener_;

	public static MessageDialog newInstance(String title, String message) {
		// The literal 0 selects the int overload, which passes Type.MESSAGE. With no icon id, that
		// stores 0 and the dialog shows no icon.
		return newInstance(title, message, 0);
	}

	public static MessageDialog newInstance(String title, String message, Type type) {
		return newInstance(title, message, type, 0);
	}

	public static MessageDialog newInstance(String title, String message, int iconid) {
		return newInstance(title, message, Type.MESSAGE, iconid);
	}

	/**
	 * A nonzero iconid is stored as given. Otherwise the type's ordinal is stored, so MESSAGE
	 * gives 0, WARNING gives 1 and ERROR gives 2.
	 */
	private static MessageDialog newInstance(String title, String message, Type type, int iconid) {
		MessageDialog frag = new MessageDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		if (iconid != 0)
			args.putInt("icon", iconid);
		else
			args.putInt("icon", frag.getIcon(type));
		frag.setArguments(args);
		return frag;
	}

	// -- SET BUTTON (DEPRECATED, TO USE setPositiveButton)
	@Deprecated
	public MessageDialog setButton(String buttontext, final OnClickListener listener) {
		getArguments().putString("positivebuttontext", buttontext);
		positivelistener_ = listener;
		return this;
	}

	@Deprecated
	public MessageDialog setButton(int buttontext, final OnClickListener listener) {
		// Resolving a resource id goes through getActivity(), so the int overloads only work once
		// the fragment is attached, unlike the String ones.
		getArguments().putString("positivebuttontext", getActivity().getResources().getString(buttontext));
		positivelistener_ = listener;
		return this;
	}

	// -- SET POSITIVE BUTTON (REPLACES setButton)
	public MessageDialog setPositiveButton(String buttontext, final OnClickListener listener) {
		getArguments().putString("positivebuttontext", buttontext);
		positivelistener_ = listener;
		return this;
	}

	public MessageDialog setPositiveButton(int buttontext, final OnClickListener listener) {
		getArguments().putString("positivebuttontext", getActivity().getResources().getString(buttontext));
		positivelistener_ = listener;
		return this;
	}

	// -- SET NEGATIVE BUTTON
	public MessageDialog setNegativeButton(String buttontext, final OnClickListener listener) {
		getArguments().putString("negativebuttontext", buttontext);
		negativelistener_ = listener;
		return this;
	}

	public MessageDialog setNegativeButton(int buttontext, final OnClickListener listener) {
		getArguments().putString("negativebuttontext", getActivity().getResources().getString(buttontext));
		negativelistener_ = listener;
		return this;
	}

	// -- SET NEUTRAL BUTTON
	public MessageDialog setNeutralButton(String buttontext, final OnClickListener listener) {
		getArguments().putString("neutralbuttontext", buttontext);
		neutrallistener_ = listener;
		return this;
	}

	public MessageDialog setNeutralButton(int buttontext, final OnClickListener listener) {
		getArguments().putString("neutralbuttontext", getActivity().getResources().getString(buttontext));
		neutrallistener_ = listener;
		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		String title = getArguments().getString("title");
		String message = getArguments().getString("message");
		String positivebuttontext = getArguments().getString("positivebuttontext");
		String negativebuttontext = getArguments().getString("negativebuttontext");
		String neutralbuttontext = getArguments().getString("neutralbuttontext");
		int icon = getArguments().getInt("icon");
		String posstr = positivebuttontext;
		// The positive button falls back to the platform OK text only when no label was set at
		// all. Setting just a negative label leaves the positive label null.
		if (positivebuttontext == null && negativebuttontext == null && neutralbuttontext == null)
			posstr = getActivity().getResources().getString(android.R.string.ok);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setPositiveButton(posstr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Each handler checks for null because a button can have a label without a
				// listener, or lose its listener when the dialog is recreated.
				if (positivelistener_ != null)
					positivelistener_.onClick();
			}
		}).setNegativeButton(negativebuttontext, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (negativelistener_ != null)
					negativelistener_.onClick();
			}
		}).setNeutralButton(neutralbuttontext, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (neutrallistener_ != null)
					neutrallistener_.onClick();
			}
		});
		// The stored value only decides whether an icon appears: any nonzero value shows the
		// theme's alert icon, not the resource that the value names.
		if (icon != 0)
			builder.setIconAttribute(android.R.attr.alertDialogIcon);
		return builder.create();
	}

	private int getIcon(Type type) {
		return type.ordinal();
	}

	public void show(FragmentManager manager) {
		// Adds the dialog under the tag "messagedialog" and commits with state loss allowed, so
		// this can be called even after the host has saved its state.
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(this, "messagedialog");
		transaction.commitAllowingStateLoss();
	}
}
