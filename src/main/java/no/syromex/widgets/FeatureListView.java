package no.syromex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * List that asks its listener for more data when the user scrolls to the bottom while the
 * adapter's last row is the loading row.
 */
public class FeatureListView extends ListView implements AbsListView.OnScrollListener {

	private int numVisibleFeatures_;
	private int numFeatures_;
	private int firstVisibleItem_;
	private int firstVisibleItemOffset_;
	private int loadedOffset_;
	private int limit_;
	private int offset_;

	private View footer_;
	private boolean isLoading_;
	
	private OnScrollListener listener_;
	
	int scrollState_;
	private final int SCROLL_OFF = 0;
	private final int SCROLL_FORWARD = 1;
	private final int SCROLL_BACK = 2;
	private int scroll_;
	
	public interface OnScrollListener {
		public void loadData(boolean more);
	}
	
	public FeatureListView(Context context) {
		super(context);
		this.setOnScrollListener(this);
	}
	
	public FeatureListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnScrollListener(this);
	}
	
	public void setListener(OnScrollListener listener) {
		listener_ = listener;
	}
	
	public void setLoadingView(int resId) {
		LayoutInflater inflater = (LayoutInflater)super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footer_ =  inflater.inflate(resId, null);
	}
	
	@Override
	public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {	
		// Hack for  å hindre genererering av footer når adapter ikke er initialisert, fordi footer/progress-objektet blir da stående igjen
		if (this.getAdapter() == null)
			return;
		if (this.getAdapter().getCount() == 0)
			return;
		
		// Check when reached bottom last item are show, and load more data
		// avoid triggering again with isLoading		
		if (firstVisibleItem + visibleItemCount >= totalItemCount && !isLoading_ && ((FeatureAdapter) getAdapter()).hasProgressbar()) {
            isLoading_ = true;
            listener_.loadData(true);
		}	
	}

	@Override
	public void onScrollStateChanged (AbsListView view, int scrollState) {
		scrollState_ = scrollState;
	}
	
	/**
	 * Must be called after each load, or no further loads are requested.
	 */
	public void notifyDataLoaded() {
		isLoading_ = false;
	}
	
	/**
	 * A null row just before lastVisibleItem is the loading row. The offset moves forward one page
	 * only when at least two pages are shown. Example: with limit 25, 50 visible features are
	 * needed.
	 */
	protected void onLastListItemDisplayed(int lastVisibleItem, int list_bottom) {
		// Check if already loaded all features
		if (lastVisibleItem < numFeatures_ && getAdapter().getItem(lastVisibleItem - 1) == null) {			
			if (numVisibleFeatures_ >= limit_ * 2) {	// If at least two pages are visible, advance the offset by one page
				offset_ +=   limit_;
			}
			scroll_ = SCROLL_FORWARD;
		} 
	}
	
	/**
	 * A null first row is the loading row at the top; the offset steps back one page.
	 */
	protected void onFirstListItemDisplayed(int firstVisibleItem, int offset) {
		
		if (firstVisibleItem < numFeatures_ && getAdapter().getCount() > 0 && getAdapter().getItem(0) == null) {
			offset_ -= limit_;
			scroll_ = SCROLL_BACK;
		} 
	}
}
