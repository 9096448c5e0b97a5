/*
 * Relays ViewPager page events. While scrolling, each attached child gets the current position and
 * pixel offset to relayout, then redraws. On selection, a PageSettleThread later updates progress
 * and preloads around the new page. Scroll state changes are ignored.
 */
package app.reader;

import androidx.viewpager.widget.ViewPager;

import com.ralrelix.assetreader.ReaderActivity;

public class PageChangeListener implements ViewPager.OnPageChangeListener {

    public final AssetPager pager;
    public final ReaderActivity activity;

    public PageChangeListener(AssetPager pager, ReaderActivity activity) {
        this.pager = pager;
        this.activity = activity;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        for (int x = 0; x < pager.getChildCount(); x++) {
            ZoomImageView ziv = (ZoomImageView) pager.getChildAt(x);
            //更新位置
            ziv.updateLayout(positionOffsetPixels, position);
            ziv.invalidate();
        }
    }

    @Override
    public void onPageSelected(int position) {

        // Every selection starts a new thread, so quick swipes queue several delayed updates, each
        // for its own position.
        PageSettleThread thread = new PageSettleThread(this, position);
        thread.start();
    }


}
