/*
 * Shows one row per SectionGroup, displaying its title in the newspaper_item layout. getView
 * inflates a row only when no recycled view is given and keeps the title TextView in a
 * NewsEntryHolder tag. A null list counts as zero rows.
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
import app.download.SectionGroup;

public class NewsEntryAdapter extends BaseAdapter {
    public LayoutInflater  inflater;
    public List<SectionGroup> newsEntries;

    public NewsEntryAdapter(Context context, List<SectionGroup> entries) {
        inflater = LayoutInflater.from(context);
        
        newsEntries = entries;
    }

	public int getCount() {
        // A null list yields zero rows instead of failing, so the adapter can be built before the
        // entries arrive.
        return newsEntries == null ? 0 : newsEntries.size();
    }

    public Object getItem(int position) {
        return newsEntries.get(position);
    }

    public long getItemId(int position) {
        return position;        
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        NewsEntryHolder  newsEntryHolder = null;        
        
        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.newspaper_item, null);        	
        	
        	newsEntryHolder = new NewsEntryHolder();
            newsEntryHolder.titleView = (TextView)convertView.findViewById(R.id.newspaperTitle);
            convertView.setTag(newsEntryHolder);
        } else {
        	// Reuses the holder stored on a recycled view instead of calling findViewById again.
        	newsEntryHolder = (NewsEntryHolder)convertView.getTag();
        }
        
        newsEntryHolder.titleView.setText(newsEntries.get(position).getTitle());        
        
        return convertView;
    }
    
    public class NewsEntryHolder {
    	public TextView titleView;
    }    
}
