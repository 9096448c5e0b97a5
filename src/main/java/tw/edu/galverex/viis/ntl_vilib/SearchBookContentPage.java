/*
 * Shows one catalogue record's detail page and turns its holdings into a clickable list of
 * actions: borrow, download, listen, read, on-site only, or open a link. onCreate binds the views
 * and starts loadBookDetail. That task's callback stores the fetched book and calls showBookInfo,
 * which builds mediaTypeItems, binds the bookshelf, share and QR buttons and appends info rows.
 * Each list entry carries a pageCount state code set by buildMediaTypeList or addMediaItem, and
 * onMediaTypeSelected dispatches on that code to background tasks. Download callbacks and a
 * shared-preference listener call refreshMediaTypeList, so entries can move from a download state
 * to a listen or read state.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.task.AddToBookshelfTask;
import app.task.BookLoadTask;
import app.task.BookshelfSyncTask;
import app.task.EbookDownloadTask;
import app.task.LoanBookTask;
import app.task.RemoveFromBookshelfTask;
import app.task.TaskCallback;

import app.download.Book;
import app.download.BookMeta;
import app.download.BookRecord;
import app.download.CollectionLibrary;
import app.download.Session;

import app.bookmenu.BookMenuPopup;

import annotation.db.EbookDao;

import app.library.AudioDownloadChecker;
import app.library.BookStore;
import app.library.MediaTypeAdapter;
import app.library.ResourceDownloader;
import app.library.ResourceListenDao;

import media.Mp4Storage;

import com.ralrelix.domain.AppStorage;

import data.MediaTypesConfig;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Uses the inherited loggedIn, drawerLayout, specifyBack, isSecondaryPage, closeDrawer, openDrawer
 * and showLogin members of BaseDrawerActivity for login state, the side drawer and the login
 * prompt.
 */
public class SearchBookContentPage extends BaseDrawerActivity {
    public TextView titleView;
    public TextView summaryView;
    public ListView mediaTypeList;
    public MediaTypeAdapter mediaTypeAdapter;
    public Context context;

    /**
     * Stays null until the loadBookDetail callback fills it. Every method that reads it runs only
     * from that callback, from views bound by it, or after a null check, as in the preference
     * listener.
     */
    public Book book;
    /**
     * Taken from the "bookId" intent extra. It is the key used for the detail URL, the local
     * e-book record lookups, the loan request and the shelf-status cache.
     */
    public String bookId;
    /**
     * Set from the "isFromRoot" extra. When true, the back key and the toolbar home button open
     * SearchBook instead of leaving this page normally.
     */
    public boolean fromRoot;
    /**
     * The same list instance is cleared and refilled by buildMediaTypeList and handed to the
     * adapter. onMediaTypeSelected indexes it by the clicked row position, so its order must stay
     * the order the adapter shows.
     */
    public List<BookMeta> mediaTypeItems = new ArrayList<>();
    public String pageTitle;
    public LinearLayout detailContainer;
    public ImageView collectionIcon;
    public ImageView shareButton;
    public ImageView qrCodeButton;
    public BookStore ebrailleStore;
    public AudioDownloadChecker mp3Store;
    public ResourceListenDao resourceListenDao;
    public Mp4Storage mp4Store;
    public Session account;
    public View mediaTypeDivider;
    public TextView emptyMediaTypeText;
    public String extraInfo;

    /**
     * These constants are compared with equalsIgnoreCase against entry titles, so "ebook", "EBOOK"
     * and "EBook" all select the same branch.
     */
    public static final String EBOOK_TYPE = "EBook";
    public static final String EBRAILLE_BOOK_TYPE = "EBrailleBook";
    public static final String MP3_TYPE = "MP3";
    public static final String DAISY_TYPE = "DAISY";

    /**
     * Only keys containing ';' are considered, and the text before the first ';' is compared with
     * the loaded book's id. For example, a key "A100;mp3" rebuilds the list when the book id is
     * "A100" and is ignored for "A200". Nothing happens until both the adapter and the book exist,
     * so events that arrive before the detail load are dropped.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                      String key) {
                    if (mediaTypeAdapter != null && book != null) {
                        if (!TextUtils.isEmpty(key) && key.contains(";")) {
                            String[] parts = key.split(";");
                            if (!TextUtils.isEmpty(book.getBookId())
                                    && book.getBookId().equals(parts[0])) {
                                refreshMediaTypeList();
                            }
                        }
                    }
                }
            };

    // ------------------------------------------------------------------
    //  Minor helpers
    // ------------------------------------------------------------------

    public final boolean isDownloadedLocally(String bookId, String mediaType, String fileType) {
        // Matches the readable media label (the Chinese type names), not the English type
        // constants. An entry counts as downloaded only when its store holds the file and the
        // application reports no active download for the same book, channel tag and file type.
        // DAISY shares the MP3 store but uses its own "DAISY" tag, and any other label returns
        // false.
        if (mediaType.contains("電子點字書")) {
            boolean notDownloading = NtlApplication.getInstance().isNotDownloading(bookId, "edot", fileType);
            return ebrailleStore.hasBook(bookId, fileType) && notDownloading;
        }
        if (mediaType.contains("有聲書(MP3)")) {
            boolean notDownloading = NtlApplication.getInstance().isNotDownloading(bookId, "mp3", fileType);
            return mp3Store.isDownloaded(bookId, fileType) && notDownloading;
        }
        if (mediaType.contains("DAISY")) {
            boolean notDownloading = NtlApplication.getInstance().isNotDownloading(bookId, "DAISY", fileType);
            return mp3Store.isDownloaded(bookId, fileType) && notDownloading;
        }
        return false;
    }

    /**
     * Uses the same labels, stores and tags as isDownloadedLocally, but is true only while the
     * file is absent from its store and the application still lists it as pending. One method
     * needs the file present and the other needs it absent, so for the same store answer both
     * cannot hold.
     */
    public final boolean isDownloadInProgress(String bookId, String mediaType, String fileType) {
        if (mediaType.contains("電子點字書")) {
            boolean pending = NtlApplication.getInstance().isDownloadPending(bookId, "edot", fileType);
            return !ebrailleStore.hasBook(bookId, fileType) && pending;
        }
        if (mediaType.contains("有聲書(MP3)")) {
            boolean pending = NtlApplication.getInstance().isDownloadPending(bookId, "mp3", fileType);
            return !mp3Store.isDownloaded(bookId, fileType) && pending;
        }
        if (mediaType.contains("DAISY")) {
            boolean pending = NtlApplication.getInstance().isDownloadPending(bookId, "DAISY", fileType);
            return !mp3Store.isDownloaded(bookId, fileType) && pending;
        }
        return false;
    }

    /**
     * Matches the English type names case-sensitively, in the order EBrailleBook, MP3, DAISY, MP4,
     * and asks that type's store whether the book and file type are saved. It ignores pending
     * downloads. buildMediaTypeList uses it to choose a listen entry (pageCount 3) or a download
     * entry (pageCount 2). A title in another case, such as "mp3", returns false.
     */
    public final boolean isMediaDownloaded(String bookId, String mediaType, String fileType) {
        if (mediaType.contains("EBrailleBook")) {
            return ebrailleStore.hasBook(bookId, fileType);
        }
        if (mediaType.contains("MP3")) {
            return mp3Store.isDownloaded(bookId, fileType);
        }
        if (mediaType.contains("DAISY")) {
            return mp3Store.isDownloaded(bookId, fileType);
        }
        if (mediaType.contains("MP4")) {
            return mp4Store.hasBook(bookId, fileType);
        }
        return false;
    }

    public final String normalizeLibraryName(String raw) {
        // Maps either of the two tested library-name spellings to the "本館" marker, which
        // compareMediaTypes uses to rank that collection first. A label containing either spelling
        // becomes exactly "本館", and any other label comes back unchanged.
        if (raw.contains("臺灣圖書館") || raw.contains("台灣圖書館")) {
            return "本館";
        }
        return raw;
    }

    public final void updateCollectionIcon(boolean inCollection) {
        // The drawable and tint change at once, but the accessibility description is posted 1000
        // ms later through a new Handler. So the description setupCollectionButton sets right
        // after this call is replaced a second later by the question-form text.
        if (inCollection) {
            collectionIcon.setImageDrawable(
                    ContextCompat.getDrawable(AppStorage.context, R.drawable.collection_on));
            collectionIcon.setColorFilter(ContextCompat.getColor(this, R.color.a11_C43F12));
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    collectionIcon.setContentDescription("是否從我的書架中移除");
                }
            }, 1000);
        } else {
            collectionIcon.setImageDrawable(
                    ContextCompat.getDrawable(AppStorage.context, R.drawable.collection_off));
            collectionIcon.setColorFilter(ContextCompat.getColor(this, R.color.a11_6E6E6E));
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    collectionIcon.setContentDescription("是否加入我的書架");
                }
            }, 1000);
        }
    }

    // ------------------------------------------------------------------
    //  Activity lifecycle
    // ------------------------------------------------------------------

    @Override
    public void finish() {
        // Pairs with registerDownloadListener in onCreate. The listener is removed when the
        // page finishes, and again in onDestroy.
        super.finish();
        NtlApplication.getInstance().unregisterDownloadListener(preferenceListener);
    }

    @Override
    public void onDestroy() {
        // Unregistering here as well covers a destruction that does not go through finish, such as
        // a configuration change.
        NtlApplication.getInstance().unregisterDownloadListener(preferenceListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // An open end-side drawer is closed first.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
            // An open drawer is closed without leaving the page.
            closeDrawer();
        } else if (fromRoot) {
            // SearchBook is started without finishing this page, so this page stays on the back
            // stack beneath it.
            Intent intent = new Intent();
            intent.setClass(SearchBookContentPage.this, SearchBook.class);
            startActivity(intent);
        } else if (isSecondaryPage() && !specifyBack) {
            // In this case the back key asks for confirmation instead of leaving. Confirming
            // restarts the application through NtlApplication, and the null negative listener only
            // closes the dialog.
            new AlertDialog.Builder(this)
                    .setTitle("是否關閉視障隨身聽APP？")
                    .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            NtlApplication.getInstance().restartApp(SearchBookContentPage.this);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runSyncTask();

        pageTitle = "書籍詳目";
        context = this;
        // If the extra is absent this stays null and is still appended as-is to the detail URL in
        // loadBookDetail.
        bookId = getIntent().getStringExtra("bookId");
        fromRoot = getIntent().getBooleanExtra("isFromRoot", false);
        account = Session.getInstance();
        ebrailleStore = new BookStore();
        mp3Store = new AudioDownloadChecker();
        mp4Store = new Mp4Storage();

        ((NtlApplication) getApplication()).resetQueue(pageTitle);

        setContentView(R.layout.search_book_content_page_layout);
        initViews();
        setToolbarTitle(pageTitle);

        // The views and the adapter must be assigned before loadBookDetail, because its callback
        // reaches showBookInfo, which uses all of them.
        detailContainer = (LinearLayout) findViewById(R.id.book_detail_container);
        titleView = (TextView) findViewById(R.id.txt_book_title);
        summaryView = (TextView) findViewById(R.id.txt_book_summary);
        emptyMediaTypeText = (TextView) findViewById(R.id.txt_empty_media_type);
        mediaTypeList = (ListView) findViewById(R.id.list_media_type);
        collectionIcon = (ImageView) findViewById(R.id.image_collection);
        shareButton = (ImageView) findViewById(R.id.image_share);
        qrCodeButton = (ImageView) findViewById(R.id.image_qrcode);
        mediaTypeDivider = findViewById(R.id.media_type_divider);
        mediaTypeAdapter = new MediaTypeAdapter(context);

        loadBookDetail();
        // Registered after the load starts. Until the book arrives, the listener's own null checks
        // turn every event into a no-op.
        NtlApplication.instance.registerDownloadListener(preferenceListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The method returns false even for the items it handles, so under the framework's rules
        // the event may also go on to other handlers.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (fromRoot) {
                    Intent intent = new Intent();
                    intent.setClass(SearchBookContentPage.this, SearchBook.class);
                    startActivity(intent);
                } else {
                    finish();
                }
                break;
            case R.id.home_icon:
                openDrawer();
                break;
        }
        return false;
    }

    // ------------------------------------------------------------------
    //  Media type selection (click handler)
    // ------------------------------------------------------------------

    public final void onMediaTypeSelected(final int position) {
        // position is the clicked row and indexes mediaTypeItems directly. This is only correct
        // because the adapter was given that same list.
        String scannedBookId = book.getBookId();
        String fileType = mediaTypeItems.get(position).getFileType();
        BookMeta selected = mediaTypeItems.get(position);
        String bookKey = selected.getIsbn();
        // Lower-casing does not change which branch runs, since every comparison uses
        // equalsIgnoreCase. The lower-case value is what formatApiName and EbookDownloadTask
        // receive.
        final String mediaType = selected.getTitle().toLowerCase();
        String mediaTypeLabel = selected.getDescription();
        final List<CollectionLibrary> collectionRecord = book.getCollections();

        String collectionTitle = "";
        // Keeps the last collection whose name occurs inside the entry label, so if two names both
        // match, the later one in the list wins. When none match, the title stays empty.
        for (int i = 0; i < collectionRecord.size(); i++) {
            if (mediaTypeLabel.contains(collectionRecord.get(i).getName())) {
                collectionTitle = collectionRecord.get(i).getName();
            }
        }
        final String finalCollectionTitle = collectionTitle;

        // pageCount is a state code set while the list is built: 1 borrow, 2 download, 3 chapter
        // list, 5 read, 6 on-site only, 7 external link. The value 4, set while an e-book is
        // downloading, matches no branch, so tapping such an entry does nothing.
        if (selected.getPageCount() == 1) {
            // ---- Borrowing ----
            if (!loggedIn) {
                showLoginRequired();
            } else {
                // Final copies let the dialog's click listener capture the values.
                final String bookKeyCopy = bookKey;
                final String mediaTypeCopy = mediaType;
                final String fileTypeCopy = fileType;
                final String bookTitle = book.getTitle();

                // E-books are loaned straight away. Any other borrowable type is a physical item,
                // so the user first confirms a postal request. Both paths end in downloadEbook,
                // which runs the loan task.
                if (mediaType.equalsIgnoreCase(EBOOK_TYPE)) {
                    downloadEbook(bookKey, mediaType, fileType, bookTitle);
                } else {
                    androidx.appcompat.app.AlertDialog.Builder builder =
                            new androidx.appcompat.app.AlertDialog.Builder(context);
                    builder.setMessage("此為實體資源借閱，您確定要申請郵包寄送嗎？");
                    builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            downloadEbook(bookKeyCopy, mediaTypeCopy, fileTypeCopy, bookTitle);
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.show();
                }
            }

        } else if (selected.getPageCount() == 2) {
            // ---- Download ----

            if (mediaType.equalsIgnoreCase(EBOOK_TYPE)) {
                // A download starts here only for an existing readable record still marked
                // UN_DOWNLOAD. Without such a record the tap does nothing. The task is given an
                // empty file type.
                BookRecord record = new EbookDao().findBook(
                        account.getUserId(), scannedBookId);

                if (record != null
                        && record.getReadState() == BookRecord.ReadState.READABLE
                        && record.getDownloadStatus() == BookRecord.DownloadStatus.UN_DOWNLOAD) {

                    Toast.makeText(context, "檔案下載中 請稍候", Toast.LENGTH_LONG).show();
                    final EbookDownloadTask downloadTask =
                            new EbookDownloadTask(context, scannedBookId, "",
                                    LibraryNavigator.formatApiName(mediaType));
                    final String bookKeyCopy = scannedBookId;
                    final String fileTypeCopy = fileType;
                    // Every download callback here follows one pattern. A config whose hasCoReader
                    // is the string "false" opens the co-reader registration dialog instead of
                    // downloading. Otherwise a downloadable result is queued and the list rebuilt.
                    // Otherwise the task message, or a generic text when it is null, is shown as a
                    // toast.
                    downloadTask.setCallback(new TaskCallback() {
                        public void onComplete() {
                            MediaTypesConfig config = downloadTask.getMediaConfig();
                            if (config != null && "false".equals(config.getHasCoReader())) {
                                showRegisterCoreaderDialog(config, account.getNickname(), account.getUserName());
                            } else if (downloadTask.isDownloadable()) {
                                downloadTask.enqueueDownloads();
                                refreshMediaTypeList();
                            } else {
                                String msg = downloadTask.getMessage();
                                if (msg == null) msg = "發生問題";
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead
                    // of waiting in the default serial queue. The action is logged right after the
                    // task is started, before any result is known.
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    ((NtlApplication) getApplication())
                            .logActionWithValue("電子書", "下載", scannedBookId, 0L);
                }

            } else if (mediaType.equalsIgnoreCase(EBRAILLE_BOOK_TYPE)) {
                if (!loggedIn) {
                    showLoginRequired();
                } else {
                    // A book already in the braille store is fetched again only if the application
                    // still lists a download pending for it. With the file stored and nothing
                    // pending, the user is only told it was already downloaded.
                    boolean hasPendingDl =
                            NtlApplication.getInstance().isDownloadPending(book.getBookId(), "edot", selected.getFileType());
                    if (ebrailleStore.hasBook(scannedBookId, fileType) && !hasPendingDl) {
                        Toast.makeText(context, "電子點字書已下載過", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, "開始下載電子點字書", Toast.LENGTH_LONG).show();
                        String bookTitle = null;
                        if (book != null && book.getTitle() != null) {
                            bookTitle = book.getTitle();
                        }
                        ((NtlApplication) getApplication())
                                .logActionWithValue("電子點字書", "下載", scannedBookId, 0L);
                        // The shelf mark is set on the same book object that the callback later
                        // passes to the braille store, so the saved entry carries the current user
                        // id.
                        book.setShelfMark(account.getUserId());
                        final EbookDownloadTask downloadTask =
                                new EbookDownloadTask(context, scannedBookId, fileType,
                                        LibraryNavigator.formatApiName(mediaType));
                        final String bookKeyCopy = scannedBookId;
                        final String fileTypeCopy = fileType;
                        final String titleCopy = bookTitle;
                        final String colTitle = finalCollectionTitle;
                        downloadTask.setCallback(new TaskCallback() {
                            public void onComplete() {
                                MediaTypesConfig config = downloadTask.getMediaConfig();
                                if (config != null && "false".equals(config.getHasCoReader())) {
                                    showRegisterCoreaderDialog(config, account.getNickname(), account.getUserName());
                                } else if (downloadTask.isDownloadable()) {
                                    List<Map<String, Object>> items = downloadTask.getItems();
                                    // The downloader gets AppStorage.context rather than this
                                    // page, plus the "edot" tag that isDownloadPending and
                                    // isDownloadedLocally also use for braille books. The store
                                    // record is written and the list rebuilt only after the files
                                    // are queued.
                                    ResourceDownloader downloader = new ResourceDownloader(
                                            AppStorage.context, titleCopy, bookKeyCopy,
                                            items, "edot", downloadTask.getTitle(), fileTypeCopy);
                                    downloader.enqueueFiles();
                                    ebrailleStore.insertBook(book, fileTypeCopy, colTitle);
                                    refreshMediaTypeList();
                                } else {
                                    String msg = downloadTask.getMessage();
                                    if (msg == null) msg = "發生問題";
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }
                }

            } else if (mediaType.equalsIgnoreCase(MP3_TYPE)) {
                if (!loggedIn) {
                    showLoginRequired();
                } else {
                    boolean hasPendingDl =
                            NtlApplication.getInstance().isDownloadPending(book.getBookId(), "mp3", selected.getFileType());
                    // Mirrors the braille branch with the MP3 store and the "mp3" tag. Here
                    // saveRecord receives null as its last argument, where the DAISY branch passes
                    // "DAISY".
                    if (mp3Store.isDownloaded(scannedBookId, fileType) && !hasPendingDl) {
                        Toast.makeText(context, "有聲書(MP3)已下載過", Toast.LENGTH_SHORT).show();
                    } else {
                        String bookTitle = null;
                        if (book != null && book.getTitle() != null) {
                            bookTitle = book.getTitle();
                        }
                        ((NtlApplication) getApplication())
                                .logActionWithValue("有聲書", "下載", scannedBookId, 0L);
                        book.setShelfMark(account.getUserId());
                        Toast.makeText(context, "開始下載有聲書(MP3)", Toast.LENGTH_SHORT).show();
                        final EbookDownloadTask downloadTask =
                                new EbookDownloadTask(context, scannedBookId, fileType,
                                        LibraryNavigator.formatApiName(mediaType));
                        final String bookKeyCopy = scannedBookId;
                        final String fileTypeCopy = fileType;
                        final String titleCopy = bookTitle;
                        final String colTitle = finalCollectionTitle;
                        downloadTask.setCallback(new TaskCallback() {
                            public void onComplete() {
                                MediaTypesConfig config = downloadTask.getMediaConfig();
                                if (config != null && "false".equals(config.getHasCoReader())) {
                                    showRegisterCoreaderDialog(config, account.getNickname(), account.getUserName());
                                } else if (downloadTask.isDownloadable()) {
                                    List<Map<String, Object>> items = downloadTask.getItems();
                                    ResourceDownloader downloader = new ResourceDownloader(
                                            AppStorage.context, titleCopy, bookKeyCopy,
                                            items, "mp3", downloadTask.getTitle(), fileTypeCopy);
                                    downloader.enqueueFiles();
                                    mp3Store.saveRecord(book, fileTypeCopy, colTitle, null);
                                    refreshMediaTypeList();
                                } else {
                                    String msg = downloadTask.getMessage();
                                    if (msg == null) msg = "發生問題";
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }
                }

            } else if (mediaType.equalsIgnoreCase(DAISY_TYPE)) {
                if (!loggedIn) {
                    showLoginRequired();
                } else {
                    boolean hasPendingDl =
                            NtlApplication.getInstance().isDownloadPending(book.getBookId(), "DAISY", selected.getFileType());
                    // DAISY books are checked in the MP3 store but tracked under their own "DAISY"
                    // pending tag. They are queued with enqueueDaisy instead of enqueueFiles.
                    if (mp3Store.isDownloaded(scannedBookId, fileType) && !hasPendingDl) {
                        Toast.makeText(context, "有聲書(DAISY)已下載過", Toast.LENGTH_SHORT).show();
                    } else {
                        String bookTitle = null;
                        if (book != null && book.getTitle() != null) {
                            bookTitle = book.getTitle();
                        }
                        ((NtlApplication) getApplication())
                                .logActionWithValue("有聲書", "下載", scannedBookId, 0L);
                        book.setShelfMark(account.getUserId());
                        Toast.makeText(context, "開始下載有聲書(DAISY)", Toast.LENGTH_SHORT).show();
                        final EbookDownloadTask downloadTask =
                                new EbookDownloadTask(context, scannedBookId, fileType,
                                        LibraryNavigator.formatApiName(mediaType));
                        final String bookKeyCopy = scannedBookId;
                        final String fileTypeCopy = fileType;
                        final String titleCopy = bookTitle;
                        final String colTitle = finalCollectionTitle;
                        downloadTask.setCallback(new TaskCallback() {
                            public void onComplete() {
                                MediaTypesConfig config = downloadTask.getMediaConfig();
                                if (config != null && "false".equals(config.getHasCoReader())) {
                                    showRegisterCoreaderDialog(config, account.getNickname(), account.getUserName());
                                } else if (downloadTask.isDownloadable()) {
                                    List<Map<String, Object>> items = downloadTask.getItems();
                                    ResourceDownloader downloader = new ResourceDownloader(
                                            AppStorage.context, titleCopy, bookKeyCopy,
                                            items, "DAISY", downloadTask.getTitle(), fileTypeCopy);
                                    downloader.enqueueDaisy();
                                    mp3Store.saveRecord(book, fileTypeCopy, colTitle, "DAISY");
                                    refreshMediaTypeList();
                                } else {
                                    String msg = downloadTask.getMessage();
                                    if (msg == null) msg = "發生問題";
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }
                }

            } else if (mediaType.equalsIgnoreCase("MP4")) {
                if (!loggedIn) {
                    showLoginRequired();
                } else {
                    boolean hasPendingDl =
                            NtlApplication.getInstance().isDownloadPending(book.getBookId(), "MP4", selected.getFileType());
                    // MP4 uses its own store, the "MP4" tag, and passes the literal "MP4" to
                    // EbookDownloadTask instead of a formatApiName result.
                    if (mp4Store.hasBook(scannedBookId, fileType) && !hasPendingDl) {
                        Toast.makeText(context, "有聲書(MP4)已下載過", Toast.LENGTH_SHORT).show();
                    } else {
                        String bookTitle = null;
                        if (book != null && book.getTitle() != null) {
                            bookTitle = book.getTitle();
                        }
                        ((NtlApplication) getApplication())
                                .logActionWithValue("有聲書", "下載", scannedBookId, 0L);
                        book.setShelfMark(account.getUserId());
                        Toast.makeText(context, "開始下載有聲書(MP4)", Toast.LENGTH_SHORT).show();
                        final EbookDownloadTask downloadTask =
                                new EbookDownloadTask(context, scannedBookId, fileType, "MP4");
                        final String bookKeyCopy = scannedBookId;
                        final String fileTypeCopy = fileType;
                        final String titleCopy = bookTitle;
                        final String colTitle = finalCollectionTitle;
                        downloadTask.setCallback(new TaskCallback() {
                            public void onComplete() {
                                MediaTypesConfig config = downloadTask.getMediaConfig();
                                if (config != null && "false".equals(config.getHasCoReader())) {
                                    showRegisterCoreaderDialog(config, account.getNickname(), account.getUserName());
                                } else if (downloadTask.isDownloadable()) {
                                    List<Map<String, Object>> items = downloadTask.getItems();
                                    ResourceDownloader downloader = new ResourceDownloader(
                                            AppStorage.context, titleCopy, bookKeyCopy,
                                            items, "MP4", downloadTask.getTitle(), fileTypeCopy);
                                    downloader.enqueueFiles();
                                    mp4Store.saveRecord(book, fileTypeCopy, colTitle, "MP4");
                                    refreshMediaTypeList();
                                } else {
                                    String msg = downloadTask.getMessage();
                                    if (msg == null) msg = "發生問題";
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }
                }
            }

        } else if (selected.getPageCount() == 3) {
            // ---- Chapter list navigation ----

            if (mediaType.equalsIgnoreCase(EBRAILLE_BOOK_TYPE)) {
                // Each type opens the chapter list with its own channel tag, and the entry's file
                // type goes into openChapterList's bookKey parameter. Login is checked here and
                // again inside openChapterList.
                if (loggedIn) {
                    openChapterList("edot", fileType, finalCollectionTitle);
                } else {
                    showLoginRequired();
                }
            } else if (mediaType.equalsIgnoreCase(MP3_TYPE)) {
                if (loggedIn) {
                    openChapterList("mp3", fileType, finalCollectionTitle);
                } else {
                    showLoginRequired();
                }
            } else if (mediaType.equalsIgnoreCase(DAISY_TYPE)) {
                if (loggedIn) {
                    openChapterList("DAISY", fileType, finalCollectionTitle);
                } else {
                    showLoginRequired();
                }
            } else if (mediaType.equalsIgnoreCase("MP4")) {
                if (loggedIn) {
                    openChapterList("MP4", fileType, finalCollectionTitle);
                } else {
                    showLoginRequired();
                }
            }

        } else if (selected.getPageCount() == 5) {
            // ---- E-book reading ----
            BookRecord record = new EbookDao().findBook(account.getUserId(), scannedBookId);
            // The popup opens only for a readable record whose download is COMPLETED, the same
            // condition that gave this entry pageCount 5 in addMediaItem. If the record changed
            // after the list was built, the tap does nothing.
            if (record != null
                    && record.getReadState() == BookRecord.ReadState.READABLE
                    && record.getDownloadStatus() == BookRecord.DownloadStatus.COMPLETED) {
                showDownloadedPopup(record);
            }

        } else if (selected.getPageCount() == 6) {
            // ---- On-site only ----
            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(context);
            builder.setMessage("此館藏僅供內閱，如需使用請至館內閱覽");
            builder.setPositiveButton("確認", null);
            builder.show();

        } else if (selected.getPageCount() == 7) {
            // ---- External link ----
            final ProgressDialog progressDialog = ProgressDialog.show(this, "", "請等待", true);
            final EbookDownloadTask downloadTask =
                    new EbookDownloadTask(context, scannedBookId, fileType, mediaType);
            downloadTask.setCallback(new TaskCallback() {
                public void onComplete() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String acsUrl = downloadTask.getFileUrl();
                    // A non-empty URL is handed to whatever app handles ACTION_VIEW. An empty or
                    // null URL shows the task message instead.
                    if (!TextUtils.isEmpty(acsUrl)) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(acsUrl));
                        startActivity(browserIntent);
                    } else {
                        String msg = downloadTask.getMessage();
                        if (msg == null) msg = "發生問題";
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    // ------------------------------------------------------------------
    //  Core display logic – builds and updates the media type list
    // ------------------------------------------------------------------

    public final void downloadEbook(String bookKey, final String mediaType,
                                    final String fileType, final String title) {
        // Callback uses getBookName() for dialog, getDueDate() for error detection
        LoanBookTask task = new LoanBookTask(context, bookId, bookKey, fileType);
        // The loan uses the page's bookId together with the entry key and file type. The title
        // argument is later stored through setCoverUrl, and every step after the loan runs in this
        // callback.
        task.setCallback(new TaskCallback() {
            public void onComplete() {
                if (!TextUtils.isEmpty(task.getBookName())) {
                    androidx.appcompat.app.AlertDialog.Builder builder =
                            new androidx.appcompat.app.AlertDialog.Builder(context);
                    builder.setMessage(task.getBookName());
                    builder.setPositiveButton("好", null);
                    builder.show();
                }

                // This check runs after the book-name dialog, so a server message still appears
                // before an expired session clears the account and stops the flow.
                if ("login".equals(task.getDueDate())) {
                    Toast.makeText(context, "請重新登入", Toast.LENGTH_LONG).show();
                    account.clear();
                    return;
                }

                // Only a continued e-book loan creates or updates a local record and starts a file
                // download. Physical loans end after the dialog.
                if (task.isContinued() && mediaType.equalsIgnoreCase(EBOOK_TYPE)) {
                    new BookshelfSyncTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

                    // The record, whether found or new, is marked DOWNLOADING and READABLE before
                    // the file task starts. A list rebuilt in the meantime therefore labels the
                    // entry as downloading, with pageCount 4.
                    EbookDao dao = new EbookDao();
                    BookRecord existing = dao.findBook(account.getUserId(), bookId);
                    boolean alreadyExists = existing != null;
                    if (!alreadyExists) {
                        existing = new BookRecord(bookId);
                    }
                    existing.setCoverUrl(title);
                    existing.setDownloadStatus(BookRecord.DownloadStatus.DOWNLOADING);
                    existing.setReadState(BookRecord.ReadState.READABLE);

                    BookRecord fetched = task.getBook();
                    // Size, description and star flag are copied from the loan result only when
                    // the task returned a book.
                    if (fetched != null) {
                        existing.setFileSize(fetched.getFileSize());
                        existing.setDescription(fetched.getDescription());
                        existing.setStarred(fetched.getStarred());
                    }

                    if (!alreadyExists) {
                        dao.insertBook(account.getUserId(), existing);
                    } else {
                        dao.updateBook(account.getUserId(), existing);
                        // For an existing record, the status column is also written with
                        // READABLE's numeric value after updateBook.
                        dao.updateField(Session.getInstance().getUserId(),
                                existing.getBookId(), "status",
                                String.valueOf(BookRecord.ReadState.READABLE.value));
                    }

                    Toast.makeText(context, "檔案下載中 請稍候", Toast.LENGTH_LONG).show();
                    final EbookDownloadTask downloadTask =
                            new EbookDownloadTask(context, bookId, "",
                                    LibraryNavigator.formatApiName(mediaType));
                    downloadTask.setCallback(new TaskCallback() {
                        public void onComplete() {
                            MediaTypesConfig config = downloadTask.getMediaConfig();
                            if (config != null && "false".equals(config.getHasCoReader())) {
                                showRegisterCoreaderDialog(config, account.getNickname(), account.getUserName());
                            } else if (downloadTask.isDownloadable()) {
                                downloadTask.enqueueDownloads();
                                refreshMediaTypeList();
                            } else {
                                // On failure the record goes back to UN_DOWNLOAD, so addMediaItem
                                // again offers a download entry (pageCount 2) instead of a
                                // downloading one.
                                dao.updateDownloadStatus(account.getUserId(), bookId, BookRecord.DownloadStatus.UN_DOWNLOAD.value);
                                String msg = downloadTask.getMessage();
                                if (msg == null) msg = "發生問題";
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    ((NtlApplication) getApplication())
                            .logActionWithValue("電子書", "下載", bookId, 0L);
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public final void updateMediaTypeList() {
        // Builds the list, then sets the adapter and click listener again on each call.
        // refreshMediaTypeList is the lighter path that keeps the existing adapter and listener.
        buildMediaTypeList();
        // With an empty list, the divider is hidden and the empty-text view is shown.
        if (mediaTypeItems != null && mediaTypeItems.size() != 0) {
            emptyMediaTypeText.setVisibility(View.GONE);
            mediaTypeAdapter.setMediaTypes(mediaTypeItems);
            mediaTypeList.setAdapter(mediaTypeAdapter);
            // The height is fitted only after the adapter is set, because fitListViewHeight reads
            // the adapter from the ListView and returns early without one.
            fitListViewHeight(mediaTypeList);
            mediaTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onMediaTypeSelected(position);
                }
            });
        } else {
            mediaTypeDivider.setVisibility(View.GONE);
            emptyMediaTypeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes the book as a map to EDotChapterListPage together with the channel tag. For the
     * "resourcelisten" tag, holdId is also dropped. The cast to Serializable fails at run time if
     * toMap returns a map type that is not Serializable.
     */
    public void openChapterList(String resType, String bookKey, String collectionName) {
        if (loggedIn) {
            Bundle bundle = new Bundle();
            Map<String, Object> map = book.toMap(bookKey, collectionName);
            if ("resourcelisten".equals(resType)) {
                map.remove("holdId");
            }
            bundle.putSerializable("mapObject", (Serializable) map);

            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.putExtra("title", pageTitle);
            intent.putExtra("bookTitle", book.getTitle());
            intent.putExtra("mediaType", resType);
            intent.setClass(this, EDotChapterListPage.class);
            startActivity(intent);
        } else {
            showLoginRequired();
        }
    }

    public final void onInfoShown() {
    }

    public final void refreshAll() {
        // Builds the list first, then binds the bookshelf button and the share and QR buttons. All
        // three read the loaded book, so this runs only after loadBookDetail has set it.
        updateMediaTypeList();
        setupCollectionButton();
        bindShareAndQrButtons();
        onInfoShown();
    }

    /**
     * Recalculates the ListView height so it fits its content.
     */
    public final void fitListViewHeight(final ListView listView) {
        // Without an adapter there is nothing to measure, and the height is left unchanged.
        final ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Posted so it runs after layout, when getWidth returns the real width used as the AT_MOST
        // bound for each row.
        listView.post(new Runnable() {
            public void run() {
                // Total height is padding plus each row's measured height plus one divider between
                // each pair of rows. For example, three 120 px rows, 8 px top and bottom padding
                // and a 2 px divider give 8 + 8 + 360 + 2 * 2 = 380 px.
                int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
                int widthSpec = View.MeasureSpec.makeMeasureSpec(
                        listView.getWidth(), View.MeasureSpec.AT_MOST);
                for (int i = 0; i < adapter.getCount(); i++) {
                    // Each row is built fresh through getView with no recycled view and gets
                    // wrap-content params before measuring, replacing any it came with.
                    View item = adapter.getView(i, null, listView);
                    if (item == null) continue;
                    item.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += item.getMeasuredHeight();
                }
                ViewGroup.LayoutParams lp = listView.getLayoutParams();
                lp.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
                listView.setLayoutParams(lp);
                listView.requestLayout();
            }
        });
    }

    // ------------------------------------------------------------------
    //  Display helpers
    // ------------------------------------------------------------------

    public final void showBookInfo() {
        // refreshAll runs before the text fields are filled. Rows are appended to detailContainer,
        // not replaced, so another call would add a second set of rows.
        refreshAll();
        titleView.setText(book.getTitle());
        // The summary line stays empty when getFormat is empty. Otherwise the value is prefixed
        // with the summary label.
        String summary = TextUtils.isEmpty(book.getFormat())
                ? "" : ("簡介：" + book.getFormat());
        summaryView.setText(summary);
        // addInfoRow skips null or empty values, so only fields the record actually has get a row,
        // in this order.
        addInfoRow("作者：", book.getAuthor());
        addInfoRow("出版社：", book.getPublisher());
        addInfoRow("出版年：", book.getLanguage());
        addInfoRow("分類：", book.getCallNumber());
        addInfoRow("館藏地：", book.getLocation());
        addInfoRow("附註：", book.getEdition());
        addInfoRow("資料類別：", book.getStatus());
        addInfoRow("適用年齡：", book.getCover());
    }

    public final void setupCollectionButton() {
        // When shelfStatusByBook has an entry for bookId, that cached value decides membership,
        // and only without one is the patron record consulted. Both paths need loggedIn, so a
        // cached TRUE still shows the book as not shelved when logged out.
        boolean isLoggedInAndInCollection = loggedIn
                && account.getPatronRecord() != null
                && account.getPatronRecord().containsBook(book.getBookId());
        boolean inCollection;
        if (!LibraryNavigator.shelfStatusByBook.containsKey(bookId)) {
            inCollection = isLoggedInAndInCollection;
        } else {
            inCollection = loggedIn
                    && Boolean.TRUE.equals(LibraryNavigator.shelfStatusByBook.get(bookId));
        }
        if (inCollection) {
            updateCollectionIcon(true);
            // Set immediately for the current state, then replaced a second later by
            // updateCollectionIcon's delayed text.
            collectionIcon.setContentDescription("從我的書架中移除");
        } else {
            updateCollectionIcon(false);
            collectionIcon.setContentDescription("加入我的書架");
        }

        collectionIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Recomputed at click time, because a successful add or remove changes the cache
                // after this listener was bound.
                boolean isLoggedInAndInCollection = loggedIn
                        && account.getPatronRecord() != null
                        && account.getPatronRecord().containsBook(book.getBookId());
                boolean inCollection;
                if (!LibraryNavigator.shelfStatusByBook.containsKey(bookId)) {
                    inCollection = isLoggedInAndInCollection;
                } else {
                    inCollection = loggedIn
                            && Boolean.TRUE.equals(LibraryNavigator.shelfStatusByBook.get(bookId));
                }
                // The cache is written under book.getBookId() but read under bookId.
                // loadBookDetail sets the book id to bookId, so both are the same key.
                String bookKey = book.getBookId();
                if (inCollection) {
                    // Remove from bookshelf
                    if (loggedIn) {
                        RemoveFromBookshelfTask removeTask =
                                new RemoveFromBookshelfTask(context, bookKey, "BookAndMP3");
                        removeTask.setCallback(new TaskCallback() {
                            public void onComplete() {
                                // Only a "success" result flips the icon, updates the cache and
                                // resyncs the shelf. Any other result leaves the button unchanged
                                // and shows no message.
                                if ("success".equals(removeTask.getResult())) {
                                    updateCollectionIcon(false);
                                    LibraryNavigator.shelfStatusByBook.put(bookKey, Boolean.FALSE);
                                    new BookshelfSyncTask(context).execute(new Void[0]);
                                }
                            }
                        });
                        removeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    } else {
                        showLoginRequired();
                    }
                } else {
                    // Add to bookshelf
                    if (loggedIn) {
                        AddToBookshelfTask addTask =
                                new AddToBookshelfTask(context, bookKey, "BookAndMP3");
                        addTask.setCallback(new TaskCallback() {
                            public void onComplete() {
                                if ("success".equals(addTask.getResult())) {
                                    updateCollectionIcon(true);
                                    LibraryNavigator.shelfStatusByBook.put(bookKey, Boolean.TRUE);
                                    new BookshelfSyncTask(context).executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                }
                            }
                        });
                        addTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    } else {
                        showLoginRequired();
                    }
                }
            }
        });
    }

    /**
     * Binds the share button to a text share intent and the QR code button
     * to the QR code page, both carrying the book's link.
     */
    public final void bindShareAndQrButtons() {
        // The link is built once, when the buttons are bound, from getDueDate with the query
        // appended. A value "V" becomes "V?openExternalBrowser=1", and the share and QR buttons
        // both use this same string.
        String shareUrl = book.getDueDate() + "?openExternalBrowser=1";
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, "請選擇分享類型"));
            }
        });

        qrCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("data", shareUrl);
                intent.setClass(SearchBookContentPage.this, QrCodeDisplayer.class);
                startActivity(intent);
            }
        });
    }

    public final String buildDataPath(String subPath) {
        // Drops everything after the last '/' of the app's external files path for the
        // data-directory type and appends subPath. For example, "/x/y/z" with subPath "p" gives
        // "/x/y/p". When external storage is unavailable, the result is the empty string.
        File extDir = getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath());
        String path = "";
        if (extDir != null) {
            String absPath = extDir.getAbsolutePath();
            path = absPath.substring(0, absPath.lastIndexOf("/"))
                    + File.separator + subPath;
        }
        return path;
    }

    public final void addInfoRow(String label, String value) {
        if (!TextUtils.isEmpty(value)) {
            detailContainer.addView(createInfoRow(label, value));
        }
    }

    public final void loadBookDetail() {
        // The book id is appended directly to the detail API base. The task runs off the main
        // thread, and its callback runs after it completes.
        String url = LibraryNavigator.bookDetailApi + bookId;
        BookLoadTask task = new BookLoadTask(context, url);
        task.setCallback(new TaskCallback() {
            public void onComplete() {
                book = task.getBook();
                if (book != null) {
                    // The fetched book is given the page's bookId, which the preference listener,
                    // the shelf cache and the download stores later compare against.
                    book.setBookId(bookId);
                    showBookInfo();
                } else {
                    // With no book, the divider is hidden and the page shows neither details nor a
                    // list, since showBookInfo never runs.
                    mediaTypeDivider.setVisibility(View.GONE);
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public final LinearLayout createInfoRow(String label, String value) {
        final LinearLayout layout = new LinearLayout(this);
        ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 10 dp is converted to pixels for the current screen density and truncated by the cast.
        // At density 2.0 this gives 20 px, used for the left and bottom margins.
        int leftMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10.0f, getResources().getDisplayMetrics());
        int bottomMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10.0f, getResources().getDisplayMetrics());
        lp.setMargins(leftMargin, 0, 0, bottomMargin);

        final TextView tv = new TextView(this);
        tv.setLayoutParams(lp);
        tv.setText(label + value);
        tv.setTextColor(Color.BLACK);
        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        // The TextView is wrapped in its own LinearLayout, so each row is a separate child of
        // detailContainer.
        layout.addView(tv);
        return layout;
    }

    // ------------------------------------------------------------------
    //  Media type list build
    // ------------------------------------------------------------------

    /**
     * Puts entries of the local library's collection first; otherwise
     * orders them by label, ignoring case.
     */
    public final int compareMediaTypes(BookMeta a, BookMeta b) {
        // For example, a label ending in a collection name that normalizes to "本館" sorts before
        // any label without the marker. Two labels with the marker, or two without it, compare
        // alphabetically ignoring case.
        String nameA = normalizeLibraryName(a.getDescription());
        String nameB = normalizeLibraryName(b.getDescription());
        if (nameA.contains("本館") && !nameB.contains("本館")) return -1;
        if (!nameA.contains("本館") && nameB.contains("本館")) return 1;
        return nameA.compareToIgnoreCase(nameB);
    }

    /**
     * Rebuilds {@link #mediaTypeItems} from the book's collections and sorts it.
     */
    public final void buildMediaTypeList() {
        // Cleared first, so repeated calls from refreshMediaTypeList do not duplicate entries. If
        // the book has no collections, the list stays empty and no sort runs.
        mediaTypeItems.clear();
        if (book.getLocation() != null) {
            book.getLocation();
        }
        List<CollectionLibrary> collections = book.getCollections();
        if (collections != null) {
            for (int ci = 0; ci < collections.size(); ci++) {
                CollectionLibrary collection = collections.get(ci);
                List<BookMeta> items = collection.getItems();
                if (items == null) continue;
                // Each collection name is wrapped in parentheses, so name "N" gives "(N)". This
                // suffix is appended to every label, which lets onMediaTypeSelected match the
                // entry back to its collection.
                String collectionTitle = "(" + collection.getName() + ")";
                for (int ii = 0; ii < items.size(); ii++) {
                    BookMeta item = items.get(ii);
                    String mediaName = item.getTitle();
                    // E-book entries go to addMediaItem, which picks their state from the user's
                    // local e-book record.
                    if (mediaName.equalsIgnoreCase("ebook")) {
                        item.setFormatFromName(item.getTitle());
                        addMediaItem(item, book.getBookId(), collectionTitle);
                    } else if (mediaName.equalsIgnoreCase("URL")) {
                        // URL entries are added as copies with pageCount 7, and the source item is
                        // left untouched.
                        BookMeta external = new BookMeta();
                        external.title = item.getTitle();
                        external.isbn = item.getIsbn();
                        external.hidden = item.getHidden();
                        external.hasCover = item.getHasCover();
                        external.fileType = item.getFileType();
                        external.setFormatFromName(item.getTitle());
                        external.description = external.isbn + collectionTitle;
                        external.pageCount = 7;
                        mediaTypeItems.add(external);
                    } else {
                        // A hidden item gets a copy as a listen entry (3) if isMediaDownloaded
                        // finds it, else as a download entry (2). The checks below run
                        // independently, so an item that is both hidden and has a cover yields two
                        // entries.
                        if (item.getHidden()) {
                            BookMeta listen = new BookMeta();
                            listen.title = item.getTitle();
                            listen.isbn = item.getIsbn();
                            listen.hidden = item.getHidden();
                            listen.hasCover = item.getHasCover();
                            listen.fileType = item.getFileType();
                            listen.setFormatFromName(item.getTitle());

                            if (isMediaDownloaded(
                                    book.getBookId(), listen.title, listen.fileType)) {
                                listen.description = "聆聽" + listen.isbn + collectionTitle;
                                listen.pageCount = 3;
                                mediaTypeItems.add(listen);
                            } else {
                                // A non-empty file extension is shown in parentheses after the
                                // label, so "zip" adds "(zip)".
                                String formatTag = TextUtils.isEmpty(item.getFileExtension())
                                        ? "" : ("(" + item.getFileExtension() + ")");
                                listen.description =
                                        listen.isbn + collectionTitle + formatTag;
                                listen.pageCount = 2;
                                mediaTypeItems.add(listen);
                            }
                        }
                        // Borrow and on-site entries reuse the original item, overwriting its
                        // description and pageCount in place.
                        if (item.getHasCover()) {
                            item.setDescription("借閱" + item.getIsbn() + collectionTitle);
                            item.setPageCount(1);
                            item.setFormatFromName(item.getTitle());
                            mediaTypeItems.add(item);
                        }
                        if (!item.getHidden() && !item.getHasCover()) {
                            item.setDescription("僅限內閱[" + item.getIsbn() + "]" + collectionTitle);
                            item.setPageCount(6);
                            item.setFormatFromName(item.getTitle());
                            mediaTypeItems.add(item);
                        }
                    }
                }
            }

            // An entry whose label contains the listen or "下載" marker sorts ahead of a covered
            // entry. For example, lhs "聆聽…" with no cover against rhs with a cover makes lhsCached
            // true and both rhs flags false, so the result is -1. Otherwise a higher formatCode
            // comes first, then compareMediaTypes decides.
            Collections.sort(mediaTypeItems, new Comparator<BookMeta>() {
                public int compare(BookMeta lhs, BookMeta rhs) {
                    boolean lhsCached = lhs.getDescription().contains("聆聽") && rhs.getHasCover();
                    boolean lhsDownload = lhs.getDescription().contains("下載") && rhs.getHasCover();
                    boolean rhsCached = lhs.getHasCover() && rhs.getDescription().contains("聆聽");
                    boolean rhsDownload = lhs.getHasCover() && rhs.getDescription().contains("下載");
                    if ((lhsCached || lhsDownload) && !(rhsCached || rhsDownload)) return -1;
                    if ((rhsCached || rhsDownload) && !(lhsCached || lhsDownload)) return 1;
                    if (lhs.getFormatCode() > rhs.getFormatCode()) return -1;
                    if (lhs.getFormatCode() < rhs.getFormatCode()) return 1;
                    return compareMediaTypes(lhs, rhs);
                }
            });
        }
    }

    /**
     * Labels an e-book entry and sets its {@code pageCount} from the stored
     * download record, then appends it to {@link #mediaTypeItems}.
     */
    public final void addMediaItem(BookMeta item, String bookId, String collectionTitle) {
        String isbn = item.getIsbn();
        String label = isbn + collectionTitle;
        // The record is looked up per user. For isbn "E1" and collection "(N)", a completed
        // download gives "閱读E1(N)" with pageCount 5; downloading gives "E1下載中(N)" with 4; not yet
        // downloaded gives 2. Without a readable record the entry becomes a borrow entry with
        // pageCount 1.
        BookRecord record = new EbookDao().findBook(account.getUserId(), bookId);
        String empty = "";
        if (record != null && record.getReadState() == BookRecord.ReadState.READABLE) {
            if (record.getDownloadStatus() == BookRecord.DownloadStatus.DOWNLOADING) {
                label = isbn + "下載中" + collectionTitle;
                item.setPageCount(4);
            } else if (record.getDownloadStatus() == BookRecord.DownloadStatus.COMPLETED) {
                label = "閱讀" + isbn + collectionTitle;
                item.setPageCount(5);
            } else if (record.getDownloadStatus() == BookRecord.DownloadStatus.UN_DOWNLOAD) {
                label = isbn + collectionTitle
                        + (!TextUtils.isEmpty(item.getFileExtension())
                        ? "(" + item.getFileExtension() + ")" : empty);
                item.setPageCount(2);
            }
        } else {
            label = isbn + collectionTitle
                    + (!TextUtils.isEmpty(item.getFileExtension())
                    ? "(" + item.getFileExtension() + ")" : empty);
            item.setPageCount(1);
        }
        item.setDescription(label);
        mediaTypeItems.add(item);
    }

    // ------------------------------------------------------------------
    //  Download helpers
    // ------------------------------------------------------------------

    public final void showDownloadedPopup(BookRecord book) {
        // Shows the downloaded book's menu centred over the page. The dismiss listener is empty,
        // and focusable is set only after the popup is shown.
        final BookMenuPopup popup = new BookMenuPopup(this, book);
        popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(
                getApplicationContext().getResources().getDrawable(R.color.white));
        // The popup is centred over drawerLayout, which must already exist.
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popup.showAtLocation(drawerLayout, Gravity.CENTER, 0, 0);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
            }
        });
        popup.setFocusable(true);
    }

    // ------------------------------------------------------------------
    //  Login required dialog
    // ------------------------------------------------------------------

    public final void showLoginRequired() {
        // Delegates to the inherited showLogin with a null argument.
        showLogin(null);
    }

    public void refreshMediaTypeList() {
        // Rebuilds mediaTypeItems in place, then notifies the existing adapter and refits the list
        // height. The click listener from updateMediaTypeList is kept, and the rebuild reads the
        // book, so callers must only run it after the book is loaded.
        buildMediaTypeList();
        if (mediaTypeAdapter != null) {
            mediaTypeAdapter.notifyDataSetChanged();
            fitListViewHeight(mediaTypeList);
        }
    }
}
