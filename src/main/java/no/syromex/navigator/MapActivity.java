/*
 * Hosts a MapFragment in a full-screen FrameLayout built in code, whose view id comes from
 * Utils.getNextInt() so the fragment can be attached to it; dialog button clicks are accepted but
 * ignored.
 */
package no.syromex.navigator;

import android.os.Bundle;
import android.widget.FrameLayout;

import no.syromex.AlertDialogFragment;
import no.syromex.Utils.Utils;
import no.syromex.gps.GpsActivity;

public class MapActivity extends GpsActivity implements AlertDialogFragment.OnDialogClickListener {

	private static final int CONTENT_VIEW_ID = Utils.getNextInt();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout frame = new FrameLayout(this);
		frame.setId(CONTENT_VIEW_ID);
		setContentView(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// The fragment is added only on first creation, because after recreation the fragment
		// manager restores it and adding it again would stack a second map.
		if (savedInstanceState == null) {
			// during initial setup, plug in the map fragment
			MapFragment map = new MapFragment();
			getSupportFragmentManager().beginTransaction().add(CONTENT_VIEW_ID, map).commit();
		}

	}

	@Override
	public void onDialogClick(int requestId, int which, Bundle extra) {

	}

}
