/*
 * Adapts a list of FileRecord objects to list rows that show one text line, the record's checksum,
 * while the summary line stays hidden. Each inflated row caches its two text views in a ViewHolder
 * stored as the view's tag, so a reused row skips the lookups. setItems swaps the list, and the
 * adapter must then be notified to redraw.
 */
package app.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.download.FileRecord;

import java.util.List;

import tw.edu.galverex.viis.ntl_vilib.R;

public class EntryAdapter extends BaseAdapter {
    public LayoutInflater inflater;

    public List<FileRecord> items;



    public EntryAdapter(Context cxt, List<FileRecord> arrList) {
        this.items = arrList;

        this.inflater = LayoutInflater.from(cxt);
    }

    public List<FileRecord> getItems() {
        return items;
    }

    @Override
    public FileRecord getItem(int pos) {
        // A null list reads as empty: getCount gives 0 and getItem gives null, so the list shows
        // no rows.
        return items != null ? items.get(pos) : null;
    }

    public void setItems(List<FileRecord> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int position, View conView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        if (conView == null) {
            conView = inflater.inflate(R.layout.list_item_entry, null);

            holder.titleView = (TextView) conView
                    .findViewById(R.id.list_item_entry_title);
            holder.summaryView = (TextView) conView
                    .findViewById(R.id.list_item_entry_summary);

            conView.setTag(holder);
        } else {
            holder = (ViewHolder) conView.getTag();
        }

        // Hidden on every bind, so a reused row never keeps a visible summary; the title line
        // shows the checksum.
        holder.summaryView.setVisibility(View.GONE);
        holder.titleView.setText(items.get(position).getChecksum());
        return conView;
    }

    public class ViewHolder {
        public TextView titleView, summaryView;
    }
}
