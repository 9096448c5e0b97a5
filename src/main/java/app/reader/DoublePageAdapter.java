/*
 * Builds one DoublePageView for each spread in a pager. The activity maps each position to a left
 * and a right page index, and -1 marks a missing side. Page bitmaps come from the shared PageCache
 * when they are cached, or else from thumbnails. They are drawn side by side into one RGB_565
 * bitmap that is twice the page width, or the sum of both widths. The view also gets a
 * DualPageLayout with the pages' contents, a page number and the page sizes that DoublePageView
 * uses for hotspots and for working out visible regions.
 */
package app.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.pagecache.PageCache;
import app.reader.hotspot.DualPageLayout;
import app.reader2.ThumbnailLoader;
import com.ralrelix.assetreader.ReaderActivity;
import com.ralrelix.domain.Asset;

public class DoublePageAdapter extends AssetPagerAdapter {

	
	public DoublePageAdapter(ReaderActivity readerActivity, Asset asset, boolean rightToLeft, boolean landscape) {
		super(readerActivity, asset, rightToLeft, landscape);
		
	}

	/**
	 * Packs a width and height into the two-element array stored as a page size, with index 0 as
	 * width and index 1 as height.
	 */
	public final float[] makePageSize(int w, int h) {
		return new float[]{w,h};
	}

	@Override
	public int getCount() {
		// Without an opf there are no spreads. Otherwise two guide items make one spread, rounded
		// so that a trailing single page gets its own spread: 4 items give (4+2)/2 = 3 spreads,
		// and 5 items give 7/2 = 3.
		if (opf != null) {
			return (opf.getGuideItems().size() + 2) / 2;
		}
		else {
			return 0;
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		DoublePageView imageView = new DoublePageView(activity);
		
		
		// A -1 from either lookup means that side of the spread has no page, and the three
		// branches below handle left-only, right-only and both.
		int pageRight = activity.getRightSpreadIndex(position);
		int pageLeft = activity.getLeftSpreadIndex(position);
		float[] leftPageSize = null;
		float[] rightPageSize = null;
		
		imageView.setPosition(position);
		
		// Only the left index exists, so its page is drawn at x = page width. It fills the right
		// half of the double-width bitmap and the left half stays blank.
		if (pageRight == -1) {

			try {
				Bitmap bitmap = PageCache.getInstance().getBitmap(pageLeft);

				if (bitmap != null) {
					// final bitmap
					Bitmap tile = Bitmap.createBitmap(bitmap.getWidth()*2, bitmap.getHeight(), Bitmap.Config.RGB_565);
					
					Canvas canvas = new Canvas(tile);
					canvas.drawBitmap(bitmap, bitmap.getWidth(), 0, null);

					imageView.setImageBitmap(tile);
					imageView.setSetBigPage(true);
					
					
					// Both sizes get the single page's dimensions, so a 600x800 page gives
					// {600,800} for each side and neither size is null.
					leftPageSize = makePageSize(bitmap.getWidth(), bitmap.getHeight());
					rightPageSize = makePageSize(bitmap.getWidth(), bitmap.getHeight());
				}
				else {
					// The page is not cached yet, so its thumbnail is tiled the same way and shown
					// with setThumb, and both page sizes stay null.
					Bitmap leftBitmap = ThumbnailLoader.loadThumbnail(asset.getOpf().getTitle(), asset.getOpf().getGuideItems().get(pageLeft));
					Bitmap tiled = Bitmap.createBitmap(leftBitmap.getWidth() * 2, leftBitmap.getHeight(), Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(tiled);
					canvas.drawBitmap(leftBitmap, leftBitmap.getWidth(), 0, null);
					
					imageView.setThumb(tiled);
				}
				
				DualPageLayout dpcontroller = new DualPageLayout(this.screenWidth);
				// The contents of the page at pageLeft go to rightPages, which matches the half of
				// the bitmap it was drawn into.
				dpcontroller.rightPages = activity.getPageContents(pageLeft);
				
				imageView.setMediaAreaController(dpcontroller);
				
				imageView.setPageNumber(pageLeft);
				
			}
			catch (Exception e) {
				// A failure is only printed, and the view is still sized and added below with
				// whatever was set before the exception.
				e.printStackTrace();
			}

			
		}
		else if (pageLeft == -1) {

			// Only the right index exists, so its page is drawn at x = 0 into the left half, and
			// its contents go to leftPages to match.
			try {
				Bitmap bitmap = PageCache.getInstance().getBitmap(pageRight);

				if (bitmap != null) {
					// final bitmap
					Bitmap tile = Bitmap.createBitmap(bitmap.getWidth()*2, bitmap.getHeight(), Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(tile);
					canvas.drawBitmap(bitmap, 0, 0, null);

					imageView.setImageBitmap(tile);
					imageView.setSetBigPage(true);
					
					leftPageSize = makePageSize(bitmap.getWidth(), bitmap.getHeight());
					rightPageSize = makePageSize(bitmap.getWidth(), bitmap.getHeight());
				}
				else {
					Bitmap rightBitmap = ThumbnailLoader.loadThumbnail(asset.getOpf().getTitle(), asset.getOpf().getGuideItems().get(pageRight));
					Bitmap tiled = Bitmap.createBitmap(rightBitmap.getWidth() * 2, rightBitmap.getHeight(), Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(tiled);
					canvas.drawBitmap(rightBitmap, 0, 0, null);
					
					imageView.setThumb(tiled);
				}
				
				DualPageLayout dpcontroller = new DualPageLayout(this.screenWidth);
				dpcontroller.leftPages = activity.getPageContents(pageRight);
				
				imageView.setMediaAreaController(dpcontroller);
				imageView.setPageNumber(pageRight);
				
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			
		}
		else {

			try {
				Bitmap rightBitmap = PageCache.getInstance().getBitmap(pageRight);
				Bitmap leftBitmap = PageCache.getInstance().getBitmap(pageLeft);

				// The cached composite is used only when both pages are cached. Otherwise both
				// thumbnails are used, even if one of the pages is already in the cache.
				if (rightBitmap != null && leftBitmap != null) {
					// final bitmap
					Bitmap tile = Bitmap.createBitmap(rightBitmap.getWidth() + leftBitmap.getWidth(), 
							leftBitmap.getHeight(),
							Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(tile);
					// The page at pageRight goes at x = 0 and the page at pageLeft right after it.
					// With 600 px pages the second one starts at x = 600 and the result is 1200
					// wide, and the height is taken from the pageLeft bitmap.
					canvas.drawBitmap(rightBitmap, 0, 0, null);
					canvas.drawBitmap(leftBitmap, rightBitmap.getWidth(), 0, null);

					imageView.setImageBitmap(tile);
					imageView.setSetBigPage(true);

					// leftPageSize describes the pageRight bitmap in the left half, and
					// rightPageSize describes the pageLeft bitmap in the right half.
					leftPageSize = makePageSize(rightBitmap.getWidth(), rightBitmap.getHeight());
					rightPageSize = makePageSize(leftBitmap.getWidth(), leftBitmap.getHeight());
				}
				else {
					Bitmap rightThumb = ThumbnailLoader.loadThumbnail(asset.getOpf().getTitle(), asset.getOpf().getGuideItems().get(pageRight));
					Bitmap leftThumb = ThumbnailLoader.loadThumbnail(asset.getOpf().getTitle(), asset.getOpf().getGuideItems().get(pageLeft));
					Bitmap tiled = Bitmap.createBitmap(rightThumb.getWidth() + leftThumb.getWidth(), 
							rightThumb.getHeight(),
							Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(tiled);
					canvas.drawBitmap(rightThumb, 0, 0, null);
					canvas.drawBitmap(leftThumb, rightThumb.getWidth(), 0, null);
					imageView.setThumb(tiled);
				}
				
				DualPageLayout dpcontroller = new DualPageLayout(this.screenWidth);
				dpcontroller.rightPages = activity.getPageContents(pageLeft);
				dpcontroller.leftPages = activity.getPageContents(pageRight);
				
				imageView.setMediaAreaController(dpcontroller);
				imageView.setPageNumber(pageLeft);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}

		
		// These sizes are null when only thumbnails were loaded, and drawMediaAreas skips a side
		// whose size is null.
		imageView.setLeftPageSize(leftPageSize);
		imageView.setRightPageSize(rightPageSize);
		
		imageView.setPosition(position);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		container.addView(imageView);
		return imageView;
	}

}
