/*
 * Displays a radio programme schedule page in a WebView, loading the URL passed as the
 * "programUrl" extra. JavaScript is enabled, links open inside the same WebView, and certificate
 * errors are put to the user in a dialog that either proceeds with or cancels the load.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

public class ProgramListActivity extends BaseDrawerActivity {
    public WebView programWebView;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_list);
        initViews();

        NtlApplication app = (NtlApplication) getApplication();
        app.resetQueue("廣播節目表");

        setToolbarTitle("廣播節目表");
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // The extras are used without a null check; an empty or missing URL leaves the WebView
        // blank and unconfigured.
        String programUrl = bundle.getString("programUrl");
        if (!TextUtils.isEmpty(programUrl)) {
            loadProgramUrl(programUrl);
        }
    }
    public final void loadProgramUrl(String programUrl) {
        programWebView = (WebView) findViewById(R.id.program_webView);
        WebSettings webSettings = programWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        programWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Loading the URL here and returning true keeps every navigation inside this
                // WebView instead of handing it to another app.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView webView, final SslErrorHandler sslErrorHandler, SslError sslError) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ProgramListActivity.this);
                builder.setTitle("SSL 憑證錯誤");
                builder.setMessage("無法驗證伺服器SSL憑證。\n仍要繼續嗎?");
                builder.setPositiveButton("繼續", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sslErrorHandler.proceed();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sslErrorHandler.cancel();
                        dialog.dismiss();
                    }
                });
                AlertDialog warningDialog = builder.create();
                warningDialog.show();
            }
        });
        programWebView.loadUrl(programUrl);
    }

}
