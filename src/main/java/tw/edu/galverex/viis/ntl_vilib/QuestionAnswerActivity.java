/*
 * Shows the FAQ page from LibraryNavigator.qaPath in a JavaScript-enabled WebView. onCreate sets
 * up the drawer views and toolbar, resets the application queue with the title, then loads the
 * page. Links open inside the same WebView, and the Back key walks the page history before leaving
 * the screen.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 常見問題
 */
public class QuestionAnswerActivity extends BaseDrawerActivity {

    public String title;
    public WebView webView;

    /**
     * 將常見問題網頁載入webView
     */
    public final void loadWebPage() {
        webView = (WebView) findViewById(R.id.qa_webview);
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        String url = LibraryNavigator.qaPath;
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = "常見問題";
        setContentView(R.layout.activity_question_answer);
        initViews();

        setToolbarTitle(title);

        NtlApplication app = (NtlApplication) getApplication();
        app.resetQueue(title);

        loadWebPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. It steps back in page history when it can, and otherwise runs
        // the normal back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
