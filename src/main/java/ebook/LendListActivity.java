/*
 * Shows the user's borrowed items in a one-column RecyclerView with a title filter, and routes
 * each tap by the row map. External-cloud rows get a read/delete dialog, ebooks get a popup chosen
 * by read state, and other media get an index-based menu handled by MenuClickListener. Rows are
 * maps with string keys such as "MEDIA_TYPE", "bookId", "holdId" and "title", which feed the
 * dialogs, deleteItem and the reader and chapter-list intents. Static helpers let the listener and
 * callback classes reach this activity's members.
 */
package ebook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrelix.domain.AppStorage;
import com.ralrelix.domain.Asset;

import app.download.Book;
import app.download.BookRecord;
import app.download.Session;
import app.download.TransferItem;
import app.download.VoiceSettings;
import app.reader2.BookLoader;
import app.welderia.FileUtils;
import app.library.AudioDownloadChecker;
import app.library.BookStore;
import app.library.ChapterStore;
import app.library.ResourceListenDao;
import app.library.ExternalCloudDao;
import app.bookmenu.BookListAdapter;
import app.bookmenu.BookMenuPopup;
import app.bookmenu.ExpiredBookMenu;
import annotation.db.EbookDao;
import media.Mp4Storage;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tw.edu.galverex.viis.ntl_vilib.BaseDrawerActivity;
import tw.edu.galverex.viis.ntl_vilib.EDotChapterListPage;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;
import tw.edu.galverex.viis.ntl_vilib.NtlApplication;
import tw.edu.galverex.viis.ntl_vilib.R;

public class LendListActivity extends BaseDrawerActivity {

    /**
     * Callers pair each reloadItems or updateItems with notifyDataSetChanged so the RecyclerView
     * redraws.
     */
    public BookListAdapter bookAdapter;
    public BookStore edotStorage;
    /**
     * Checks and deletes downloads for both the "mp3" and "DAISY" media types in deleteItem.
     */
    public AudioDownloadChecker daisyStorage;
    public Session userSession;
    public ResourceListenDao resourceListenStorage;
    public EbookDao ebookStorage;
    public Mp4Storage mp4Storage;
    public EditText editFilter;
    public ImageView filterButton;
    public LinearLayout listWrap;
    /**
     * Handed to the adapter in onCreate, so one listener serves every row and looks up that row's
     * item before dispatching it.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // the item position is stored in the view's tag
            int position = (Integer) view.getTag();
            Object item = getAdapter(LendListActivity.this).getItem(position);
            dispatchItemClick(item);
        }
    };

    /**
     * Static accessors and invoke wrappers let the listener, runnable and callback classes in this
     * package reach the activity's state through a single activity reference.
     */
    public static BookListAdapter getAdapter(LendListActivity activity) {
        return activity.bookAdapter;
    }

    public static void invokeDispatchItemClick(LendListActivity activity, Object item) {
        activity.dispatchItemClick(item);
    }

    public static BookRecord invokeToLoanRecord(LendListActivity activity, Map<String, Object> map) {
        return activity.toLoanRecord(map);
    }

    public static EditText getEditFilter(LendListActivity activity) {
        return activity.editFilter;
    }

    public static void invokeFilterList(LendListActivity activity, String keyword) {
        activity.filterList(keyword);
    }

    public static void invokeHideKeyboard(LendListActivity activity, View view) {
        activity.hideKeyboard(view);
    }

    public static void invokeShowUpdateDialog(LendListActivity activity, Map<String, Object> map, String bookId, String title, List<Map<String, Object>> items, String updateDate, String holdId) {
        activity.showUpdateDialog(map, bookId, title, items, updateDate, holdId);
    }

    public static void invokeShowDeleteDialog(LendListActivity activity, Map<String, Object> map) {
        activity.showDeleteDialog(map);
    }

    public static Book invokeToBookInfo(LendListActivity activity, Map<String, Object> map) {
        return activity.toBookInfo(map);
    }

    public static void invokeDeleteItem(LendListActivity activity, String bookId, String holdId, String mediaType) {
        activity.deleteItem(bookId, holdId, mediaType);
    }

    public static void invokeRefreshList(LendListActivity activity) {
        activity.refreshList();
    }

    /**
     * The null check covers calls that arrive before onCreate has built the adapter.
     */
    public final void refreshList() {
        if (bookAdapter != null) {
            bookAdapter.reloadItems();
            bookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The negative button keeps the current files and opens the chapter list. The positive button
     * passes the book data and the server's items and date to DeleteConfirmListener, which deletes
     * the files and downloads them again.
     */
    public final void showUpdateDialog(final Map<String, Object> map, final String bookId, final String title, final List<Map<String, Object>> items, final String updateDate, final String holdId) {
        final String mediaType = (String) map.get("MEDIA_TYPE");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("書檔有更新，是否要重新下載？")
                .setNegativeButton("繼續閱讀", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        openChapterList(map);
                    }
                })
                .setPositiveButton("重新下載", new DeleteConfirmListener(this, bookId, holdId, mediaType, title, items, updateDate))
                .show();
    }

    /**
     * Removes one borrowed item's local data. It cancels its download, deletes each chapter file
     * recorded in ChapterStore from the folder named bookId_mediaType_holdId, then clears the
     * store for its media type. For example, book 12, DAISY, hold 7 uses folder 12_DAISY_7 under
     * the external files path. Nothing happens unless a user id is present, and the list is not
     * refreshed here.
     */
    public final void deleteItem(String bookId, String holdId, String mediaType) {
        if (!isLoggedIn()) {
            return;
        }
        NtlApplication.getInstance().cancelDownload(bookId, mediaType, holdId);
        String folderName = bookId + "_" + mediaType + "_" + holdId;
        String folderPath = FileUtils.getExternalFilesPath(AppStorage.context) + "/" + folderName;
        // remove the downloaded chapter files of this item
        ChapterStore chapterStore = new ChapterStore();
        List<TransferItem> chapters = chapterStore.queryChapters(bookId, mediaType, holdId);
        // A null or empty chapter list skips the loop, and chapter files already missing on disk
        // are passed over one by one.
        if (chapters != null && !chapters.isEmpty()) {
            for (TransferItem item : chapters) {
                String fileName = FileUtils.resolveFileName(item);
                File file = new File(folderPath, fileName);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        // Media types are matched case-sensitively. Any value other than these five leaves every
        // store untouched once the chapter files are gone.
        if ("mp3".equals(mediaType)) {
            if (daisyStorage.isDownloaded(bookId, holdId)) {
                daisyStorage.deleteBook(bookId, holdId);
            }
        } else if ("DAISY".equals(mediaType)) {
            if (daisyStorage.isDownloaded(bookId, holdId)) {
                daisyStorage.deleteBook(bookId, holdId);
            }
            // Only DAISY also removes the whole folder, including files not recorded as chapters.
            FileUtils.deleteRecursively(new File(folderPath));
        } else if ("edot".equals(mediaType)) {
            if (edotStorage.hasBook(bookId, holdId)) {
                edotStorage.deleteBook(bookId, holdId);
            }
        } else if ("resourcelisten".equals(mediaType)) {
            // Resource-listen data is keyed by book id alone, so the hold id plays no part in this
            // branch.
            if (resourceListenStorage.hasResourceListen(bookId)) {
                resourceListenStorage.deleteResourceListen(bookId);
                resourceListenStorage.deleteParseFilesForResource(bookId);
            }
        } else if ("MP4".equals(mediaType)) {
            if (mp4Storage.hasBook(bookId, holdId)) {
                mp4Storage.deleteBook(bookId, holdId);
            }
        }
    }

    /**
     * Asks for confirmation by title, then deletes the item and reloads the list. The map must
     * hold "title", "bookId" and "holdId", because toString is called on each value before the
     * dialog appears.
     */
    public final void showDeleteDialog(Map<String, Object> map) {
        final String mediaType = (String) map.get("MEDIA_TYPE");
        final String title = map.get("title").toString();
        final String bookId = map.get("bookId").toString();
        final String holdId = map.get("holdId").toString();
        new AlertDialog.Builder(this).setTitle("刪除檔案").setMessage("確定要刪除「" + title + "」")
                .setPositiveButton("刪除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        invokeDeleteItem(LendListActivity.this, bookId, holdId, mediaType);
                        bookAdapter.reloadItems();
                        bookAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Builds the Book that entry 3 of the item menu passes to the shelf toggle. Its itemType comes
     * from the logged-in user's id, not from the map.
     */
    public final Book toBookInfo(Map<String, Object> map) {
        Book book = new Book();
        book.bookId = (String) map.get("bookId");
        book.itemType = Session.getInstance().getUserId();

        book.title = (String) map.get("title");
        book.author = (String) map.get("author");
        book.publisher = (String) map.get("publisher");

        book.language = (String) map.get("publishYear");
        book.format = (String) map.get("description");

        book.edition = (String) map.get("memo");
        book.callNumber = (String) map.get("Category");

        book.location = (String) map.get("collectionLibraryText");
        book.status = (String) map.get("MediaTypesText");
        return book;
    }

    /**
     * Copies a row map into the BookRecord used by the ebook popups. "status" and "downloadStatus"
     * must be numeric strings, which are parsed and mapped to enums. "canContinue" must be a
     * Boolean and "expireDate" a Long, or the casts and parses throw.
     */
    public final BookRecord toLoanRecord(Map<String, Object> map) {
        BookRecord book = new BookRecord((String) map.get("bookId"));
        book.title = (String) map.get("serialId");
        book.coverUrl = (String) map.get("title");
        book.localPath = (String) map.get("author");
        book.publisher = (String) map.get("publisher");
        book.format = (String) map.get("publishYear");
        book.downloadUrl = (String) map.get("description");
        book.language = (String) map.get("memo");
        book.subtitle = (String) map.get("collectionLibraryText");
        book.starred = (Boolean) map.get("canContinue");
        book.fileSize = (Long) map.get("expireDate");
        book.description = (String) map.get("renewDescription");
        int statusValue = Integer.parseInt((String) map.get("status"));
        book.readState = BookRecord.ReadState.typeOfValue(statusValue);
        int downloadStatusValue = Integer.parseInt((String) map.get("downloadStatus"));
        book.downloadStatus = BookRecord.DownloadStatus.statusOfValue(downloadStatusValue);
        book.category = (String) map.get("MEDIA_TYPE");
        return book;
    }

    /**
     * Hides the soft keyboard through the window token of whichever view has focus, and does
     * nothing when no view has focus.
     */
    public final void hideKeyboard(View view) {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the views, storage objects and adapter. If the launching intent carries a "MSG"
        // extra, the matching item is then opened after a delay.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lendlist);
        initViews();
        setToolbarTitle(getString(R.string.lend_list_readable));
        ((NtlApplication) getApplication()).resetQueue(getString(R.string.lend_list_readable));
        userSession = Session.getInstance();
        edotStorage = new BookStore();
        daisyStorage = new AudioDownloadChecker();
        resourceListenStorage = new ResourceListenDao();
        ebookStorage = new EbookDao();
        mp4Storage = new Mp4Storage();
        listWrap = findViewById(R.id.lend_list_wrap);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.lend_list_recycle_view);
        // A grid with one column, so rows appear as a plain vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        bookAdapter = new BookListAdapter(this, itemClickListener);
        recyclerView.setAdapter(bookAdapter);
        // Called after the adapter exists, because the filter handlers reload or replace its
        // items.
        initFilterViews();
        String msg = getIntent().getStringExtra("MSG");
        if (msg != null) {
            openItemByMessage(msg);
        }

        // After a download completes, the adapter reloads so the rows are rebuilt from the current
        // items.
        setDownloadCallback(new BaseDrawerActivity.DownloadCallback() {
            @Override
            public void onDownloadComplete() {
                if (getAdapter(LendListActivity.this) != null) {
                    bookAdapter.reloadItems();
                    bookAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A reused instance reloads the list, then tries the new intent's "MSG"; a null message is
        // ignored inside openItemByMessage.
        super.onNewIntent(intent);
        if (bookAdapter != null) {
            bookAdapter.reloadItems();
            bookAdapter.notifyDataSetChanged();
        }
        openItemByMessage(intent.getStringExtra("MSG"));
    }

    /**
     * The Enter key and the filter button share one rule. Non-empty text filters by title, empty
     * text restores the list through reloadItems, and in both cases the keyboard is hidden.
     */
    public final void initFilterViews() {
        editFilter = (EditText) findViewById(R.id.edit_filter);
        editFilter.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (!TextUtils.isEmpty(getEditFilter(LendListActivity.this).getText())) {
                        invokeFilterList(LendListActivity.this, editFilter.getText().toString());
                    } else {
                        bookAdapter.reloadItems();
                        bookAdapter.notifyDataSetChanged();
                    }
                    invokeHideKeyboard(LendListActivity.this, editFilter);
                    // Consuming Enter stops the EditText from handling it too; other keys return
                    // false and get default handling.
                    return true;
                }
                return false;
            }
        });
        filterButton = (ImageView) findViewById(R.id.btn_filter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(getEditFilter(LendListActivity.this).getText())) {
                    invokeFilterList(LendListActivity.this, editFilter.getText().toString());
                } else {
                    bookAdapter.reloadItems();
                    bookAdapter.notifyDataSetChanged();
                }
                invokeHideKeyboard(LendListActivity.this, editFilter);
            }
        });
    }

    /**
     * Both the session and its user id must be non-null; deleteItem does nothing otherwise.
     */
    public boolean isLoggedIn() {
        return Session.getInstance() != null && Session.getInstance().getUserId() != null;
    }

    /**
     * Treats the message as a book title and looks it up in the adapter 800 ms later, after the
     * current onCreate or onNewIntent call has returned. An ebook opens straight through
     * BookMenuPopup.openBook, and any other media opens its chapter list.
     */
    public final void openItemByMessage(final String message) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (message != null) {
                    // Trimming lets surrounding whitespace in the message still match; a title the
                    // adapter cannot find does nothing.
                    String title = message.trim();
                    Map<String, Object> item = (Map) bookAdapter.findItemByTitle(title);
                    if (item != null) {
                        if ("ebook".equals(item.get("MEDIA_TYPE"))) {
                            BookRecord book = invokeToLoanRecord(LendListActivity.this, item);
                            new BookMenuPopup(LendListActivity.this, book).openBook(book);
                        } else {
                            openChapterList(item);
                        }
                    }
                }
            }
        }, 800);
    }

    /**
     * The "isExternalCloud" key is tested before the media type, so an external ebook gets the
     * external dialog rather than a loan popup. A returned or expired ebook gets ExpiredBookMenu
     * and any other ebook gets BookMenuPopup. Every other media type gets the item menu.
     */
    public final void dispatchItemClick(Object rawItem) {
        Map<String, Object> item = (Map) rawItem;
        String mediaType = (String) item.get("MEDIA_TYPE");
        if (item.containsKey("isExternalCloud")) {
            showExternalMenu(item);
        } else if ("ebook".equals(mediaType)) {
            BookRecord book = toLoanRecord(item);
            BookRecord.ReadState readState = book.getReadState();
            if (BookRecord.ReadState.RETURNED == readState || BookRecord.ReadState.EXPIRED == readState) {
                showLoanPopup(book);
            } else {
                showDownloadPopup(book);
            }
        } else {
            showItemMenu(item);
        }
    }

    /**
     * Opens a stored external ebook from external_data/<bookId>/. The serialId argument becomes
     * the asset's serial id, and callers pass the row's "serialId".
     */
    public void openEpubReader(String bookId, String serialId, String bookName) {
        String localBasePath = FileUtils.getExternalFilesPath(AppStorage.context);
        // Example: bookId 42 gives the base path followed directly by external_data/42/.
        String bookRoot = localBasePath + "external_data/" + bookId + "/";
        Asset asset = new Asset();
        asset.setSerialId(serialId);
        asset.setId(bookId);
        asset.setTitle(bookName);
        asset.setFormats(new ArrayList<>());
        asset.setUserId(Session.getInstance().getUserId());
        asset.setOpf(BookLoader.loadOpf(bookRoot));
        boolean isEpub = false;
        // If the format check throws, isEpub stays false and no download status is set, yet the
        // reader is still started.
        try {
            isEpub = LibraryNavigator.isTextEpub(bookRoot);
            // The result of isTextEpub decides which download status is marked completed and which
            // format string the asset carries.
            if (isEpub) {
                asset.setEpubDownloadStatus(Asset.DownloadStatus.COMPLETED);
                asset.setFormatString("applicatipn/epub+zip");
            } else {
                asset.setNonepubDownloadStatus(Asset.DownloadStatus.COMPLETED);
                asset.setFormatString("applicatipn/phej+zip");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent();
        intent.setClass(AppStorage.context, NtlFrontEpubActivity.class);
        // The root is kept in the static AppStorage.sdcardFolder as well as in the intent extra.
        AppStorage.sdcardFolder = bookRoot;
        intent.putExtra("bookRoot", bookRoot);
        intent.putExtra("asset", asset);
        intent.putExtra("drmHelper", LibraryNavigator.getDrmHelper());
        // Read mode follows whether the system reports accessibility as enabled.
        intent.putExtra("isReadMode", ((AccessibilityManager) AppStorage.context
                .getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled());
        // The layout type comes from the "status" preferences and defaults to 1 when unset.
        int readLayoutType = AppStorage.context.getSharedPreferences("status", Context.MODE_PRIVATE).getInt("readLayoutType", 1);
        intent.putExtra("readLayoutType", readLayoutType);

        // Voice languages are passed in list order; with a null or empty voice list, the
        // "voiceArray" extra is left out.
        List<VoiceSettings> voices = NtlApplication.getInstance().getVoices();
        if (voices != null && voices.size() > 0) {
            String[] voiceArray = new String[voices.size()];
            for (int i = 0; i < voices.size(); i++) {
                voiceArray[i] =  voices.get(i).getLanguage();
                intent.putExtra("voiceArray", voiceArray);
            }
        }
        intent.putExtra("isEpub", isEpub);
        intent.putExtra("selectedVoice", NtlApplication.instance.getVoiceLabel());
        startActivity(intent);
    }

    /**
     * Opens EDotChapterListPage with the media type, the title and the whole row map under
     * "mapObject". The map's runtime class must be Serializable, or the cast throws.
     */
    public void openChapterList(Map<String, Object> map) {
        String mediaType = (String) map.get("MEDIA_TYPE");
        String title = (String) map.get("title");
        Bundle bundle = new Bundle();
        bundle.putSerializable("mapObject", (Serializable)map);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.putExtra("mediaType", mediaType);
        intent.putExtra("bookTitle", title);
        intent.setClass(this, EDotChapterListPage.class);
        startActivity(intent);
    }

    /**
     * Keeps the rows from the adapter's original items whose "title" contains the keyword,
     * case-sensitively. For example, "Sea" matches "The Sea" but not "the sea". Rows with a null
     * or empty title never match, and an empty original list only shows a toast.
     */
    public final void filterList(String keyword) {
        if (bookAdapter != null) {
            List<Object> originalList = bookAdapter.getOriginalItems();
            if (originalList == null || originalList.size() == 0) {
                Toast.makeText(this, "尚無資料，無法查詢", Toast.LENGTH_SHORT).show();
                return;
            }
            ArrayList<Object> filteredList = new ArrayList<>();
            if (originalList.size() != 0) {
                for (int i = 0; i < originalList.size(); i++) {
                    Map item = (Map) originalList.get(i);
                    String title = (String) item.get("title");
                    if (!TextUtils.isEmpty(title) && title.contains(keyword)) {
                        filteredList.add(item);
                    }
                }
            }
            bookAdapter.updateItems(filteredList);
            bookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Centred popup over listWrap for returned or expired ebooks; dismissing it reloads the list.
     */
    public final void showLoanPopup(BookRecord book) {
        ExpiredBookMenu popup = new ExpiredBookMenu(this, book);
        popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(com.ralrelix.assetreader.R.color.white));
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popup.showAtLocation(listWrap, Gravity.CENTER, 0, 0);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                getAdapter(LendListActivity.this).reloadItems();
                bookAdapter.notifyDataSetChanged();
            }
        });
        // Focusability is set after the popup is shown, and update applies that change to the
        // window already on screen.
        popup.setFocusable(true);
        popup.update();
    }

    /**
     * Same popup setup as showLoanPopup but with BookMenuPopup, for ebooks that are neither
     * returned nor expired.
     */
    public final void showDownloadPopup(BookRecord book) {
        BookMenuPopup popup = new BookMenuPopup(this, book);
        popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(com.ralrelix.assetreader.R.color.white));
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popup.showAtLocation(listWrap, Gravity.CENTER, 0, 0);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                getAdapter(LendListActivity.this).reloadItems();
                bookAdapter.notifyDataSetChanged();
            }
        });
        popup.setFocusable(true);
        popup.update();
    }

    /**
     * Dialog for rows carrying "isExternalCloud", with three buttons. Read opens the EPUB reader
     * for ebooks and the chapter list otherwise. Delete removes the database row, its chapters and
     * the external_data folder, then refreshes the list. Cancel closes the dialog. Because it is
     * not cancelable, the back key does not close it, so one of the buttons must be used.
     */
    public final void showExternalMenu(Map<String, Object> item) {
        final String bookId = (String) item.get("bookId");
        final String title = (String) item.get("title");
        final String mediaType = (String) item.get("MEDIA_TYPE");
        final String serialId = (String) item.get("serialId");
        final String mediaDisplayName = LibraryNavigator.formatDisplayName(mediaType);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.book_menu_external);
        final TextView readBtn = (TextView) dialog.findViewById(R.id.menu_read_book_btn);
        readBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("ebook".equals(mediaType)) {
                    // The row's serialId is passed as the serialId argument.
                    openEpubReader(bookId, serialId, title);
                } else {
                    openChapterList(item);
                }
                dialog.dismiss();
            }
        });
        TextView deleteBtn = (TextView) dialog.findViewById(R.id.menu_delete_btn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ExternalCloudDao().deleteByBookId(bookId);
                // Chapters are removed with a null hold id, unlike the hold-scoped deletes in
                // deleteItem.
                new ChapterStore().deleteChapter(bookId, mediaType, null);
                // Ebook folders are keyed by book id and other media by title, so a non-ebook
                // titled "Story" is removed from external_data/Story.
                String folderKey = "ebook".equals(mediaType) ? bookId : title;
                String folderPath = FileUtils.getExternalFilesPath(LendListActivity.this) + "external_data/" + folderKey;
                File folder = new File(folderPath);
                if (folder.exists()) {
                    FileUtils.deleteRecursively(folder);
                }
                invokeRefreshList(LendListActivity.this);
                dialog.dismiss();
            }
        });
        TextView cancelBtn = (TextView) dialog.findViewById(R.id.menu_cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The read button's label prefix depends on whether the item is an ebook, followed by the
        // media type's display name.
        if ("ebook".equals(mediaType)) {
            readBtn.setText("閱讀" + mediaDisplayName);
        } else {
            readBtn.setText("聆聽" + mediaDisplayName);
        }
        dialog.show();
    }

    /**
     * Builds the five-entry menu for non-ebook loans. MenuClickListener acts on the position
     * alone, so this order must match its switch: 0 open, 1 problem report, 2 delete, 3 shelf
     * toggle, 4 cancel. The label of entry 3 comes from shelfButtonLabel for this book.
     */
    public final void showItemMenu(Map<String, Object> item) {
        String mediaType = (String) item.get("MEDIA_TYPE");
        // An empty or null media type gives an empty suffix instead of calling formatDisplayName.
        String mediaCategory = TextUtils.isEmpty(mediaType) ? "" : LibraryNavigator.formatDisplayName(mediaType);
        String bookId = (String) item.get("bookId");
        String title = (String) item.get("title");
        String holdId = (String) item.get("holdId");
        String libraryName = (String) item.get("collectionLibraryText");
        String[] menuOptions = new String[] { "\u8046\u807d" + mediaCategory, "\u554f\u984c\u6a94\u6848\u56de\u5831", "\u522a\u9664", LibraryNavigator.shelfButtonLabel(bookId), "\u53d6\u6d88" };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("\u529f\u80fd\u9078\u55ae").setItems(menuOptions, new MenuClickListener(this, mediaType, bookId, holdId, item, title, libraryName));
        builder.create().show();
    }
}
