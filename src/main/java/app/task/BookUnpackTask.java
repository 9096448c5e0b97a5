/*
 * Unpacks a downloaded archive in the background and records it locally, choosing the work by
 * type. For mp3 and edot, the archive is unzipped in place and each extracted file is registered
 * as a chapter. For ebook, the archive is unzipped and only a FileRecord is stored. A
 * non-cancelable progress dialog covers the work, then every registered TaskCallback is notified.
 * setOverwrite and setCategory must be called before execute, because doInBackground reads both
 * fields.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

import app.download.FileRecord;
import app.download.TransferItem;
import app.library.ChapterStore;
import app.library.ExternalCloudDao;
import app.welderia.FileUtils;
import app.welderia.TextFileCleaner;

public class BookUnpackTask extends AsyncTask<Void, Void, Void> {
    public final Context context;
    public final String bookName;
    public final String bookId;
    public final String type;
    /**
     * Matched with contains, so the entry may sit under any prefix, such as
     * "book/META-INF/container.xml".
     */
    public final String containerEntry = "META-INF/container.xml";
    /**
     * Holds the text returned by FileUtils.unzipInPlace, or the fixed unzip error text when an
     * exception is caught. It stays null for types other than mp3, edot and ebook.
     */
    public String message;
    public final List<TaskCallback> listeners;
    public ProgressDialog progressDialog;

    public String baseName;
    public FileRecord bookInfo;
    public ExternalCloudDao queue;
    public String fileName;
    public String dirPath;
    public ChapterStore collector;
    public boolean overwrite;
    public String category;

    public BookUnpackTask(Context context, String bookId, String bookName, String type) {
        this.context = context;
        this.bookName = bookName;
        this.bookId = bookId;
        this.type = type;
        this.listeners = new ArrayList<TaskCallback>();

        this.baseName = FilenameUtils.removeExtension(bookName);
        // For example, bookName "story.epub" with bookId "42" gives ".../external_data/story/" and
        // "story.epub". With type ebook, the folder and file are keyed by id instead:
        // ".../external_data/42/" and "42.epub".
        this.dirPath = FileUtils.getExternalFilesPath(context) + "external_data/" + baseName + "/";
        this.fileName = bookName;

        if("ebook".equals(type)) {
            this.dirPath = FileUtils.getExternalFilesPath(context) + "external_data/" + bookId + "/";
            this.fileName = bookId + "." + FilenameUtils.getExtension(bookName);
        }

        this.queue = new ExternalCloudDao();
        this.collector = new ChapterStore();
    }

    public void addListener(TaskCallback listener) {
        listeners.add(listener);
    }

    @Override
    public Void doInBackground(Void... params) {
        File dir = new File(dirPath);
        try {
            if ("mp3".equals(type)) {
                message = FileUtils.unzipInPlace(dirPath, fileName);
                registerFiles();
            } else if ("edot".equals(type)) {
                // With overwrite, the unzipped folder is also passed to TextFileCleaner before
                // files are registered; otherwise the steps match the mp3 branch.
                if(overwrite) {
                    message = FileUtils.unzipInPlace(dirPath, fileName);
                    TextFileCleaner cleaner = new TextFileCleaner();
                    cleaner.processDirectory(new File(dirPath));
                    registerFiles();
                } else {
                    message = FileUtils.unzipInPlace(dirPath, fileName);
                    registerFiles();
                }
            } else if ("ebook".equals(type)) {
                // When the folder is missing, nothing is unzipped, no record is inserted and
                // message stays null.
                if (dir.exists() && dir.isDirectory()) {
                    FileInputStream fis = new FileInputStream(new File(dirPath + fileName));
                    ZipInputStream zis = new ZipInputStream(fis);
                    ZipEntry ze;
                    boolean exist = false;

                    try {
                        // Only entry names are scanned, to decide how to unzip; the loop stops at
                        // the first container entry.
                        while ((ze = zis.getNextEntry()) != null) {
                            String filename = ze.getName();

                            if (!TextUtils.isEmpty(filename) && filename.contains(containerEntry)) {
                                exist = true;
                                break;
                            }
                        }
                    } finally {
                        zis.close();
                    }

                    // With a container entry, every file listed in the folder is unzipped into the
                    // folder. Without one, the archive is unzipped in place and message gets the
                    // result.
                    if (exist) {
                        File files[] = dir.listFiles();
                        // 取出所有解壓縮檔案
                        for (int i = 0; i < files.length; i++) {
                            String upZipFile = files[i].getAbsolutePath();
                            FileUtils.unzip(upZipFile, dir.getAbsolutePath(), null);
                        }
                    } else {
                        message = FileUtils.unzipInPlace(dirPath, fileName);
                    }

                    // Unlike registerFiles, the ebook branch stores only the FileRecord and no
                    // chapters.
                    bookInfo = new FileRecord();
                    bookInfo.setName(bookId);
                    bookInfo.setMimeType(type);
                    bookInfo.setChecksum(baseName);
                    bookInfo.setStorageType(FileRecord.StorageType.EXTERNAL_COPY);
                    bookInfo.setUrl(category);
                    queue.insert(bookInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including one after a partial unzip or insert, leaves this message;
            // earlier inserts are not undone.
            message = "解壓縮錯誤";
        }

        return null;
    }

    public String getMessage() {
        return message;
    }

    public FileRecord getBookInfo() {
        return bookInfo;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        for (TaskCallback listener : listeners) {
            listener.onComplete();
        }
    }

    public final void registerFiles() {
        File bookDir = new File(dirPath);

        if (bookDir.exists()) {
            File[] files = bookDir.listFiles();
            // Sorting by path fixes the chapter insertion order, for example "01.mp3" before
            // "02.mp3".
            Arrays.sort(files);

            // An empty folder yields neither a FileRecord nor chapters.
            if (files.length != 0) {
                bookInfo = new FileRecord();
                bookInfo.setName(bookId);
                bookInfo.setMimeType(type);
                bookInfo.setChecksum(baseName);
                bookInfo.setStorageType(FileRecord.StorageType.EXTERNAL_COPY);
                bookInfo.setUrl(category);
                queue.insert(bookInfo);

                for (int i = 0; i < files.length; i++) {
                    String filename = files[i].getName();
                    // The edot extension test below ignores case, so "a.TXT" is kept. The
                    // FileRecord above is inserted even when no text file remains.
                    String ext = FilenameUtils.getExtension(filename);
                    // edot books keep only their text files
                    if ("edot".equals(type) && !"txt".equals(ext.toLowerCase())) {
                        continue;
                    }

                    // Each chapter carries bookId as name, the file name without extension as url,
                    // the type as fileName and the full path as savePath; for example "/d/03.txt"
                    // becomes url "03".
                    String itemId = FilenameUtils.removeExtension(filename);
                    String path = files[i].getPath();
                    TransferItem item = new TransferItem();
                    item.name = bookId;
                    item.url = itemId;
                    item.fileName = type;
                    item.savePath = path;
                    item.storageType = FileRecord.StorageType.EXTERNAL_COPY;
                    collector.insertChapter(item);
                }
            }
        }
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("解壓縮中");
        progressDialog.setMessage("請稍候");
        progressDialog.show();
    }
}
