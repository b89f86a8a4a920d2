package no.syromex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A ListPreference whose dialog takes several choices. The chosen entry values are kept as one
 * String, joined by SEPARATOR in the order of the entries ("" = none chosen). Used for the road
 * filter ("roadfilter"), whose value goes to RoadrefManager.setRoadFilter.
 */
public class ListPreferenceMultiSelect extends ListPreference {
	public static final String SEPARATOR = ",";

	private boolean[] checked_;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListPreferenceMultiSelect(Context context) {
		super(context);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entries = getEntries();
		CharSequence[] values = getEntryValues();
		List<String> chosen = Arrays.asList(TextUtils.split(getValue() == null ? "" : getValue(), SEPARATOR));
		checked_ = new boolean[values.length];
		for (int i = 0; i < values.length; i++)
			checked_[i] = chosen.contains(values[i].toString());
		builder.setMultiChoiceItems(entries, checked_, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked_[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (!positiveResult || checked_ == null)
			return;
		CharSequence[] values = getEntryValues();
		List<String> chosen = new ArrayList<String>();
		for (int i = 0; i < values.length; i++) {
			if (checked_[i])
				chosen.add(values[i].toString());
		}
		String value = TextUtils.join(SEPARATOR, chosen);
		if (callChangeListener(value))
			setValue(value);
	}
}
