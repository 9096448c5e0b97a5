/*
 * Opens the address in LibraryNavigator.registerAnnexApi in a WebView with JavaScript on, and
 * keeps every followed link inside that view. onCreate sets the layout and title before
 * initWebView. The back key first steps back through the WebView's history and leaves the screen
 * only when there is no earlier page.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TermsUrlActivity extends BaseDrawerActivity {

    public String pageTitle;
    public WebView webView;

    /**
     * 起始設定
     */
    public final void initWebView() {
        webView = findViewById(R.id.tu_webview);
        webView.getSettings().setJavaScriptEnabled(true); //可使用JavaScript語法
        webView.loadUrl(LibraryNavigator.registerAnnexApi); //瀏覽器網址
        //連結在自己的App內的WebView開啟
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //自行在WebView中載入網址
                view.loadUrl(url);
                // Returning true after loading the URL itself keeps the navigation in this WebView
                // instead of handing it to another app.
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageTitle = "檢視條款連結";

        setContentView(R.layout.activity_terms_url);
        initViews();

        setToolbarTitle(pageTitle);
        ((NtlApplication)getApplication()).resetQueue(pageTitle);

        initWebView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { //按下手機返回鍵
            if (webView!=null && webView.canGoBack()) { //可回到換頁之前的網頁
                webView.goBack(); //回到上一頁
                return true;
            } else
                onBackPressed();
            // The back key is consumed here after onBackPressed, so super.onKeyDown does not
            // handle it a second time.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
