package tw.edu.galverex.viis.ntl_vilib;

import android.widget.Toast;

import annotation.db.EbookDao;
import app.download.BookRecord;
import app.task.EbookDownloadTask;
import app.task.TaskCallback;

/**
 * Final step of the ebook download, run after EbookDownloadTask.
 */
public class EbookDownloadDoneCallback implements TaskCallback {

    public final EbookDownloadTask downloadTask;
    public final EbookDownloadCallback callback;

    public EbookDownloadDoneCallback(EbookDownloadCallback owner, EbookDownloadTask ebookDownloadTask )
    {
        callback=owner;
        downloadTask=ebookDownloadTask;
    }
    @Override
    public void onComplete() {
        // On success the download is queued and the book leaves the history list. Otherwise the
        // record is set back to not downloaded and the task's message is shown, or a fallback text
        // when it has none.
        if (downloadTask.isDownloadable()) {
            downloadTask.enqueueDownloads();
            callback.listener.activity.removeHistory(callback.listener.bookId);
            callback.listener.activity.refreshList();
        } else {
            new EbookDao().updateDownloadStatus(callback.listener.activity.currentUser.getUserId(), callback.listener.bookId, BookRecord.DownloadStatus.UN_DOWNLOAD.value);
            String desc = "發生問題";
            if (downloadTask.getMessage() != null) {
                desc = downloadTask.getMessage();
            }
            Toast.makeText(callback.listener.activity, desc, Toast.LENGTH_SHORT).show();
        }
    }
}
