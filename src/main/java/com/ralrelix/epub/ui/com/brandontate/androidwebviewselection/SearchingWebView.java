/*
 * Loads one spine node in a web view and searches its content through JavaScript. search records
 * the keyword and node, and getCurrentNode returns that node so loadCurrentPage loads it; when
 * enableSelection is called, the page's searchContentText function runs with both values.
 */
package com.ralrelix.epub.ui.com.brandontate.androidwebviewselection;

import android.content.Context;
import android.util.AttributeSet;

import app.epub.reader.EpubReaderActivity;
import com.ralrelix.domain.AbstractDRMHelper;
import com.ralrelix.domain.Asset;
import pagination.PagenationListener;

import java.util.List;

public class SearchingWebView extends BTWebView {
    public String keyword;
    public int nodeIndex;

    public PagenationListener pagenationListener;
    public String result;

    public SearchingWebView(Context context) {
        super(context);
        this.context = context;
        setup(context);
    }


    public SearchingWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setup(context);
    }

    public SearchingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setup(context);
    }


    @Override
    public void runSelectionUpdate() {

    }

    /**
     * The node must be stored before loadCurrentPage runs, because getCurrentNode hands it back to
     * choose the page.
     */
    public void search(String targetKeyword, int node) {
        this.keyword = targetKeyword;
        this.nodeIndex = node;

        // We need to search target node.
        this.loadCurrentPage();
    }

    public void clearResult() {
        this.result = null;
    }

    @Override
    public int getCurrentNode() {
        return nodeIndex;
    }

    public String getResult() {
        return result;
    }

    @Override
    public void initializePages(Asset asset, List<String> spinePages, boolean fixedLayout, EpubReaderActivity activity, int startingNode, int startNodeIndex, boolean continuousFlow, AbstractDRMHelper drmManager) {
        super.initializePages(asset, spinePages, fixedLayout, activity, startingNode, startNodeIndex, continuousFlow, drmManager);
    }

    /**
     * Runs on the UI thread and passes both values as quoted string arguments, e.g. keyword it's
     * on node 4 becomes searchContentText('it\'s','4'). A null keyword is formatted as the text
     * null.
     */
    @Override
    public void enableSelection() {
        Runnable function = new Runnable() {
            @Override
            public void run() {
                String searchKeyword = SearchingWebView.this.keyword;
                // Escape the keyword so it stays inside the JavaScript string literal.
                if (searchKeyword != null) {
                    searchKeyword = searchKeyword.replace("\\", "\\\\").replace("'", "\\'");
                }
                String procedure = String.format("javascript:searchContentText('%s','%s')",
                        searchKeyword, SearchingWebView.this.nodeIndex);
                SearchingWebView.this.loadUrl(procedure);
            }
        };
        activity.runOnUiThread(function);
    }

    public void setOnPagenationListener(PagenationListener listener) {
        this.pagenationListener = listener;
    }
}
