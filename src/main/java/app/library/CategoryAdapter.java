/*
 * Shows one row per RecordList, with the category name and the number of items it holds. The list
 * is passed in at construction and read directly, so it must not be null: getCount and getView
 * call into it without checks. Rows are reused through a tagged holder that keeps both TextViews.
 */
package app.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.download.RecordList;
import tw.edu.galverex.viis.ntl_vilib.R;

/**
 * 分類適配器
 */
public class CategoryAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public List<RecordList> categories;

    public CategoryAdapter(Context ctx, List<RecordList> cats) {
        inflater = LayoutInflater.from(ctx);
        categories = cats;
    }

    public int getCount() {
        return categories.size();
    }

    public Object getItem(int i) {
        return categories.get(i);
    }

    public long getItemId(int i) {
        // The position doubles as the row id, so ids shift when the list order changes.
        return i;
    }

    public View getView(int i, View convertView, ViewGroup parent) {
        CategoryViewHolder viewholder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.category_item, null);
            viewholder = new CategoryViewHolder();
            viewholder.titleView = (TextView) convertView.findViewById(R.id.categoryTitle);
            viewholder.countView = (TextView) convertView.findViewById(R.id.categoryCount);
            convertView.setTag(viewholder);
        }else {
            viewholder = (CategoryViewHolder) convertView.getTag();
        }

        RecordList category = categories.get(i);
        viewholder.titleView.setText(category.getName());
        // The count is the size of the category's item list turned into text, e.g. a category with
        // 12 items shows 12. Passing an int to setText would be read as a resource id instead.
        viewholder.countView.setText(Integer.toString(category.getItems().size()));

        return convertView;
    }

    public class CategoryViewHolder{
        public TextView titleView;
        public TextView countView;
    }
}
