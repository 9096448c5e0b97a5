/*
 * Seek-bar listener that shows a floating preview while the user drags. For each progress change
 * made by the user it makes the thumb layout visible, loads the page thumbnail, moves the layout
 * above the seek position and sets a page label. Releasing the bar hides the layout and passes the
 * final progress to the reader as the current page. Page indexes are mirrored when the reader is
 * not in left page direction. The load, label and text methods can be overridden, while
 * positionThumb is final.
 */
package app.reader.thumb;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrelix.assetreader.R;
import com.ralrelix.assetreader.ReaderActivity;
import com.ralrelix.domain.Asset;

import app.reader2.ThumbnailLoader;

import java.util.List;

public class SeekThumbController implements SeekBar.OnSeekBarChangeListener {

	public final Asset asset;
	public final RelativeLayout thumbLayout;
	public final ImageView thumbImage;
	public final TextView thumbText;
	public final ReaderActivity reader;
	/**
	 * Display width in pixels, read once here and used to keep the preview on screen.
	 */
	public final int screenWidth;

	public SeekThumbController(ReaderActivity reader, Asset asset, RelativeLayout thumbLayout) {
		this.asset = asset;
		this.thumbLayout = thumbLayout;
		this.thumbImage = (ImageView) thumbLayout.findViewById(R.id.reader_bottom_thumb_image);
		this.thumbText = (TextView) thumbLayout.findViewById(R.id.reader_bottom_thumb_text);

		this.reader = reader;

		DisplayMetrics metrics = new DisplayMetrics();
		reader.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;

		// calc dimens
		int thumbImageWidth = (int) (140 * metrics.density);
		int thumbImageHeight = (int) (170 * metrics.density);

		thumbImage.setLayoutParams(
				new RelativeLayout.LayoutParams(thumbImageWidth, thumbImageHeight));
	}

	/**
	 * Only page is used here; rightPage and leftPage are ignored. Outside left page direction,
	 * index p of n guide items becomes n - p - 1 (2 of 10 becomes 7) before the lookup.
	 */
	public String pageLabel(int page, int rightPage, int leftPage) {

		List<String> logicalPageList = asset.getOpf().getManifestItems();

		if (!reader.isLeftPageDirection())
			page = asset.getOpf().getGuideItems().size() - page - 1;

		// Without logical labels, index 0 shows as "c" and any other index as its number; with
		// labels, an index past the list end returns null.
		if (logicalPageList.isEmpty()) {
			// if logical page list is empty just display page number
			return page == 0 ? "c" : String.valueOf(page);
		}
		else {
			// find the corresponding the page number from logical page list
			if (page < logicalPageList.size())
				return logicalPageList.get(page);
		}

		return null;
	}

	/**
	 * Mirrors the index exactly as pageLabel does, so the image and the label refer to the same
	 * guide item.
	 */
	public void loadThumbImage(int page) throws Exception {

		// reverse the page index if direction is RTL
		if (!reader.isLeftPageDirection())
			page = asset.getOpf().getGuideItems().size() - page - 1;

		Bitmap thumbImageBmp = ThumbnailLoader.loadThumbnail(asset.getOpf().getTitle(), asset.getOpf().getGuideItems().get(page));

		thumbImage.setImageBitmap(thumbImageBmp);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void updateThumbText(int page) {

		thumbText.setText(pageLabel(page, 0, 0));
	}

	/**
	 * Centres the layout on the seek position: x = barWidth * page / max - layoutWidth / 2, the
	 * last part in integer division. Example: a 1000 px bar, max 200, page 50 and a 300 px layout
	 * give 250 - 150 = 100.
	 */
	public final void positionThumb(SeekBar seekBar, int page) {

		// keep the thumb above the seek position, clamped to the screen
		float pos = (float)((double)seekBar.getWidth() * ((double)page * 1 / (double)seekBar.getMax()))
				- thumbLayout.getWidth() / 2;
		// Clamps x to 0 on the left and to screenWidth - layoutWidth on the right; with a 1080 px
		// screen and a 300 px layout, a computed 900 becomes 780.
		if (pos < 0) {
			pos = 0;
		} else if (pos + thumbLayout.getWidth() > screenWidth){
			pos = screenWidth - thumbLayout.getWidth();
		}
		thumbLayout.setX(pos);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int page, boolean fromUser) {

		// Progress set from code rather than by touch is ignored, so the preview appears only
		// while the user drags.
		if (!fromUser)
			return;

		thumbLayout.setVisibility(View.VISIBLE);
		// A failed thumbnail load is only printed; positioning and label update for that step are
		// skipped, but the layout stays visible.
		try {
			loadThumbImage(page);
			positionThumb(seekBar, page);
			updateThumbText(page);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		thumbLayout.setVisibility(View.INVISIBLE);

		// Sends the raw progress, without the mirroring applied to the preview index.
		reader.setCurrentPage(seekBar.getProgress());
	}
}
