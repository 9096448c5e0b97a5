/*
 * Counts the pages of every spine item by loading the items one at a time into this web view and
 * measuring each document. startPagination seeds the result map from the page cache, or with one
 * page per item for fixed layout. delayedPaginate starts a run one second later around a base
 * node. checkPagination visits the base node first, then nodes alternately after and before it,
 * and loads the next one that lacks a count. Each load reports through onDocumentSize, which saves
 * the count, notifies the listener and calls checkPagination again. This repeats until every item
 * has a count, both spine ends are passed, or the activity reports its free limit.
 */
package com.ralrelix.newepub;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import app.reading.store.EpubPageCache;
import pagination.PagenationListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class NewPagenationWebView extends NewBTWebView {
	public boolean paginating = false;
	/**
	 * True until the first node is counted or found in the map; while it is set, checkPagination
	 * checks the base node without moving the offset.
	 */
	public boolean firstPass = true;
	/**
	 * Offset from baseNode, stepped by checkPagination through 0, 1, -1, 2, -2, 3 and so on.
	 */
	public int nodeOffset = 0;
	public int baseNode;
	/**
	 * Page count per spine item id; clearPaginationResult sets it to null until startPagination
	 * assigns it again.
	 */
	public Map<String, Integer> paginationResult = new HashMap<String, Integer>();
	
	public PagenationListener spinePaginationListener;
	// number of reloads of the current node after a swipe of more than 1000px
	public int retryCount = 0;
	
	public NewPagenationWebView(Context context) {
		super(context);
	}

	public NewPagenationWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	public NewPagenationWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void clearPaginationResult() {
		if (paginationResult != null) {
			synchronized(paginationResult) {
				if (paginationResult != null)
					paginationResult.clear();
				paginationResult = null;
			}
		}
	}
	
	@Override
	public void onDocumentSize(float xStart, float xEnd, float yStart, float yEnd){
		if (!this.paginating) {
			return;
		}
		
		// A document span over 1000 (right minus left, or left minus right for vertical writing)
		// reloads the same node, at most twice; the third report is accepted as it is.
		if ((!this.isVerticalWriting() && xEnd - xStart > 1000) || (this.isVerticalWriting() && xStart - xEnd > 1000)) {
			if(retryCount < 2) {
				retryCount++;
				
				activity.runOnUiThread(new Runnable() {
					public void run() {
			            try {
			            	loadSpineItem(getCurrentNode() );
			            } catch(Exception e) {
			                e.printStackTrace();
			            }
					}
				});
				return;
			}
		}
		retryCount = 0;
		int numPages = this.computePageCount(xStart, xEnd);

		int currentNode = getCurrentNode();
		String currentSpineIndexId = asset.getOpf().getSpineItems().get(currentNode);
		// The count is cached per serial id, screen size and text size, the same keys
		// startPagination loads with.
		boolean result = (new EpubPageCache().savePageCount(this.serialId, currentSpineIndexId, 
				(int) this.screenWidth, (int) this.screenHeight, this.activity.getTextSize(), numPages));
		// If there was something wrong, don't include it in the pagination results
		if (result) {
			this.paginationResult.put(currentSpineIndexId, numPages);
		}
		
		// The listener hears the count even when the cache save failed.
		this.spinePaginationListener.onNodePaginated(currentNode, numPages);
		if (this.firstPass) {
			this.firstPass = false;
		}
		
		// At the free limit the run stops after this node instead of moving on.
		if (!activity.isAtFreeLimit()) {
			this.checkPagination();
		} else {
			stopPagination();
		}
	}
	
	public final void checkPagination() {
		if (!paginating) {
			return;
		}
		// The run is finished once the map holds an entry for each spine item.
		if (paginationResult != null && paginationResult.size() == this.asset.getOpf().getSpineItems().size()) {
			for (String id : paginationResult.keySet()) {
				Objects.toString(this.paginationResult.get(id));
			}
			if (this.spinePaginationListener != null) {
				this.spinePaginationListener.onPagenationFinished();
			}
			paginating = false;
			return;
		}
		if (!firstPass) {
			// Example: base node 5 visits 5, then 6, 4, 7, 3, 8, as the offset goes 0, 1, -1, 2,
			// -2, 3.
			nodeOffset *= -1;
			if (nodeOffset >= 0) {
				nodeOffset += 1;
			}
			
			if (getCurrentNode() < 0 || getCurrentNode() > this.asset.getOpf().getSpineItems().size()-1) {
				// Past both ends of the spine, nothing is left to load
				if (baseNode + Math.abs(nodeOffset) > this.asset.getOpf().getSpineItems().size()-1
						&& baseNode - Math.abs(nodeOffset) < 0) {
					paginating = false;
					return;
				}
				// Out of range on this side, continue on the other side of the base node
				checkPagination();
				return;
			}	
		}
		if (getCurrentNode() < 0) {
			return;
		}		

		int max = this.asset.getOpf().getSpineItems().size();
		
		Integer count = this.paginationResult.get(this.asset.getOpf().getSpineItems().get(getCurrentNode()));
		
		// If we've already calc'd the number of pages for this spine position then move to next spine position 
		if (count != null && count != 0) {
			if (firstPass) {
				firstPass = false;
			}
			checkPagination();
		} else if (this.asset.getOpf().getSpineItems().size() > 0 && getCurrentNode() >= 0 && getCurrentNode() < max) {
			// Pause briefly before loading the next spine item
			try {
				// Blocks the calling thread for 50 ms. The load itself is posted to the UI thread,
				// and its result comes back through onDocumentSize.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			activity.runOnUiThread(new Runnable() {
				public void run() {
		            try {
		            	getCurrentNode();
		            	loadSpineItem(getCurrentNode() );
		            } catch(Exception e) {
		                e.printStackTrace();
		            }
				}
			});
		}
	}
	

	/**
	 * Loads the counts but starts no run; paginating stays false until delayedPaginate fires.
	 */
	public void startPagination() {
		if (activity.isFixedLayout()) {
			if (paginationResult == null)
				paginationResult = new HashMap<String, Integer>();

			for (int i = 0; i < asset.getOpf().getSpineItems().size(); i++) {
				// Fixed-layout items count as one page each, so no item needs loading.
				paginationResult.put(this.asset.getOpf().getSpineItems().get(i), 1);
			}
		} else {
			paginationResult = new EpubPageCache().loadPageCounts(this.serialId, (int) this.screenWidth, 
					(int) this.screenHeight, this.activity.getTextSize());
		}
		paginating = false;
		nodeOffset = 0;
		retryCount = 0;
		firstPass = true;
	}
	

	/**
	 * Ignored while a run is active; otherwise, after 1000 ms, it sets the base node and starts
	 * checking from it.
	 */
	public void delayedPaginate(final int node) {
		if (paginating)
			return;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				baseNode = node;
				paginating = true;
				if (NewPagenationWebView.this.asset.getOpf().getSpineItems().size() > 0) {
					NewPagenationWebView.this.checkPagination();	
				}
			}
		}, 1000);
	}

	/**
	 * Clearing the flag makes later onDocumentSize and checkPagination calls return at once.
	 */
	public void stopPagination() {
		if (paginating) {
			this.paginating = false;
		}
	}
	
	/**
	 * The result may lie outside the spine range, which checkPagination checks.
	 */
	public int getCurrentNode() {
		return baseNode + nodeOffset;
	}
	
	public Map<String, Integer> getPagenationResult() {
		return paginationResult;
	}
	
	public void setOnPagenationListener(PagenationListener paginationListener) {
		this.spinePaginationListener = paginationListener;
	}
}
