/*
 * Search drawer that runs a text search over a book one spine item at a time and lists the
 * matches. Submitting a query resets spineIndex to 0, starts a fresh result list and calls
 * startSearch. Each finished TextSearchTask calls searchCallback, which parses the task's JSON,
 * appends the records and then, on the UI thread, either starts the search for the next spine item
 * or refreshes the adapter. Callers must run initView, then initAdapter and setClickListener,
 * before results arrive or an item is tapped.
 */
package com.ralrelix.epub.ui.slidedrawer;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import annotation.HighlightRecord;

import com.ralrelix.assetreader.R;
import com.ralrelix.domain.Asset;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import pagination.PagenationListener;

import app.epub.reader.EpubReaderActivity;

import app.search.HighlightListener;
import app.search.SearchResultAdapter;
import app.search.TextSearchTask;

public class RightSlideDrawerLayout extends LinearLayout {
	public SearchView searchView;
	public ListView searchResultList;
	/**
	 * Replaced with a new list on each submit, so the adapter only sees the current list through
	 * refreshAdapter.
	 */
	public List<HighlightRecord> searchResults;
	public TextSearchTask searchTask;
	public int spineIndex;
	public HighlightListener clickListener;
	public SearchResultAdapter adapter;
	public EpubReaderActivity activity;
	public Asset asset;
	public List<String> spineIds;
	public String searchWord;
	public String searchItemIndex;
	public String bookId;
	public boolean loaded = false;
	
	public RightSlideDrawerLayout(Context context) {
		super(context);
	}
	
	public RightSlideDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public RightSlideDrawerLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Passing true submits the query, which runs the same path as a user submit and starts a new
	 * search.
	 */
	public void setSearchQuery(String query) {
		searchView.setQuery(query, true);	
	}
	
	/**
	 * Throws NullPointerException if no query has been submitted yet, because searchWord is only
	 * set on submit.
	 */
	public String getSearchWord() {
		return searchWord.toString().trim();
	}
	
	public void initView(EpubReaderActivity activity, Asset asset, String bookId) {
		LayoutInflater mInflater = LayoutInflater.from(activity);
		this.addView(mInflater.inflate(R.layout.epub_right_slide_drawer, null));
		this.activity = activity;
		this.asset = asset;
		// The search task walks these ids in order; spineIndex is a position in this list.
		this.spineIds = asset.getOpf().getSpineItems();
		this.bookId = bookId;
		searchView = (SearchView) findViewById(R.id.searchView);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// The state is reset before startSearch, so a new query starts at the first spine
				// item and drops earlier results.
				RightSlideDrawerLayout.this.searchWord = query;
				RightSlideDrawerLayout.this.spineIndex = 0;
				searchResults = new ArrayList<HighlightRecord>();
                startSearch();
				return true;
			}
			
		});
		// The framework's internal text view is found by its resource name so its text can be
		// drawn in white. If the lookup finds nothing the view is null and the color step is
		// skipped.
		int searchSrcTextId = searchView.getContext()
		        .getResources()
		        .getIdentifier("android:id/search_src_text", null, null);
		TextView textView = (TextView) searchView.findViewById(searchSrcTextId);
		if (textView != null) {
		    textView.setTextColor(Color.WHITE);
		}
		searchResultList = (ListView) findViewById(R.id.searchResultListView);
		searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The result's chapter title is parsed as an integer index into the guide items,
				// so a non-numeric title throws NumberFormatException. The page passed on is the
				// adapter's computed page minus one.
				HighlightRecord result = adapter.getResult(position);
				clickListener.onHighlight(RightSlideDrawerLayout.this.asset.getOpf().getGuideItems().get(Integer.parseInt(result.getChapterTitle())), RightSlideDrawerLayout.this.adapter.computePage(result) - 1, result.getRects());
			}
		});
	}
	
	/**
	 * Runs once for each spine item searched and drives the loop that moves on to the next item.
	 */
	public PagenationListener searchCallback = new PagenationListener() {

		@Override
		public void onPagenationFinished() {
			String resultStr = searchTask.getResult();
			if (resultStr != null) {
				try
				{
					JsonFactory jsonF = new JsonFactory();
					ObjectMapper mapper = new ObjectMapper(jsonF);
					mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					jsonF.setCodec(mapper);
					// The parser scans tokens until the first array, reads that array as
					// HighlightRecord objects and stops. Unknown properties are ignored. On a
					// parse error the stack trace is printed, no records are added, and the search
					// still moves on to the next item.
					JsonParser parser = jsonF.createJsonParser(resultStr);
					JsonToken current = parser.nextToken();
					while (current != JsonToken.END_OBJECT) {
						if (current == JsonToken.START_ARRAY) {
							List<HighlightRecord> apiObj = mapper
									.readValue(
											parser,
											mapper.getTypeFactory()
													.constructCollectionType(
															List.class,
															HighlightRecord.class));
							searchResults.addAll(apiObj);
							break;
						}
						current = parser.nextToken();
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			// Adapter updates and the next task start are posted to the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Example with 25 spine items: the adapter refreshes after items 1, 11 and 21
					// while the search runs. At index 24 no new task starts and a final refresh
					// shows all results.
					if (spineIndex < asset.getOpf().getSpineItems().size() - 1) {
						// show partial results every ten chapters while the search goes on
						if (spineIndex % 10 == 1) {
							refreshAdapter();
		                }
						spineIndex++;
						startSearch();
					} else {
						refreshAdapter();					
					}
				}
			});
		}

		@Override
		public void onPagenationProgress(int index, int count) {
		}
	};
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public final void refreshAdapter() {
		this.adapter.setResults(searchResults, searchWord);
        this.adapter.notifyDataSetChanged();
	}
	
	/**
	 * A blank or whitespace-only word starts nothing. A task that is still running is cancelled,
	 * so its results are not merged with the new run.
	 */
	public void startSearch()
	{
		if (searchWord.trim().length() == 0) return;
		if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
			searchTask.cancel(true);
		}
		// Each task covers only the spine item at spineIndex. The thread-pool executor lets it run
		// alongside other AsyncTasks instead of waiting on the serial executor.
		searchTask = new TextSearchTask(spineIds, asset, bookId, searchWord.trim(), activity.getSearchWebView(), spineIndex);
	    searchTask.setPaginationListener(searchCallback);
		searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Must run after initView, because it uses the activity, the asset and the list view set
	 * there.
	 */
	public void initAdapter(boolean paged, int height, int width) {
		adapter = new SearchResultAdapter(activity, activity.getPageCounts(), searchResults, asset.getOpf().getGuideItems(), asset.getOpf().getSpineItems(), paged, height, width, activity.getDensity());
		searchResultList.setAdapter(adapter);
	}
	
	public void setClickListener(HighlightListener l) {
		this.clickListener = l;
	}
	
	public String getSearchItemIndex() {
		return searchItemIndex;
	}

	public void setSearchItemIndex(String searchItemIndex) {
		this.searchItemIndex = searchItemIndex;
	}
}
