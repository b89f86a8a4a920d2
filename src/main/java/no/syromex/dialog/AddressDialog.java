/*
 * Lets the user edit a postal address in a dialog and hands the edited values back to the caller.
 * A caller builds it with newInstance and chains setAddress and BaseDialog's setTitle, which write
 * into the arguments bundle. onCreateDialog later reads that bundle to fill five text fields. The
 * positive button copies the five fields into an Intent under the same keys and passes it to
 * BaseDialog.setReturnValue, which reaches the target fragment and the hosting activity's
 * listener.
 */
package no.syromex.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import no.syromex.R;

public class AddressDialog extends BaseDialog {
	public static AddressDialog newInstance(int id) {
		AddressDialog dialog = new AddressDialog();
		dialog.setId(id);
		return dialog;
	}

	/**
	 * Must run before the dialog is shown, because onCreateDialog reads these keys when it builds
	 * the view. It returns AddressDialog, so call it before setTitle; setTitle returns BaseDialog,
	 * and chaining back here after it would need a cast.
	 */
	public AddressDialog setAddress(String name, String streetname1, String streetname2, String postalcode, String town) {
		getArguments().putString("name", name);
		getArguments().putString("streetname1", streetname1);
		getArguments().putString("streetname2", streetname2);
		getArguments().putString("postalcode", postalcode);
		getArguments().putString("town", town);
		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Reads the id back from the arguments because a recreated fragment starts with id_ at
		// zero, and the results sent by setReturnValue carry this value.
		id_ = getArguments().getInt("id");
		String title = getArguments().getString("title");

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// Inflate and set the layout for the dialog
		View view = inflater.inflate(R.layout.address, null);

		((EditText) view.findViewById(R.id.name)).setText(getArguments().getString("name"));
		((EditText) view.findViewById(R.id.streetname1)).setText(getArguments().getString("streetname1"));
		((EditText) view.findViewById(R.id.streetname2)).setText(getArguments().getString("streetname2"));
		((EditText) view.findViewById(R.id.postalcode)).setText(getArguments().getString("postalcode"));
		((EditText) view.findViewById(R.id.town)).setText(getArguments().getString("town"));

		builder.setView(view);
		builder.setTitle(title);
		// Add action buttons
		builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				// Values are read from the live dialog at click time, so the user's edits are
				// returned rather than the original arguments. They go under the same keys that
				// setAddress used.
				Intent data = new Intent();

				data.putExtra("name", ((EditText) (Dialog.class.cast(dialog)).findViewById(R.id.name)).getText().toString());
				data.putExtra("streetname1", ((EditText) (Dialog.class.cast(dialog)).findViewById(R.id.streetname1)).getText().toString());
				data.putExtra("streetname2", ((EditText) (Dialog.class.cast(dialog)).findViewById(R.id.streetname2)).getText().toString());
				data.putExtra("postalcode", ((EditText) (Dialog.class.cast(dialog)).findViewById(R.id.postalcode)).getText().toString());
				data.putExtra("town", ((EditText) (Dialog.class.cast(dialog)).findViewById(R.id.town)).getText().toString());
				setReturnValue(data);
			}
		});
		// With a null listener the cancel button only closes the dialog and setReturnValue is
		// never called, so callers receive no result for a cancel.
		builder.setNegativeButton(getResources().getString(android.R.string.cancel), null);
		return builder.create();
	}
}
