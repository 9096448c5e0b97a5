/*
 * Reacts to the end of an EbookDownloadTask started from the chapter page's redownload dialog.
 * When the task reports the item downloadable, it passes the task's items and the page's book
 * title, book id and hold id to a ResourceDownloader, then schedules a list refresh; otherwise it
 * shows the task's message or a default one.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.os.Handler;
import android.widget.Toast;

import app.library.ResourceDownloader;
import app.task.EbookDownloadTask;
import app.task.TaskCallback;

import com.ralrelix.domain.AppStorage;

import java.util.List;
import java.util.Map;

public class DownloadCallback implements TaskCallback {

        public final DownloadConfirmListener confirmListener;
        public final EbookDownloadTask task;

        public DownloadCallback(DownloadConfirmListener confirmListener, EbookDownloadTask task) {
            this.confirmListener = confirmListener;
            this.task = task;
        }

        @Override
        public void onComplete() {
            if(task.isDownloadable()) {
                //下載
                List<Map<String, Object>> items  = task.getItems();
                // The downloader takes its file name and queued URL from the dialog's
                // TransferItem, but its title from the task.
                new ResourceDownloader(AppStorage.context, confirmListener.page.bookTitle, confirmListener.page.bookId, items, confirmListener.item.getFileName(), task.getTitle(), confirmListener.page.holdId)
                        .enqueueByTitle(confirmListener.item.getUrl());
                //***********************************************
                //進度更新
                //***********************************************
                final android.os.Handler handler;
                handler = new android.os.Handler();
                // One second later RefreshRunnable calls notifyDataSetChanged on the page's
                // chapter adapter, so the rows redraw after the download is queued.
                handler.postDelayed(new RefreshRunnable(this), 1000);
            } else {
                String message = "發生問題";
                // A null task message keeps the default text.
                if (task.getMessage()!=null) message = task.getMessage();
                Toast.makeText(confirmListener.page, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
