package no.syromex.widgets;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EndlessScrollListenerTest {

	private final List<Integer> pages_ = new ArrayList<Integer>();

	private final EndlessScrollListener listener_ = new EndlessScrollListener() {
		@Override
		public boolean onLoadMore(int page, int totalItemsCount) {
			pages_.add(page);
			return true;
		}
	};

	/**
	 * The list shows rows first..first+9 of total.
	 */
	private void scroll(int first, int total) {
		listener_.onScroll(null, first, Math.min(10, total - first), total);
	}

	@Test
	public void asksEachNextPageOnceNearTheEnd() {
		scroll(0, 0);
		// The owner's first page arrives; far from its end nothing is asked
		scroll(0, 30);
		assertEquals(0, pages_.size());
		// Near the end: page 2, and only once while it loads
		scroll(16, 30);
		scroll(20, 30);
		assertEquals(1, pages_.size());
		assertEquals(2, (int) pages_.get(0));
		// Page 2 arrived: page 3 near the new end
		scroll(20, 45);
		scroll(31, 45);
		assertEquals(2, pages_.size());
		assertEquals(3, (int) pages_.get(1));
	}

	@Test
	public void startsOverWhenTheListIsCleared() {
		scroll(0, 12);
		assertEquals(2, (int) pages_.get(0));
		scroll(10, 20);
		assertEquals(3, (int) pages_.get(1));
		// Cleared and reloaded from page 1: the next request is page 2 again
		scroll(0, 0);
		scroll(0, 12);
		assertEquals(3, pages_.size());
		assertEquals(2, (int) pages_.get(2));
		// Refilled with its first page before a callback saw it empty: page 2 is asked again
		scroll(10, 20);
		scroll(0, 12);
		assertEquals(5, pages_.size());
		assertEquals(2, (int) pages_.get(4));
	}
}
