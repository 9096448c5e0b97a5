/*
 * Shows a page in a JavaScript-enabled WebView, loading the "htmlUrl" extra and using the "title"
 * extra for the toolbar and the application's resetQueue.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;

public class AssetsWebViewActivity extends BaseDrawerActivity {

	private String htmlUrl = "";
	private String title = "";

	private WebView webView;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assets_webview_activity_layout);
		initViews();
		// Both values come from the launching intent's extras bundle, which must be present for
		// these calls to succeed.
		htmlUrl = getIntent().getExtras().getString("htmlUrl");
		title = getIntent().getExtras().getString("title");
		setToolbarTitle(title);
		((NtlApplication)getApplication()).resetQueue(title);

		webView = (WebView) findViewById(R.id.web);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(htmlUrl);
	}
}
