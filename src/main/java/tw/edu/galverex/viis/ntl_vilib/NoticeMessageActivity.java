/*
 * Shows the user's push notices and routes a tapped notice by its URL. initMessageList attaches an
 * empty adapter and then starts loadNotices. The load's callback fills the notices field and the
 * adapter, and the click handler indexes that same field by position. Links in the app's own
 * ntlviis scheme open one of this app's screens, chosen by host; any other link goes to an
 * external viewer.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.download.TimedRecord;
import app.library.NoticeAdapter;
import app.task.NoticeListTask;
import app.task.TaskCallback;

import java.util.List;

public class NoticeMessageActivity extends BaseDrawerActivity {
    public ListView messageList;
    public NoticeAdapter noticeAdapter;
    public List<TimedRecord> notices;

    /**
     * A null or empty result is still stored in notices, but the callback returns early and leaves
     * the adapter as it was.
     */
    public final void loadNotices() {
        final NoticeListTask noticeListTask = new NoticeListTask(this);
        noticeListTask.setCallback(new TaskCallback() {
            @Override
            public void onComplete() {
                notices = noticeListTask.getItems();
                if (notices == null || notices.size() == 0) {
                    return;
                }
                noticeAdapter.setItems(notices);
                noticeAdapter.notifyDataSetChanged();
            }
        });
        noticeListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final void initMessageList() {
        messageList = (ListView) findViewById(R.id.list_msg);
        noticeAdapter = new NoticeAdapter(this);
        messageList.setAdapter(noticeAdapter);
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Notices without a URL do nothing when tapped.
                String url = notices.get(position).getUrl();
                if (!TextUtils.isEmpty(url)) {
                    Uri data = Uri.parse(url);
                    // In-app deep links: ntlviis://<target>/<id>
                    if ("ntlviis".equals(data.getScheme())) {
                        // The host is lower-cased before matching, so a host such as "BookDetail"
                        // still matches. The first path segment is the id handed to the target
                        // screen.
                        String host = data.getHost().toLowerCase();
                        String value = data.getPathSegments().get(0);
                        // A host that matches none of the three names opens nothing.
                        if ("bookdetail".equals(host)) {
                            Intent intent = new Intent();
                            intent.putExtra("bookId", value);
                            intent.setClass(NoticeMessageActivity.this, SearchBookContentPage.class);
                            startActivity(intent);
                        } else if ("news".equals(host)) {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("NEWS_ID", value);
                            bundle.putBoolean("isSpecifyBack", true);
                            intent.putExtras(bundle);
                            intent.setClass(NoticeMessageActivity.this, NewsListItemPage.class);
                            startActivity(intent);
                        } else if ("viresouces".equals(host)) {
                            Intent intent = new Intent();
                            intent.putExtra("resourceId", value);
                            intent.setClass(NoticeMessageActivity.this, OnlineResourceContentPage.class);
                            startActivity(intent);
                        }
                    } else {
                        // Any other scheme goes to the system as a view intent, for whichever app
                        // handles it.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(data);
                        startActivity(intent);
                    }
                }
            }
        });
        loadNotices();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initMessageList looks up the list view.
        setContentView(R.layout.activity_notice_message);
        initViews();
        setToolbarTitle("個人推播訊息匣");
        initMessageList();
    }
}
