/*
 * Builds a side drawer that lists table-of-contents entries and turns a tap on an entry into a
 * spine index. setup must run first: it inflates the drawer layout, keeps the activity, asset and
 * entries, takes the href list from the asset's guide items, and fills the title.
 * setupDrawerAdapter then binds a TocListAdapter and a click handler, which reports a matching
 * index through the PageSelectListener given to setClickListener. getNcxAdapter builds the same
 * adapter lazily when setupDrawerAdapter has not run yet.
 */
package com.ralrelix.newepub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.search.TocListAdapter;

import com.ralrelix.assetreader.R;
import com.ralrelix.domain.Asset;
import com.ralrelix.domain.CategoryNode;

import java.util.List;

public class NcxDrawerLayout extends LinearLayout {


    public NewEpubActivity activity;
    public List<CategoryNode> navPoints;
    /**
     * Href list taken from the asset's guide items; the click handler looks up taps by exact
     * string match in this list.
     */
    public List<String> spineHrefs;

    // UI controls
    public ListView drawerListView;
    public TocListAdapter ncxAdapter;

    public PageSelectListener clickListener;
    public Asset asset;

    public NcxDrawerLayout(Context context) {
        super(context);
    }

    public NcxDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NcxDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setup(NewEpubActivity activity, Asset asset, List<CategoryNode> navPoints) {
        View v = LayoutInflater.from(activity).inflate(R.layout.epub_left_slide_drawer, null);
        addView(v);

        this.activity = activity;
        this.asset = asset;
        this.navPoints = navPoints;
        // The first entry of this list also gives the directory prefix used by the click handler,
        // so it is expected to be non-empty.
        this.spineHrefs = asset.getOpf().getGuideItems();

        drawerListView = findViewById(R.id.drawerListView);

        setDrawerTitle();

    }

    private void setDrawerTitle(){
        TextView textView = findViewById(R.id.drawerTitle);
        // Shows whatever the metadata map holds under "title"; the value is cast to CharSequence.
        textView.setText((CharSequence) asset.getOpf().getMetaProperties().get("title"));
    }

    public void setupDrawerAdapter() {
        // Needs setup to have run first, because activity, navPoints, spineHrefs and
        // drawerListView are all set there.
        ncxAdapter = new TocListAdapter(activity, navPoints, this.activity.getPagenationResult(), spineHrefs,asset.getOpf().getSpineItems());
        drawerListView.setAdapter(ncxAdapter);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // resolve the entry's file name against the directory of the spine items
                String canonHref = navPoints.get(position).getId();
                // Example: entry id "Text/ch02.xhtml" is cut to "ch02.xhtml", and an id without a
                // slash is kept as it is.
                if (canonHref.indexOf("/") > -1) {
                    canonHref = canonHref.substring(
                            canonHref.lastIndexOf("/") + 1,
                            canonHref.length());
                }
                // Example: with first href "OEBPS/Text/ch01.xhtml" the prefix "OEBPS/Text/" is
                // added, giving "OEBPS/Text/ch02.xhtml".
                if (spineHrefs.get(0).indexOf("/") > -1) {
                    canonHref = spineHrefs.get(0).substring(0, spineHrefs.get(0)
                            .lastIndexOf("/") + 1)
                            + canonHref;
                }
                int idx = spineHrefs.indexOf(canonHref);
                // A tap whose rebuilt href is not in the list does nothing; on a match the
                // listener gets the index with offset 0 and no rectangles.
                if (idx > -1) {
                    clickListener.onPageSelected(spineHrefs.indexOf(canonHref),0,null);
                }
            }
        });
    }

    public TocListAdapter getNcxAdapter() {
        if(ncxAdapter == null)
            ncxAdapter = new TocListAdapter(activity, navPoints, this.activity.getPagenationResult(), spineHrefs,asset.getOpf().getSpineItems());
        return ncxAdapter;
    }

   public void setClickListener(PageSelectListener clickListener) {
        this.clickListener = clickListener;
    }

}
