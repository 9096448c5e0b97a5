/*
 * Runs after ResourceListTask for a resourcelisten choice. It stores the first item of the first
 * returned resource through the shared ResourceListenDao. It then starts an UpdateCheckTask whose
 * ResourceListenDoneCallback queues the book's files. The same dao instance flows from
 * FormatClickListener to here and on to the done callback.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.os.AsyncTask;

import app.download.RecordList;

import app.library.ResourceListenDao;

import app.task.ResourceListTask;
import app.task.TaskCallback;
import app.task.UpdateCheckTask;

import java.util.Map;

public class ResourceListenCallback implements TaskCallback {

    public final FormatClickListener listener;
    public final ResourceListTask task;
    public final ResourceListenDao dao;

    public ResourceListenCallback(FormatClickListener owner, ResourceListTask resourceTask, ResourceListenDao resourceListenDao)
    {
        listener=owner;
        task=resourceTask;
        dao=resourceListenDao;
    }

    @Override
    public void onComplete()
    {
        // Expects at least one resource holding at least one item. Otherwise nothing is
        // stored and no update check runs.
        if (task.getResources() == null || task.getResources().isEmpty()) return;
        RecordList resource = task.getResources().get(0);
        if (resource == null || resource.getItems() == null || resource.getItems().isEmpty()) return;
        // Only this first item is stored; any further items or resources are ignored.
        Map<String, Object> metadata = resource.getItems().get(0);
        // The insert happens before the update check, so the done callback can read the files back
        // from the dao.
        dao.insertResourceListen(metadata);
        UpdateCheckTask checkTask = new UpdateCheckTask(listener.activity, listener.bookId);
        checkTask.addListener(new ResourceListenDoneCallback(this, checkTask));
        checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
