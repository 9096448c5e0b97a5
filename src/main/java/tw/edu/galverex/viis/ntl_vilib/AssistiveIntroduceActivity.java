/*
 * Shows the page at LibraryNavigator.assistiveDevicePath in a JavaScript-enabled WebView. Link
 * navigation stays inside the view, and the back key walks the WebView history before leaving the
 * activity.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AssistiveIntroduceActivity extends BaseDrawerActivity {

	private WebView webView;
	private String title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "輔具介紹";
		setContentView(R.layout.activity_assistive_introduce);
		initViews();
		setToolbarTitle(title);
		((NtlApplication)getApplication()).resetQueue(title);
		setUpWebView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
				return true;
		} else
			onBackPressed();

		return true;
		} else {
		return super.onKeyDown(keyCode, event);}
	}

	private void setUpWebView() {
		webView = (WebView) findViewById(R.id.ai_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		String url = LibraryNavigator.assistiveDevicePath;
		webView.loadUrl(url);

		// Reloads each clicked URL into the same view and returns true, so links do not open in an
		// external browser.
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
	}
}
