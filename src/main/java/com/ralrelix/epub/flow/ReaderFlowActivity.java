/*
 * Shows a book as a pager of web pages, taking the OPF root, starting node, asset, orientation and
 * DRM helper from the launching intent. toPagerIndex converts between node and pager positions in
 * both directions, because reversing is its own inverse. currentNode is kept in node terms and
 * read back by each ObservableWebView through getCurrentNode. A mask view covers the pages for the
 * first 500 ms.
 */
package com.ralrelix.epub.flow;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.ralrelix.assetreader.R;
import com.ralrelix.domain.AbstractDRMHelper;
import com.ralrelix.domain.Asset;

/**
 * epub flow activity
 */
public class ReaderFlowActivity extends Activity {

    public VerticalViewPager pager;
    public Asset asset;

    public int currentNode;
    public String opfRoot;
    public boolean isVertical;
    public View maskView;
    public AbstractDRMHelper drmHelper;

    /**
     * Swipe callbacks: next moves to node index-1 and previous to node index+1, both animated.
     * Vertical example with five items: onNextPage(2) targets node 1, which is pager item 3.
     */
    public ObservableWebView.PageEdgeListener edgeListener = new ObservableWebView.PageEdgeListener() {
        @Override
        public void onNextPage(int index) {
            pager.setCurrentItem(toPagerIndex(index-1), true);
        }

        @Override
        public void onPreviousPage(int index) {
            pager.setCurrentItem(toPagerIndex(index+1), true);
        }
    };

    public int getCurrentNode() {
        return currentNode;
    }

    public final int toPagerIndex(int index) {
        // With five guide items in vertical mode, node 1 maps to item 3 and item 3 maps back to
        // node 1.
        return isVertical ? asset.getOpf().getGuideItems().size()-index-1 : index;
    }

    public String getOpfRoot() {
        return opfRoot;
    }

    public boolean isVertical() {
        return isVertical;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.epub_reader_flow_layout);

        // Each extra must be present with this type; a missing currentNode or isVertical fails on
        // unboxing.
        opfRoot = (String)getIntent().getExtras().get("opfRoot");
        currentNode = (Integer)getIntent().getExtras().get("currentNode");
        asset = (Asset)getIntent().getExtras().get("asset");
        isVertical = (Boolean)getIntent().getExtras().get("isVertical");
        drmHelper = (AbstractDRMHelper)getIntent().getExtras().get("drmHelper");

        maskView = findViewById(R.id.epub_reader_flow_mask);

        pager = (VerticalViewPager)findViewById(R.id.epub_reader_flow_pager);
        pager.configureOrientation(isVertical);
        // Keeps one neighbouring page on each side instantiated.
        pager.setOffscreenPageLimit(1);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                // Converts the pager index back to node numbering for getCurrentNode.
                currentNode = toPagerIndex(index);
                int selectedNode = currentNode;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        BookPagerAdapter adapter = new BookPagerAdapter(this, asset, opfRoot, edgeListener, drmHelper, isVertical);
        pager.setAdapter(adapter);
        // Jumps to the starting node without animation.
        pager.setCurrentItem(toPagerIndex(currentNode), false);

        // The Handler is created on the main thread in onCreate, so the mask is hidden there 500
        // ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                maskView.setVisibility(View.GONE);
            }
        }, 500);
    }
}
