/*
 * Makes the same update-date decision as DaisyDownloadCallback, but for resource-listen items
 * checked by UpdateCheckTask, whose date comes from getUpdateDate. There is no chapter check, so
 * each path that does not prompt opens the chapter list.
 */
package ebook;

import app.task.TaskCallback;
import app.task.UpdateCheckTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import tw.edu.galverex.viis.ntl_vilib.NtlApplication;

public class ResourceListenCallback implements TaskCallback {
    public final MenuClickListener menuListener;
    public final UpdateCheckTask task;

    public ResourceListenCallback(MenuClickListener menuListener, UpdateCheckTask task) {
        this.menuListener = menuListener;
        this.task = task;
    }

    @Override
    public void onComplete() {
        String latestUpdate = task.getUpdateDate();
        // Missing items or a missing date leave nothing to compare, so the chapter list opens
        // directly.
        if (task.getItems() == null || task.getItems().size() <= 0 || latestUpdate == null) {
            menuListener.listActivity.openChapterList(menuListener.map);
            return;
        }
        NtlApplication app = (NtlApplication) menuListener.listActivity.getApplication();
        String storedUpdate = app.getUpdateDate(menuListener.bookId, menuListener.mediaType, menuListener.holdId);
        try {
            DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
            // A server date strictly later than the stored one, or no stored date yet, leads to
            // the re-download prompt; equal or earlier dates do not.
            boolean needsUpdate = (storedUpdate == null) || (formatter.parse(storedUpdate).getTime() < formatter.parse(latestUpdate).getTime());
            if (needsUpdate) {
                LendListActivity.invokeShowUpdateDialog(menuListener.listActivity, menuListener.map, menuListener.bookId, menuListener.title, task.getItems(), latestUpdate, menuListener.holdId);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        menuListener.listActivity.openChapterList(menuListener.map);
    }
}
