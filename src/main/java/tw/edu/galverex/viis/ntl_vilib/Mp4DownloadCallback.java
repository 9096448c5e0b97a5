/*
 * Handles the end of an EbookDownloadTask for an MP4 choice. When the task reports the book
 * downloadable, it queues the listed files under the kind MP4 and saves the record through
 * mp4Services. It then removes the history row and reloads the list; otherwise it shows the task's
 * message or a fallback text.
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

public class Mp4DownloadCallback implements TaskCallback {
    public final EbookDownloadTask downloadTask;
    public final FormatClickListener listener;
    public final String format;
    public final String formatName;

    public Mp4DownloadCallback(FormatClickListener owner, EbookDownloadTask ebookDownloadTask, String type,String formatName)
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
            ResourceDownloader downloader = new ResourceDownloader(AppStorage.context, listener.title, listener.bookId, files, "MP4", downloadTask.getTitle(), format);
            downloader.enqueueFiles();
            Book record = listener.activity.buildRecord(listener.loan);
            // mp4Services is the store FormatClickListener checks before starting an MP4 download.
            listener.activity.mp4Services.saveRecord(record, format, formatName, "MP4");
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
