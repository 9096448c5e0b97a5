/*
 * Shows the help page at LibraryNavigator.helpPath in a WebView with JavaScript enabled, and keeps
 * every followed link inside that same WebView. The Back key first steps back through the WebView
 * history and leaves the screen only when no history remains.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OperateDescriptionActivity extends BaseDrawerActivity {
    public String title; // 页面标题
    public WebView webView;

    public final void setupWebView(){
        webView = (WebView) findViewById(R.id.od_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        String path = LibraryNavigator.helpPath;
        webView.loadUrl(path);
        // Loading the URL in the same view and returning true keeps navigation out of external
        // browsers.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        title = "操作說明";
        setContentView( R.layout.activity_operate_description );
        initViews();
        setToolbarTitle( title );
        NtlApplication app = (NtlApplication) this.getApplication();
        app.resetQueue( title );

        setupWebView();
    } // end onCreate

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // Check if the key event was the Back button and if there's history
        if( ( keyCode == KeyEvent.KEYCODE_BACK ) ) {
            if( webView != null && webView.canGoBack() ) {
                webView.goBack();
                return true;
            } else {
               // Leaving through onBackPressed applies the activity's normal back behavior.
               onBackPressed();
               return true;
            }
        }
        // If it wasn't the Back key, bubble up to the default
        // system behavior
        return super.onKeyDown(keyCode, event);
    }


} // end OperateDescriptionActivity
