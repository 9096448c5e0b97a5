/*
 * Supplies the rows for a book's label list inside BookNcxActivity. loadLabels fills items from
 * one of two DAOs according to the readMode preference, and getView renders either a sentence
 * label or a named page label. Row taps and edit-menu choices are forwarded to BookNcxActivity by
 * position, so the context passed in must be that activity.
 */
package app.bookmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import ebook.BookNcxActivity;

import java.util.List;

import annotation.db.EbookLabelDao;
import annotation.db.EbookViSiLabelDao;

import model.Bookmark;
import model.SentenceBookmark;

import tw.edu.galverex.viis.ntl_vilib.R;

/**
 * Lists a book's labels. In listen mode the items are SentenceBookmark, otherwise Bookmark. getView casts
 * by the current readMode, so that mode must match the one used when loadLabels ran.
 */
public class LabelAdapter extends BaseAdapter {

	private final Context context;
	private List<?> items;
	private final LayoutInflater inflater;

	/**
	 * Controls the edit button's visibility and also whether a row receives a tap listener at all.
	 */
	private final boolean showEditButton;
	private boolean editable;
	
	SharedPreferences preferences;
	
	/**
	 * A snapshot of the "readMode" preference, refreshed only in the constructor and in
	 * loadLabels.
	 */
	int readMode;
	
	public LabelAdapter(Context context, boolean showEditButton, boolean editable) {
		this.context = context;
		
		inflater = LayoutInflater.from(context);
		
		this.showEditButton = showEditButton;
		this.editable = editable;
		
		preferences = context.getSharedPreferences("status", Context.MODE_PRIVATE);
		readMode = preferences.getInt("readMode", 0);
	}


	/**
	 * Must run before the list is shown. Until then items is null and getCount reports 0.
	 */
	public void loadLabels(String bookId) {
		readMode = preferences.getInt("readMode", 0);
		
		if (this.readMode == context.getResources().getInteger(R.integer.item_listen_mode)) {
			items = new EbookViSiLabelDao().getActiveViSiLabels(bookId);
		} else {
			items = new EbookLabelDao().getActiveLabels(bookId);
		} 
		
		
	}
	
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	private static class LabelViewHolder {
		TextView title;
		ImageButton editButton;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        LabelViewHolder holder = null;
		if (convertView == null) {
            holder = new LabelViewHolder();
			convertView = inflater.inflate(
					R.layout.edotbooklabellistitem, null);

			holder.title = (TextView) convertView.findViewById(androidx.media.R.id.title);
			holder.editButton = (ImageButton) convertView.findViewById(R.id.editButton);
			
			convertView.setTag(holder);
		} else {
			holder = (LabelViewHolder) convertView.getTag();
		}
		
		holder.editButton.setVisibility(showEditButton ? View.VISIBLE : View.GONE);

		String title = "";
		String note = "";
		int page = 0;
		if (readMode == this.context.getResources().getInteger(R.integer.item_listen_mode)) {
			// 聽書模式		
			SentenceBookmark labelBookmark = (SentenceBookmark)items.get(position);
			
			// A label with no name falls back to "標籤", so a sentence "X" with a null name shows
			// "標籤 X".
			if (labelBookmark.getLabelName() != null) {
				note = labelBookmark.getLabelName();
			} else {
				note = "標籤";
			}
	
			title = note + " " + labelBookmark.getSentence();
			holder.title.setText(title);
		} else {
			// 閱讀模式
			Bookmark labelBookmark = (Bookmark)items.get(position);
			
			// Reading-mode rows show only the label name, or an empty string when it is null.
			if (labelBookmark.getLabelName() != null) {
				note = labelBookmark.getLabelName();
			}
	
			holder.title.setText(note);

			// getItemIndex() must hold an integer string, or parseInt throws.
			page = Integer.parseInt(labelBookmark.getItemIndex());
		}

		// The tap listener that opens the chapter at this position is added only while the edit
		// button is visible, which follows showEditButton.
		if (holder.editButton.getVisibility() != View.GONE) {
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((BookNcxActivity) context).openChapterAt(position);
				}
			});
		}

		
		holder.editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Choice 0 renames and 1 deletes through BookNcxActivity; 2 ("cancel") falls to
				// default and dismisses.
				final String[] commands = {"重新命名", "刪除", "取消"};
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("功能選單");
				builder.setItems(commands, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							((BookNcxActivity) context).editTag(position);
							break;
						case 1:
							((BookNcxActivity) context).deleteTag(position);
							break;
						default:
							dialog.dismiss();
						}
					}
				});
				builder.show();
			}
		});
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
