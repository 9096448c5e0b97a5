/*
 * Shows one news item, looked up by the ContentId in the intent extras. onCreate runs a
 * NewsListTask filtered to that id. On completion it sets the toolbar title, passes the first
 * returned map to showContent and records the view. showContent wraps the item's HTML for the
 * WebView and, based on which keys the map carries, reveals the share/QR, sign-up and attachment
 * buttons. Links and downloads inside the WebView go to an external app through openInBrowser. The
 * Back key steps back in WebView history when it can; otherwise onBackPressed closes the drawer,
 * finishes, or opens the category list when this page is the root screen.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.core.view.GravityCompat;

import app.task.ClickLogTask;
import app.task.NewsListTask;
import app.task.NewsTask;
import app.task.TaskCallback;

import java.util.List;
import java.util.Map;

public class NewsContentPage extends BaseDrawerActivity{
    // Intent Param Keys
    public static String contentKey = "Content";

    // Data
    public Map<String, Object> contentData;

    // Data control
    public String contentId;

    // UI widgets
    public WebView webView;
    public Button applyButton;
    public Button downloadButton;
    public ImageButton shareButton;
    public ImageButton qrCodeButton;

    public ProgressDialog progressDialog;
    /**
     * Holds the item's ShareUrl with "?openExternalBrowser=1" appended verbatim. The share and QR
     * listeners read this field at click time, so they send whatever the latest showContent call
     * stored.
     */
    public String shareUrl;
    /**
     * Taken from the "isFromRoot" extra, which defaults to false when absent. It decides what
     * onBackPressed does and whether the home-up arrow is shown.
     */
    public boolean fromRoot;
    public Bundle extras;

    /**
     * Hands any URL to whichever app handles ACTION_VIEW for it. startActivity throws
     * ActivityNotFoundException when no app can handle the URI.
     */
    public final void openInBrowser(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Expects the map to hold non-null values for "Content", "activityId", "topicId" and
     * "needsLogIn", because each is read with toString(). "ShareUrl", "totalFileCount" and the
     * numbered file keys are optional.
     */
    public void showContent(final Map<String, Object> map) {

        String linecontent = map.get(contentKey).toString();

        if ( map.get("ShareUrl") != null){
            shareUrl = ( map.get("ShareUrl").toString() ) + "?openExternalBrowser=1";
            shareButton.setVisibility( View.VISIBLE);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                    intent.setType("text/plain");
                    startActivity(Intent.createChooser(intent, "請選擇分享類型"));
                }
            });

            qrCodeButton.setVisibility(View.VISIBLE);
            qrCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent();
                    intent.putExtra("data",shareUrl);
                    intent.setClass(NewsContentPage.this, QrCodeDisplayer.class);
                    startActivity(intent);
                }
            });
        }

        // Some data sources turn an empty value into the literal text "null". That case, like a
        // real null, is replaced by a placeholder message instead of showing the word.
        if ( linecontent == null || linecontent.equals("null")) {
            linecontent = "暫無資訊";
        }

        // JavaScript and zoom settings are applied before the HTML is loaded.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(true);

        String htmlData;

        htmlData = "<html>" +
                "<head>" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                "</head>" +
                "<body>" +
                linecontent +
                "</body>" +
                "</html>";

        // The content is loaded from the string itself, with no base URL and no history URL.
        webView.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);

        // Every link the user follows is handed to openInBrowser. Returning true stops the WebView
        // from navigating, so the page keeps showing the news item.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                String errorHandler = handler.toString();
                String errorMsg = error.toString();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openInBrowser(url);
                return true;
            }
        });

        // Downloads are handed off by URL only; the user agent, MIME type and length are ignored.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                openInBrowser(url);
            }
        });


        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Any progress from 0 to 99 asks for the dialog and 100 dismisses it. showProgress
                // ignores repeat requests while the dialog is already showing.
                if (newProgress != 100) {
                    showProgress(true);
                } else {
                    showProgress(false);
                }
            }
        });

        //Event Registration
        final String activityId = map.get("activityId").toString();
        final String topicId = map.get("topicId").toString();
        final String needsLogIn = map.get("needsLogIn").toString();

        // The sign-up button appears only when both ids are non-empty. needsLogIn is passed on as
        // a plain string for ActivitySignUpConfirmPage to interpret.
        if (!activityId.equals("") && !topicId.equals("")){
            applyButton.setVisibility(View.VISIBLE);
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle bundle = new Bundle();
                    bundle.putString("activityId",activityId);
                    bundle.putString("topicId", topicId);
                    bundle.putString("needsLogIn", needsLogIn);

                    Intent intent = new Intent(NewsContentPage.this, ActivitySignUpConfirmPage.class);
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            });
        }

        // totalFileCount must parse as an integer, or Integer.valueOf throws
        // NumberFormatException. For example, "2" shows the button, while "0" or a missing key
        // leaves it hidden.
        if  (map.get("totalFileCount") != null &&
                ( Integer.valueOf(map.get("totalFileCount").toString())) > 0) {
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The keys are 1-based and the arrays are 0-based. For a count of 2,
                    // Filename1/URL1 go to index 0 and Filename2/URL2 to index 1. Every numbered
                    // key up to the count must be present.
                    int totalFileCount = Integer.valueOf(map.get("totalFileCount").toString());
                    final String[] fileNames = new String[totalFileCount];
                    final String[] fileUrls = new String[totalFileCount];

                    for (int i = 0; i < totalFileCount; i++) {
                        fileNames[i] = map.get("Filename" + (i + 1)).toString();
                        fileUrls[i] = map.get("URL" + (i + 1)).toString();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(NewsContentPage.this);
                    builder.setTitle("附件");
                    builder.setItems(fileNames, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which indexes fileNames, and the same index picks the matching URL.
                            // The file opens first, then the click is logged by file name.
                            openInBrowser(fileUrls[which]);
                            logAttachmentClick(fileNames[which]);
                        }
                    });
                    builder.show();
                }
            });
        }
    }

    /**
     * Runs a ClickLogTask on the thread pool that pairs the file name with the current contentId.
     * The callback is empty, so the result is not used.
     */
    public final void logAttachmentClick(String fileName) {
        // Log the click on this attachment
        ClickLogTask taskClickLogTask = new ClickLogTask(this);
        taskClickLogTask.appendClickTrack(fileName, contentId);
        taskClickLogTask.addListener(new TaskCallback() {
            @Override
            public void onComplete() {

            }
        });
        taskClickLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the current contentId through a NewsTask on the thread pool. Nothing is done with the
     * outcome.
     */
    public final void recordView() {
        // Record the access to a news item
        NewsTask taskRecordNews = new NewsTask(this);
        taskRecordNews.setNewsId(contentId);
        taskRecordNews.addListener(new TaskCallback() {
            @Override
            public void onComplete() {

            }
        });
        taskRecordNews.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The two true arguments make the dialog indeterminate and cancelable. A new dialog is created
     * only when none is showing, so a stream of progress events keeps at most one on screen.
     */
    public final void showProgress(boolean isLoading) {
        if (isLoading) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(this, "讀取中", "請等待", true, true);
            }
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The drawer opens from the END edge, so that side is checked first.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END)) {
            closeDrawer();
        } else if (!fromRoot) {
            super.onBackPressed();
        } else {
            // Opened as the root screen: Back goes to the list this item belongs to.
            LibraryNavigator.openNewsCategory(this);
            finish();
        }
    }

    /**
     * The launching intent must carry extras, or extras.getString throws. "ContentId" should be
     * present, because it drives both the lookup and the view record.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_news_content);
        initViews();

        NtlApplication application = (NtlApplication) getApplication();
        application.resetQueue("最新消息內容");

        extras = this.getIntent().getExtras();
        contentId = extras.getString("ContentId");


        fromRoot = extras.getBoolean("isFromRoot");
        if (fromRoot) {
            setHomeUpEnabled(false);
        }

        // Use the widgets in the view

        webView = (WebView) findViewById(R.id.newsContentWebView);
        // The widgets are bound before the task starts, because the completion callback calls
        // showContent, which uses them.
        shareButton = (ImageButton) findViewById(R.id.newsContentShare);
        qrCodeButton = (ImageButton) findViewById(R.id.newsContentQrcode);
        applyButton = (Button) findViewById(R.id.newsContentApply);
        downloadButton = (Button) findViewById(R.id.newsContentDownloadFile);

        // Setup
        final NewsListTask task = new NewsListTask(this);
        // The content-id filter means the task should return just this item. Only index 0 of the
        // result is used.
        task.addContentIdFilter(contentId);
        task.addListener(new TaskCallback() {
            @Override
            public void onComplete() {
                List<Map<String, Object>> list = task.getNewsItems();
                // An empty or null result leaves the page blank and also skips recordView.
                if (list == null || list.size() == 0) {
                    return;
                } else {
                    contentData = list.get(0);
                }
                // Title and Content are checked separately. A title with no content still sets the
                // toolbar but shows no body or buttons.
                if (contentData != null) {
                    if (contentData.get("Title") != null) {
                        if (!TextUtils.isEmpty(contentData.get("Title").toString())) {
                            setToolbarTitle(contentData.get("Title").toString());
                        }
                    }
                    if (contentData.get("Content") != null) {
                        if (!TextUtils.isEmpty(contentData.get("Content").toString())) {
                            showContent(contentData);
                        }
                    }
                }
                // The view is recorded whenever the lookup returned at least one map, even if that
                // map had no content to show.
                recordView();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // LibraryNavigator.cachedSession is set to the empty string whenever this page is
        // destroyed.
        LibraryNavigator.cachedSession = "";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here. It steps back in WebView history when possible and
        // otherwise goes through onBackPressed, so super.onKeyDown never handles Back.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                onBackPressed();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
