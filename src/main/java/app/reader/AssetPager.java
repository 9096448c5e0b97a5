/*
 * A ViewPager that shows reader pages as ZoomImageView children, drives page preloading through
 * PageCache and decides who receives touch input. init stores the direction, trial flag, asset and
 * activity, registers this pager as the PageCache listener and attaches a PageChangeListener, so
 * it has to run before paging is expected to preload. When a page settles, preloadPages turns the
 * pager position into a page index and asks PageCache for that page and its neighbours, and
 * refreshBitmaps copies any cached bitmap into the children currently attached. While canScroll is
 * false, touches go to the current child instead of to the pager.
 */
package app.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.ralrelix.assetreader.ReaderActivity;
import com.ralrelix.domain.Asset;

import java.util.ArrayList;

import app.pagecache.PageCache;

public class AssetPager extends ViewPager {

    /**
     * 滑动方向，是否是从左到右
     */
    public boolean leftToRight;
    /**
     * When the layout is mirrored, preloadPages uses the trial page count instead of the guide
     * item count.
     */
    public boolean trial;
    public Asset asset;

    //是否响应滑动
    public boolean canScroll = true;
    /**
     * 是否处于编辑模式
     */
    public boolean editMode = false;
    public ReaderActivity activity;

    public boolean touchDown;

    public AssetPager(Context context) {
        super(context);
    }

    public AssetPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(ReaderActivity activity, boolean leftToRight, Asset asset, boolean trial) {
        this.leftToRight = leftToRight;
        this.trial = trial;
        this.asset = asset;
        this.activity = activity;
        PageCache.getInstance().setListener(this);
        addOnPageChangeListener(new PageChangeListener(this, activity));
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * A child keeps its current image when the cache has no bitmap for its page number.
     */
    public void refreshBitmaps() {
        for (int i = 0; i < getChildCount(); i++) {
            ZoomImageView child = (ZoomImageView) getChildAt(i);
            Bitmap bmp = PageCache.getInstance().getBitmap(child.getPageNumber());
            if (bmp != null) {
                child.setImageBitmap(bmp);
            }
        }
    }

    /**
     * When leftToRight is false, the position is mirrored, so with 10 guide items position 0
     * becomes index 9. Neighbours are bounded by the guide item count even in trial mode.
     */
    public void preloadPages(int position) {
        ArrayList<Integer> positions = new ArrayList<>();
        if (!leftToRight) {
            if (trial) {
                position = Integer.valueOf(asset.getTrial().getPageCount()) - position - 1;
            } else {
                position = asset.getOpf().getGuideItems().size() - position - 1;
            }
        }
        positions.add(position);
        if (position - 1 >= 0) positions.add(position - 1);
        if (position + 1 < asset.getOpf().getGuideItems().size()) positions.add(position + 1);

        PageCache.getInstance().setPageIndexes(positions);
        PageCache.getInstance().loadPages();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // touchDown is set on ACTION_DOWN and ACTION_UP and cleared on ACTION_POINTER_UP. While it
        // is false, the event is reported as unhandled.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchDown = true;
        }
        if (ev.getAction() == MotionEvent.ACTION_POINTER_UP) {
            touchDown = false;
        }
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            touchDown = true;
        }
        // When scrolling is off, for example in edit mode, the current child receives every event
        // and the pager itself does not page.
        if (!canScroll) {
            ZoomImageView currentChild = getCurrentChild();
            return currentChild.dispatchTouchEvent(ev);
        }
        // An exception from ViewPager's own dispatch is swallowed, and the event counts as
        // unhandled.
        try {
            if (touchDown)
                return super.dispatchTouchEvent(ev);
            return false;
        } catch (Exception e) {
            e.toString();
            return false;
        }
    }


    /**
     * Matches on the position stored in each child rather than on child order, and returns null
     * when no attached child has the current item's position.
     */
    public ZoomImageView getCurrentChild() {
        int pageIndex = getCurrentItem();
        ZoomImageView effective = null;
        for (int i = 0; i < getChildCount(); i++) {
            ZoomImageView child = (ZoomImageView) getChildAt(i);
            if (child.getPosition() == pageIndex) {
                effective = child;
                break;
            }
        }
        return effective;
    }


    /**
     * Returns 0 when there are no children and -1 when no child matches the current item.
     * Otherwise it returns the child's page number, which differs from the position when the
     * layout is mirrored.
     */
    public int getCurrentPageNumber() {
        if (getChildCount() == 0)
            return 0;

        for (int i = 0; i < getChildCount(); i++) {
            ZoomImageView child = (ZoomImageView) getChildAt(i);
            if (child.getPosition() == getCurrentItem()) {
                return child.getPageNumber();
            }
        }
        return -1;
    }

    public int getRightPageNumber() {
        return 0;
    }

    public int getLeftPageNumber() {
        return 0;
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    /**
     * Leaving edit mode turns scrolling back on unless the child at index 1 reports scale mode.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (editMode) {
            setCanScroll(false);
        } else {
            ZoomImageView child1 = (ZoomImageView) getChildAt(1);
            setCanScroll(child1 == null || !child1.getScaleMode());
        }
        ZoomImageView currentChild = getCurrentChild();
        currentChild.setEditMode(this.editMode);
    }

}
