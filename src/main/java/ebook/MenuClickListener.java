/*
 * Acts on the choice made in the menu from showItemMenu, keyed purely by its position. Entry 0
 * runs an update check on the thread-pool executor, with UpdateCheckTask for "resourcelisten"
 * items and HoldStatusTask otherwise; its callback then prompts for a re-download or opens the
 * chapter list. Entry 1 fetches report data for ProblemReportCallback, entry 2 asks to confirm
 * deletion and entry 3 toggles the shelf. Any other position dismisses the dialog. The callbacks
 * read the row's fields through this listener.
 */
package ebook;

import android.content.DialogInterface;
import android.os.AsyncTask;

import app.task.HoldStatusTask;
import app.task.ReportUrlTask;
import app.task.UpdateCheckTask;

import java.util.Map;

import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

public class MenuClickListener implements DialogInterface.OnClickListener {
    public final String mediaType;
    public final LendListActivity listActivity;
    public final Map map;
    public final String bookId;
    public final String holdId;
    public final String title;
    public final String collectionText;

    public MenuClickListener(LendListActivity activity, String mediaType, String bookId, String holdId, Map item, String title, String collectionText) {
        this.listActivity = activity;
        this.mediaType = mediaType;
        this.bookId = bookId;
        this.holdId = holdId;
        this.map = item;
        this.title = title;
        this.collectionText = collectionText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                if ("resourcelisten".equals(mediaType)) {
                    UpdateCheckTask task = new UpdateCheckTask(listActivity, bookId);
                    task.addListener(new ResourceListenCallback(this, task));
                    // THREAD_POOL_EXECUTOR lets the check run alongside other AsyncTasks instead
                    // of waiting in the default serial queue.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    break;
                } else {
                    // The media type goes through formatApiName before reaching the task, and the
                    // menu dialog is handed on so the callback can dismiss it.
                    HoldStatusTask task = new HoldStatusTask(listActivity, bookId, this.holdId, LibraryNavigator.formatApiName(mediaType));
                    task.addListener(new DaisyDownloadCallback(this, task, dialog));
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    break;
                }
            case 1:
                // These ids are read from the row map again; showItemMenu filled the fields from
                // the same map keys, so the values match.
                String bId = (String) this.map.get("bookId");
                String hold = (String) this.map.get("holdId");
                ReportUrlTask reportUrlTask = new ReportUrlTask(this.listActivity);
                reportUrlTask.addListener(new ProblemReportCallback(this, reportUrlTask, bId, hold));
                reportUrlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                break;
            case 2:
                LendListActivity.invokeShowDeleteDialog(this.listActivity, this.map);
                break;
            case 3:
                LibraryNavigator.toggleBookOnShelf(this.listActivity, this.bookId, this.collectionText, LendListActivity.invokeToBookInfo(this.listActivity, this.map));
                break;
            default:
                dialog.dismiss();
                break;
        }
    }
}
