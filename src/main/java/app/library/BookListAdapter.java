/*
 * Shows a book's chapters as list rows, with an optional first row for the user's last stopping
 * point. The resume point is looked up again through resumeStore in getCount, getItem and getView,
 * for the current session user, so the row is added or dropped as the stored state changes. When
 * that row exists, position 0 is the resume row and every later position maps to chapter position
 * minus one. Chapter rows get a title and, through bindStatus, a download-status line that depends
 * on the media type, the storage type, an active download record and whether the file is on disk.
 */
package app.library;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import app.download.FileRecord;
import app.download.MediaItem;
import app.download.Session;
import app.download.TransferItem;
import app.welderia.FileUtils;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;
import tw.edu.galverex.viis.ntl_vilib.R;

public class BookListAdapter extends BaseAdapter {

    public Context context;

    public class BookHolder {
        public TextView titleView;
        public TextView statusView;
    }

    public LayoutInflater inflater;
    public List<TransferItem> items;
    public String bookId;
    public final String mediaType;
    public final String dirPath;
    public String bookExtra;
    /**
     * Gives the last stopping point for this book, media type, extra value and user; null means
     * the header row is not shown.
     */
    public LastPlaceDao resumeStore;

    /**
     * Splits whole seconds into minutes and seconds with integer arithmetic, e.g. 125 gives 2分5秒;
     * a negative input gives negative parts.
     */
    public final String formatTime(int seconds) {
        int minute = (int) Math.floor(seconds / 60);
        int sec = seconds % 60;
        StringBuilder sb = new StringBuilder();
        sb.append(minute);
        sb.append("分");
        sb.append(sec);
        sb.append("秒");
        return sb.toString();
    }

    public BookListAdapter(Context context, List<TransferItem> listItems, String bookId, String mediaType, String dirPath, String bookExtra) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = listItems;
        this.bookId = bookId;
        this.mediaType = mediaType;
        this.dirPath = dirPath;
        this.bookExtra = bookExtra;
        resumeStore = new LastPlaceDao();
    }

    /**
     * Counts one extra row when a resume point exists, so three chapters plus a resume point give
     * 4; a null list counts as no chapters.
     */
    @Override
    public int getCount() {
        int cnt = 0;
        MediaItem rp = resumeStore.findLatestActive(bookId, mediaType, bookExtra, Session.getInstance().getUserId());
        if (rp != null) {
            cnt = 1;
        }
        if (items != null) {
            cnt += items.size();
        }
        return cnt;
    }

    /**
     * Position 0 of the resume row resolves to the chapter at the stored track number, so the same
     * chapter object can come back twice. Returns null only when the chapter list is null.
     */
    @Override
    public Object getItem(int position) {
        if (items != null) {
            MediaItem rp = resumeStore.findLatestActive(bookId, mediaType, bookExtra, Session.getInstance().getUserId());
            if (rp != null) {
                return position == 0 ? items.get(rp.getTrackNumber()) : items.get(position - 1);
            }
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are inflated once and then recycled, with their views cached in a BookHolder tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookHolder holder;
        if (convertView == null) {
            holder = new BookHolder();
            convertView = inflater.inflate(R.layout.edotbooklistitem, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.statusView = (TextView) convertView.findViewById(R.id.downloadStatus);
            convertView.setTag(holder);
        } else {
            holder = (BookHolder) convertView.getTag();
        }

        // Hidden first so a recycled row does not keep the status of the chapter it showed before;
        // bindStatus shows it again only when needed.
        holder.statusView.setVisibility(View.INVISIBLE);
        MediaItem rp = resumeStore.findLatestActive(bookId, mediaType, bookExtra, Session.getInstance().getUserId());
        String title;
        if (rp != null) {
            // The resume row names the chapter at the stored track number and then the position
            // within it.
            if (position == 0) {
                int chapterIndex = rp.getTrackNumber();
                if (mediaType.equals("edot")) {
                    // For the "edot" type the position is a sentence number read from getYear,
                    // e.g. chapter "Ch3" and 12 give 上次停止位置 Ch3 第12句.
                    int sentence = rp.getYear();
                    StringBuilder sb = new StringBuilder();
                    sb.append("上次停止位置 ");
                    sb.append(items.get(chapterIndex).getUrl());
                    sb.append(" 第");
                    sb.append(sentence);
                    sb.append("句");
                    title = sb.toString();
                } else {
                    // Other types keep the position as seconds in getRating, truncated to int and
                    // formatted by formatTime.
                    int seconds = (int) rp.getRating();
                    StringBuilder sb = new StringBuilder();
                    sb.append("上次停止位置 ");
                    sb.append(items.get(chapterIndex).getUrl());
                    sb.append(" ");
                    sb.append(formatTime(seconds));
                    title = sb.toString();
                }
                holder.titleView.setText(title);
            } else {
                // Moves past the resume row so chapter 0 is drawn at list position 1.
                bindStatus(holder, position - 1);
            }
        } else {
            bindStatus(holder, position);
        }

        return convertView;
    }

    /**
     * Sets the chapter title and then decides which status text, if any, to show under it.
     */
    public final void bindStatus(BookHolder holder, int position) {
        String title = items.get(position).getUrl();
        holder.titleView.setText(title);

        // DAISY items and items not in standard storage show only the title.
        if ("DAISY".equals(mediaType) || items.get(position).getStorageType().value != FileRecord.StorageType.STANDARD.value) {
            return;
        }

        items.get(position).getSavePath();
        String fileName = FileUtils.resolveFileName(items.get(position));

        String mimeType = FileUtils.getMimeType(fileName);
        boolean isFileCompleted = (items.get(position).getTransferStatus() == TransferItem.TransferStatus.COMPLETED) ? true : false;
        boolean isDownloading = (LibraryNavigator.findBookRecord(bookId, mediaType, bookExtra, items.get(position).getUrl()) != null);
        // A finished item with no active record shows the file error text only when its file is
        // missing from dirPath.
        if (!isDownloading && isFileCompleted) {
            File fp = new File(dirPath, fileName);
            if (!fp.exists()) {
                holder.statusView.setText("檔案有誤");
                holder.statusView.setVisibility(View.VISIBLE);
            }
        } else {
            // This branch also covers items that are neither finished nor downloading. A video
            // with an active record shows the please-wait text, and a video without one shows the
            // file error text only when its file is missing.
            if (!TextUtils.isEmpty(mimeType) && mimeType.contains("video")) {
                File fp = new File(dirPath, fileName);
                if (isDownloading) {
                    holder.statusView.setText("下載中，請稍候");
                    holder.statusView.setVisibility(View.VISIBLE);
                } else {
                    if (!fp.exists()) {
                        holder.statusView.setText("檔案有誤");
                        holder.statusView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Any item whose MIME type is empty or not video shows the text saying it can
                // still be played online while it downloads.
                holder.statusView.setText("下載中，仍可線上聆聽");
                holder.statusView.setVisibility(View.VISIBLE);
            }
        }
    }
}
