/*
 * Shows the signed-in user's borrowing history from HistoryDao in a list. The user can narrow the
 * list by keyword, open an advanced filter screen whose result reloads through LoadBookshelfTask,
 * or long-press a record to pick a format to download or the shelf action. showFormatDialog fills
 * formatItems, which FormatClickListener reads by dialog index. The download callbacks then call
 * removeHistory and refreshList on this activity. A download-complete broadcast also reloads the
 * list. setupListView must run before refreshList or filterByTitle do anything, since both need
 * the adapter it creates.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import annotation.db.EbookDao;

import app.download.Book;
import app.download.BookMeta;
import app.download.CollectionLibrary;
import app.download.Loan;
import app.download.Session;

import app.library.AudioDownloadChecker;
import app.library.BookStore;
import app.library.BorrowHistoryAdapter;
import app.library.HistoryDao;
import app.library.ResourceListenDao;
import app.library.FilterStore;

import app.task.LoadBookshelfTask;

import media.Mp4Storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BorrowHistoryActivity extends BaseDrawerActivity {

    /**
     * Full list last read from HistoryDao by setupListView or refreshList; the adapter may hold a
     * narrower, title-filtered list, so the two can differ.
     */
    public List<Loan> books; // 記錄全部累積內容
    /**
     * Filled by collectFormatItems and extended by showFormatDialog; FormatClickListener indexes
     * it with the dialog's which, so its order must match the labels given to setItems.
     */
    public List<BookMeta> formatItems;// 格式
    public HistoryDao HistoryServices;
    public BookStore BookServices;
    public AudioDownloadChecker AudioServices;

    public ResourceListenDao ResourcelistenServices;
    public EbookDao EbookServices;
    public BorrowHistoryAdapter adapter;

    public ListView listView;
    public ImageView filterImg;
    public EditText edit_query;
    public ImageView btn_keyword_query; // 以關鍵字查詢
    /**
     * Set when the advanced filter screen is opened and cleared by loadHistory once it uses a
     * query, so a query string reaches the task only after that screen was used.
     */
    public boolean useFormatFilter = false;
    public Mp4Storage mp4Services;

    public int pendingCount;
    public final String TAG = BorrowHistoryActivity.class.getSimpleName();
    /**
     * Shared by startActivityForResult in setupFilterButton and the check in onActivityResult.
     */
    public final int REQUEST_CODE = 1111;
    public BroadcastReceiver historyDownloadReceiver;
    public String unreadableMessage;

    public BorrowHistoryActivity() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK return from the filter screen reloads; an empty query string leaves the list
        // as it is.
        if((requestCode == REQUEST_CODE) && (resultCode== RESULT_OK)){
            String query_str = FilterStore.buildQueryString(this, "history");
            if(!TextUtils.isEmpty(query_str))
            {
                loadHistory(query_str);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrow_history);

        // The same string serves as the toolbar title and as the argument to resetQueue.
        unreadableMessage = getString(R.string.lend_list_unreadable);

        initViews();
        setToolbarTitle(unreadableMessage);
        ((NtlApplication) this.getApplication()).resetQueue(unreadableMessage);

        // loadHistory uses none of the DAO fields created below, so it can run before them.
        loadHistory(null);
        HistoryServices = new HistoryDao();
        BookServices = new BookStore();
        AudioServices = new AudioDownloadChecker();
        ResourcelistenServices = new ResourceListenDao();
        EbookServices = new EbookDao();
        mp4Services = new Mp4Storage();

        // The receiver is registered before setupListView creates the adapter; refreshList checks
        // the adapter for null, so an early broadcast does nothing.
        IntentFilter filter = new IntentFilter("BROADCAST_DOWNLOAD_History_COMPLETE");
        historyDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without a DOWNLOAD_ID extra are ignored; any value present triggers a
                // full reload.
                if(intent.getExtras() != null && intent.getExtras().get("DOWNLOAD_ID") != null) {
                    Objects.toString(intent.getExtras().get("DOWNLOAD_ID"));
                    refreshList();
                }
            }
        };
        // From Android 13 (TIRAMISU) the call passes an explicit export flag; older versions use
        // the two-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(historyDownloadReceiver, filter,Context.RECEIVER_EXPORTED);
        }else{
            registerReceiver(historyDownloadReceiver, filter);
        }
        setupListView();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate and runs before super.onDestroy.
        unregisterReceiver(historyDownloadReceiver);
        super.onDestroy();
    }

    public final void removeHistory(String bookId) {
        HistoryServices.deleteByBookId(bookId);
    }

    /**
     * Copies loan fields into a new Book in the fixed pairing below, for example getBranch into
     * title and getDueDate into location, with itemType set to the session user id. The callbacks
     * hand this Book to the format stores and to toggleBookOnShelf, so changing the pairing
     * changes what they save.
     */
    public final Book buildRecord(Loan history) {
        Book resource = new Book();
        resource.bookId = history.getBookId();
        resource.itemType = Session.getInstance().getUserId();
        resource.title = history.getBranch();
        resource.author = history.getTitle();
        resource.publisher = history.getAuthor();
        resource.language = history.getStatus();
        resource.format = history.getReturnDate();
        resource.edition = history.getRenewDate();
        resource.callNumber = history.getLocation();
        resource.location = history.getDueDate();
        resource.status = history.getNotes();
        return resource;
    }

    /**
     * Returns the name of the last collection whose name occurs inside descriptor, or "" when none
     * does. Descriptors come from collectFormatItems as 下載 + isbn + (name). So with collections A
     * then AB and descriptor 下載123(AB), both match by contains and AB wins because it comes later
     * in the list.
     */
    public final String findMatchingFormatName(Loan history, String descriptor) {
        String format = "";
        List<CollectionLibrary> collections = history.getCollections();
        for (int i = 0; i < collections.size(); i++) {
            if (descriptor.contains(collections.get(i).getName())) {
                format = collections.get(i).getName();
            }
        }
        return format;
    }

    /**
     * Rebuilds formatItems from scratch for one loan by walking every collection and its items.
     * Only items whose converted type is one of the six below are kept, each with its title
     * replaced by that type and its description set to the dialog label.
     */
    public final void collectFormatItems(Loan book) {
        formatItems = new ArrayList<BookMeta>();//記錄此本書的格式
        List<CollectionLibrary> collections = book.getCollections();
        for (int i = 0; i < collections.size(); i++) {
            String formatName = collections.get(i).getName();//館別
            List<BookMeta> formatDetails = collections.get(i).getItems();
            for (int j = 0; j < formatDetails.size(); j++) {
                BookMeta item = formatDetails.get(j);
                // The converted name is the type string FormatClickListener dispatches on.
                String type = LibraryNavigator.toInternalFormatName(item.getTitle());
                if ("mp3".equals(type) || "DAISY".equals(type) || "edot".equals(type) || "ebook".equals(type) || "resourcelisten".equals(type) || "MP4".equals(type)) {
                    item.setTitle(type);
                    item.setDescription("下載" + item.getIsbn() + "(" + formatName + ")");
                    formatItems.add(item);
                }
            }
        }
    }

    /**
     * Hides the soft keyboard for whichever view has focus, not the passed view; when no view has
     * focus nothing happens.
     */
    public final void hideKeyboard(View view) {
        // Check if no view has focus:
        View v = this.getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Must run after setContentView; it creates the adapter that refreshList and filterByTitle
     * need, then wires the search box and filter button.
     */
    public final void setupListView() {
        listView = findViewById(R.id.pageListView);
        adapter = new BorrowHistoryAdapter(this);
        //載入資料
        books = HistoryServices.findAll();
        adapter.setBorrowRecords(books); //載入資料
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's list, which a title filter may have narrowed.
                // The detail page is opened with bookId only.
                Loan record = adapter.getBorrowRecords().get(position);
                String bookId = record.getBookId();
                String title = record.getBranch();
                Bundle bundle = new Bundle();
                bundle.putString("bookId", bookId);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(BorrowHistoryActivity.this, SearchBookContentPage.class);
                startActivity(intent);
            }
        });
        // A long press offers the book's formats for download (showFormatDialog).
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press so no item click follows; position
                // indexes the adapter's possibly filtered list.
                showFormatDialog(adapter.getBorrowRecords().get(position));
                return true;
            }
        });
        setupSearchBox();
        setupFilterButton();
    }

    /*
     * 呼叫列出library的程式
     * 重新整理列表
     * */
    public final void refreshList() {
        // Reloading replaces any title-filtered list with every record from HistoryDao.
        if (adapter != null) {
            books = HistoryServices.findAll();
            adapter.setBorrowRecords(books); //載入資料
            adapter.notifyDataSetChanged(); // 資料有變更
        }
    }

    public final void filterByTitle(String title) {
        if(adapter!=null)
        {
            // Filters the adapter's current list rather than books, so successive searches narrow
            // further. For example, records Java入門, Java進階 and Python filtered by Java leave two,
            // then filtered by 進階 leave one; only an empty search, via refreshList, restores the
            // full list.
            List<Loan> contents = adapter.getBorrowRecords();
            if (contents == null||contents.size()==0) {
                Toast.makeText(this, "尚無資料，無法查詢", Toast.LENGTH_SHORT).show();
            } else {
                ArrayList<Loan> matchedBooks = new ArrayList<Loan>();
                for (int i = 0; i < contents.size(); i++) {
                    Loan record = contents.get(i);
                    String contentTitle = record.getBranch();
                    // A plain case-sensitive substring test on getBranch; records with an empty
                    // value never match, and an empty result still replaces the list, leaving it
                    // blank.
                    if (!TextUtils.isEmpty(contentTitle) && contentTitle.contains(title)) {
                        matchedBooks.add(record);
                    }
                }
                adapter.replaceBorrowRecords(matchedBooks);
                adapter.notifyDataSetChanged(); // 資料有變更

            }
        }
    }

    /* setup filter */
    public final void setupFilterButton() {
        // 進階查詢
        filterImg = findViewById(R.id.btn_filter);
        // The first tap clears FilterStore and swaps in the inner listener; from then on each tap
        // opens QueryFilterActivity for a result with functionName history.
        filterImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 強制 回始設置
                FilterStore.clearFilters();
                // 手動點進階查詢
                filterImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        useFormatFilter = true;
                        Bundle bundle = new Bundle();
                        bundle.putString("functionName", "history");
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        intent.setClass(BorrowHistoryActivity.this, QueryFilterActivity.class);
                        startActivityForResult(intent,REQUEST_CODE);
                    }
                });
            }
        });
    }

    /* 關鍵字查詢 */
    public final void setupSearchBox() {
        edit_query = findViewById(R.id.edit_query);
        edit_query.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only Enter's key-down runs the search and is consumed; every other key event,
                // including Enter's key-up, goes to default handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Empty text reloads the full list instead of filtering, which is how a search
                    // is cleared.
                    if (!TextUtils.isEmpty(edit_query.getText())) {
                        filterByTitle(edit_query.getText().toString());
                    }else {
                        refreshList();
                    }
                    hideKeyboard(edit_query);
                    return true;
                }
                return false;
            }
        });
        // 點擊按鈕查詢關鍵字也過濾一次
        btn_keyword_query = findViewById(R.id.btn_keyword_query);
        btn_keyword_query.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(edit_query.getText())) {
                    filterByTitle(edit_query.getText().toString());
                }else {
                    refreshList();
                }
                hideKeyboard(edit_query);
            }
        });
    }

    public final void loadHistory(String queryStr) {
        // The query is attached only when the filter screen was used and returned a non-empty
        // string.
        LoadBookshelfTask loadBookshelf = new LoadBookshelfTask(this, true);
        if(useFormatFilter && !TextUtils.isEmpty(queryStr)){
            loadBookshelf.appendQuery(queryStr);
            // Clearing the flag makes a later plain call, such as the one in onCreate, load
            // without a query.
            useFormatFilter = false;
        }
        // Runs on the shared thread pool rather than AsyncTask's serial executor, so it can
        // overlap other tasks started here.
        loadBookshelf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds labels in step with formatItems: one per kept format, then the shelf entry, then 取消.
     * With two formats, entries 0 and 1 are downloads, 2 has title collection, and 3 is a BookMeta
     * with no title set, which FormatClickListener dismisses.
     */
    public final void showFormatDialog(Loan record) {
        collectFormatItems(record);
        String bookId = record.getBookId();
        String title = record.getBranch();
        String dueDate = record.getDueDate();
        ArrayList<String> formatLabels = new ArrayList<String>();
        for (int i = 0; i < formatItems.size(); i++) {
            formatLabels.add(formatItems.get(i).getDescription());
        }
        formatLabels.add(LibraryNavigator.shelfButtonLabel(bookId));
        BookMeta itemBS = new BookMeta(); // 書櫃
        itemBS.title = "collection";
        formatItems.add(itemBS);
        formatLabels.add("取消");
        formatItems.add(new BookMeta());

        String formatnames[] = new String[formatLabels.size()];
        formatLabels.toArray(formatnames);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // The listener gets the loan with its bookId, branch value and due date, and it reads
        // formatItems only when tapped.
        builder.setItems(formatnames, new FormatClickListener(this, bookId, title, record, dueDate));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
