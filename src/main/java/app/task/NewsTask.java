/*
 * Sends one request to the news hits address and reads the reply to its end without keeping any of
 * it.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

public class NewsTask extends NetworkTask {
    public ProgressDialog progressDialog;
    public String newsUrl;

    public NewsTask(Context context) {
        super(context);
        this.newsUrl = LibraryNavigator.setNewsHitsApi;
    }

    @Override
    public void load() throws Exception {
        HttpClient client = new HttpClient();
        InputStream responseStream = client.httpGetForm(context, newsUrl);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
            // Draining the body makes the whole reply be read before the stream closes; the text
            // itself is discarded.
            while(reader.readLine() != null) {
                // read the response to the end
            }
        } finally {
            responseStream.close();
        }
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    public void setNewsId(String newsId) {
        // Appends "news_id=" and the id straight onto the current url with no separator added, and
        // each call appends again.
        this.newsUrl += "news_id=" + newsId;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }
}
