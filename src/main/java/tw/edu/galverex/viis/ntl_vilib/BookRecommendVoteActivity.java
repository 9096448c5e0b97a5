/*
 * Shows a web page for book recommendation votes inside a WebView, opened through a login URL that
 * carries the session's user id and region value plus a URL-encoded redirect to the
 * subject-suggestion path. onCreate sets the layout, views, toolbar title and application queue,
 * and only then calls initWebView, which needs the inflated views. A WebViewClient keeps every
 * navigation inside the view and shows the progress bar while a page loads. A WebChromeClient
 * replaces JavaScript alert and confirm boxes with a native dialog. The back key steps through the
 * WebView history before it leaves the activity.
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

public class BookRecommendVoteActivity extends BaseDrawerActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private final String tag = BookRecommendVoteActivity.class.getSimpleName();
    private String title;

    private void initWebView() {
        String url;
        try {
            url = LibraryNavigator.loginPath +
                    "?id=" + Session.getInstance().getUserId() +
                    "&token=" + Session.getInstance().getRegion() +
                    "&redirecturl=" + URLEncoder.encode(LibraryNavigator.subjectSuggestionPath, "utf8");
        } catch (UnsupportedEncodingException e) {
            // Wrapped in an unchecked exception so that initWebView and onCreate need no throws
            // clause; UTF-8 is a charset that every Java platform must support.
            throw new RuntimeException(e);
        }

        // findViewById only finds these views because onCreate calls setContentView before
        // initWebView.
        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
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
                // Hiding the bar on error as well as on finish means a failed load does not leave
                // the spinner showing.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps links inside this WebView instead
                // of handing them to an external browser.
                view.loadUrl(url);
                return true;
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true tells the WebView that the app shows the dialog itself, so the
                // page's script waits until result.confirm() is called from the OK button.
                showAlertDialog(message, result);
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // Uses the same OK-only dialog, so a page's confirm() call can only receive a
                // positive answer.
                showAlertDialog(message, result);
                return true;
            }
        });
    }

    private void showAlertDialog(String message, final JsResult result) {
        new android.app.AlertDialog.Builder(BookRecommendVoteActivity.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = getString(R.string.btn_book_recommend_vote);
        setContentView(R.layout.activity_book_recommend_vote);
        initViews();
        setToolbarTitle(title);
        ((NtlApplication) getApplication()).resetQueue(title);
        initWebView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Goes back in page history first; the activity closes only when the WebView has no
            // earlier page.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
