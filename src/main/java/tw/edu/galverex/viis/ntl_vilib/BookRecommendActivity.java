/*
 * Opens the book recommendation page in a JavaScript-enabled WebView through a login URL carrying
 * the session's user id and token, with the recommendation path as redirecturl. A WebViewClient
 * keeps navigation inside the view and shows a progress bar from page start until finish or error.
 * A WebChromeClient replaces JavaScript alert and confirm with native dialogs, and the back key
 * walks WebView history first.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.download.Session;

public class BookRecommendActivity extends BaseDrawerActivity {
	private WebView webView;

	private final String logTag = "BookRecommendActivity";
	private String title;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = getString(R.string.btn_book_recommend);
		setContentView(R.layout.activity_book_recommend);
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
			return super.onKeyDown(keyCode, event);
		}
	}

	private void setUpWebView() {
		// The redirect path is URL-encoded so its own "?" and "&" stay inside the redirecturl
		// value instead of splitting the outer query; the checked encoding exception is rethrown
		// unchecked.
		String url = "";
		try {
            url = LibraryNavigator.loginPath + "?id=" +
                    Session.getInstance().getUserId() + "&token=" +
                    Session.getInstance().getRegion() + "&redirecturl=" +
                    URLEncoder.encode(LibraryNavigator.bookRecommendPath, "utf8");
        } catch (UnsupportedEncodingException e) {
            // This shall never happens hard coded encoding type is in system.
            throw new RuntimeException(e);
        }

		progressBar = (ProgressBar)findViewById(R.id.progress_bar);

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);

		// Page start shows the progress bar and page finish or an error hides it; this
		// onReceivedError overload is invoked only on API level 23 and later.
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				progressBar.setVisibility(View.GONE);
			}
		});

		// Both handlers return true, so the WebView waits for the JsResult that showMessageDialog
		// settles. With only an OK button, a page's confirm() resolves as true once OK is pressed.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				showMessageDialog(message, result);
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				showMessageDialog(message, result);
				return true;
			}
		});
	}

	/**
	 * Shows the page's message with one OK button that calls result.confirm(), releasing the
	 * waiting JavaScript call.
	 */
	private void showMessageDialog(String message, final JsResult result) {
		new AlertDialog.Builder(BookRecommendActivity.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						})
				.create()
				.show();
	}
}
