/*
 * Subclasses put their blocking work in load, which AsyncTask runs on a background thread; results
 * live in subclass fields that callers read on the main thread after onPostExecute.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the online tasks: doInBackground runs load() and keeps its failure in errorMessage
 * (empty means success); onPostExecute then calls every listener. One listener list is reached
 * as addListener, setCallback and addCallback.
 */
public abstract class NetworkTask extends AsyncTask<Void, Integer, Void> {
    public final Context context;
    public String errorMessage = "";
    public final List<TaskCallback> listeners = new ArrayList<TaskCallback>();

    public NetworkTask(Context context) {
        this.context = context;
    }

    public abstract void load() throws Exception;

    @Override
    public Void doInBackground(Void... params) {
        try {
            load();
        } catch (Exception e) {
            e.printStackTrace();
            // An exception with a null message, such as many NullPointerExceptions, falls back to
            // toString, so that failure still leaves errorMessage non-empty.
            this.errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return null;
    }

    public void addListener(TaskCallback listener) {
        this.listeners.add(listener);
    }

    public void setCallback(TaskCallback listener) {
        addListener(listener);
    }

    public void addCallback(TaskCallback listener) {
        addListener(listener);
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Listeners run on success and failure alike, so each should check getErrorMessage;
        // iterating over a copy lets a listener add listeners during the loop without a
        // ConcurrentModificationException.
        for (TaskCallback listener : new ArrayList<TaskCallback>(this.listeners)) {
            listener.onComplete();
        }
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
    }
}
