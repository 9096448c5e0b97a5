/*
 * Supplies the reader's ViewPager with page views, each holding a left and a right NewEpubView
 * plus a center line, and reuses views the pager discards. instantiateItem maps the pager position
 * to an index in the activity's page list, doubling it in spread mode. It then takes a view from
 * the recycle deque or inflates a new one, and assigns the page objects. destroyItem detaches the
 * view and pushes it back onto that deque. The page count and page list come from the context,
 * which every method casts to NewEpubActivity, so the adapter must be built with that activity.
 */
package com.ralrelix.newepub;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.ralrelix.assetreader.R;
import com.ralrelix.domain.AbstractDRMHelper;
import com.ralrelix.domain.Asset;

import java.util.ArrayDeque;

public class EpubPagerAdapter extends PagerAdapter {

    public Context context;
    public LayoutInflater inflater;
    public Asset asset;
    /**
     * Views removed by destroyItem and reused last-in first-out by instantiateItem; each one still
     * carries its PageHolder tag.
     */
    public ArrayDeque<View> recycledViews;
    public String activeClass;
    public AbstractDRMHelper drmHelper;
	
    public EpubPagerAdapter(Context context, Asset asset, String activeClass, AbstractDRMHelper drmHelper) {
		inflater = LayoutInflater.from(context);
		this.asset = asset;
		this.context = context;
		this.activeClass = activeClass;
		this.drmHelper = drmHelper;
		recycledViews = new ArrayDeque<View>();
	}

	/**
	 * Drops every pooled view, so later instantiateItem calls inflate and init fresh pages instead
	 * of resetting old ones.
	 */
	public void clearRecycledViews() {
		recycledViews.clear();
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		try {
			// Keeping the detached view lets the next instantiateItem skip inflation and init.
			recycledViews.push((View) object);
		} catch (Exception e) {
			String s = e.toString();
		}
	}
	
	
	@Override
	public int getCount() {
        // With no OPF loaded the pager shows no pages; otherwise the activity decides the count.
        return (asset.getOpf() != null) ? ( ( (NewEpubActivity) context).getMaxCount() ) : 0;
	}

	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// if double page mode, then position is position of this spread
		// not the "physical" page from the pagelist
		boolean isSpreadMode = ((NewEpubActivity) context).isSpreadMode();
		if (isSpreadMode) {
			int startPos = ((NewEpubActivity) context).getStartPosition();
			// Example: with start position 1, spread 0 maps to -1, so no view is made and null is
			// returned below. Spread 2 maps to page 3, paired with page 4 on the right. With start
			// position 0, spread 2 maps to page 4.
			position = (position * 2) - startPos;
		}
		if (position < 0) {
			return null;
		}
		// right page follows the left page
		int rightPosition = position + 1;

		PagePosition pageObject = ( (NewEpubActivity) context).getPageList().get(position);			
		
		View rootView;
		PageHolder pageHolder;
		LayoutInflater layoutInflater;
		
		if (recycledViews.isEmpty()){
			layoutInflater = inflater;
			// Inflated without a parent; container.addView below attaches it.
			rootView = layoutInflater.inflate(R.layout.new_epub_reader_item, null);
			pageHolder = new PageHolder();
			pageHolder.leftView = (NewEpubView) rootView.findViewById(R.id.epub_left_webview);
			pageHolder.rightView = (NewEpubView) rootView.findViewById(R.id.epub_right_webview);
			pageHolder.centerLine = (LinearLayout) rootView.findViewById(R.id.centerLine);

			// The tag carries the holder, so a recycled root view can be rebound without calling
			// findViewById again.
			rootView.setTag(pageHolder);
			pageHolder.leftView.init(context, position, activeClass, drmHelper);
			pageHolder.rightView.init(context, rightPosition, activeClass, drmHelper);
		} else {
			recycledViews.size();
			rootView = recycledViews.pop();
			pageHolder = (PageHolder) rootView.getTag();
			// Recycled pages keep their web views and only reset their position, class and loading
			// state.
			pageHolder.leftView.resetForPosition(position, activeClass);
			pageHolder.rightView.resetForPosition(rightPosition, activeClass);
		}

		pageHolder.leftView.updatePageObject(pageObject);
		// Single-page mode uses only the left view, and the right view gets no page object.
		if (!isSpreadMode) {
			pageHolder.rightView.setVisibility(View.GONE);
			pageHolder.centerLine.setVisibility(View.GONE);
		} else {
			PagePosition nextPageObject = ( (NewEpubActivity) context).getPageList().get(rightPosition);			
			pageHolder.rightView.updatePageObject(nextPageObject);
		}
		container.addView(rootView);
		return rootView;
	}

	@Override
    public boolean isViewFromObject(View view, Object object) {
		// The identity test works because instantiateItem returns the root view itself as the key
		// object.
		return view == object;
    }
	
	
	public class PageHolder {
		public NewEpubView leftView;
		public NewEpubView rightView;
	    public LinearLayout centerLine;

		public PageHolder() {}
	}
}
