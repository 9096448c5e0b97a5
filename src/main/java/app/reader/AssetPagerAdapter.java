/*
 * Supplies pager pages for an asset, creating a new ZoomImageView for each position. The count is
 * the trial page count in trial mode, the number of guide items otherwise, and zero without OPF
 * metadata. instantiateItem maps the position to a page number, shows PageCache's bitmap for that
 * page if there is one and the thumbnail otherwise, and attaches the page's hotspot layout from
 * the activity. destroyItem removes the view, so views are never reused.
 */
package app.reader;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.ralrelix.assetreader.ReaderActivity;
import com.ralrelix.domain.Asset;
import com.ralrelix.domain.OpfMetadata;

import app.reader.hotspot.SinglePageLayout;
import app.pagecache.PageCache;
import app.reader2.ThumbnailLoader;

public class AssetPagerAdapter extends PagerAdapter {

    /**
     * screenWidth is handed to each SinglePageLayout. minSize holds the shorter screen side, e.g.
     * 1080 on a 1080x1920 display.
     */
    public final int screenWidth;
    public final int minSize;
    public final Asset asset;
    public final LayoutInflater inflater;
    public final ReaderActivity activity;
    public final OpfMetadata opf;
    public final boolean rightToLeft;
    public final boolean trial;
    public int trialCount;

    public AssetPagerAdapter(ReaderActivity activity, Asset asset, boolean rightToLeft, boolean trial) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.asset = asset;
        this.opf = asset.getOpf();
        this.rightToLeft = rightToLeft;
        this.trial = trial;

        // trialCount is parsed from a string page count. It stays 0 outside trial mode, where
        // getCount does not read it.
        if (trial) {
            trialCount = Integer.parseInt(asset.getTrial().getPageCount());
        }


        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics); // 获取屏幕参数：主要包括屏幕大小和屏幕密度

        int height = displayMetrics.heightPixels;

        int width = displayMetrics.widthPixels;
        if (height > width) {
            minSize = width;
        } else {
            minSize = height;
        }
        screenWidth = width;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        if (opf != null) {
            if (trial) {
                return trialCount;
            }
            return opf.getGuideItems().size();
        } else
            return 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ZoomImageView view = new ZoomImageView(activity);
        int pageNumber;
        // With rightToLeft the page number equals the position. Otherwise it is mirrored: with 10
        // pages, position 0 shows page 9.
        if (rightToLeft)
            pageNumber = position;
        else
            pageNumber = getCount() - position - 1;

        view.setPageNumber(pageNumber);
        view.setPosition(position);

        // If loading the thumbnail or the cached bitmap fails, the error is logged and the view is
        // still added, with no image.
        try {
            OpfMetadata dataset = this.asset.getOpf();
            String address = dataset.getTitle();
            String thumbName = asset.getOpf().getGuideItems().get(pageNumber);
            Bitmap thumbnail = ThumbnailLoader.loadThumbnail(address, thumbName);
            Bitmap bitmapCache = PageCache.getInstance().getBitmap(pageNumber);

            // A cached bitmap wins over the thumbnail, even though the thumbnail has already been
            // loaded.
            if (bitmapCache != null) {
                view.setSetBigPage(true);
                view.setImageBitmap(bitmapCache);
            } else {
                view.setThumb(thumbnail);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        SinglePageLayout singlePageLayout = new SinglePageLayout(screenWidth);
        // Hotspot contents are looked up by page number, not by pager position.
        singlePageLayout.pages = activity.getPageContents(pageNumber);

        view.setMediaAreaController(singlePageLayout);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
