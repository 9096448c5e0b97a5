/*
 * Lists the saved labels of one media item, loaded with LabelStore.findByMedia for the session
 * user, the book id, the media type and subId. Each row's text is built from the label's stored
 * name and either a chapter reference or a play time. Each row has an edit button that opens a
 * rename, delete or cancel menu. The context must be an EDotChapterListPage, since the rows call
 * its getChapters, editTagName, deleteTag and playTagAt with the row position. loadLabels has to
 * run before the list shows anything.
 */
package app.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import app.download.Session;
import app.download.TransferDetail;
import app.download.TransferItem;
import tw.edu.galverex.viis.ntl_vilib.EDotChapterListPage;
import tw.edu.galverex.viis.ntl_vilib.R;

public class LabelAdapter extends BaseAdapter {

    public class LabelHolder {
        public TextView titleView;
        public ImageButton editButton;
    }

    /**
     * Extra key part passed to LabelStore as the extra value, which joins the book id with ";"
     * when it is non-empty.
     */
    public String subId;

    public final Context context;

    /**
     * Lets the anonymous listeners inside getView reach this adapter's context.
     */
    public static Context getContext(LabelAdapter adapter) {
        return adapter.context;
    }

    public final LayoutInflater inflater;
    public final String bookId;
    public final String mediaType;
    public List<TransferDetail> labels;

    /**
     * Replaces the list with a fresh query result, which is null when no active rows match.
     */
    public void loadLabels() {
        labels = new LabelStore().findByMedia(bookId, mediaType, subId, Session.getInstance().getUserId());
    }

    public LabelAdapter(Context context, String bookId, String mediaType, String extra) {
        inflater = LayoutInflater.from(context);
        this.bookId = bookId;
        this.mediaType = mediaType;
        this.context = context;
        subId = extra;
    }

    /**
     * Returns 0 until loadLabels has found at least one label.
     */
    @Override
    public int getCount() {
        int cnt = 0;
        if (labels != null) {
            cnt = labels.size();
        }
        return cnt;
    }

    @Override
    public Object getItem(int position) {
        if (labels != null) {
            return labels.get(position);
        } else {
            return null;
        }
    }

    /**
     * Gives 0 for every row.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LabelHolder holder;
        if (convertView == null) {
            holder = new LabelHolder();
            convertView = inflater.inflate(R.layout.edotbooklabellistitem, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.editButton = (ImageButton) convertView.findViewById(R.id.editButton);
            convertView.setTag(holder);
        } else {
            holder = (LabelHolder) convertView.getTag();
        }

        TransferDetail tag = labels.get(position);
        // Reset for recycled rows, since a row hidden below keeps its GONE state otherwise.
        holder.editButton.setVisibility(View.VISIBLE);
        String tagTitle = "";
        // For "edot" labels, getRetryCount holds the chapter position and indexes the page's
        // chapter list; the text becomes " 'chapterUrl'-taskId".
        if (tag.getMediaType() != null && tag.getMediaType().equals("edot")) {
            EDotChapterListPage listPage = (EDotChapterListPage) context;
            TransferItem chapter = listPage.getChapters().get(tag.getRetryCount());
            StringBuilder sb = new StringBuilder();
            sb.append(" '");
            sb.append(chapter.getUrl());
            sb.append("'-");
            sb.append(tag.getTaskId());
            tagTitle = sb.toString();
        } else {
            // Other labels keep a time in milliseconds in getTotalBytes, e.g. 125000 ms gives 125
            // s, so the suffix is " 'taskId'-2分5秒".
            long rating = tag.getTotalBytes();
            rating = rating / 1000; // 1000 ms/sec
            int minute = (int) (rating / 60);
            int sec = (int) (rating % 60);
            StringBuilder sb = new StringBuilder();
            sb.append(" '");
            sb.append(tag.getTaskId());
            sb.append("'-");
            sb.append(minute);
            sb.append("分");
            sb.append(sec);
            sb.append("秒");
            tagTitle = sb.toString();
        }
        // getCachePath carries the label's stored title column; a non-empty title is put in front
        // of the suffix.
        if (tag.getCachePath() != null && tag.getCachePath().length() > 0) {

            // When getErrorMessage equals either of these two values, the row shows only the
            // stored title and gets no edit button or row click.
            if (tag.getErrorMessage() != null && (tag.getErrorMessage().equals("000") || tag.getErrorMessage().equals("111"))) {
                holder.editButton.setVisibility(View.GONE);
                tagTitle = "";
            }

            StringBuilder sb = new StringBuilder();
            sb.append(tag.getCachePath());
            sb.append(tagTitle);
            tagTitle = sb.toString();
        } else {
            // A label without a stored title uses the fixed word 標籤 in front of the suffix.
            StringBuilder sb = new StringBuilder();
            sb.append("標籤");
            sb.append(tagTitle);
            tagTitle = sb.toString();
        }
        holder.titleView.setText(tagTitle);

        // The listener keeps the position it was built with; it is rebuilt each time the row is
        // bound, so a recycled view never acts on its old position.
        holder.editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String CMD_RENAME = "重新命名";
                final String CMD_DELETE = "刪除";
                final String CMD_CANCEL = "取消";
                final String[] arrCmds = {CMD_RENAME, CMD_DELETE, CMD_CANCEL};

                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(LabelAdapter.this));
                builder.setTitle("功能選單");
                builder.setItems(arrCmds, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The menu indices follow arrCmds: 0 renames, 1 deletes, and 2 or any
                        // other index only closes the dialog.
                        switch (which) {
                            case 0:
                                ((EDotChapterListPage) getContext(LabelAdapter.this)).editTagName(position);
                                break;
                            case 1:
                                ((EDotChapterListPage) getContext(LabelAdapter.this)).deleteTag(position);
                                break;
                            case 2:
                            default:
                                dialog.dismiss();
                                break;
                        }
                    }
                });
                builder.show();
            }
        });

        // setOnClickListener also makes the view clickable again, so a recycled row that was
        // disabled becomes playable when its edit button is visible.
        if (holder.editButton.getVisibility() != View.GONE) {
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((EDotChapterListPage) getContext(LabelAdapter.this)).playTagAt(position);
                }
            });
        } else {
            // Removes any listener left from an earlier binding of this recycled view.
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
        }

        return convertView;
    }
}
