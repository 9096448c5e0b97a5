/*
 * Supplies one row per guide item of the book, each an image sized to the configured page width
 * times the zoom scale. Rows first show a thumbnail, replaced by the PageCache bitmap when one is
 * cached. When scrolling stops, the adapter tells the shared PageCache which positions to load.
 */
package reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrelix.assetreader.R;
import com.ralrelix.domain.Asset;
import com.ralrelix.domain.OpfMetadata;

import config.ReaderConfig;
import app.pagecache.PageCache;
import app.reader2.ThumbnailLoader;

import java.util.ArrayList;

public class ReaderFlowAdapter extends BaseAdapter implements ZoomListener {

	public final LayoutInflater inflater;
	public final Asset asset;
	public OpfMetadata book;
	public final FlowListView listView;
	public int bitmapWidth;
	public int bitmapHeight;
	public float scale = 1.0f;
	public Bitmap currentBitmap;
	public boolean scrollStopped = false;
	public boolean renderAllowed = true;

	public ReaderFlowAdapter(Context context, Asset asset, FlowListView listView) {
		super();
		this.asset = asset;
		this.book = asset.getOpf();
		this.inflater = LayoutInflater.from(context);
		this.listView = listView;

		PageCache.getInstance().setAdapter(this);
	}

	@Override
	public void setScale(float imageScale) {
		// With rendering off, getView skips both the off-screen shortcut and view reuse, so each
		// row is inflated again at the new scale.
		renderAllowed = false;
		this.scale = imageScale;
		notifyDataSetChanged();

	}

	@Override
	public void setRenderAllowed(boolean val) {
		renderAllowed = true;
	}

	public void updateScrollState(boolean isStop) {
		this.scrollStopped = isStop;

		if (isStop) {

			int itemCacheCount = 3;

			int firstIndex = this.listView.getFirstVisiblePosition();

			int lastIndex = this.listView.getLastVisiblePosition();
			// A last position of -1 is replaced by 1, so with first at 0 the range 0 to 1 is still
			// requested.
			if (lastIndex == -1) {
				lastIndex = 1;
			}
			int indexDelta = lastIndex - firstIndex;

			ArrayList<Integer> newIndexes = new ArrayList<Integer>();
			// Exactly three visible rows are loaded as they are: first 4 and last 6 give 4, 5, 6.
			// Otherwise, for example first 4 and last 5 with eight items, the list is 4, 5, 3, 6.
			if (indexDelta == itemCacheCount - 1) {
				newIndexes.add(firstIndex);
				newIndexes.add(firstIndex + 1);
				newIndexes.add(lastIndex);
			} else {
				// add the visible items plus one on each side where there is one
				newIndexes.add(firstIndex);
				if (firstIndex != lastIndex) {
					newIndexes.add(lastIndex);
				}
				if (firstIndex - 1 >= 0) {
					newIndexes.add(firstIndex - 1);
				}
				if (lastIndex + 1 < getCount()) {
					newIndexes.add(lastIndex + 1);
				}
			}

			PageCache.getInstance().setPageIndexes(newIndexes);
			PageCache.getInstance().loadPages();

		}
	}

	public void setBook(OpfMetadata book) {
		this.book = book;
	}

	@Override
	public int getCount() {
		// A null book counts as empty.
		return this.book != null ? this.book.getGuideItems().size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reuse the old view when it already shows the rendered page for this
		// position. The position and a flag telling whether the image has
		// been rendered are kept in the tags of the view.

		if (renderAllowed) {
			int firstRootIndex = this.listView.getFirstVisiblePosition();
			int renderFutureLimit = 3;
			// Rows more than three positions above the first visible one are not built: with first
			// visible 10, position 6 gives 4 and returns convertView, which may be null.
			if (firstRootIndex - position > renderFutureLimit) {
				return convertView; // skip rendering
			}

			if (convertView != null
					&& Integer.valueOf(position).equals(
							convertView
									.getTag(R.id.reader_flow_tag_position))
					&& Boolean.TRUE.equals(convertView
							.getTag(R.id.reader_flow_tag_rendered))) {
				return convertView;
			}
		}

		View result = inflater.inflate(R.layout.reader_list_item, null);
		result.setTag(R.id.reader_flow_tag_rendered, Boolean.FALSE);

		result.setTag(R.id.reader_flow_tag_position, position);

		ImageView v = (ImageView) result
				.findViewById(R.id.reader_list_image);
		try {
			String filePath = this.asset.getOpf().getTitle();

			Bitmap bm = ThumbnailLoader
					.loadThumbnail(filePath, this.asset.getOpf()
							.getGuideItems().get(position));
			this.currentBitmap = bm;
			this.bitmapWidth = bm.getWidth();
			this.bitmapHeight = bm.getHeight();

			// Width follows page width and scale, and height keeps the thumbnail's ratio: page
			// width 600 at scale 1.5 gives 900, and a 300 by 400 thumbnail then gives rate 3 and
			// height 1200.
			int w = (int) (ReaderConfig.pageWidth * scale);
			double rate = w * 1.0 / bitmapWidth;
			int h = (int) (bitmapHeight * rate);

			// reset the width and height of imageView according to the origin
			// ratio of the bitmap
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
			v.setLayoutParams(p);

			Bitmap bitmap = PageCache.getInstance()
					.getBitmap(position);
			if (bitmap != null) {
				v.setImageBitmap(bitmap);

				// Only a cached page marks the row rendered; a row left on its thumbnail is
				// rebuilt on the next getView.
				result.setTag(R.id.reader_flow_tag_rendered, Boolean.TRUE);
			} else {
				v.setImageBitmap(currentBitmap);
			}

		} catch (Exception e) {
			// A failed load is only printed, and the row is returned without its image.
			e.printStackTrace();
		}

		return result;

	}
}
