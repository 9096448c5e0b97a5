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

    public CacheCleanupTask(Context context2) {
        this.context = context2;
    }

    @Override
    public Void doInBackground(Void... voids) {
        for (Map.Entry entry : this.context.getSharedPreferences("downloadebook", 0).getAll().entrySet()) {
            String oldFolderName = entry.getValue().toString().split(",")[1];
            String newFolderPath = this.context.getExternalFilesDir(null) + "/" + oldFolderName;
            FileUtils.moveFolder(this.context.getFilesDir() + "/" + oldFolderName, newFolderPath);
        }
        for (Map.Entry entry2 : this.context.getSharedPreferences("BOOK_ID_TO_UPDATE_DATE", 0).getAll().entrySet()) {
            String oldFolderName2 = entry2.toString().split(";")[0];
            String newFolderPath2 = this.context.getExternalFilesDir(null) + "/" + oldFolderName2;
            FileUtils.moveFolder(this.context.getFilesDir() + "/" + oldFolderName2, newFolderPath2);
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
