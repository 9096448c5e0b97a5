/*
 * Handles the confirm button of the chapter page's redownload dialog. It logs the action, shows a
 * toast with the item URL, and runs an EbookDownloadTask for the item on the thread pool with a
 * DownloadCallback attached.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import app.download.TransferItem;
import app.task.EbookDownloadTask;

public class DownloadConfirmListener implements DialogInterface.OnClickListener {

        public final EDotChapterListPage page;
        public final TransferItem item;

        public DownloadConfirmListener(EDotChapterListPage page, TransferItem item) {
            this.page = page;
            this.item = item;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            ((NtlApplication) page.getApplication()).logActionWithValue("有聲書", "下載", page.bookId, 0L);
            Toast.makeText(page, "開始下載'"+item.getUrl()+"'", Toast.LENGTH_SHORT).show();
            // 再次下載
            EbookDownloadTask task = new EbookDownloadTask(page, page.bookId, page.holdId, item.getFileName());
            // The callback is added before the task runs, so it is in place when the task
            // completes.
            task.addListener(new DownloadCallback(this, task));
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
