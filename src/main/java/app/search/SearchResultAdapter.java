/*
 * Lists search hits for EpubReaderActivity. setResults computes a book-wide page for each
 * HighlightRecord, stores it in the record's spine index and sorts the records in ascending order;
 * getView then shows that page, the chapter title and a snippet with the query in bold blue. Each
 * record's chapter title field is parsed as an integer chapter position. It is used with pageKeys
 * and pageCounts for paging and with titles for the heading.
 */
package app.search;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrelix.assetreader.R;

import annotation.HighlightRecord;
import app.epub.reader.EpubReaderActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class SearchResultAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public List<String> titles;
    public EpubReaderActivity readerActivity;
    /**
     * Page counts keyed by the entries of pageKeys, whose order fixes which chapters come before
     * another.
     */
    public Map<String, Integer> pageCounts;
    public List<String> pageKeys;
    public boolean vertical;
    public int pageHeight;
    public int pageWidth;
    public float scale;
    public ViewHolder holder;
    public List<HighlightRecord> results;
    public String query;

    public SearchResultAdapter(Context context, Map<String, Integer> pageCounts, List<HighlightRecord> results, List<String> pageKeys, List<String> titles, boolean vertical, int pageHeight,int pageWidth,float scale) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The context must be an EpubReaderActivity or this cast throws; getView asks it for
        // chapter titles.
        readerActivity = (EpubReaderActivity) context;
        this.scale = scale;
        // init stores the layout fields before calling setResults, because paging reads them.
        init(pageCounts, results, pageKeys, titles, vertical, pageHeight,pageWidth);
    }

    /**
     * Adds the pageCounts of all chapters before the record's chapter, in pageKeys order, to the
     * page inside that chapter. That page is the first rectangle's top (vertical) or left edge,
     * times scale, over the page size, plus 1. Example: counts 5 and 3 before chapter 2, with top
     * 1500, scale 1 and pageHeight 600, give 5+3+(int)3.5=11. Returns 0 if pageCounts or rects is
     * null, if rects is empty, or if an earlier chapter lacks a count; a chapter at or past
     * pageCounts.size() gets the total of all counts.
     */
    public final int computeGlobalPage(HighlightRecord result) {
        if(pageCounts == null || result.getRects() == null) return 0;
        if(result.getRects().isEmpty()) return 0;
        int chapter = Integer.parseInt(result.getChapterTitle());
        int precedingPages = 0;
        for(int i = 0; i < pageCounts.size(); i++) {
            if(i >= chapter) {
                int chapterLocalPage;
                if(vertical) {
                    chapterLocalPage=(int)((result.getRects().get(0).top * scale /pageHeight)+1);//page start from 1
                } else {
                    chapterLocalPage=(int)((result.getRects().get(0).left * scale /pageWidth)+1);
                }
                return precedingPages + chapterLocalPage;
            }
            if(pageCounts.get(pageKeys.get(i)) == null) return 0;
            precedingPages += pageCounts.get(pageKeys.get(i));
        }
        return precedingPages;
    }

    /**
     * Same chapter-local page without adding earlier chapters; rects must be non-empty or get(0)
     * throws.
     */
    public int computePage(HighlightRecord result) {
        int chapterLocalPage = 0;
        if(vertical) {
            chapterLocalPage=(int)((result.getRects().get(0).top * scale /pageHeight)+1);//page start from 1
        } else {
            chapterLocalPage=(int)((result.getRects().get(0).left * scale /pageWidth)+1);
        }
        return chapterLocalPage;
    }

    public HighlightRecord getResult(int position) {
        return results.get(position);
    }

    /**
     * Clears and refills the adapter's own list and overwrites each record's spine index with its
     * global page, so the records passed in are changed too.
     */
    public void setResults(List<HighlightRecord> results, String query) {
        this.query = query;
        if(this.results == null) this.results = new ArrayList<HighlightRecord>();
        this.results.clear();
        if(results != null) {
            int page;
            for (HighlightRecord result : results) {
                page = computeGlobalPage(result);
                result.setSpineIndex(page);
                this.results.add(result);
            }
            // Ascending by page, so records whose page came out 0 sort first.
            Collections.sort(this.results, new Comparator<HighlightRecord>() {//asc
                @Override
                public int compare(HighlightRecord lhs, HighlightRecord rhs) {
                    return lhs.getSpineIndex() - rhs.getSpineIndex();
                }
            });
        }
    }

    public void init(Map<String, Integer> pageCounts, List<HighlightRecord> results, List<String> pageKeys, List<String> titles,  boolean vertical, int viewHeight, int viewWidth) {
        this.pageCounts = pageCounts;
        this.pageKeys = pageKeys;
        this.vertical = vertical;
        this.pageHeight = viewHeight;
        this.pageWidth = viewWidth;
        this.titles = titles;
        setResults(results,null);
    }

    @Override
    public int getCount() {
        if(results != null) {
            return results.size();
        } else {
            return 0;
        }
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
            convertView = inflater.inflate(R.layout.epub_search_text_list, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.pageNo = (TextView) convertView.findViewById(R.id.pageNo);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        HighlightRecord result = results.get(position);
        holder.pageNo.setText(result.getSpineIndex()+"");
        String text = result.getCfi().trim();
        if(query != null) {
            // The label name holds the match's start offset in the trimmed text, and the snippet
            // begins at most 20 characters earlier. Offset 35 with a 4-letter query bolds
            // characters 35–39 after a prefix that starts at 15; offset 12 starts the prefix at 0.
            int index = Integer.parseInt(result.getLabelName());

            int begin = 0;
            if (index > 20) begin = index - 20;
            String prefix = text.substring(begin, index);
            String searched = "<font color='blue'><b>" +
                    text.substring(index, index + query.length())
                    + "</b></font>";
            String suffix = text.substring(index + query.length(), text.length());
            holder.content.setText(Html.fromHtml(prefix + searched + suffix));
        }

        // The chapter title field is an index into titles, and the activity maps that entry to the
        // text shown.
        if(titles.size()>0){
            String title = readerActivity.getChapterTitle(titles.get(Integer.parseInt(result.getChapterTitle())));
            holder.title.setText(title);
        }

        return convertView;
    }

    public class ViewHolder {
        public TextView title;
        public TextView pageNo;
        public TextView content;
    }
}
