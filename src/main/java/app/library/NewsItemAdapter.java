/*
 * Shows one row per Section, displaying its content (not its title) in the same newspaper_item
 * layout. A NewsItemHolder is cached in the view tag for recycling. A null list counts as zero
 * rows.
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
import app.download.Section;

public class NewsItemAdapter extends BaseAdapter {
    public LayoutInflater  inflater;
    public List<Section> newsItems;

    public NewsItemAdapter(Context context, List<Section> newsItems) {
        inflater = LayoutInflater.from(context);
        
        this.newsItems = newsItems;
    }

	public int getCount() {
        // Returns zero rather than failing when no sections have been set.
        return newsItems == null ? 0 : newsItems.size();
    }

    public Object getItem(int position) {
        return newsItems.get(position);
    }

    public long getItemId(int position) {
        return position;        
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        NewsItemHolder newsItemHolder = null;        
        
        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.newspaper_item, null);        	
        	
        	newsItemHolder = new NewsItemHolder();
            newsItemHolder.titleView = (TextView)convertView.findViewById(R.id.newspaperTitle);
            
            convertView.setTag(newsItemHolder);
        } else {
        	// A recycled row already holds its TextView reference in the tag.
        	newsItemHolder = (NewsItemHolder)convertView.getTag();
        }
        
        newsItemHolder.titleView.setText(newsItems.get(position).getContent());
        
        return convertView;
    }
    
    public class NewsItemHolder {
    	public TextView titleView;
    }    
}
