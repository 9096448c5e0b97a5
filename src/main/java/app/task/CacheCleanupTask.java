/*
 * Moves downloaded content folders from the app's internal files directory to its external files
 * directory, using folder names recorded in two private preference files. doInBackground walks
 * each entry of both preference files and calls FileUtils.moveFolder once per entry, keeping the
 * same folder name under the new root.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.Map;

import app.welderia.FileUtils;

public class CacheCleanupTask extends AsyncTask<Void, Void, Void> {
    public String lastPath;
    public ProgressDialog progressDialog;
    public final Context context;

    public CacheCleanupTask(Context context) {
        this.context = context;
    }

    @Override
    public Void doInBackground(Void... voids) {
        for (Map.Entry entry : this.context.getSharedPreferences("downloadebook", Context.MODE_PRIVATE).getAll().entrySet()) {
            // The stored value is comma-separated and the folder name is its second field, e.g.
            // "a,b" moves folder b; a value with no comma throws ArrayIndexOutOfBoundsException
            // here.
            String oldFolderName = entry.getValue().toString().split(",")[1];
            String newFolderPath = this.context.getExternalFilesDir(null) + "/" + oldFolderName;
            FileUtils.moveFolder(this.context.getFilesDir() + "/" + oldFolderName, newFolderPath);
        }
        for (Map.Entry entry : this.context.getSharedPreferences("BOOK_ID_TO_UPDATE_DATE", Context.MODE_PRIVATE).getAll().entrySet()) {
            // Here the folder name is the part of the entry's string form before the first ';'.
            String oldFolderName = entry.toString().split(";")[0];
            String newFolderPath = this.context.getExternalFilesDir(null) + "/" + oldFolderName;
            FileUtils.moveFolder(this.context.getFilesDir() + "/" + oldFolderName, newFolderPath);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    public String getLastPath() {
        return this.lastPath;
    }
}
