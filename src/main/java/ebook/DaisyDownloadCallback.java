/*
 * Decides what happens after a HoldStatusTask finishes for menu entry 0: prompt for a re-download,
 * warn that files are still downloading, or open the chapter list. The task's title is read as a
 * server update date in yyyy/MM/dd form. It is compared with the date the application stored for
 * the same book, media type and hold id. When the task returned no items or no date, the
 * comparison is skipped. DAISY items also need locally recorded chapters before the chapter list
 * opens, and the menu dialog is dismissed only when the warning is shown.
 */
package ebook;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.download.TransferItem;
import app.library.ChapterStore;
import app.task.HoldStatusTask;
import app.task.TaskCallback;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import tw.edu.galverex.viis.ntl_vilib.NtlApplication;
import tw.edu.galverex.viis.ntl_vilib.R;

public class DaisyDownloadCallback implements TaskCallback {
    public final MenuClickListener menuListener;
    public final HoldStatusTask task;
    /**
     * The menu dialog the entry was picked from; it is dismissed only right before the downloading
     * notice appears.
     */
    public final DialogInterface dialog;

    public DaisyDownloadCallback(MenuClickListener menuListener, HoldStatusTask task, DialogInterface dialog) {
        this.menuListener = menuListener;
        this.task = task;
        this.dialog = dialog;
    }

    @Override
    public void onComplete() {
        String updateDate = task.getTitle();
        // No items or no date from the server leaves nothing to compare, so the item opens
        // directly, subject only to the DAISY chapter check.
        if (task.getItems() == null || task.getItems().size() <= 0 || updateDate == null) {
            if ("DAISY".equals(menuListener.mediaType)) {
                List<TransferItem> queryChapters = new ChapterStore().queryChapters(
                        menuListener.bookId, menuListener.mediaType, menuListener.holdId);
                // A null or empty chapter query means no chapters are recorded for this DAISY hold
                // yet, so a notice with a single confirm button replaces the chapter list.
                if (queryChapters == null || queryChapters.size() <= 0) {
                    dialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(menuListener.listActivity);
                    builder.setMessage("檔案下載中");
                    builder.setPositiveButton(R.string.common_confirm, null);
                    builder.show();
                    return;
                } else {
                    menuListener.listActivity.openChapterList(menuListener.map);
                }
                return;
            } else {
                menuListener.listActivity.openChapterList(menuListener.map);
                return;
            }
        }
        NtlApplication app = (NtlApplication) menuListener.listActivity.getApplication();
        String storedUpdate = app.getUpdateDate(menuListener.bookId, menuListener.mediaType, menuListener.holdId);
        try {
            DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
            // A missing stored date always counts as an update. Otherwise only a strictly later
            // server date does: a server date one day after the stored one prompts, and equal
            // dates do not.
            boolean needsUpdate = storedUpdate == null || formatter.parse(storedUpdate).getTime() < formatter.parse(updateDate).getTime();
            if (needsUpdate) {
                LendListActivity.invokeShowUpdateDialog(menuListener.listActivity, menuListener.map, menuListener.bookId, menuListener.title, task.getItems(), updateDate, menuListener.holdId);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the dates show no update; DAISY items still need recorded chapters before
        // the chapter list can open.
        if ("DAISY".equals(menuListener.mediaType)) {
            List<TransferItem> queryChapters = new ChapterStore().queryChapters(
                    menuListener.bookId, menuListener.mediaType, menuListener.holdId);
            if (queryChapters == null || queryChapters.size() <= 0) {
                dialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(menuListener.listActivity);
                builder.setMessage("檔案下載中");
                builder.setPositiveButton(R.string.common_confirm, null);
                builder.show();
                return;
            } else {
                menuListener.listActivity.openChapterList(menuListener.map);
            }
            return;
        }
        menuListener.listActivity.openChapterList(menuListener.map);
    }
}
