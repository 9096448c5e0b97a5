/*
 * Counts pages for the spine items by loading sections one at a time, starting at a chosen node
 * and moving outward from it. initPagenation fills pageResults, from the page cache or with one
 * page per item in fixed layout, and must run before startPagenation. checkPagenation then skips
 * nodes whose count is already known, posts loadCurrentPage for the next one, and tells the
 * listener once pageResults has an entry per spine item.
 */
package com.ralrelix.epub.ui.com.brandontate.androidwebviewselection;

import android.content.Context;
import android.util.AttributeSet;

import app.epub.reader.EpubReaderActivity;
import app.reading.store.EpubPageCache;
import annotation.Annotation;
import com.ralrelix.domain.AbstractDRMHelper;
import com.ralrelix.domain.Asset;
import pagination.PagenationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PagenationWebView extends BTWebView {
    /**
     * running gates checkPagenation; firstPass keeps pageOffset at 0 until the start node has a
     * count, and after that startNode + pageOffset picks each next node.
     */
    public boolean running = false;
    public boolean firstPass = true;
    public int pageOffset = 0;
    public int startNode;

    public PagenationListener pagenationListener;
    public Map<String, Integer> pageResults;
    public List<List<Annotation>> bookmarkLists;

    public PagenationWebView(Context context) {
        super(context);
        this.context = context;
        setup(context);
    }

    public PagenationWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setup(context);
    }

    public PagenationWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setup(context);
    }

    @Override
    public void runSelectionUpdate() {
    }

    /**
     * Clears and drops pageResults under its lock; initPagenation must run again before the next
     * walk, because checkPagenation reads the map.
     */
    public void clearResults() {
        if(pageResults != null) {
            synchronized (pageResults) {
                if(pageResults != null) {
                    pageResults.clear();
                }
                pageResults = null;
            }
        }
    }

    /**
     * Finishes once pageResults holds as many entries as there are spine items. During the first
     * pass each call reloads the start node until a nonzero count for it appears in pageResults;
     * after that each call moves to the next offset.
     */
    public final void checkPagenation() {
        if(!running) {
            return;
        }

        if(this.pageResults != null) {
            if(this.pageResults.size() == asset.getOpf().getSpineItems().size()) {
                for(String spineId : this.pageResults.keySet()) {
                    Objects.toString(this.pageResults.get(spineId));
                }
                if(pagenationListener != null) {
                    pagenationListener.onPagenationFinished();
                }
                running = false;
                return;
            }
        }

        // After the first pass, alternate around the start node: +1, -1, +2, -2, ...
        if(!firstPass) {
            // Flipping the sign and then bumping only non-negative values gives that order: 0
            // becomes 1, 1 becomes -1, -1 becomes 2. With startNode 3 and five spine items the
            // nodes are 3, 4, 2, 1, 0, because 5 and 6 are out of range.
            pageOffset *= -1;
            if(pageOffset >= 0) {
                pageOffset++;
            }

            // An out-of-range node is skipped by recursing straight to the next offset.
            if(getCurrentNode() < 0 || getCurrentNode() > asset.getOpf().getSpineItems().size() - 1) {
                checkPagenation();
                return;
            }
        }

        if(getCurrentNode() < 0) {
            return;
        }

        int spinePageCount = spinePages.size();
        Integer nodePageCount = pageResults.get(asset.getOpf().getSpineItems().get(getCurrentNode()));
        // A node with a known nonzero count is not loaded again, and the first such node ends the
        // first pass.
        if(nodePageCount != null && nodePageCount != 0) {
            if(firstPass) {
                firstPass = false;
            }
            checkPagenation();
            return;
        }

        // Only nodes below the size of spinePages are loaded; the load runs on the UI thread after
        // the calling thread sleeps 50 ms.
        if (spinePages.size() > 0 && getCurrentNode() >= 0 && getCurrentNode() < spinePageCount) {
            final Runnable function = new Runnable() {
                @Override
                public void run() {
                    try {
                        PagenationWebView.this.getCurrentNode();
                        PagenationWebView.this.loadCurrentPage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            activity.runOnUiThread(function);
        }
    }

    /**
     * In fixed layout every spine item counts as one page, so, with no other keys in the map, the
     * next checkPagenation finishes straight away; otherwise counts come from the cache for this
     * book, screen size and text zoom. The walk state is reset.
     */
    public void initPagenation() {
        if(activity.isFixedLayoutMode()) {
            if(pageResults == null) {
                pageResults = new HashMap<String, Integer>();
            }
            for(int index = 0; index < asset.getOpf().getSpineItems().size(); index++){
                pageResults.put(asset.getOpf().getSpineItems().get(index), 1);
            }
        } else {
            EpubPageCache pageStore = new EpubPageCache();
            pageResults = pageStore.loadPageCounts(this.bookSerialId,
                    this.screenWidthPx, this.screenHeightPx, this.activity.getTextZoom());
        }
        this.running = false;
        this.pageOffset = 0;
        this.firstPass = true;
    }

    /**
     * Ignored while a walk is running; bookmarkLists is replaced with a new empty list on each
     * start.
     */
    public void startPagenation(int nodeIndex) {
        if(running) {
            return;
        }

        this.startNode = nodeIndex;
        this.running = true;
        this.bookmarkLists = new ArrayList<List<Annotation>>();

        if (spinePages.size() > 0) {
            checkPagenation();
        }
    }

    public void stopPagenation() {
        if(running) {
            running = false;
        }
    }

    public List<List<Annotation>> getAllNodeExistBookmarkList() {
        return this.bookmarkLists;
    }


    /**
     * The node worked on is the start node shifted by the current offset, and it can fall outside
     * the spine.
     */
    @Override
    public int getCurrentNode() {
        return startNode + pageOffset;
    }

    public Map<String, Integer> getPagenationResult() {
        return pageResults;
    }

    @Override
    public void initializePages(Asset asset, List<String> spinePages, boolean fixedLayout, EpubReaderActivity activity, int startingNode, int startNodeIndex, boolean continuousFlow, AbstractDRMHelper drmManager) {
        super.initializePages(asset, spinePages, fixedLayout, activity, startingNode, startNodeIndex, continuousFlow, drmManager);
    }

    @Override
    public void enableSelection() {
    }

    public void setOnPagenationListener(PagenationListener listener) {
        this.pagenationListener = listener;
    }
}
