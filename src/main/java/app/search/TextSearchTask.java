/*
 * Background check of whether one HTML page contains the query, which hands the real search to the
 * web view only on a hit. doInBackground URL-decodes htmlPages at pageIndex, cuts out the part
 * after the body tag, strips tags and looks for the query as a plain, case-sensitive substring.
 * onPostExecute runs on the UI thread: on a hit it calls webView.search for that page, otherwise
 * it reports onPagenationFinished. setPaginationListener must be called before execute, because
 * the constructor still passes a null listener to the web view.
 */
package app.search;

import android.os.AsyncTask;

import com.ralrelix.domain.Asset;
import com.ralrelix.epub.ui.com.brandontate.androidwebviewselection.SearchingWebView;

import annotation.HighlightRecord;

import drm2.SearchHit;

import pagination.PagenationListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class TextSearchTask extends AsyncTask<Void, Integer, Void> {
	
	public String query;
	public String baseUrl;
	public List<String> htmlPages;
	public Asset asset;
	public SearchingWebView webView;
	public List<HighlightRecord> matches;
	public boolean done = false;
	public int pageIndex = 0;
	public PagenationListener paginationListener;
	public List<SearchHit> results = new ArrayList<SearchHit>();
	public boolean found;

	public TextSearchTask(List<String> htmlPages, Asset asset, String baseUrl, String query, SearchingWebView webView, int startPageIndex) {
		this.htmlPages = htmlPages;
		this.baseUrl = baseUrl;
		this.asset = asset;
		this.query = query;
		this.webView = webView;
		webView.setOnPagenationListener(paginationListener);
		matches = new ArrayList<HighlightRecord>();
		this.pageIndex = startPageIndex;
		webView.clearResult();
	}

	public void addResult(SearchHit result) {
		this.results.add(result);
	}
	
	@Override
	public Void doInBackground(Void... params) {
		found = false;
		String payload = htmlPages.get(pageIndex);
	    try {
	        // URLDecoder also turns "+" into a space. If decoding fails, the raw text is searched.
	        payload = URLDecoder.decode(payload, "UTF-8");
	    } catch (UnsupportedEncodingException e) {
	        e.toString();
	    }
	    // the body is split out of the decoded payload and checked for the query
	    String[] parts = payload.split("<body.*?>");
	    if(parts.length == 2 && parts[1].replaceAll("<.*?>","").indexOf(query) > -1) {
	    	found = true;
	    }
	    return null;
	}
	
	public String getResult() {
		return webView.getResult();
	}
	
	public List<HighlightRecord> getMatches() {
		return matches;
	}

	public boolean isDone() {
		return done;
	}
	
	@Override
	public void onPostExecute(Void result) {
		if(found) {
			this.webView.search(query, pageIndex);
		} else {
			paginationListener.onPagenationFinished();
		}
	}
	
	@Override
	public void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
	
	/**
	 * Also re-registers the listener with the web view, replacing the null one set by the
	 * constructor.
	 */
	public void setPaginationListener(PagenationListener paginationListener) {
		this.paginationListener = paginationListener;
		this.webView.setOnPagenationListener(paginationListener);
	}

}
