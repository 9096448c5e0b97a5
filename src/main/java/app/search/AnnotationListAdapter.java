/*
 * Flattens a per-chapter map of annotations into one list ordered by book-wide page, and renders
 * each annotation as a row. setData stores the page layout and the page counts. It then walks
 * chapterIds in order, asks computeSortKey for each annotation's page, writes that page into the
 * annotation with setSpineIndex, and sorts by it. getView shows the stored number, so setData must
 * run before the list is drawn; the constructor calls it. computePage gives only the page inside
 * the annotation's own chapter, which callers use for navigation.
 */
package app.search;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrelix.assetreader.R;

import annotation.Annotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AnnotationListAdapter extends BaseAdapter{
	
	public LayoutInflater inflater;
	
	public AnnotationHolder holder;
    /**
     * View holder kept in each row's tag, so a recycled row skips the findViewById lookups. The
     * holder field above is simply rebound on every getView call.
     */
    public class AnnotationHolder{
    	public TextView title;
    	public TextView pageNo;
    	public TextView memo;
    }
	
    public Map<String, Integer> pageCounts;
    
	public ArrayList<Annotation> items;
	
	public List<String> chapterIds;
	
	public boolean vertical;
	public int pageHeight;
	public int pageWidth;
    
    public AnnotationListAdapter(Context context, Map<String, Integer> pageCounts, Map<String, List<Annotation>> annoMap, List<String> chapterIds, boolean vertical, int pageHeight, int pageWidth) {
	    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    setData(pageCounts, annoMap, chapterIds, vertical, pageHeight, pageWidth);
	}
    
    public Annotation getAnnotation(int position) {
    	return items.get(position);
    }
    
    /**
     * Sums the page counts of the chapters before the annotation's chapter, then adds the first
     * rect's page inside its chapter, which is top (vertical) or left divided by the page size,
     * plus one. Example: vertical, pageHeight 800, earlier chapters of 5 and 3 pages, rect top
     * 1700 gives 8 + (1700/800 + 1) = 11. Returns 0 when rects or pageCounts are missing, when
     * rects are empty, or when an earlier chapter has no count. Needs a non-zero page size.
     */
    public final int computeSortKey(Annotation anno) {
		//将当前annotation的rect转换为页数
		if(pageCounts == null || anno.getRects() == null) return 0;
		if(anno.getRects().isEmpty()) return 0;
		int index = chapterIds.indexOf(anno.getBookSerialId());
		int currentPoint = 0;
		// The loop is bounded by pageCounts.size(). A chapter not found in chapterIds (index -1)
		// yields only its in-chapter page. A chapter at or past that size yields the sum alone.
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
	
	public int computePage(Annotation anno) {
		if(vertical) return (anno.getRects().get(0).top/pageHeight + 1);
		else return (anno.getRects().get(0).left/pageWidth + 1);
	}

	public void setData(Map<String, Integer> pageCounts, Map<String, List<Annotation>> annoMap, List<String> chapterIds, boolean vertical, int pageHeight, int pageWidth) {
		this.pageCounts = pageCounts;
		this.chapterIds = chapterIds;
		this.vertical = vertical;
		this.pageHeight = pageHeight;
		this.pageWidth = pageWidth;
		if(items == null) items = new ArrayList<Annotation>();
		// The same list is reused, so earlier contents are dropped here.
		items.clear();
		for(String chapterId : chapterIds) {
			if(annoMap.containsKey(chapterId)) {
				for(Annotation anno : annoMap.get(chapterId)) {
					// The key is written into the very objects held in annoMap, so the map's
					// entries carry it too.
					anno.setSpineIndex(this.computeSortKey(anno));
					items.add(anno);
				}
			}
		}
        // Collections.sort is stable, so annotations on the same page keep their chapter and map
        // order.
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
			convertView = inflater.inflate(R.layout.epub_annotation_item, null); 
            holder = new AnnotationHolder(); 
            holder.title = (TextView) convertView.findViewById(R.id.title); 
            holder.pageNo = (TextView) convertView.findViewById(R.id.pageNo); 
            holder.memo = (TextView) convertView.findViewById(R.id.memo);
            convertView.setTag(holder); 
		} else {
			holder = (AnnotationHolder) convertView.getTag(); 
		}
		Annotation anno = items.get(position);
		holder.title.setText(anno.getChapterTitle());
		// Shows the book-wide page from setData, not the in-chapter page.
		holder.pageNo.setText(String.valueOf(anno.getSpineIndex()));
		if(anno.getLabel() != null) {
			// Color.parseColor throws IllegalArgumentException on a label it cannot parse.
			holder.title.setBackgroundColor(Color.parseColor(anno.getLabel()));
		}
		holder.memo.setText(anno.getCfi());
		return convertView;
	}

}
