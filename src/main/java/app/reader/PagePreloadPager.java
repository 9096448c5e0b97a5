/*
 * Keeps the shared PageCache focused on the current spread of a double-page pager. preloadPages
 * collects the current two page indexes plus two neighbours on each side, filtered by
 * addPageToLoad, and hands them to the cache to load. Once pages are cached, refreshBitmaps
 * rebuilds each child DoublePageView's composite bitmap and page sizes with the same layout the
 * adapter uses. The page-number getters turn the current item into page indexes through the
 * activity's spread lookups.
 */
package app.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import app.pagecache.PageCache;
import com.ralrelix.assetreader.ReaderActivity;
import com.ralrelix.domain.Asset;

import java.util.ArrayList;
import java.util.List;

/**
 * View pager for double-page spreads.
 * This class handles preloading pages.
 *
 */
public class PagePreloadPager extends AssetPager {
	
	/**
	 * preloadPages clears and refills this list on every call, so it holds only the latest
	 * request.
	 */
	public List<Integer> pagesToLoad = new ArrayList<Integer>();
	

	public PagePreloadPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PagePreloadPager(Context context) {
		super(context);
	}
	

	@Override
	public void init(ReaderActivity readerActivity, boolean rightToLeft, Asset asset, boolean landscape) {
		super.init(readerActivity, rightToLeft, asset, landscape);
	}

	/**
	 * Rebuilds the spread bitmap of every child from the page cache
	 */
	@Override
	public void refreshBitmaps(){

		for (int i=0; i<this.getChildCount(); i++) {
			
			// The cast requires every child to be a DoublePageView, and any other child type
			// throws ClassCastException.
			DoublePageView spread = (DoublePageView)this.getChildAt(i);
			
			int position = spread.getPosition();

			int pageRight = activity.getRightSpreadIndex(position);
			int pageLeft = activity.getLeftSpreadIndex(position);

			// The bitmap and both sizes stay null when the needed pages are not cached, so in that
			// case the spread is given a null bitmap and null sizes.
			Bitmap bitmap = null;
			float[] leftPageSize = null;
			float[] rightPageSize = null;
			
			if (pageRight == -1) {

				Bitmap leftBitmap = PageCache.getInstance().getBitmap(pageLeft);
				
				if (leftBitmap != null) {
					// final bitmap
					bitmap = Bitmap.createBitmap(leftBitmap.getWidth()*2, leftBitmap.getHeight(), Bitmap.Config.RGB_565);
					
					Canvas canvas = new Canvas(bitmap);
					// A lone left-index page is drawn at x = page width, which puts it in the
					// right half as in the adapter.
					canvas.drawBitmap(leftBitmap, leftBitmap.getWidth(), 0, null);
					
					leftPageSize = makeSize(leftBitmap.getWidth(), leftBitmap.getHeight());
					rightPageSize = makeSize(leftBitmap.getWidth(), leftBitmap.getHeight());
				}

				
			}
			else if (pageLeft == -1) {
				
				Bitmap rightBitmap = PageCache.getInstance().getBitmap(pageRight);

				if (rightBitmap != null) {
					// final bitmap
					bitmap = Bitmap.createBitmap(rightBitmap.getWidth()*2, rightBitmap.getHeight(), Bitmap.Config.RGB_565);
					
					Canvas canvas = new Canvas(bitmap);
					// A lone right-index page goes at x = 0, in the left half.
					canvas.drawBitmap(rightBitmap, 0, 0, null);
					
					leftPageSize = makeSize(rightBitmap.getWidth(), rightBitmap.getHeight());
					rightPageSize = makeSize(rightBitmap.getWidth(), rightBitmap.getHeight());
				}

			}
			else {
				Bitmap rightBitmap = PageCache.getInstance().getBitmap(pageRight);
				Bitmap leftBitmap = PageCache.getInstance().getBitmap(pageLeft);

				
				if (rightBitmap != null && leftBitmap != null) {
					// final bitmap
					bitmap = Bitmap.createBitmap(rightBitmap.getWidth() + leftBitmap.getWidth(), leftBitmap.getHeight(), Bitmap.Config.RGB_565);					
					
					Canvas canvas = new Canvas(bitmap);
					// With both pages, pageRight goes at x = 0 and pageLeft follows it, and
					// leftPageSize is taken from the pageRight bitmap.
					canvas.drawBitmap(rightBitmap, 0, 0, null);
					canvas.drawBitmap(leftBitmap, rightBitmap.getWidth(), 0, null);
					
					leftPageSize = makeSize(rightBitmap.getWidth(), rightBitmap.getHeight());
					rightPageSize = makeSize(leftBitmap.getWidth(), leftBitmap.getHeight());
				}
			}
			
			spread.setLeftPageSize(leftPageSize);
			spread.setRightPageSize(rightPageSize);
			spread.setImageBitmap(bitmap);	
			spread.setSetBigPage(true);	
		}
	}
	

	/**
	 * Queues the current spread and its neighbours for loading
	 * @param currentPagePosition
	 */
	@Override
	public void preloadPages(int currentPagePosition) {
		// The list is cleared first so that indexes from the previous spread are dropped before
		// the cache is told what to load.
		pagesToLoad.clear();
		
		int currentpageRight = activity.getRightSpreadIndex(currentPagePosition);
		int currentPageLeft = activity.getLeftSpreadIndex(currentPagePosition);
		// The current pages come first, then the neighbours. With leftToRight, right = 4 and left
		// = 5, the list becomes 4, 5, 3, 2, 6, 7.
		addPageToLoad(currentpageRight);
		addPageToLoad(currentPageLeft);
		
		// The direction decides which way each index walks: with leftToRight the right index steps
		// down and the left index steps up, and otherwise the reverse.
		if (leftToRight) {
			//ltr
			addPageToLoad(currentpageRight - 1);
			addPageToLoad(currentpageRight -2);
			
			addPageToLoad(currentPageLeft +1);
			addPageToLoad(currentPageLeft +2);

		}
		else {
			//rtl
			addPageToLoad(currentpageRight + 1);
			addPageToLoad(currentpageRight+2 );

			addPageToLoad(currentPageLeft - 1);
			addPageToLoad(currentPageLeft -2);

		}
		
		// The cache receives the index list before loading starts.
		PageCache.getInstance().setPageIndexes(pagesToLoad);
		PageCache.getInstance().loadPages();
		
		
	}

	
	/**
	 * Adds a valid page index once
	 * @param p
	 */
	public final void addPageToLoad(int p) {
		// Out-of-range indexes are skipped, including the -1 for a missing side and neighbours
		// past either end, so right = 0 drops -1 and -2. Duplicates are skipped too, so
		// overlapping neighbours are added only once.
		if (p >= 0 && p < asset.getOpf().getGuideItems().size()) {
			if (!pagesToLoad.contains(p)) {
				pagesToLoad.add(p);				
			}
		}
	}
	
	public final float[] makeSize(int w, int h) {
		return new float[]{w,h};
	}

	@Override
	public int getCurrentPageNumber(){
		// Prefers getRightPageNumber, which returns the activity's left spread index, and falls
		// back to getLeftPageNumber, the right spread index, when that side is -1.
		int spreadNumber = getRightPageNumber();
		if (spreadNumber == -1) {
			spreadNumber = getLeftPageNumber();
		}
		
		return spreadNumber;
	}
	
	@Override
	public int getLeftPageNumber(){
		// The left page number is read from the activity's right spread index for the current
		// item, and the right page number below is read from the left spread index.
		return activity.getRightSpreadIndex(getCurrentItem());
	}
	
	@Override
	public int getRightPageNumber(){
		return activity.getLeftSpreadIndex(getCurrentItem());
	}
	

	
}
