/*
 * Supplies a list view with one row per ExhibitionViewItem, showing the item's title and, when
 * present, its size. getView reuses recycled row views through a ViewHolder stored in each view's
 * tag, so view lookups happen only when a row is first inflated. setItems replaces the list
 * without notifying observers.
 */
package exhibition;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import data.ExhibitionViewItem;

import java.util.List;

import tw.edu.galverex.viis.ntl_vilib.R;

public class ExhibitionAdapter extends BaseAdapter {

    public Context context;
    public List<ExhibitionViewItem> items;
    public LayoutInflater inflater;

    public ExhibitionAdapter(Context context, List<ExhibitionViewItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(List<ExhibitionViewItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list reads as empty and gives a count of zero.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_exhibition, null);
            holder = new ViewHolder(convertView);
            // The holder is kept in the tag so a recycled view can be refilled without looking up
            // its child views again.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ExhibitionViewItem item = items.get(position);
        holder.titleView.setText(item.title);
        // An empty or null size hides the size view with GONE, so a recycled row never shows an
        // earlier item's size and the layout closes the gap.
        if (!TextUtils.isEmpty(item.size)) {
            holder.sizeView.setText(item.size);
            holder.sizeView.setVisibility(View.VISIBLE);
        } else {
            holder.sizeView.setVisibility(View.GONE);
        }
        return convertView;
    }

    public class ViewHolder {
        public TextView titleView;
        public TextView sizeView;

        public ViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.txt_title);
            sizeView = (TextView) view.findViewById(R.id.txt_size);
        }

    }

}
