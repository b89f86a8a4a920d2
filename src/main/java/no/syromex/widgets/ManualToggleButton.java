package no.syromex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * Clicks on a CompoundButton go through toggle(), so taps leave the state unchanged; use
 * setChecked instead.
 */
public class ManualToggleButton extends ToggleButton {

	public ManualToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// Intentionally ignores toggling; the checked state is only changed by code
	@Override
	public void toggle() {
		
	}
}
