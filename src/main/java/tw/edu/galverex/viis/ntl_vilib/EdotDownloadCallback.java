/*
 * Handles the end of an EbookDownloadTask for an edot choice. When the task reports the book
 * downloadable, it queues the listed files under the kind edot and stores the book through
 * BookServices.insertBook. It then removes the history row and reloads the list; otherwise it
 * shows the task's message or a fallback text.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.widget.Toast;

import app.download.Book;

import app.library.ResourceDownloader;

import app.task.EbookDownloadTask;
import app.task.TaskCallback;

import com.ralrelix.domain.AppStorage;

import java.util.List;
import java.util.Map;

public class EdotDownloadCallback implements TaskCallback {
    public final String format;
    public final EbookDownloadTask downloadTask;
    public final String formatName;//formatName
    public final FormatClickListener listener;

    public EdotDownloadCallback(FormatClickListener owner, EbookDownloadTask ebookDownloadTask, String type, String formatName)
    {
        listener=owner;
        downloadTask=ebookDownloadTask;
        format=type;
        this.formatName=formatName;
    }
    @Override
    public void onComplete()
    {
        if (downloadTask.isDownloadable()) {
            List<Map<String,Object>> files  = downloadTask.getItems();
            // The task's title and the item's file type go to the downloader along with the
            // listener's title and bookId.
            ResourceDownloader downloader = new ResourceDownloader(AppStorage.context, listener.title, listener.bookId, files, "edot", downloadTask.getTitle(), format);
            downloader.enqueueFiles();
            // The Book is built from the loan before the history row is deleted, since
            // removeHistory only needs the id.
            Book record = listener.activity.buildRecord(listener.loan);
            listener.activity.BookServices.insertBook(record, format, formatName);
            listener.activity.removeHistory(listener.bookId);
            listener.activity.refreshList();
        } else {
            String desc = "發生問題";
            if (downloadTask.getMessage() != null) {
                desc = downloadTask.getMessage();
            }
            Toast.makeText(listener.activity, desc, Toast.LENGTH_SHORT).show();
        }
    }
}
