/*
 * Shows a list of items as numbered rows, with the item code as the title and the kind value in
 * the date field. The list can be null or replaced through setItems, and getCount treats null as
 * empty. Row views are recycled through a NewsHolder tag, so each item is rebound only to cached
 * views.
 */
package app.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.download.ItemTriple;
import tw.edu.galverex.viis.ntl_vilib.R;

public class NewspaperArticleAdapter extends BaseAdapter {

    public LayoutInflater inflater = null;
    public List<ItemTriple> items;

    public NewspaperArticleAdapter(Context context, List<ItemTriple> listItems) {
        inflater = (LayoutInflater) LayoutInflater.from(context);
        items = listItems;
    }

    /**
     * Swaps the list reference; rows read from the new list the next time they are bound.
     */
    public void setItems(List<ItemTriple> items) {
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

    public class NewsHolder {
        public TextView titleView;
        public TextView dateView;
        public TextView numberView;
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NewsHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.news_list_item, null);
            holder = new NewsHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.newsItemTitle);
            holder.dateView = (TextView) convertView.findViewById(R.id.newsItemDate);
            holder.numberView = (TextView) convertView.findViewById(R.id.newsItemNo);
            convertView.setTag(holder);
        } else {
            holder = (NewsHolder) convertView.getTag();
        }
        holder.titleView.setText(items.get(position).getCode());
        holder.dateView.setText(items.get(position).getKind());
        // The number is the position plus one and a dot, e.g. position 0 shows "1. ".
        holder.numberView.setText(Integer.toString(position + 1) + ". "); // item No. starts from 1
        return convertView;
    }
}
