/*
 * Builds the personal-area menu of a library app and sends each tapped entry to its own screen. On
 * each resume it refreshes the login state, rebuilds the entries with postal, topic and bookshelf
 * counts taken from the patron record, and re-attaches the list adapter. A click is matched by the
 * entry's title, not its position, and then opens the target activity; four entries first re-check
 * the login. The `extras` bundle from the launching intent is written to while the menu is built
 * and on clicks, and it is reused as the extras of outgoing intents.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import annotation.db.EbookDao;

import app.download.BookRecord;
import app.download.Session;

import app.library.AudioDownloadChecker;
import app.library.BookStore;
import app.library.HistoryDao;
import app.library.ItemListAdapter;
import app.library.ResourceListenDao;

import app.task.MailStatusTask;
import app.task.TaskCallback;

import data.EntryItem;
import data.Item;

import ebook.LendListActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Personal extends BaseDrawerActivity {

    /**
     * Callback for screens that want one category of package list; `loadPackageCounts` pushes data
     * to instances registered in `LibraryNavigator` under "sent", "processing" or "failed".
     */
    public interface PackageListReceiver {
        void setPackages(List<Map<String, Object>> packages);
    }

    public Button firstButton, secondButton;
    public Context context;
    public ResourceListenDao dataHelper;
    public BookStore prefsHelper;
    public AudioDownloadChecker cloudHelper;
    public HistoryDao noticeHelper;
    public ListView listView;
    public ItemListAdapter itemListAdapter;
    /**
     * Backing list shared with the adapter; `buildMenuItems` clears and refills it in place, and
     * the click handler indexes into it by position.
     */
    public ArrayList<Item> menuItems = new ArrayList<Item>();
    /**
     * Bundle from the launching intent, reused as the outgoing extras; keys added on earlier
     * clicks stay in it and ride along on later intents.
     */
    public Bundle extras;

    // 郵包統計資料
    public List<Map<String, Object>> sentPackages = null;
    /**
     * These lists stay null until a `MailStatusTask` started by `loadPackageCounts` completes, so
     * the postal entry can forward nulls.
     */
    public List<Map<String, Object>> processingPackages = null;
    public List<Map<String, Object>> failedPackages = null;

    // ==================== 取得登入狀態 ====================
    private void updateLoginStatus() {
        Session s = Session.getInstance();
        this.currentUser = s;
        // Logged in only when a session exists and it carries a user id; a session without an id
        // counts as logged out.
        this.loggedIn = (s != null && s.getUserId() != null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extra = getIntent().getExtras();

        context = this.getApplicationContext();
        dataHelper = new ResourceListenDao();
        prefsHelper = new BookStore();
        cloudHelper = new AudioDownloadChecker();
        noticeHelper = new HistoryDao();

        this.extras = extra;

        this.setContentView(R.layout.login_listitem);

        // Runs after `setContentView` so views from the `login_listitem` layout can be found.
        initViews();

        setToolbarTitle(getString(R.string.btn_personal2));

        NtlApplication app = (NtlApplication) getApplication();
        app.resetQueue(getString(R.string.btn_personal2));

        // A refresh rebuilds the entries and creates a new adapter; it does not re-read the login
        // state first.
        setRefreshCallback(new RefreshCallback() {
            @Override
            public void onRefresh() {
                buildMenuItems();
                setupListView();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The login state must be updated before `buildMenuItems`, which reads `loggedIn` and
        // `currentUser` to choose counts and the "currentLoginorNot" flag.
        updateLoginStatus();
        runSyncTask();
        buildMenuItems();
        setupListView();
    }

    // ==================== menuItems 建構 ====================
    public void buildMenuItems() {
        // Clearing first keeps repeated resumes from appending duplicate entries.
        menuItems.clear();

        int postCount = 0;
        int topicCount = 0;
        int bookShelfCount = 0;

        // Counts stay 0 unless the user is logged in and has a patron record, so logged-out users
        // see zero counts.
        if (loggedIn && currentUser != null && currentUser.getPatronRecord() != null) {
            this.extras.putString("currentLoginorNot", "1");
            String patronId = currentUser.getUserId();
            EbookDao libDao = new EbookDao();
            libDao.getReadableBooks(patronId).size();
            libDao.getUndownloadedReadableBooks(patronId).size();
            libDao.getBooksByStatus(patronId, BookRecord.ReadState.RETURNED).size();
            libDao.getBooksByStatus(patronId, BookRecord.ReadState.EXPIRED).size();

            // The postal count sums three patron-record figures; for example, 2 sent, 1 processing
            // and 3 delivered give 6.
            postCount += currentUser.getPatronRecord().getSentCount();
            postCount += currentUser.getPatronRecord().getProcessingCount();
            postCount += currentUser.getPatronRecord().getDeliveredCount();

            // The bookshelf count sums the borrowed, renewed and returned figures, so 4 + 1 + 2
            // shows 7.
            bookShelfCount += currentUser.getPatronRecord().getBorrowedCount();
            bookShelfCount += currentUser.getPatronRecord().getRenewedCount();
            bookShelfCount += currentUser.getPatronRecord().getReturnedCount();
            currentUser.getPatronRecord().getOverdueCount();
            topicCount += currentUser.getPatronRecord().getTopicCount();
        } else {
            this.extras.putString("currentLoginorNot", "0");
        }

        // The click handler matches these exact titles, so renaming an entry here requires the
        // same change in `setupListView`. Entries given a null count carry no number.
        menuItems.add(new EntryItem(getString(R.string.lend_list_readable), null));
        menuItems.add(new EntryItem(getString(R.string.lend_list_unreadable), null));
        menuItems.add(new EntryItem("郵包處理進度", postCount));
        menuItems.add(new EntryItem("我的興趣主題", topicCount));
        menuItems.add(new EntryItem("個人書架", bookShelfCount));
        menuItems.add(new EntryItem("我的雲端資源閱讀", null));

        menuItems.add(new EntryItem("個人推播訊息匣", null));
        menuItems.add(new EntryItem(getString(R.string.btn_book_recommend), null));
        menuItems.add(new EntryItem(getString(R.string.btn_book_recommend_vote), null));
    }

    // ==================== 郵包統計 ====================
    public final void loadPackageCounts() {
        // The task starts only with a network connection and a known user id; otherwise the
        // package lists keep their previous values.
        if (LibraryNavigator.isNetworkAvailable() && currentUser != null && currentUser.getUserId() != null) {

            final MailStatusTask statusTask = new MailStatusTask(Personal.this);

            // `onComplete` first stores all three lists in fields and then notifies the receivers,
            // so the postal click and the receivers see the same lists.
            statusTask.addListener(new TaskCallback() {
                @Override
                public void onComplete() {
                    // 設置統計變數
                    sentPackages = statusTask.getSentMails();
                    processingPackages = statusTask.getProcessingMails();
                    failedPackages = statusTask.getOtherMails();

                    // 通知關心此資料的 listener
                    ArrayList<PackageListReceiver> delegates;

                    delegates = LibraryNavigator.getDelegatesByMailType("sent");
                    for (int index = 0, size = delegates.size(); index < size; index++) {
                        delegates.get(index).setPackages(sentPackages);
                    }

                    delegates = LibraryNavigator.getDelegatesByMailType("processing");
                    for (int index = 0, size = delegates.size(); index < size; index++) {
                        delegates.get(index).setPackages(processingPackages);
                    }

                    delegates = LibraryNavigator.getDelegatesByMailType("failed");
                    for (int index = 0, size = delegates.size(); index < size; index++) {
                        delegates.get(index).setPackages(failedPackages);
                    }
                }
            });

            // Runs on the shared thread pool rather than the default serial executor, so other
            // `AsyncTask`s do not delay it.
            statusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // ==================== ListView ====================
    public void setupListView() {
        // A new adapter is built on every call around the current `menuItems`, replacing whatever
        // the `ListView` showed before.
        itemListAdapter = new ItemListAdapter(this, menuItems);
        listView = (ListView) findViewById(R.id.login_listview);
        listView.setAdapter(itemListAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast assumes every menu entry is an `EntryItem`, which holds because
                // `buildMenuItems` adds only that type.
                EntryItem item = (EntryItem) menuItems.get(position);
                // Titles are tested in order and the first match wins; a title that matches none
                // does nothing.
                if (item.title.equals(getString(R.string.lend_list_readable))) {
                    Intent intent = new Intent();
                    intent.setClass(Personal.this, LendListActivity.class);
                    startActivity(intent);
                }
                else if (item.title.equals(getString(R.string.lend_list_unreadable))) {
                    Intent intent = new Intent();
                    intent.setClass(Personal.this, BorrowHistoryActivity.class);
                    startActivity(intent);
                }
                else if (item.title.equals("郵包處理進度")) {
                    Intent intent = new Intent();
                    intent.setClass(Personal.this, PostPackageTypePage.class);
                    // The three lists are passed as they are now, which may be null if the mail
                    // status task has not completed yet.
                    extras.putSerializable("SENT_PACKAGE", (Serializable) sentPackages);
                    extras.putSerializable("PROCESS_PACKAGE", (Serializable) processingPackages);
                    extras.putSerializable("FAIL_PACKAGE", (Serializable) failedPackages);
                    intent.putExtras(extras);
                    startActivity(intent);
                }
                else if (item.title.equals("我的興趣主題")) {
                    Intent intent = new Intent(Personal.this, InterestingTopicActivity.class);
                    startActivity(intent);
                }
                else if (item.title.equals("個人書架")) {
                    // Without a patron record this entry silently does nothing.
                    if (currentUser != null && currentUser.getPatronRecord() != null) {
                        Intent intent = new Intent();
                        extras.putSerializable("mapObject", (ArrayList) currentUser.getPatronRecord().getBookList());
                        // The tapped entry's title is passed on so the list page can show it as
                        // its heading.
                        extras.putString("subtituteTitle", item.title);
                        intent.putExtras(extras);
                        intent.setClass(Personal.this, SearchBookListItemPage.class);
                        startActivity(intent);
                    }
                }
                else if (item.title.equals("我的雲端資源閱讀")) {
                    // 重新取得登入狀態
                    updateLoginStatus();
                    if (!loggedIn) {
                        Toast.makeText(Personal.this, "登入後才可使用此功能", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(Personal.this, CloudResolverActivity.class);
                        startActivity(intent);
                    }
                }
                else if (item.title.equals("個人推播訊息匣")) {
                    // Same login check as the cloud-reading entry: a logged-out user gets a short
                    // toast and stays on this screen.
                    updateLoginStatus();
                    if (!loggedIn) {
                        Toast.makeText(Personal.this, "登入後才可使用此功能", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(Personal.this, NoticeMessageActivity.class);
                        startActivity(intent);
                    }
                }
                else if (item.title.equals(getString(R.string.btn_book_recommend))) {
                    // The recommendation screen is also gated on a fresh login check.
                    updateLoginStatus();
                    if (!loggedIn) {
                        Toast.makeText(Personal.this, "登入後才可使用此功能", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(Personal.this, BookRecommendActivity.class);
                        startActivity(intent);
                    }
                }
                else if (item.title.equals(getString(R.string.btn_book_recommend_vote))) {
                    // Voting is gated on a fresh login check in the same way.
                    updateLoginStatus();
                    if (!loggedIn) {
                        Toast.makeText(Personal.this, "登入後才可使用此功能", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(Personal.this, BookRecommendVoteActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
    }
}
