/*
 * Lists CategoryNode entries, placing an extra first row for the last position where reading
 * stopped, fetched from LastPlaceDao. The constructor records the original size in itemCount and
 * calls addLastReadPosition, which can be called again to refresh that row. getView shows each
 * node's url text.
 */
package app.bookmenu;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrelix.domain.CategoryNode;

import java.util.List;

import app.download.MediaItem;
import app.download.Session;
import app.library.LastPlaceDao;

import tw.edu.galverex.viis.ntl_vilib.R;

public class ReadPositionAdapter extends BaseAdapter {

	private final Context context;
	private List<CategoryNode> items;
	private final LayoutInflater inflater;
	
	private final boolean enabled;
	
	private final String bookId;
	private final boolean showSegments;
	
	/**
	 * Size of the list as passed in, before any last-position row is added; it stays 0 when the
	 * list is null.
	 */
	int itemCount;
	
	SharedPreferences preferences;
	
	int readMode;
	
	public ReadPositionAdapter(Context context, List<CategoryNode> items, String bookId, boolean enabled, boolean showSegments) {
		this.context = context;
		this.bookId = bookId;
		this.showSegments = showSegments;
		this.enabled = enabled;
		
		inflater = LayoutInflater.from(context);
		if (items != null) {
			itemCount = items.size();
		}
		// The caller's list is held by reference, so the row inserted below also appears in the
		// caller's list.
		this.items = items;
		
		preferences = context.getSharedPreferences("status", Context.MODE_PRIVATE);
		addLastReadPosition();
	}
	
	@Override
	public CategoryNode getItem(int position) {
		return items.get(position);
	}

	private static class ReadPositionViewHolder {
		TextView title;

	}
	
	
	public void addLastReadPosition() {
		readMode = preferences.getInt("readMode", 0);
	
		if (items == null || items.isEmpty()) {
			return;
		}
		// 移除先前加入的上次停止位置項目
		if (items.size() - 1 == itemCount) {
			items.remove(0);
		}
		
		LastPlaceDao placeDao = new LastPlaceDao();
		// Null when there is no active record for this user and book, in which case no row is
		// added.
		MediaItem place = placeDao.findLatestActive(bookId, "ebook", null, Session.getInstance().getUserId());
		if (place != null) {
			int track = place.getTrackNumber();
			String url = "";
			String unit = showSegments ? "段" : "頁";
			double percent = 0;
			// Track numbers are zero-based and shown +1. In listen mode getYear() supplies the
			// sentence number, so track 2 with value 5 in segment mode reads "…第3段5句".
			if (readMode == context.getResources().getInteger(R.integer.item_listen_mode)) {
				percent = place.getYear();
				url = "上次停止位置 第" + (track + 1) + unit + (int)percent + "句";	
			} else {
				if (showSegments) {
					percent = place.getRating();
					
					// getRating() is treated as a fraction and truncated, so 0.456 shows as 45%.
					url = "上次停止位置 第" + (track + 1) + unit + (int)(percent * 100) + "%";	
				} else {
					url = "上次停止位置 第" + (track + 1) + unit;
				}	
			}
			
			
			CategoryNode node = new CategoryNode();
			// The id encodes "track,percent", e.g. "2,0.456"; in plain page mode percent stays 0,
			// giving "2,0.0".
			node.id = track + "," + percent;
			node.url = url;
			items.add(0, node);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReadPositionViewHolder holder = null;
		if (convertView == null) {
			holder = new ReadPositionViewHolder();
			convertView = inflater.inflate(
					R.layout.edotbooklistitem, null);

			holder.title = (TextView) convertView.findViewById(androidx.media.R.id.title);

			convertView.setTag(holder);
		} else {
			holder = (ReadPositionViewHolder) convertView.getTag();
		}
		
		holder.title.setText(this.items.get(position).getUrl());
		
		return convertView;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public long getItemId(int position) {
		// Always 0, so rows are identified by position alone.
		return 0;
	}
		
}
