/*
 * Sends a click-tracking hit as an HTTP GET to a fixed API address. The caller adds the click text
 * and record id with appendClickTrack before executing; load() then requests the built URL and
 * reads the reply to its end, discarding every line.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

public class ClickLogTask extends NetworkTask {
    public ProgressDialog progressDialog;
    public String url = LibraryNavigator.setNewsFileHitsApi;

    public ClickLogTask(Context context) {
        super(context);
    }

    @Override // app.task.NetworkTask
    public void load() throws Exception {
        InputStream in = new HttpClient().httpGetForm(this.context, this.url);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            do {
            } while (reader.readLine() != null);
        } finally {
            reader.close();
        }
    }

    @Override // app.task.NetworkTask
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    public void appendClickTrack(String clickText, String marcId) {
        // Each call appends to the existing URL rather than replacing it; both values are
        // URL-encoded so spaces or '&' in them cannot split the query.
        this.url = this.url + "clickText=" + Uri.encode(clickText) + "&marcID=" + Uri.encode(marcId) + "&type=3";
    }

    @Override // app.task.NetworkTask
    public void onPreExecute() {
        super.onPreExecute();
    }
}
