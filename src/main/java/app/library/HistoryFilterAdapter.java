/*
 * Single-choice list of strings in which each row is a checkbox and at most the position
 * selectedIndex is checked. Tapping a row's layout moves selectedIndex to that position and
 * redraws the list, which clears the previous tick. Callers read the choice back through
 * getSelectedIndex.
 */
package app.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.List;

import tw.edu.galverex.viis.ntl_vilib.R;

public class HistoryFilterAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public List<String> items;
    public int selectedIndex;

    public   List<String> getItems() {
        return items;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public HistoryFilterAdapter(Context context, List<String> items, int selected) {
        // The initial 0 is overwritten by selected at once. Any int is accepted, and a value
        // outside 0 to size-1 leaves every box unchecked.
        this.selectedIndex = 0;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.selectedIndex = selected;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_history_query_filter_item, null);
            holder = new ViewHolder();
            holder.layout = (LinearLayout) view.findViewById(R.id.query_filter_history_layout);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.checkBox.setText(items.get(position));
        // The checked state is set on every bind, not only at creation, so a recycled row does not
        // keep the tick of the row it last showed.
        if (selectedIndex != position) {
            holder.checkBox.setChecked(false);
        } else {
            holder.checkBox.setChecked(true);
        }

        // The listener sits on the row layout and is replaced on each bind, so it captures the
        // current position.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex = position;
                HistoryFilterAdapter.this.notifyDataSetChanged();
            }
        });

        return view;
    }

    public class ViewHolder {
        public LinearLayout layout;
        public CheckBox checkBox;
    }
}
