/*
 * Fetches the collections list URL through HttpClient, reads the whole body as UTF-8 text and maps
 * it with Gson to a list of ExhibitionCat. The result is read with getResult after load returns.
 */
package task;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import app.net.HttpClient;
import app.task.NetworkTask;
import data.ExhibitionCat;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

/**
 * Loads the exhibition categories, each with its exhibitions and sub-exhibitions, as a JSON
 * array from collectionslistv2.
 */
public class ExhibitionCatLoadTask extends NetworkTask {
    public List<ExhibitionCat> result;
    public String url;

    public ExhibitionCatLoadTask(Context context) {
        super(context);
        this.url = LibraryNavigator.collectionsListApi;
    }

    @Override
    public void load() throws Exception {
        InputStream in = new HttpClient().httpGetForm(this.context, this.url);
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String read;
            while ((read = br.readLine()) != null) {
                sb.append(read + "\n");
            }
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
        ExhibitionCat[] items = new Gson().fromJson(sb.toString(), ExhibitionCat[].class);
        // Gson yields null for an empty body; then result keeps its earlier value, null on a fresh
        // task.
        if (items != null) {
            // Arrays.asList gives a fixed-size list backed by the array, so adding or removing
            // items throws.
            this.result = Arrays.asList(items);
        }
    }

    public List<ExhibitionCat> getResult() {
        return this.result;
    }
}
