/*
 * Unzips a DAISY book into its own folder, then turns each link in the folder's ncc.html into a
 * chapter row in ChapterStore. Every registered TaskCallback is notified when done. The folder
 * name joins bookName, "_DAISY_" and bookId, and the constructor and parseNcc build it the same
 * way.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import app.download.TransferItem;
import app.library.ChapterStore;
import app.welderia.FileUtils;

public class DaisyImportTask extends AsyncTask<Void, Void, Void> {

    public final Context context;
    public final List<TaskCallback> listeners;

    public String fileName;
    public String bookName;
    public String bookId;
    public String outputPath;
    public String basePath;
    public ChapterStore repository;

    public DaisyImportTask(Context context, String bookName, String fileName, String bookId) {
        this.context = context;
        this.bookName = bookName;
        this.fileName = fileName;
        this.bookId = bookId;
        this.listeners = new ArrayList<TaskCallback>();
        this.repository = new ChapterStore();

        String bookFolder = bookName + "_DAISY_" + bookId;
        // For example, bookName "Atlas" with bookId "7" gives ".../Atlas_DAISY_7/".
        basePath = FileUtils.getExternalFilesPath(context) + bookFolder + "/";
    }

    public void addListener(TaskCallback listener) {
        listeners.add(listener);
    }

    @Override
    public Void doInBackground(Void... params) {
        outputPath = FileUtils.unzipInPlace(basePath, fileName);

        // ncc.html is parsed only when the text returned by unzipInPlace is null or empty.
        if (TextUtils.isEmpty(outputPath)) {
            parseNcc(bookName);
        }

        return null;
    }

    public String getOutputPath() {
        return outputPath;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        for (TaskCallback listener : listeners) {
            listener.onComplete();
        }
    }

    public final void parseNcc(String bookName) {
        String bookFolder = bookName + "_DAISY_" + bookId;
        String nccPath = FileUtils.getExternalFilesPath(context) + bookFolder + "/ncc.html";

        try {
            File file = new File(nccPath);

            if(file.exists()) {
                // A null charset lets jsoup detect it from the page, falling back to UTF-8.
                Document doc = Jsoup.parse(file, null, "");
                Elements links = doc.body().select("a[href]");
                int groupId = 0;

                // Links are read in document order, so chapter numbers 0, 1, 2 follow the page.
                for (Element link : links){
                    // The link's visible text, not its href attribute, becomes the chapter url;
                    // empty text falls back to the archive file name.
                    String href = link.text();
                    String itemId = String.valueOf(groupId);
                    link.parent().id();

                    TransferItem item = new TransferItem();
                    item.mimeType = bookId;
                    item.fileName = "DAISY";
                    item.name = bookName;

                    if (!TextUtils.isEmpty(href)) {
                        item.url = href;
                    } else {
                        item.url = fileName;
                    }

                    // savePath holds the running index as text, so the third link gets "2".
                    item.savePath = itemId;
                    repository.insertChapter(item);
                    groupId++;
                }
            }
        } catch(IOException e) {
            // Only logged; chapters inserted before the failure stay in the store.
            e.printStackTrace();
        }
    }
}
