/*
 * ViewPager that lets an embedded MapView take horizontal drags instead of turning the page.
 */
package no.syromex.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.MapView;

/** Custom viewpager to avoid problems with scrolling the map */
public class CustomViewPager extends ViewPager {
	
	public CustomViewPager(Context context) {
		super(context);
	}
	
	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// Returning true makes ViewPager treat the drag as scrolling this child, so it does not
		// change page.
		if (v instanceof MapView)
			return true;
		else
			return super.canScroll(v, checkV, dx, x, y);
	}
	
}
