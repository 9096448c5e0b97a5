/*
 * Lists table-of-contents entries with the book-wide page where each one starts. The constructor
 * works out each start page once and stores it in the entry through setLevel, overwriting that
 * node's level. getView shows the entry's url as the title and that level as the page. getTitleAt
 * uses the same levels to find the entry covering a given page.
 */
package app.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrelix.assetreader.R;
import com.ralrelix.domain.CategoryNode;

import java.util.List;
import java.util.Map;

public class TocListAdapter extends BaseAdapter{
	
	public List<CategoryNode> entries; 
	
	public LayoutInflater inflater;
	
	public NcxHolder holder;
    public class NcxHolder{
    	public TextView title;
    	public TextView pageNo;
    }
    
    
    public TocListAdapter(Context context, List<CategoryNode> entries, Map<String,Integer> pageCounts, List<String> spineIds, List<String> chapterIds) {
    	this.entries = entries;
    	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Start page = 1 + page counts of all chapters before the entry's chapter, found in
    	// chapterIds. Example: counts 4 and 6 before the third chapter give 11. An entry whose id
    	// is not in spineIds keeps 1. A missing count gives 0. spineIds must be non-empty whenever
    	// there are entries.
    	for(int i = 0; i < entries.size(); i++) {
    		CategoryNode node = entries.get(i);
    		int totalPageCount = 1;
    		String currentId = node.getId();
    		if(currentId.contains("/")) currentId = currentId.substring(currentId.lastIndexOf("/")+ 1, currentId.length());
    		// Moves the bare file name into the folder of the first spineIds entry, matching the
    		// lookup in ReaderDrawerView.
    		if(spineIds.get(0).contains("/")) currentId = spineIds.get(0).substring(0, spineIds.get(0).lastIndexOf("/")+1) + currentId;
	    	if(spineIds.indexOf(currentId) > -1) {
	    		// The index found in spineIds is used directly on chapterIds, so the two lists
	    		// must line up.
	    		int chapterIndex = spineIds.indexOf(currentId);
	    		for(int j = 0; j < chapterIndex; j++) {    			
	    			if(pageCounts.get(chapterIds.get(j)) == null) {
	    				totalPageCount = 0;
	    				break;
	    			}
	    			totalPageCount += pageCounts.get(chapterIds.get(j));
	    		}
	    	}
    		node.setLevel(totalPageCount);
    	}
    }

    /**
     * Skips the entries whose start page is below point, then steps back one. With levels 1, 5 and
     * 11, point 7 stops at index 2 and returns index 1. Point 5 stops at index 1 and returns index
     * 0. A point past every start returns the last entry. Entries must not be empty.
     */
    public String getTitleAt(int point) {
    	if(entries == null) return null;
    	int i = 0;
    	while(i < entries.size() && entries.get(i).getLevel() < point) {
			i++;
		}
    	if(i != 0) i--;
    	return entries.get(i).getUrl();
    }
    
	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {			
			convertView = inflater.inflate(R.layout.epub_ncx_item, null); 
            holder = new NcxHolder(); 
            holder.title = (TextView) convertView.findViewById(R.id.title); 
            holder.pageNo = (TextView) convertView.findViewById(R.id.pageNo); 
            convertView.setTag(holder); 
		} else {
			holder = (NcxHolder) convertView.getTag(); 
		}
		CategoryNode node = entries.get(position);		
		holder.title.setText(node.getUrl());
		holder.pageNo.setText(String.valueOf(node.getLevel()));
		return convertView;
	}

}
