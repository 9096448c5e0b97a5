/*
 * Renders a mixed list of Item values. Section headers, where isSection is true, get black text on
 * a white background. Entries get a title and a summary. Through isEnabled, section rows are
 * disabled, so only entries respond to clicks. A null item list gives an empty adapter.
 */
package app.library;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import data.EntryItem;
import data.Item;
import data.SectionItem;

import java.util.List;

import tw.edu.galverex.viis.ntl_vilib.R;

public class ItemListAdapter extends BaseAdapter {

	public List<Item> items;
	public LayoutInflater inflater;
	public ItemListAdapter(Context context, List<Item> items) {
	    this.items = items;
	    inflater = LayoutInflater.from(context);
	}
	
	@Override
	public Item getItem(int position) {
		if (items != null) {
			return items.get(position);
		}else{
			return null;
		}
	}
	
	public List<Item> getItems(){
		return items;
	}

	@Override
	public int getCount() {
		if (items != null) {
			return items.size();
		} else {
			return 0;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public class ViewHolder {		
		public TextView sectionText;
		public TextView titleView;
		public TextView summaryView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		View view;	
		// A fresh holder is built on every call, whether or not a recycled view was passed. It
		// only gathers view references and is stored as the tag of the view built in the first
		// branch.
		ViewHolder holder = new ViewHolder();
        Item item = getItem(position);
			
        if (convertView == null) {
        	if (item != null) {
                if(item.isSection()){
	        		SectionItem sectionItem = (SectionItem)item;
	        		view = inflater.inflate(R.layout.list_item_section, null);

	                view.setBackgroundColor(Color.WHITE);
	
	                //set the section text
	                holder.sectionText = (TextView) view.findViewById(R.id.list_item_section_text);
	                holder.sectionText.setText(sectionItem.getTitle());
	                holder.sectionText.setTextColor(Color.BLACK);
            	} else {
	                EntryItem entryItem = (EntryItem)item;
	                view = inflater.inflate(R.layout.list_item_entry, null);
	
	                //set the entry text
	                holder.titleView = (TextView) view.findViewById(R.id.list_item_entry_title);
	                holder.summaryView = (TextView) view.findViewById(R.id.list_item_entry_summary);
	
	                // The null checks let the entry layout omit either TextView without throwing.
	                if (holder.titleView != null) {
		   					holder.titleView.setText(entryItem.title);
	                }
	                if (holder.summaryView != null) {
	                	holder.summaryView.setText(entryItem.subtitle);
	                }
	                
            	}
	
	            view.setTag(holder);
	            	
        	}
        }
        
        // This block inflates and fills the returned view on every call. The casts rely on
        // isSection() being true only for a SectionItem and false only for an EntryItem. item must
        // be non-null here.
        if(item.isSection()){
    		SectionItem sectionItem = (SectionItem)item;
    		view = inflater.inflate(R.layout.list_item_section, null);

            view.setBackgroundColor(Color.WHITE);

            //set the section text
            holder.sectionText = (TextView) view.findViewById(R.id.list_item_section_text);
            holder.sectionText.setText(sectionItem.getTitle());
            holder.sectionText.setTextColor(Color.BLACK);
    	} else {
            EntryItem entryItem = (EntryItem)item;
            view = inflater.inflate(R.layout.list_item_entry, null);

            //set the entry text
            holder.titleView = (TextView) view.findViewById(R.id.list_item_entry_title);
            holder.summaryView = (TextView) view.findViewById(R.id.list_item_entry_summary);

            if (holder.titleView != null) {
   					holder.titleView.setText(entryItem.title);
            }
            if (holder.summaryView != null) {
            	
            	//閱讀紀錄不顯示摘要
            	if("閱讀紀錄".equals(entryItem.title)){
            		holder.summaryView.setText("");
            	} else {
            		holder.summaryView.setText(entryItem.subtitle);
            	}
            }
        }

		return view;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
	    // Returns false for a section header and for any position while the list is null, and true
	    // for an entry. With a header at 0 and an entry at 1, position 0 gives false and position
	    // 1 gives true.
	    return (getItem(position) != null && !getItem(position).isSection());
	}

}
