/*
 * Handles the end of an EbookDownloadTask for a DAISY choice. When the task reports the book
 * downloadable, it queues the files, saves an audio record and drops the book from the history
 * list; otherwise it shows the task's message or a fallback text.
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

public class DaisyDownloadCallback implements TaskCallback {

    public final String format;

    public final EbookDownloadTask downloadTask;
    public final FormatClickListener listener;
    public final  String formatName;//formatName

    public DaisyDownloadCallback(FormatClickListener owner, EbookDownloadTask ebookDownloadTask, String type, String formatName)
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
            // The files listed by the task are queued under the kind DAISY with the task's title
            // and the item's file type, through enqueueDaisy rather than enqueueFiles.
            ResourceDownloader downloader = new ResourceDownloader(AppStorage.context, listener.title, listener.bookId, files, "DAISY", downloadTask.getTitle(), format);
            downloader.enqueueDaisy();
            // The record is built from the loan before the history row is deleted and the list
            // reloaded.
            Book record = listener.activity.buildRecord(listener.loan);
            listener.activity.AudioServices.saveRecord(record, format, formatName, "DAISY");
            listener.activity.removeHistory(listener.bookId);
            listener.activity.refreshList();
        } else {
            // Used when the task gives no message.
            String desc = "發生問題";
            if (downloadTask.getMessage() != null) {
                desc = downloadTask.getMessage();
            }
            Toast.makeText(listener.activity, desc, Toast.LENGTH_SHORT).show();
        }
    }
}
