/*
 * Shows one news article whose name arrives in the "titleId" extra. onCreate starts a
 * TitleLoadTask for it. The task's callback stores the result in newsDetail, puts the article's
 * label in the toolbar and calls renderDetail. renderDetail writes the summary into the web view
 * and shows the share button when the article has a reference. A null result leaves the page
 * untouched.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.download.ContactRecord;
import app.task.TaskCallback;
import app.task.TitleLoadTask;

public class NewspaperDetailPage extends BaseDrawerActivity {
    public WebView contentWebView;
    public ContactRecord newsDetail;
    public ImageButton shareButton;
    public TextView titleView;

    public final void renderDetail() {
        // Fallback text, shown when there is no detail or its summary is empty.
        String content = "暫無資訊";
        if (newsDetail != null) {
            final String reference = newsDetail.getReference();
            if (!TextUtils.isEmpty(reference)) {
                // The shared text is the reference with the fixed query parameter
                // openExternalBrowser=1 appended.
                String shareLink = reference + "?openExternalBrowser=1";
                // This is the only place the share button is made visible.
                shareButton.setVisibility(View.VISIBLE);
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sharingIntent = new Intent();
                        sharingIntent.setAction(Intent.ACTION_SEND);
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
                        sharingIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sharingIntent, "請選擇分享類型"));
                    }
                });
            }
            if (!TextUtils.isEmpty(newsDetail.getSummary())) {
                // The summary is wrapped in a minimal HTML page whose meta tag declares UTF-8,
                // matching the encoding passed to the web view below.
                content = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>" + newsDetail.getSummary() + "</body></html>";
            }
        }
        contentWebView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_news_paper_content);
        initViews();
        setToolbarTitle("網路新聞");
        NtlApplication application = (NtlApplication) getApplication();
        application.resetQueue("網路新聞");
        // The web view and share button must be found before the task completes, since
        // renderDetail uses both.
        contentWebView = (WebView) findViewById(R.id.newsContentWebView);
        shareButton = (ImageButton) findViewById(R.id.newsContentShare);
        String id = getIntent().getStringExtra("titleId");
        final TitleLoadTask titleLoader = new TitleLoadTask(this, id);
        titleLoader.setCallback(new TaskCallback() {
            @Override
            public void onComplete() {
                newsDetail = titleLoader.getTitle();
                if (newsDetail != null) {
                    setToolbarTitle(newsDetail.getLabel());
                    renderDetail();
                }
            }
        });
        titleLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
