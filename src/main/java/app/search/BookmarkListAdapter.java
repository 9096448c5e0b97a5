/*
 * Builds a sorted list of bookmarks and shows each one with its chapter title and book-wide page
 * number. setData keeps the page layout and the page counts, visits chapterIds in order, and gives
 * every bookmark a page key through computeSortKey. It stores that key with setSpineIndex and
 * sorts ascending. getView looks up the row title through the hosting EpubReaderActivity, using
 * the titles entry at the same index as the bookmark's chapter in chapterIds. So titles must run
 * parallel to chapterIds.
 */
package app.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrelix.assetreader.R;

import annotation.Annotation;

import app.epub.reader.EpubReaderActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Near copy of AnnotationListAdapter; it differs in the row layout, in titles from the activity,
 * and in having no memo text.
 */
public class BookmarkListAdapter extends BaseAdapter{
	
	public LayoutInflater inflater;
	
	public BookmarkHolder holder;
    public class BookmarkHolder{
    	public TextView title;
    	public TextView pageNo;
    }
	
    public Map<String, Integer> pageCounts;
    
	public List<Annotation> items; 
	
	public List<String> chapterIds;
	
	public boolean vertical;
	public int pageHeight;
	public int pageWidth;
	
	public List<String> titles;
	
	public EpubReaderActivity activity;
    
    public BookmarkListAdapter(Context context, Map<String, Integer> pageCounts, Map<String, List<Annotation>> annoMap, List<String> chapterIds, List<String> titles, boolean vertical, int pageHeight, int pageWidth) {
	    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // The context must be an EpubReaderActivity, or the cast throws ClassCastException.
	    this.activity = (EpubReaderActivity) context;
	    setData(pageCounts, annoMap, chapterIds, titles, vertical, pageHeight, pageWidth);
	}
    
    public Annotation getAnnotation(int position) {
    	return items.get(position);
    }
    
    /**
     * Result = pages of all earlier chapters + (first rect's left or top / page size + 1).
     * Example: horizontal, pageWidth 1000, one earlier chapter of 7 pages, rect left 2500 gives 7
     * + (2 + 1) = 10. Yields 0 for missing or empty rects, a null pageCounts, or an earlier
     * chapter with no count.
     */
    public final int computeSortKey(Annotation anno) {
		//将当前annotation的rect转换为页数
    	Objects.toString(anno.getRects());
		if(pageCounts == null || anno.getRects() == null) return 0;
		if(anno.getRects().isEmpty()) return 0;
		int index = chapterIds.indexOf(anno.getBookSerialId());
		int currentPoint = 0;
		// The bound is pageCounts.size(), not chapterIds.size(). An unknown chapter (index -1)
		// returns at once with just its in-chapter page.
		for(int i = 0; i < pageCounts.size(); i++) {
			if(i < index) {
				if(pageCounts.get(chapterIds.get(i)) == null) return 0;
				currentPoint += pageCounts.get(chapterIds.get(i));
			} else {
				if(vertical) return currentPoint + (anno.getRects().get(0).top/pageHeight + 1);
				else return currentPoint + (anno.getRects().get(0).left/pageWidth + 1);
			}
		}
		return currentPoint;
	}
    
    /**
     * In-chapter page, counted from 1; it repeats the tail of computeSortKey.
     */
    public int computePage(Annotation anno) {
		if(vertical) return (anno.getRects().get(0).top/pageHeight + 1);
		else return (anno.getRects().get(0).left/pageWidth + 1);
	}

	public void setData(Map<String, Integer> pageCounts, Map<String, List<Annotation>> annoMap, List<String> chapterIds, List<String> titles, boolean vertical, int pageHeight, int pageWidth) {
		this.pageCounts = pageCounts;
		this.chapterIds = chapterIds;
		this.vertical = vertical;
		this.pageHeight = pageHeight;
		this.pageWidth = pageWidth;
		this.titles = titles;
		if(items == null) items = new ArrayList<Annotation>();
		// Clearing the reused list keeps repeated setData calls from stacking entries.
		items.clear();
		for(String chapterId : chapterIds) {
			// Only chapters listed in chapterIds are read. Their order sets the order before
			// sorting, and the stable sort keeps it for equal keys.
			if(annoMap.containsKey(chapterId)) {
				for(Annotation anno : annoMap.get(chapterId)) {
					String spineId = anno.getSpineId();
					String bookSerialId = anno.getBookSerialId();
					anno.setSpineIndex(this.computeSortKey(anno));
					items.add(anno);
				}
			}
		}
        Collections.sort(items, new Comparator<Annotation>() {

            @Override
            public int compare(Annotation lhs, Annotation rhs) {
                return (lhs.getSpineIndex() - rhs.getSpineIndex());
            }
        });
        
    }
	
	@Override
	public int getCount() {
		if(items != null) return items.size();
		return 0;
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
			convertView = inflater.inflate(R.layout.epub_mark_item, null); 
            holder = new BookmarkHolder(); 
            holder.title = (TextView) convertView.findViewById(R.id.title); 
            holder.pageNo = (TextView) convertView.findViewById(R.id.pageNo); 
            convertView.setTag(holder); 
		} else {
			holder = (BookmarkHolder) convertView.getTag(); 
		}
		Annotation anno = items.get(position);
		// Throws IndexOutOfBoundsException if the bookmark's chapter is not in chapterIds, or if
		// titles is shorter than chapterIds.
		holder.title.setText(activity.getChapterTitle(titles.get(chapterIds.indexOf(anno.getBookSerialId()))));
		// The book-wide page assigned in setData.
		holder.pageNo.setText(String.valueOf(anno.getSpineIndex()));
		return convertView;
	}

}
