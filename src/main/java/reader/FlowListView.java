/*
 * A ListView that reports to a ReaderFlowAdapter whenever scrolling stops, so the adapter can load
 * pages near the visible rows.
 */
package reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class FlowListView extends ListView {

	public FlowListView(Context context) {
		super(context);
	}

	public FlowListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void bindAdapter(final ReaderFlowAdapter adapter) {

		// Hand off scroll state to the adapter. When scrolling stops, the
		// pages around the visible items are loaded.
		OnScrollListener listener = new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// True only on entering the idle state; touch scrolling and flinging both pass
				// false.
				adapter.updateScrollState(scrollState == SCROLL_STATE_IDLE);
			}
		};
		this.setOnScrollListener(listener);

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// Adds no interception of its own.
		return super.onInterceptTouchEvent(ev);
	}

}
