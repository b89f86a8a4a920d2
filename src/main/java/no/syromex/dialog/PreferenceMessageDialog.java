/*
 * Shows a titled message with two buttons. The OK text, placed on the negative button, just closes
 * the dialog, and the positive button labelled "Oppsett" opens the Preferences activity. It uses
 * BaseDialog for its arguments bundle and setTitle but never calls setReturnValue, so no result is
 * reported.
 */
package no.syromex.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import no.syromex.Preferences;

public class PreferenceMessageDialog extends BaseDialog {

	public static PreferenceMessageDialog newInstance() {
		return new PreferenceMessageDialog();
	}

	public PreferenceMessageDialog setMessage(String message) {
		getArguments().putString("message", message);
		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString("title");
		String message = getArguments().getString("message");
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNegativeButton(getResources().getString(android.R.string.ok), null);
		builder.setPositiveButton("Oppsett", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Starts Preferences from the hosting activity; the dialog itself closes as the
				// button is pressed.
				getActivity().startActivity(new Intent(getActivity(), Preferences.class));
			}
		});
		return builder.create();
	}
}
