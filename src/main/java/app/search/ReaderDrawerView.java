/*
 * Drives a side drawer with three tab buttons (contents, annotations and bookmarks) that share one
 * ListView. setup inflates the layout, finds the views and attaches tabClickListener, so it must
 * run before any tab click or openToc. Each tab click resets the three icons, marks the chosen
 * one, and installs a new adapter and item-click handler. Every handler jumps through
 * navigator.onHighlight with a spine item id and a zero-based page. navigator comes from
 * setClickListener. The page geometry comes from setPageLayout, and it is only read when a tab is
 * clicked.
 */
package app.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrelix.assetreader.R;
import com.ralrelix.domain.Asset;
import com.ralrelix.domain.CategoryNode;
import com.ralrelix.epub.ui.com.brandontate.androidwebviewselection.AnnoSerializerWebView;

import annotation.Annotation;

import app.epub.reader.EpubReaderActivity;

import java.util.List;

public class ReaderDrawerView extends LinearLayout {

	public EpubReaderActivity activity;

	public Asset asset;

	public ImageView tocButton;

	public ImageView annoButton;

	public ImageView bookmarkButton;

	public List<CategoryNode> tocEntries;

	public ListView listView;

	public HighlightListener navigator;
	
	public boolean vertical;
	public int pageHeight;
	public int pageWidth;
	
   public TocListAdapter tocAdapter;
   
   public BookmarkListAdapter bookmarkAdapter;
   
   public AnnoSerializerWebView annoWebView;

	public ReaderDrawerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}	
	
	public TocListAdapter getNcxAdapter() {
		// Lazily builds the contents adapter and caches it until resetTocAdapter. A contents tab
		// click also replaces the cached one.
		if(tocAdapter == null) tocAdapter = new TocListAdapter(activity, tocEntries, activity.getPageCounts(), spineIds, asset.getOpf().getSpineItems());
		return tocAdapter;
	}

	public ReaderDrawerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ReaderDrawerView(Context context) {
		super(context);
	}
	
	public void setup(EpubReaderActivity activity, Asset asset, List<CategoryNode> tocEntries, AnnoSerializerWebView annoWebView) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View layout = inflater.inflate(R.layout.epub_left_slide_drawer, null);
		this.addView(layout);
		this.activity = activity;
		this.asset = asset;
		this.tocEntries = tocEntries;
		// spineIds is filled from the OPF guide items. Later code indexes it in step with
		// getSpineItems, treating the two lists as parallel.
		this.spineIds = this.asset.getOpf().getGuideItems();		
		this.annoWebView = annoWebView;
		tocButton = (ImageView) this.findViewById(R.id.drawerToc);
		annoButton = (ImageView) this.findViewById(R.id.drawerAnno);
		bookmarkButton = (ImageView) this.findViewById(R.id.drawerBookmark);
		tocButton.setOnClickListener(tabClickListener);
		annoButton.setOnClickListener(tabClickListener);
		bookmarkButton.setOnClickListener(tabClickListener);
		listView = (ListView) this.findViewById(R.id.drawerListView);
		TextView drawerTitle = (TextView) this.findViewById(R.id.drawerTitle);
		String bookName = asset.getOpf().getMetaProperties().get("title");
		drawerTitle.setText(bookName);
		ImageButton close = (ImageButton) this.findViewById(R.id.drawer_close_btn);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.closeTocDrawer();
			}
		});
	}
	
	public OnClickListener tabClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
            // The three icons go back to their idle images first, so only the clicked tab shows as
            // pressed.
            tocButton.setImageResource(R.drawable.icon_epub_content_content_btn);;
            annoButton.setImageResource(R.drawable.icon_epub_content_annotation_btn);;
            bookmarkButton.setImageResource(R.drawable.icon_epub_content_bookmark_btn);;
			if(v == tocButton) {
				tocButton.setImageResource(R.drawable.icon_epub_content_content_btn_on_press);;
				tocAdapter = new TocListAdapter(activity, tocEntries, activity.getPageCounts(), spineIds, asset.getOpf().getSpineItems());
                listView.setAdapter(tocAdapter);
                listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						String currentId = tocEntries.get(position).getId();
						// Normalises the entry id to the folder of the first spineIds entry.
						// Example: "Text/ch2.xhtml" becomes "ch2.xhtml". With a first spine id of
						// "OEBPS/Text/ch1.xhtml" it then becomes "OEBPS/Text/ch2.xhtml".
						// TocListAdapter uses the same rule.
						if(currentId.indexOf("/")>-1){										 								
							currentId=currentId.substring(currentId.lastIndexOf("/")+1,currentId.length());
						}
						if(spineIds.get(0).indexOf("/")>-1){										 								
							currentId=spineIds.get(0).substring(0,spineIds.get(0).lastIndexOf("/")+1)+currentId;
						}
						if(spineIds.indexOf(currentId) > -1) {
							// The spine item at the matching index is opened at page 0.
							navigator.onHighlight(asset.getOpf().getSpineItems().get(spineIds.indexOf(currentId)), 0, null);
						}
					}
                	
                });
			} else if(v == annoButton) {
				// A reload is started only when none is running. The adapter below reads whatever
				// the web view's annotation map holds at this moment.
				if(!annoWebView.isLoading()) annoWebView.loadAnnotations();
				annoButton.setImageResource(R.drawable.icon_epub_content_annotation_btn_on_press);
				final AnnotationListAdapter annotationAdapter = new AnnotationListAdapter(activity, activity.getPageCounts(), annoWebView.getAllExistedAnnoMap(), asset.getOpf().getSpineItems(), vertical, pageHeight, pageWidth);
				listView.setAdapter(annotationAdapter);
				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Annotation anno = annotationAdapter.getAnnotation(position);
						if(anno.getRects() != null && !anno.getRects().isEmpty()) {
							// computePage counts from 1, and navigation wants a zero-based page.
							// Example: vertical, pageHeight 600, top 1300 gives page 3, so index
							// 2.
							navigator.onHighlight(anno.getBookSerialId(), annotationAdapter.computePage(anno) - 1, null);																			
						}
					}
					
				});
			} else if(v == bookmarkButton) {
				if(!annoWebView.isLoading()) annoWebView.loadAnnotations();
				bookmarkButton.setImageResource(R.drawable.icon_epub_content_bookmark_btn_on_press);;
				// Passes spine items as the adapter's chapterIds and spineIds as its titles, so
				// the bookmark's chapter index picks the title entry.
				bookmarkAdapter = new BookmarkListAdapter(activity, activity.getPageCounts(), annoWebView.getAllExistedBookmarkMap(), asset.getOpf().getSpineItems(), spineIds, vertical, pageHeight, pageWidth);
				listView.setAdapter(bookmarkAdapter);
				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Annotation anno = bookmarkAdapter.getAnnotation(position);
						if(anno.getRects() != null && !anno.getRects().isEmpty()) {
							navigator.onHighlight(anno.getBookSerialId(), bookmarkAdapter.computePage(anno) - 1, null);																			
						}
					}
					
				});
			}
		}
		
	};
	
	public void openToc() {
		// Runs tabClickListener as if the contents tab were tapped.
		tocButton.performClick();
	}
	
	public void setClickListener(HighlightListener navigator) {
		this.navigator = navigator;
	}
	
	public List<String> spineIds;
	
	/**
	 * These values reach the adapters only on the next tab click, so call this before showing
	 * annotations or bookmarks.
	 */
	public void setPageLayout(boolean vertical, int pageHeight, int pageWidth) {
		this.vertical = vertical;
		this.pageHeight = pageHeight;
		this.pageWidth = pageWidth;
	}
	
	public void resetTocAdapter() {
		// Clears the cache so the next getNcxAdapter call rebuilds with current page counts.
		tocAdapter = null;
	}
}
