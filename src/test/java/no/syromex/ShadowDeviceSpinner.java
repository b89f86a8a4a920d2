package no.syromex;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A Spinner as the platform has it: a new selection is reported once, at the next layout (the
 * host's spinner also reports it at once, from within setSelection).
 */
@Implements(AbsSpinner.class)
public class ShadowDeviceSpinner extends ShadowAbsSpinner {
    @RealObject
    private AbsSpinner spinner_;

    @Implementation
    protected void setSelection(int position) {
        reflector(SpinnerReflector.class, spinner_).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface SpinnerReflector {
        @Direct
        void setSelection(int position);
    }
}
