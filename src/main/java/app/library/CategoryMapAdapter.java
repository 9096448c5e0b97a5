/*
 * Lists categories held as string-keyed maps, one row per map, with the CategoryName value as the
 * title and the NewsCount value as the count. Unlike CategoryAdapter, it takes the count
 * ready-made from the map rather than measuring a list. setCategories lets a caller swap the whole
 * list later. The list must be non-null, since getCount reads its size directly.
 */
package app.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import tw.edu.galverex.viis.ntl_vilib.R;

public class CategoryMapAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public List<Map<String, Object>> categories;

    public CategoryMapAdapter(Context ctx, List<Map<String, Object>> list)
    {
        this.inflater = LayoutInflater.from(ctx);

        categories = list;
    }

    /**
     * Replaces the backing list by reference. The rows change only after the list view is told the
     * data changed, e.g. through notifyDataSetChanged.
     */
    public void setCategories(List<Map<String, Object>> categories) {
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryMapViewHolder viewHolder = null;

        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.category_item, null);
            viewHolder = new CategoryMapViewHolder();
            viewHolder.titleView = (TextView)convertView.findViewById(R.id.categoryTitle);
            viewHolder.countView = (TextView)convertView.findViewById(R.id.categoryCount);
            convertView.setTag(viewHolder);

        }else
        {
            viewHolder = (CategoryMapViewHolder)convertView.getTag();
        }

        // Both keys must be present in every map, because a missing key yields null and toString
        // then throws NullPointerException. Any value type is shown through its toString, so a
        // NewsCount of Integer 5 shows 5.
        viewHolder.titleView.setText(categories.get(position).get("CategoryName").toString());
        viewHolder.countView.setText(categories.get(position).get("NewsCount").toString());
        return convertView;
    }

    public class CategoryMapViewHolder
    {
        public TextView titleView;
        public TextView countView;
    }
}
