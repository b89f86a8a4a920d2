/*
 * Full-screen editor for one text value: it shows the "value" extra under the "title" extra. On
 * back it returns the current text, with RESULT_OK only if the text differs from what it received.
 */
package no.syromex.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import no.syromex.R;
import no.syromex.gps.GpsActivity;

public class EditTextActivity extends GpsActivity {

	EditText value_;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edittext);

		value_ = (EditText) findViewById(R.id.value);

		Bundle extras = getIntent().getExtras();
		// Saved state takes priority over the intent, so text typed before a rotation is kept. The
		// launching intent must carry extras, because the title is always read from them.
		if (savedInstanceState != null)
			value_.setText(savedInstanceState.getString("value"));
		else
			value_.setText(extras.getString("value"));
		setTitle(extras.getString("title"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("value", value_.getText().toString());
	}

	@Override
	public void onBackPressed() {
		String val = getIntent().getExtras().getString("value");
		if (val == null)
			val = "";
		// A missing original counts as empty, so leaving an empty field untouched yields
		// RESULT_CANCELED, while changing "abc" to "abd" yields RESULT_OK.
		boolean pressedok = value_.getText().toString().contentEquals(val) == false;
		Intent x = new Intent();
		x.putExtra("value", value_.getText().toString());
		setResult(pressedok ? RESULT_OK : RESULT_CANCELED, x);
		super.onBackPressed();
	}
}
