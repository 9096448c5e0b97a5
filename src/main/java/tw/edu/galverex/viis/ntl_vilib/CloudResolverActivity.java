/*
 * Lists three cloud storage services, lets the user pick a file through the matching app, and
 * imports that file as a readable book. Tapping a row checks whether the service's app is
 * installed; if it is not, a dialog offers its store page, and if it is, a picker is started with
 * a request code from 41 to 43. onActivityResult passes the returned Uri and that code to
 * importFromUri. importFromUri derives a book id from the file name, rejects ids already stored in
 * externalCloudDao, and branches on the extension. mp3 and txt files are recorded at once against
 * the Uri, brl files are copied and cleaned first, and archive-like files go through detect, copy
 * and unpack tasks before a reader or the lend list opens.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.ralrelix.domain.Asset;

import data.EntryItem;
import data.Item;

import app.download.FileRecord;
import app.download.Session;
import app.download.TransferItem;

import ebook.BookNcxActivity;
import ebook.LendListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.library.ChapterStore;
import app.library.EntryAdapter;
import app.library.ExternalCloudDao;
import app.library.ItemListAdapter;

import org.apache.commons.io.FilenameUtils;

import app.task.BookUnpackTask;
import app.task.EpubDetectTask;
import app.task.FileCopyTask;
import app.task.TaskCallback;

import app.welderia.FileUtils;
import org.apache.commons.codec.digest.DigestUtils;
import app.welderia.TextFileCleaner;

public class CloudResolverActivity extends BaseDrawerActivity {
    public static final String TAG = "CloudResolverActivity";

    // 外部資源
    public static final int REQUEST_GOOGLE_DRIVE = 41;
    /**
     * onActivityResult accepts only request codes between REQUEST_GOOGLE_DRIVE and
     * REQUEST_ONEDRIVE inclusive, so these three values must stay consecutive, with Google Drive
     * lowest and OneDrive highest.
     */
    public static final int REQUEST_DROPBOX = 42;
    public static final int REQUEST_ONEDRIVE = 43;

    public ItemListAdapter m_adapter;
    /**
     * Row order is significant: the click handler and openCloudApp both treat position 0 as Google
     * Drive, 1 as Dropbox and 2 as OneDrive.
     */
    public List<Item> items = new ArrayList<>();
    public ListView externalList;


    public ListView downloadListView;
    public EntryAdapter m_SortNewAdapter;
    public List<FileRecord> m_SortNewArr = new ArrayList<FileRecord>();

    /**
     * Holds one record per imported file, keyed by book id, and isDuplicate reads it before every
     * import.
     */
    public ExternalCloudDao externalCloudDao;
    /**
     * Receives one chapter entry for each mp3, txt or brl import, carrying the same id, title and
     * type as the matching FileRecord.
     */
    public ChapterStore localStore;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_cloud_resolver);
        // Both stores are created before setupCloudList attaches the click handler, so they exist
        // before any pick can reach importFromUri.
        externalCloudDao = new ExternalCloudDao();
        localStore = new ChapterStore();

        initViews();
        setToolbarTitle("我的雲端資源閱讀");

        setupCloudList();
    }

    /**
     * setupCloudList appends the three rows to items without clearing it first, then sizes the
     * list so that every row shows without scrolling.
     */
    public final void setupCloudList() {
        externalList = findViewById(R.id.list_external_resource);
        items.add(new EntryItem("Google Drive", null));
        items.add(new EntryItem("Dropbox", null));
        items.add(new EntryItem("OneDrive", null));
        m_adapter = new ItemListAdapter(this, items);
        externalList.setAdapter(m_adapter);
        // This must come after setAdapter, because setListViewHeight returns without doing
        // anything while the adapter is null.
        setListViewHeight(externalList);
        externalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Any position other than 0, 1 or 2 leaves packName empty.
                String packName = "";
                if(position == 0) {
                    packName = "com.google.android.apps.docs";
                } else if(position == 1) {

                    packName = "com.dropbox.android";
                } else if(position == 2) {
                    packName = "com.microsoft.skydrive";
                }
                // Google Play page for the chosen package, built here but opened only if the user
                // accepts the install prompt.
                final String storeUrl = "https://play.google.com/store/apps/details?id="+packName+"&hl=zh-TW";


                // When the app is present, the same position is passed on, so openCloudApp picks
                // the request code that matches this row.
                if (isPackageInstalled(CloudResolverActivity.this, packName)) {
                    openCloudApp(position);
                } else {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // The negative button only dismisses the dialog.
                            if(which == DialogInterface.BUTTON_POSITIVE) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                                startActivity(intent);
                            }
                        }
                    };

                    // The message takes the service name from the tapped row's title. Both buttons
                    // share one listener, which tells them apart by its which argument.
                    new AlertDialog.Builder(CloudResolverActivity.this).setMessage("此服務需於行動載具安裝雲端硬碟APP才能使用，請先安裝" + ((EntryItem) items.get(position)).title + " APP")
                            .setPositiveButton("是", dialogClickListener)
                            .setNegativeButton("否", dialogClickListener).show();
                }
            }
        });
    }

    /**
     * PackageManager throws NameNotFoundException for a package that is not installed, and that
     * exception is the only path that returns false.
     */
    public final boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Only successful results from the three cloud requests are imported. For example, request
        // code 42 with RESULT_OK calls importFromUri(uri, 42), and the file is then labelled
        // Dropbox.
        if ((requestCode >= REQUEST_GOOGLE_DRIVE && requestCode <=REQUEST_ONEDRIVE) && resultCode == android.app.Activity.RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                String path = uri.toString();
                importFromUri(uri, requestCode);
            }
        }
    }

    /**
     * Opens the system document picker for any openable file under request code 22;
     * onActivityResult does not import results for that code.
     */
    public void openDocumentPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension("mp3");

        startActivityForResult(intent, 22);
    }

    /**
     * GET_CONTENT is limited to one app through setPackage for indices 0 and 1. Index 2 sets only
     * the request code, and any other index leaves it at 0, which onActivityResult does not
     * import.
     */
    public void openCloudApp(int index) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        int requestCode = 0;

        if(index == 0) {
            intent.setPackage("com.google.android.apps.docs");
            requestCode = REQUEST_GOOGLE_DRIVE;
        } else if (index == 1) {
            intent.setPackage("com.dropbox.android");
            requestCode = REQUEST_DROPBOX;
        } else if (index == 2) {
            requestCode = REQUEST_ONEDRIVE;
        }

        startActivityForResult(intent, requestCode);

    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void importFromUri(Uri uri, final int cloudSource) {
        // The provider's metadata for the Uri is queried, and only its first row is read.
        Cursor cursor =
                getContentResolver().query(uri, null, null, null, null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                // getName keeps only the last path segment of the display name, so the copy tasks
                // below receive a bare file name.
                final String fileName = FilenameUtils.getName(cursor.getString(
                        cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));

                // This label is stored as the category of the record; an unrecognised request code
                // leaves it empty.
                String appName = "";
                if (  REQUEST_GOOGLE_DRIVE == cloudSource ) {
                    appName = "Google Drive";
                } else if (  REQUEST_DROPBOX == cloudSource ) {
                    appName = "Dropbox";
                } else if (  REQUEST_ONEDRIVE == cloudSource ) {
                    appName = "OneDrive";
                }

                // Empty names and the bare "." or ".." names are refused before any hashing or
                // storage happens.
                if (TextUtils.isEmpty(fileName) || ".".equals(fileName) || "..".equals(fileName)){
                    Toast.makeText(this, "不支援的格式", Toast.LENGTH_SHORT).show();
                    return;
                }
                // For example, "Story.Part1.txt" gives the base name "Story.Part1" and the suffix
                // "txt"; only the last dot splits.
                String baseFileName = FilenameUtils.removeExtension(fileName);
                String suffix = FilenameUtils.getExtension(fileName);
                // The id is the MD5 hex of the file name in the platform default charset, so it
                // depends only on the name. A file "a.mp3" picked from Drive and later from
                // Dropbox gets the same id, and the second pick is reported as a duplicate.
                final String bookId = DigestUtils.md5Hex(fileName.getBytes());
                final String category = appName;

                // Any stored record with this id blocks the import, whichever service it came
                // from.
                if(!isDuplicate(bookId)) {
                    // Suffixes are matched with contains, not equality. Like the branches below,
                    // this test lower-cases first.
                    if (suffix.toLowerCase().contains("mp3")) {
                        // mp3 files are not copied. The record stores the id in name, the title in
                        // checksum, the type in mimeType and the service label in url, and
                        // openBookReader reads the first three of these.
                        FileRecord fileRecord = new FileRecord();
                        fileRecord.name = bookId;
                        fileRecord.mimeType = "mp3"; // type
                        fileRecord.checksum = baseFileName; // book name
                        fileRecord.storageType = FileRecord.StorageType.EXTERNAL_TEMP;
                        fileRecord.url = category;
                        externalCloudDao.insert(fileRecord);

                        TransferItem item = new TransferItem();
                        item.name = bookId;
                        item.url = baseFileName; // book name
                        item.fileName = "mp3"; // type
                        // savePath holds the content Uri string, because EXTERNAL_TEMP imports are
                        // read from the provider instead of from a local copy.
                        item.savePath = uri.toString();
                        item.storageType = fileRecord.storageType;
                        localStore.insertChapter(item);
                        openBookReader(fileRecord);
                    } else if (suffix.toLowerCase().contains("txt")) {
                        FileRecord fileRecord = new FileRecord();
                        fileRecord.name = bookId;
                        // txt is stored under the type "edot", the same type the brl branch uses,
                        // unlike the mp3 branch.
                        fileRecord.mimeType = "edot"; // type
                        fileRecord.checksum = baseFileName; // book name
                        fileRecord.storageType = FileRecord.StorageType.EXTERNAL_TEMP;
                        fileRecord.url = category;
                        externalCloudDao.insert(fileRecord);

                        TransferItem item = new TransferItem();
                        item.name = bookId;
                        item.url = baseFileName; // book name
                        item.fileName = "edot"; // type
                        item.savePath = uri.toString();
                        item.storageType = fileRecord.storageType;
                        localStore.insertChapter(item);
                        openBookReader(fileRecord);
                    } else if (suffix.toLowerCase().contains("brl")) {
                        // Only brl files are copied before they are recorded. The record is
                        // written in the callback after the copy succeeds, so a failed copy stores
                        // nothing and the same file can be picked again.
                        final FileCopyTask task = new FileCopyTask(CloudResolverActivity.this, fileName, uri);
                        final String name = fileName;
                        task.addCallback(new TaskCallback() {
                            @Override
                            public void onComplete() {
                                // A non-empty error from the copy ends the import with a toast and
                                // no record.
                                if (!TextUtils.isEmpty(task.getError())) {
                                    Toast.makeText(CloudResolverActivity.this,
                                            task.getError(), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                TextFileCleaner textFileCleaner = new TextFileCleaner();
                                // The directory and the name are joined by plain concatenation, so
                                // the directory string must end with a separator for the path to
                                // point inside it.
                                File file = new File(task.getDestDir() + name);
                                // processFile returns the name of the cleaned output, and savePath
                                // points at that output rather than at the raw copy.
                                String finalFileName = textFileCleaner.processFile(file);
                                String savePath = task.getDestDir() + finalFileName;
                                FileRecord fileRecord = new FileRecord();
                                fileRecord.name = bookId;
                                fileRecord.mimeType = "edot"; // type
                                fileRecord.checksum = baseFileName; // book name
                                // EXTERNAL_COPY marks savePath as a local file, unlike the Uri
                                // strings stored by the EXTERNAL_TEMP branches.
                                fileRecord.storageType = FileRecord.StorageType.EXTERNAL_COPY;
                                fileRecord.url = category;

                                externalCloudDao.insert(fileRecord);
                                TransferItem item = new TransferItem();
                                item.name = bookId;
                                item.url = baseFileName; // book name
                                item.fileName = "edot"; // type
                                item.savePath = savePath;
                                item.storageType = fileRecord.storageType;
                                localStore.insertChapter(item);
                                openBookReader(fileRecord);
                            }
                        });
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else if (suffix.toLowerCase().contains("zip") ||
                            suffix.toLowerCase().contains("vepub") ||
                            suffix.toLowerCase().contains("epub") ||
                            suffix.toLowerCase().contains("vhej") ||
                            suffix.toLowerCase().contains("hej")) {

                        // 先確認檔案類型
                        final EpubDetectTask epubDetectTask = new EpubDetectTask(this, uri);
                        // The detect, copy and unpack steps are chained: each task is started only
                        // from the previous task's callback, so they run in that order, and any
                        // error stops the chain.
                        epubDetectTask.addCallback(new TaskCallback() {
                            @Override
                            public void onComplete() {
                                if (!TextUtils.isEmpty(epubDetectTask.getError())) {
                                    Toast.makeText(CloudResolverActivity.this,
                                            epubDetectTask.getError(), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                final String type = epubDetectTask.getType();

                                String copyFileName = "";
                                // Files detected as "ebook" are copied under the id plus the
                                // suffix, for example id "ab12…" with suffix "epub" becomes
                                // "ab12….epub". All other types keep the original name.
                                if ("ebook".equals(type)) {
                                    copyFileName = bookId + "." + suffix;
                                } else {
                                    copyFileName = fileName;
                                }

                                // 複製出來
                                final FileCopyTask copyTask = new FileCopyTask(CloudResolverActivity.this,
                                        copyFileName, uri);
                                copyTask.addCallback(new TaskCallback() {
                                    @Override
                                    public void onComplete() {
                                        if (!TextUtils.isEmpty(copyTask.getError())) {
                                            Toast.makeText(CloudResolverActivity.this,
                                                    copyTask.getError(), Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        // 再解壓縮 + 匯入
                                        final BookUnpackTask unpackTask = new BookUnpackTask(CloudResolverActivity.this,
                                                bookId, fileName, type);
                                        // Files that the detection step flags as braille are
                                        // unpacked with overwrite turned on.
                                        unpackTask.overwrite = epubDetectTask.isBraille();
                                        unpackTask.category = category;
                                        unpackTask.addListener(new TaskCallback() {
                                            @Override
                                            public void onComplete() {
                                                // A non-empty message from the unpack task counts as
                                                // a failure and stops the import.
                                                if (!TextUtils.isEmpty(unpackTask.getMessage())) {
                                                    Toast.makeText(CloudResolverActivity.this,
                                                            unpackTask.getMessage(), Toast.LENGTH_SHORT).show();
                                                    return;
                                                }

                                                FileRecord fileRecord = unpackTask.getBookInfo();

                                                // Ebooks open the lend list, which also closes this
                                                // activity. Every other type opens the chapter
                                                // reader with the record that the unpack task
                                                // returned.
                                                if ("ebook".equals(type)) {
                                                    openLendList();
                                                } else {
                                                    openBookReader(fileRecord);
                                                }
                                            }
                                        });
                                        unpackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                });
                                copyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                        epubDetectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // The suffix matched none of the supported substrings.
                        Toast.makeText(this, "不支援的格式", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "已有重複的資源", Toast.LENGTH_SHORT).show();
                }
            }
        } finally {
            // This runs on every exit from the try block, including the early return for a bad
            // name, so the cursor is always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The reader receives the book id, the title (kept in the record's checksum field) and the
     * media type. The empty bundle adds no extras.
     */
    public void openBookReader(FileRecord fileRecord) {
        Bundle bundle = new Bundle();
        Intent targetIntent = new Intent();
        targetIntent.putExtras(bundle); // 放入参数
        targetIntent.putExtra("bookId", fileRecord.getName());
        targetIntent.putExtra("bookTitle", fileRecord.getChecksum());
        targetIntent.putExtra("mediaType", fileRecord.getMimeType());
        targetIntent.setClass(this, EDotChapterListPage.class);
        startActivity(targetIntent);
    }

    public void openBookNcx(FileRecord fileRecord) {
        // The book folder is the app's external files path plus "external_data/", the book id and
        // "/", and is passed as bookPath.
        String filePath = FileUtils.getExternalFilesPath(this) + "external_data/" + fileRecord.getName() + "/";
        Asset asset = new Asset();
        asset.setSerialId(fileRecord.getPath());
        asset.setId(fileRecord.getName());
        asset.setTitle(fileRecord.getChecksum()); //真正的書名
        asset.setFormats(new ArrayList());
        asset.setUserId(Session.getInstance().getUserId());
        Intent targetIntent = new Intent();
        targetIntent.setClass(this, BookNcxActivity.class);
        targetIntent.putExtra("bookPath", filePath);
        targetIntent.putExtra("asset", asset);
        startActivity(targetIntent);
    }

    /**
     * Any non-null record for the id counts as a duplicate.
     */
    public final boolean isDuplicate(String bookId) {
        FileRecord fileRecord = externalCloudDao.getByBookId(bookId);
        if (fileRecord != null) {
            return true;
        }
        return false;
    }

    /**
     * Sets the list's height to the measured height of all rows plus the dividers between them.
     * For example, three 48px rows with a 2px divider give 144 + 2 × 2 = 148px.
     */
    public final void setListViewHeight(ListView listView) {
        // Get the ListView adapter
        Adapter listAdapter = listView.getAdapter();

        if (listAdapter == null) {
            // When there is no adapter, quit the method
            return;
        }

        // The task is to calculate the height of all items together of ListView
        int totalHeight = 0;
        // UNSPECIFIED mode lets each row measure its own natural width instead of being held to
        // the list's current width.
        int listview_width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Get List View item
            listItem = listAdapter.getView(i, listItem, listView);
            if (i == 0) {
                // Layout params are set only on the first row; a reused view carries them into
                // later measurements.
                listItem.setLayoutParams(new ViewGroup.LayoutParams(listview_width, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Measure item width and height
            listItem.measure(listview_width, 0);
            // Add the item heights to the total height
            totalHeight += listItem.getMeasuredHeight();
        }

        // Get the layout parameters of ListView
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int dividerHeight = listView.getDividerHeight();
        // Only gaps between rows get a divider, hence count minus one.
        params.height = totalHeight + dividerHeight * (listAdapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    public final void openLendList() {
        Intent intent = new Intent();
        intent.setClass(this, LendListActivity.class);
        startActivity(intent);
        // finish removes this screen, so pressing back from the lend list does not return here.
        finish();
    }
}
