/*
 * Read-only adapter that shows each FilterCondition in FilterStore.filters as a title with a
 * one-line summary of its selection. It follows the same summary rules as the non-switch rows of
 * FilterListAdapter, but it has no toggle section and writes nothing back.
 */
package app.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tw.edu.galverex.viis.ntl_vilib.R;

public class FilterSummaryAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public List<FilterCondition> items;
    public FilterSummaryAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        // The list reference is captured once here, so reassigning FilterStore.filters later
        // leaves this adapter on the old list.
        this.items = FilterStore.filters;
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
    public View getView(int position, View view, ViewGroup parent) {
        final FilterCondition filter = items.get(position);
        String text = "";
        final SettingRowHolder holder;

        // A recycled row's tag is cast back to SettingRowHolder, so only rows created by this kind
        // of adapter can be reused here.
        if (view == null) {
            holder = new SettingRowHolder();
            view = inflater.inflate(R.layout.list_query_filter_item2, null);
            holder.titleView = (TextView) view.findViewById(R.id.txt_filter_desc);
            holder.subtitleView = (TextView) view.findViewById(R.id.txt_filter_value);
            view.setTag(holder);
        } else {
            holder = (SettingRowHolder) view.getTag();
        }

        try {
            holder.titleView.setText(filter.text);

            // The selected option's text is used; the result is an empty string when selectedIndex
            // is -1 or past the end of the options.
            if (!filter.multiple) {
                // 單選
                text = filter.selectedIndex >= 0 && filter.options.size() > filter.selectedIndex ? filter.options.get(filter.selectedIndex).text : "";
            } else {
                // 複選
                int totalChecked = 0;
                int itemSize = filter.options.size();
                // All checked options are counted, and up to three are joined with 、. For example,
                // two of five checked gives "A、B" with no suffix, and five of five gives 全部.
                for (int i = 0; i < itemSize; i++) {
                    FilterOption option = filter.options.get(i);
                    if (option.checked) {
                        totalChecked++;
                        if (text.length() == 0) {
                            text = option.text;
                        } else if (totalChecked <=3) {
                            text = text + "、" + option.text;
                        }
                    }
                }
                if (totalChecked == itemSize) {
                    text = "全部";
                } else if (totalChecked > 3) {
                    text += "...等" + totalChecked + "項";
                }
            }
            holder.subtitleView.setText(text);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

}
