/*
 * Finishes the resourcelisten chain after UpdateCheckTask. When the check returned items and an
 * update date, it reads the book's files back from the dao and queues them. It then removes the
 * history row and reloads the list. Otherwise it does nothing and shows no message.
 */
package tw.edu.galverex.viis.ntl_vilib;

import app.library.ResourceDownloader;

import app.task.TaskCallback;
import app.task.UpdateCheckTask;

import java.util.List;
import java.util.Map;

public class ResourceListenDoneCallback implements TaskCallback {

    public final UpdateCheckTask updateTask;
    public final ResourceListenCallback callback;

    public ResourceListenDoneCallback(ResourceListenCallback owner, UpdateCheckTask checkTask)
    {
      callback=owner;
      updateTask=checkTask;
    }

    @Override
    public void onComplete() {
        String updateDate = updateTask.getUpdateDate();
        if (updateTask.getItems() != null && updateTask.getItems().size() > 0 && updateDate != null) {
            // These files come from what ResourceListenCallback stored with insertResourceListen.
            List<Map<String,Object>> files = callback.dao.queryParseFiles(callback.listener.bookId);
            // The update date takes the place where the other callbacks pass the task title, and
            // the file type is empty.
            ResourceDownloader downloader = new ResourceDownloader(callback.listener.activity, callback.listener.title, callback.listener.bookId, files, "resourcelisten", updateDate, "");
            downloader.enqueueFiles();
            callback.listener.activity.removeHistory(callback.listener.bookId);
            callback.listener.activity.refreshList();
        }
    }

}
