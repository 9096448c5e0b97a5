/*
 * Gives the pager one ObservableWebView per guide item of the asset's OPF, each wired to the
 * shared edge listener and DRM helper and loaded with its page. In vertical mode pager positions
 * run backwards, matching ReaderFlowActivity.toPagerIndex. With five guide items, position 0 loads
 * page 4 and position 4 loads page 0.
 */
package com.ralrelix.epub.flow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.ralrelix.assetreader.R;
import com.ralrelix.domain.AbstractDRMHelper;
import com.ralrelix.domain.Asset;

/**
 * pager adapter for ReaderFlowActivity
 */
public class BookPagerAdapter extends PagerAdapter {

    public LayoutInflater inflater;
    public Asset asset;
    public ObservableWebView.PageEdgeListener edgeListener;
    public Context context;
    public final AbstractDRMHelper drmHelper;
    public String opfRoot;
    public final boolean vertical;

    public BookPagerAdapter(Context context, Asset asset, String opfRoot,
                            ObservableWebView.PageEdgeListener edgeListener, AbstractDRMHelper drmHelper, boolean vertical) {
        inflater = LayoutInflater.from(context);
        this.asset = asset;
        this.opfRoot = opfRoot;
        this.edgeListener = edgeListener;
        this.context = context;
        this.drmHelper = drmHelper;
        this.vertical = vertical;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        // An asset without an OPF gives an empty pager.
        return asset.getOpf() != null?asset.getOpf().getGuideItems().size():0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent and added to the container below. The context must be a
        // ReaderFlowActivity, or the cast passed to setup fails.
        ObservableWebView webview = (ObservableWebView)inflater.inflate(R.layout.epub_reader_flow_item, null);
        webview.setup((ReaderFlowActivity)context, asset, opfRoot, drmHelper);
        webview.setOnEdgeCallback(edgeListener);

        // we need to reverse the order of pager if it's vertical
        webview.loadPage(vertical ? asset.getOpf().getGuideItems().size()-position-1 : position);
        // The container owns the view until destroyItem removes it again.
        container.addView(webview);
        return webview;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The webview itself is the key returned by instantiateItem, so identity is the match.
        return view == object;
    }

}
