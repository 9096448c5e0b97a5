/*
 * Downloads the category list as JSON from the resourcesV3Api address and turns it into VICategory
 * objects with Gson. An indeterminate progress dialog stays on screen from onPreExecute until
 * onPostExecute.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import com.google.gson.Gson;

import data.VICategory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

public class CategoryListTask extends NetworkTask {
    public ProgressDialog progressDialog;
    /**
     * Public, so a caller can point the task at another address before it runs; load() reads it at
     * request time.
     */
    public String url = LibraryNavigator.resourcesV3Api;
    public List<VICategory> categories;

    public CategoryListTask(Context context) {
        super(context);
    }

    @Override
    public void load() throws Exception {
        HttpClient httpClient = new HttpClient();
        InputStream inputStream = httpClient.httpGetForm(context, url);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            // readLine strips line endings, so a newline is added back after each line; the JSON
            // parse does not depend on them.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } finally {
            inputStream.close();
        }
        String response = sb.toString();

        Gson gson = new Gson();
        VICategory[] array = gson.fromJson(response, VICategory[].class);
        // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
        // remove categories.
        categories = Arrays.asList(array);
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // onPreExecute must have run first, because the dialog is only created there.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public List<VICategory> getCategories() {
        return categories;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = ProgressDialog.show(this.context, "讀取中", "請等待", true);
    }
}
