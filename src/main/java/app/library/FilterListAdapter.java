/*
 * Shows the shared static QueryFilters.filters list as rows, reading each FilterCondition when the
 * row is drawn instead of keeping a copy. Each row comes from one layout that holds two
 * alternative sections. A condition whose description equals "switch" shows the toggle section,
 * and every other condition shows a title plus a summary of its selected options. Toggling a
 * switch writes selectedIndex back into QueryFilters.filters by position and then saves all
 * selections through QueryFilters.saveSelection.
 */
package app.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import tw.edu.galverex.viis.ntl_vilib.R;

public class FilterListAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public Context context;

    public FilterListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Count and items come straight from the static list, so once loadFilters assigns a new
        // list the adapter reads that one.
        return QueryFilters.filters.size();
    }

    @Override
    public Object getItem(int position) {
        return QueryFilters.filters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final FilterCondition filter = QueryFilters.filters.get(position);
        String text = "";
        final SettingRowHolder holder;

        // A new row builds a SettingRowHolder for both sections and stores it as the view tag; a
        // recycled row gets the holder back from its tag, so each row made here carries both sets
        // of views.
        if (view == null) {
            holder = new SettingRowHolder();
            view = inflater.inflate(R.layout.list_query_filter_item, null);
            holder.container = (RelativeLayout) view.findViewById(R.id.normal_filter_layout);
            holder.titleView = (TextView) view.findViewById(R.id.txt_filter_desc);
            holder.subtitleView = (TextView) view.findViewById(R.id.txt_filter_value);

            holder.switchContainer = (RelativeLayout) view.findViewById(R.id.switch_filter_layout);
            holder.valueView = (TextView) view.findViewById(R.id.txt_switch_desc);
            holder.switchToggle = (Switch) view.findViewById(R.id.switch_view);

            view.setTag(holder);
        } else {
            holder = (SettingRowHolder) view.getTag();
        }

        // Each bind sets both sections visible or gone, because a recycled row may last have shown
        // the other kind of condition.
        if ("switch".equals(filter.description)) {
            holder.container.setVisibility(View.GONE);
            holder.switchContainer.setVisibility(View.VISIBLE);

            holder.valueView.setText(filter.text);
            String on = "是";
            // The bounds check turns an unset index (-1 from loadFilters) or one past the options
            // into an empty string, which leaves the switch off.
            text = filter.selectedIndex >= 0 && filter.options.size() > filter.selectedIndex ? filter.options.get(filter.selectedIndex).text : "";
            // The switch is on only when the selected option's text is exactly 是; any other text,
            // including empty, turns it off.
            if (on.equals(text)) {   //是
                holder.switchToggle.setChecked(true);
            } else {
                holder.switchToggle.setChecked(false);
            }

            // Each bind attaches a fresh listener, so a recycled switch acts on the position it
            // shows now.
            holder.switchToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isChecked already reflects the click, so on stores option index 0 and off
                    // stores index 1, and then every filter's selection is saved at once.
                    if (holder.switchToggle.isChecked()) {
                        QueryFilters.filters.get(position).selectedIndex = 0;
                        QueryFilters.saveSelection(context);
                    } else {
                        QueryFilters.filters.get(position).selectedIndex = 1;
                        QueryFilters.saveSelection(context);
                    }
                }
            });
        }
        else {
            holder.container.setVisibility(View.VISIBLE);
            holder.switchContainer.setVisibility(View.GONE);

            try {
                holder.titleView.setText(filter.text);

                // A single-choice condition shows its selected option's text; a multi-choice
                // condition builds a summary from all checked options.
                if (!filter.multiple) {
                    // 單選
                    text = filter.selectedIndex >= 0 && filter.options.size() > filter.selectedIndex ? filter.options.get(filter.selectedIndex).text : "";
                } else {
                    // 複選
                    int totalChecked = 0;
                    int itemSize = filter.options.size();
                    // Every checked option is counted, but only the first three are joined with 、.
                    // For example, options A, B, C and D checked out of six give "A、B、C", and the
                    // suffix below then adds "...等4項".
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
                    // The all-checked test comes first, so four of four checked shows 全部 rather
                    // than the suffix. An empty option list also matches, since 0 checked equals 0
                    // options.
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
        }

        return view;
    }
}
