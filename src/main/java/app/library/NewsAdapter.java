/*
 * Supplies numbered news rows to a list view from a list of maps. Each map needs "Title" and
 * "Date", a Long in epoch milliseconds. getView inflates news_list_item only when no recycled view
 * is given and caches its three TextViews in a NewsHolder set as the view's tag. The list can be
 * replaced with setNewsList, but it must not be null because getCount reads its size directly.
 */
package app.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import tw.edu.galverex.viis.ntl_vilib.R;

public class NewsAdapter extends BaseAdapter {
    public LayoutInflater  inflater;
    public List<Map<String, Object>> newsList;

    /**
     * adapter for the news list
     */
    public NewsAdapter(Context context,List<Map<String, Object>> list) {
        inflater = LayoutInflater.from(context);
        
        this.newsList = list;
    }

	public List<Map<String, Object>> getNewsList() {
		return newsList;
	}

	public void setNewsList(List<Map<String, Object>> newsList) {
		this.newsList = newsList;
	}

	public int getCount() {
        return newsList.size();
    }

    public Object getItem(int position) {
        return newsList.get(position);
    }

    /**
     * The row position doubles as the item id.
     */
    public long getItemId(int position) {
        return position;        
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        NewsHolder        holder = null;        
        
        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.news_list_item, null);        	
        	
            holder = new NewsHolder();
            holder.titleView  = (TextView) convertView.findViewById(R.id.newsItemTitle);
            holder.dateView   = (TextView) convertView.findViewById(R.id.newsItemDate);
            holder.numberView = (TextView) convertView.findViewById(R.id.newsItemNo);
           
            convertView.setTag(holder);
        } else {
        	// A recycled view already carries its holder in the tag, so no lookups are repeated.
        	holder = (NewsHolder) convertView.getTag();
        }
        
        String title = newsList.get(position).get("Title").toString();
        holder.titleView.setText(title);
        // The cast unboxes the value, so "Date" must be present and a Long.
        long lDate = (Long)newsList.get(position).get("Date");
        
        // Formats in the device's default time zone, so the same timestamp can show a different
        // day on another device.
        SimpleDateFormat  sDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        holder.dateView.setText(sDateFormat.format(new java.sql.Date(lDate)));

        // Rows are numbered from 1: position 0 shows "1. ".
        holder.numberView.setText(Integer.toString(position + 1) + ". ");       
        
        return convertView;
    }
    
    public class NewsHolder {
    	public TextView titleView;
    	public TextView dateView;
    	public TextView numberView;
    }
}
