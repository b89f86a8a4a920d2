package no.syromex.widgets;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled near its end. The first page is loaded by the
 * owner, so the first request is for page 2. A request is made once per page: the next one waits
 * until the list has grown. When the list shrinks (it was cleared to be reloaded), counting starts
 * over.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
	/**
	 * How many rows before the end the next page is asked for.
	 */
	private int visibleThreshold_ = 5;
	private int currentPage_ = 0;
	private int previousTotalItemCount_ = 0;
	private boolean loading_ = true;

	public EndlessScrollListener() {
	}

	/**
	 * Loads the given page. Returns true if more data is being loaded, false if there is no more.
	 */
	public abstract boolean onLoadMore(int page, int totalItemsCount);

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (totalItemCount < previousTotalItemCount_) {
			currentPage_ = 0;
			previousTotalItemCount_ = 0;
			loading_ = true;
		}
		// The list has grown: the page asked for (or the owner's first page) has arrived.
		if (loading_ && totalItemCount > previousTotalItemCount_) {
			loading_ = false;
			previousTotalItemCount_ = totalItemCount;
			currentPage_++;
		}
		if (!loading_ && firstVisibleItem + visibleItemCount + visibleThreshold_ >= totalItemCount) {
			loading_ = onLoadMore(currentPage_ + 1, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
