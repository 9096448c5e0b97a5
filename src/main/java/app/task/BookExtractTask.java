/*
 * Finishes a downloaded book in the background. It looks up the book's record and unzips any
 * e-book archives found in the book's folder into that same folder. It then hands the folder to
 * the DRM helper, marks the download COMPLETED and derives resultPath from the record's cover URL.
 * Callers read sourcePath and resultPath after the registered TaskCallback listeners are told, on
 * the UI thread, that the task is done.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import annotation.db.EbookDao;
import app.download.BookRecord;
import app.welderia.FileUtils;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;
import util.AppUtil;

public class BookExtractTask extends AsyncTask<Void, Void, Void> {

    public String sourcePath, resultPath;
    public final List<TaskCallback> listeners;

    public final Context context;
    public final String sourceId;
    public final String fileName;

    public BookExtractTask(Context context, String sourceId, String fileName) {
        this.context = context;
        this.sourceId = sourceId;
        this.fileName = fileName;
        this.listeners = new ArrayList<TaskCallback>();
    }

    public void addListener(TaskCallback listener) {
        listeners.add(listener);
    }

    @Override
    public Void doInBackground(Void... params) {
        EbookDao source = new EbookDao();
        BookRecord book = source.findBook(sourceId, fileName);
        sourcePath = book.getCoverUrl();
        // No separator is added, so the folder name follows directly after whatever
        // getExternalFilesPath returns.
        String dirPath = FileUtils.getExternalFilesPath(context) + fileName;

        File dir = new File(dirPath);

        try {
            if(dir.exists() && dir.isDirectory()) {

                File files[] = dir.listFiles();
                // 取出所有解壓縮檔案
                for (int i = 0; i < files.length; i++) {
                    // The test indexOf(...) > 1 matches the extension anywhere in the absolute
                    // path past its second character, not only at the end; for example
                    // "/sdcard/b.epub" gives 9 for ".epub", so that file is unzipped.
                    String upZipFile = files[i].getAbsolutePath();
                    String pathVepub = ".vepub";
                    String pathEpub = ".epub";
                    String pathV = ".vhej";
                    String path = ".hej";

                    // 只解壓縮電子書檔案
                    if (upZipFile.indexOf(pathVepub) > 1 ||
                            upZipFile.indexOf(pathEpub) > 1 ||
                            upZipFile.indexOf(pathV) > 1 ||
                            upZipFile.indexOf(path) > 1) {

                        // 把解壓縮後的檔案放到目錄
                        FileUtils.unzip(upZipFile, dir.getAbsolutePath(), null);
                    }
                }
            }

            // This runs even when the folder is missing. The status update and resultPath follow
            // only if this call does not throw.
            LibraryNavigator.getDrmHelper().handleDirectory(dir.getAbsolutePath() + File.separator);
            source.updateDownloadStatus(sourceId, fileName, BookRecord.DownloadStatus.COMPLETED.value);
            resultPath = LibraryNavigator.downloadCompletedText(book.getCoverUrl());
        } catch(Exception e) {
            // Failures are only logged and listeners are still notified, so they should check
            // resultPath for null.
            e.printStackTrace();
        }

        return null;
    }

    public final String buildPath(String sectionTitle) {
        if(null == context.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath())) {
            return "";
        }

        String resultString = context.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()).getAbsolutePath();
        // Drops the last path segment, so "/x/files/data" gives "/x/files" before sectionTitle is
        // appended.
        String resultPath = resultString.substring(0, resultString.lastIndexOf("/"));

        return AppUtil.newBuilder(resultPath) + File.separator + sectionTitle;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getResultPath() {
        return resultPath;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        for (TaskCallback listener : listeners) {
            listener.onComplete();
        }
    }
}
