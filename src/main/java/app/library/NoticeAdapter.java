/*
 * Lists notices, each shown as its title and a creation date. Items come only from setItems, so
 * the list is empty until it is called, since getCount counts a null list as zero. Each row's
 * timestamp is read as epoch milliseconds and formatted as year/month/day after a fixed date
 * label.
 */
package app.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.download.TimedRecord;
import tw.edu.galverex.viis.ntl_vilib.R;

public class NoticeAdapter extends BaseAdapter {

    public LayoutInflater inflater = null;
    public List<TimedRecord> items;
    public Context context;

    public NoticeAdapter(Context c) {
        context = c;
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<TimedRecord> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        int cnt = 0;
        if (items != null) {
            cnt = items.size();
        }
        return cnt;
    }

    public class NoticeHolder {
        public TextView messageView;
        public TextView dateView;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The row position doubles as the id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are inflated once and recycled through a NoticeHolder tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NoticeHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_notice_item, null);
            holder = new NoticeHolder();
            holder.messageView = (TextView) convertView.findViewById(R.id.txt_msg);
            holder.dateView = (TextView) convertView.findViewById(R.id.txt_date);
            convertView.setTag(holder);
        } else {
            holder = (NoticeHolder) convertView.getTag();
        }
        holder.messageView.setText(items.get(position).getTitle());

        StringBuilder sb = new StringBuilder();
        sb.append("日期：");

        // Taken as milliseconds since the epoch, as the Date constructor expects.
        long creationDate = items.get(position).getTimestamp();

        // show date on screen
        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy/MM/dd");
        // A new formatter is made for each row; it formats in the device's default time zone, so
        // the same timestamp can show a different day in another zone.
        sb.append(simpledateformat.format(new Date(creationDate)));

        holder.dateView.setText(sb.toString());
        return convertView;
    }

}
