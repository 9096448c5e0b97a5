/*
 * Variant of the seek-bar preview that shows a two-page spread instead of a single page. For a
 * seek position it asks the reader activity for the right and left page indexes of the spread. It
 * loads each page thumbnail through ThumbnailLoader and draws them side by side on one bitmap,
 * then builds a label such as "4 - 5" from the same two indexes. The base class calls these
 * overridden methods from its seek-bar callbacks, and the constructor widens the preview image.
 */
package app.reader.thumb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.ralrelix.assetreader.ReaderActivity;
import com.ralrelix.domain.Asset;

import app.reader2.ThumbnailLoader;

import java.util.List;

public class ChapterThumbController extends SeekThumbController {

	public ChapterThumbController(ReaderActivity reader, Asset asset, RelativeLayout thumbLayout) {
		super(reader, asset, thumbLayout);

		DisplayMetrics metrics = new DisplayMetrics();
		reader.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// calc dimens
		int thumbImageWidth = (int)(280 * metrics.density);
		int thumbImageHeight = (int)(170 * metrics.density);
		// Replaces the 140 dp layout set by the base constructor; 280 dp fits two pages, so at
		// density 2.0 the image becomes 560 by 340 pixels.
		thumbImage.setLayoutParams(new RelativeLayout.LayoutParams(thumbImageWidth, thumbImageHeight));
	}

	/**
	 * The first argument is ignored. An index of -1 means that side of the spread is absent and
	 * yields an empty string, which the checks below read as "show only the other page".
	 */
	@Override
	public String pageLabel(int param, int rightPage, int leftPage) {

		List<String> logicalPageList = asset.getOpf().getManifestItems();
		String rPageStr = null, lPageStr = null;
		if (logicalPageList.isEmpty()) {
			// if logical page list is empty just display page number
			rPageStr = rightPage == -1 ? "" : String.valueOf(rightPage);
			lPageStr = leftPage == -1 ? "" : String.valueOf(leftPage);
		}
		else {
			// find the corresponding the page number from logical page list
			if (rightPage < logicalPageList.size())
			  rPageStr = rightPage == -1 ? "" : logicalPageList.get(rightPage);
			// An index past the list end leaves its string null; a null side then makes the method
			// return null unless the other side is empty.
			if (leftPage < logicalPageList.size())
				lPageStr = leftPage == -1 ? "" : logicalPageList.get(leftPage);
		}

		// page "0" is shown as "c"
		if(lPageStr != null && lPageStr.equals("0")) {
			lPageStr = "c";
		}
		if(rPageStr != null && rPageStr.equals("0")) {
			rPageStr ="c";
		}

		// Example: rightPage 3 and leftPage -1 with no logical list give "3" and "", so only "3"
		// is returned; both -1 returns "".
		if(lPageStr != null && lPageStr.equals("")) {
			return rPageStr;
		}
		if(rPageStr != null && rPageStr.equals("")) {
			return lPageStr;
		}

		// The right label comes first, so right index 4 and left index 5 read "4 - 5".
		if(rPageStr != null && lPageStr != null)
			return rPageStr + " - " + lPageStr;

		return null;
	}

	/**
	 * Builds the spread bitmap in RGB_565. When one side is -1 the bitmap is still two pages wide
	 * and that half stays unpainted: a lone left page goes in the right half and a lone right page
	 * in the left half, the same places they take in a full spread.
	 */
	@Override
	public void loadThumbImage(int page) throws Exception {

		// Both indexes come straight from the reader for the raw seek value; unlike the base
		// class, no direction mirroring is done here.
		int rightPage = reader.getRightSpreadIndex(page);
		int leftPage = reader.getLeftSpreadIndex(page);

		if(rightPage == -1){
			Bitmap leftImg= ThumbnailLoader.loadThumbnail(asset.getOpf().getTitle(), asset.getOpf().getGuideItems().get(leftPage));

			Bitmap bitmap = Bitmap.createBitmap(leftImg.getWidth()*2, leftImg.getHeight(), Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(leftImg, leftImg.getWidth(), 0f, null);

			thumbImage.setImageBitmap(bitmap);

		} else if(leftPage == -1){
			Bitmap rightImg = ThumbnailLoader.loadThumbnail(asset.getOpf().getTitle(), asset.getOpf().getGuideItems().get(rightPage));

			Bitmap bitmap = Bitmap.createBitmap(rightImg.getWidth()*2, rightImg.getHeight(), Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(rightImg, 0f, 0f, null);

			thumbImage.setImageBitmap(bitmap);

		} else {
			Bitmap rightImg = ThumbnailLoader.loadThumbnail(asset.getOpf().getTitle(), asset.getOpf().getGuideItems().get(rightPage));
			Bitmap leftImg =ThumbnailLoader.loadThumbnail(asset.getOpf().getTitle(), asset.getOpf().getGuideItems().get(leftPage));

			// Width is the sum of both thumbnails but height comes from the right one only, so a
			// taller left thumbnail is cut off at the bottom.
			Bitmap bitmap = Bitmap.createBitmap(rightImg.getWidth()+ leftImg.getWidth(), rightImg.getHeight(), Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(rightImg, 0f, 0f, null);
			canvas.drawBitmap(leftImg, rightImg.getWidth(), 0f, null);

			thumbImage.setImageBitmap(bitmap);
		}
	}

	/**
	 * Passes 0 as the ignored first argument; the label depends only on the two spread indexes.
	 */
	@Override
	public void updateThumbText(int page) {

		int rightPage = reader.getRightSpreadIndex(page);
		int leftPage = reader.getLeftSpreadIndex(page);

		thumbText.setText(pageLabel(0, rightPage, leftPage));
	}
}
