/*
 * Shows one reader page: a web view with a progress bar and a page number label, inside a layout
 * picked for fixed or reflowable books. init builds the views once and registers a pagination
 * listener. updatePageObject hands the web view its page and delays the load by 200 ms when the
 * spine item changes. When the web view reports a page change, the listener updates the page
 * number and then, after 0 or 200 ms, reveals the web view and hides the progress bar.
 * resetForPosition readies a recycled instance before updatePageObject is called again.
 */
package com.ralrelix.newepub;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrelix.assetreader.R;
import com.ralrelix.domain.AbstractDRMHelper;
import com.ralrelix.epub.domain.EpubMedia;

import java.util.List;

public class NewEpubView extends RelativeLayout {

	public int positionInStructure;
	public RelativeLayout contentLayout;
	public PagePosition pageObject;
	public NewEpubActivity activity;
	
	public ProgressBar progressBar;
	public TextView pageNoView;
	
	/**
	 * True when the last updatePageObject stayed in the same spine item, so the web view is
	 * revealed without the 200 ms delay.
	 */
	public boolean isSamePage = false;
	public NewBTWebView.PaginationListener paginationListener = new NewBTWebView.PaginationListener() {
		  @Override
		  public void onPageChanged() {
				  activity.runOnUiThread(new Runnable() {
				      public void run() {
				    	  if (pageObject != null) {
				    		  // The label is filled only once the pagination result has an entry
				    		  // for every spine item.
				    		  if (activity.getPagenationResult().size() == activity.getAsset().getOpf().getSpineItems().size())
				    			  pageNoView.setText(activity.getPageNo(pageObject.getSpineIndex(), pageObject.getPageIndex()));
				    	  }
				    	  // Fixed-layout pages resize this view to the web view's size after each
				    	  // page change.
				    	  if (activity.isFixedLayout())
				    		  adjustLayoutToWebView();
				    	  // Reveals the web view after a delay: 200 ms for a new spine item, 0 ms
				    	  // for the same one.
				    	  new Handler().postDelayed(new Runnable() {
							    @Override
							    public void run() {
									webView.setVisibility(View.VISIBLE);
									progressBar.setVisibility(View.GONE);
							    }
							}, isSamePage ? 0 : 200);
				      }
				  });

		  }
    };
	public NewBTWebView webView;
	
	
	public List<EpubMedia> getMediaDataList(){
		return webView.getMediaDataList();
	}
	
	public int getWebViewHeight(){
		return webView.getLayoutParams().height;
	}
	
	public int getWebViewWidth(){
		return webView.getLayoutParams().width;
	}
	
	public PagePosition getPageObject(){
		return pageObject;
	}
	
	public void stopMediaOverlay(){
		webView.clearMediaOverlayHighlight();
	}
	
	public void highlightMediaById(String id){
		webView.highlightText(id);
	}
	
	public int getPositionInStructure(){
		return positionInStructure;
	}
	
	public void setMediaHighlightEnabled(boolean isEnabled){
		this.webView.setupHighlights(isEnabled);
	}
	/**
	 * Derives the media item's page from its leftmost paint rectangle divided by the page width,
	 * or for vertical writing its topmost rectangle divided by the height. Example: width 1000
	 * with rectangles at left 2150 and 2300 gives 2150 / 1000 = page 2, which must equal the web
	 * view's page index.
	 */
	public boolean isMediaOnCurrentPage(String id){
		List<EpubMedia> mediaDataList = webView.getMediaDataList();
		if(mediaDataList != null){
			for(EpubMedia media : mediaDataList){
				if(media.getId().equals(id)){
					if(media.getPaintRect() != null && media.getPaintRect().get(0) != null){
						int mediaPageIndex = -1;
						if(webView.isVerticalWriting()){
							mediaPageIndex = minTop(media.getPaintRect()) / getWebViewHeight();
						}else{
							mediaPageIndex = minLeft(media.getPaintRect()) / getWebViewWidth();
						}
						if(mediaPageIndex == this.webView.getPageObject().getPageIndex()){
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the smallest left edge, or -1 for an empty list; minTop does the same with top
	 * edges.
	 */
	public int minLeft(List<Rect> list){
		int left = -1;
		for(Rect r : list){
			if(left == -1 || r.left < left){
				left = r.left;
			}
		}
		return left;
	}
	
	public int minTop(List<Rect> list){
		int top = -1;
		for(Rect r : list){
			if(top == -1 || r.top < top){
				top = r.top;
			}
		}
		return top;
	}
	
	public NewEpubView(Context context) {
		super(context);
	}
	
	public NewEpubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NewEpubView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Must run once before the other methods, since they use the views and activity set here; the
	 * context must be a NewEpubActivity.
	 */
	public void init(Context context, int positionInStructure, String activeClass, AbstractDRMHelper drmHelper) {
		activity = (NewEpubActivity) context;
		this.positionInStructure = positionInStructure;
		
		LayoutParams mainlayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View viewerView;
		if (activity.isFixedLayout()) {
			viewerView =  layoutInflater.inflate(R.layout.new_epub_view_fxl, null);
		} else {
			viewerView =  layoutInflater.inflate(R.layout.new_epub_view, null);
		}
		addView(viewerView, mainlayoutParams);
		
		contentLayout = (RelativeLayout) viewerView.findViewById(R.id.epubViewLayout);
	    pageNoView = (TextView) viewerView.findViewById(R.id.epubPageNo);
	    pageNoView.setText("");
	    progressBar = (ProgressBar) viewerView.findViewById(R.id.epub_progress_bar);
	    
		webView = (NewBTWebView)viewerView.findViewById(R.id.epub_webview);
		
		// Kept invisible until the pagination listener reports a page, so only the progress bar
		// shows until then.
		webView.setVisibility(View.INVISIBLE);
		webView.initialize(activity, activity.getAsset(), activity.getOpfRoot(), drmHelper);
		webView.getSettings().setTextZoom(activity.getTextSize());

		webView.setScreenMetrics(activity.getFinalWebViewHeight(),activity.getFinalWebViewWidth(), activity.getDensityDpi());
		webView.setActiveClass(activeClass);
		webView.setOnPagenationListener(paginationListener);
		// Fixed-layout pages drop the padding views and the page number; reflowable pages take the
		// activity's color mode instead.
		if (activity.isFixedLayout()) {
			View leftPaddingView = viewerView.findViewById(R.id.leftPaddingView);
			View rightPaddingView = viewerView.findViewById(R.id.rightPaddingView);
			View topPaddingView = viewerView.findViewById(R.id.topPaddingView);
			leftPaddingView.setVisibility(View.GONE);
			rightPaddingView.setVisibility(View.GONE);
			topPaddingView.setVisibility(View.GONE);
			pageNoView.setVisibility(View.GONE);
		} else {
			applyColorMode();
		}
	}

	public void updatePageObject(PagePosition pageObject) {
		// A null page has nothing to load, so the spinner is hidden.
		if (pageObject == null)
			progressBar.setVisibility(View.GONE);

		isSamePage = false;
		// A new spine item, or null on either side, loads after 200 ms; a change of page index
		// within the same item loads at once.
		if (this.pageObject == null || pageObject == null
				|| this.pageObject.getSpineIndex() != pageObject.getSpineIndex()) {
			this.pageObject = pageObject;
			if (pageObject != null) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Skips the load if another page object was assigned during the delay, as
						// happens when a recycled view is rebound quickly.
						if (NewEpubView.this.pageObject == pageObject)
							webView.setPageObject(pageObject);
					}
				}, 200);
			}

		} else {
			isSamePage = true;
			this.pageObject = pageObject;
			this.webView.setPageObject(pageObject);
		}
	}

	/**
	 * Prepares a recycled view for another position: it clears the label, shows the spinner, hides
	 * the web view and reattaches the listener before the next updatePageObject.
	 */
	public void resetForPosition(int position, String activeClass) {
		pageNoView.setText("");
		positionInStructure = position;
		progressBar.setVisibility(View.VISIBLE);
		webView.setVisibility(View.INVISIBLE);
		webView.setActiveClass(activeClass);
		if (!activity.isFixedLayout()) {
			applyColorMode();
		}
		webView.setOnPagenationListener(paginationListener);
	}
		
	public void reloadContent() {
		webView.resetLastPosition();
	}
	
    /**
     * Sizes this view to the web view's layout size and centers it in its parent; the layout
     * params must be RelativeLayout ones.
     */
    public final void adjustLayoutToWebView() {
		LayoutParams fixWebview = (LayoutParams) getLayoutParams();
		fixWebview.addRule(RelativeLayout.CENTER_IN_PARENT);
		fixWebview.width = webView.getLayoutParams().width;
		fixWebview.height = webView.getLayoutParams().height;
		setLayoutParams(fixWebview);
	}
    
	public void applyColorMode() {
		if (activity.isFixedLayout())
			return;

		NewSettingDrawerLayout.ColorMode colorMode = activity.getColorMode();
		webView.applyColorMode();
		// The surrounding layout takes the mode's background color.
		contentLayout.setBackgroundColor(Color.parseColor(colorMode.getHexColor()));
	}

	public void applyStyle(String playingId) {
		webView.highlightMediaOverlay(playingId);
	}
	
	/**
	 * Needs a page object; the label updates only when pagination covers every spine item.
	 */
	public void updatePageNo() {
		if (activity.getPagenationResult().size() == activity.getAsset().getOpf().getSpineItems().size()) 
			pageNoView.setText(activity.getPageNo(pageObject.getSpineIndex(), pageObject.getPageIndex()));
	}
}
