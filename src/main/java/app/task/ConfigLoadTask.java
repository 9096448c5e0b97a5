/*
 * Downloads the query filter definition as a DOM document, loads it into QueryFilters and restores
 * the user's saved selection. A progress dialog is shown around the work.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import app.library.QueryFilters;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

public class ConfigLoadTask extends NetworkTask {
    public ProgressDialog progressDialog;

    public ConfigLoadTask(Context context) {
        super(context);
    }

    @Override
    public void load() throws Exception {
        String url = LibraryNavigator.queryFiltersApi;
        InputStream responseStream = new HttpClient().httpGetForm(context, url);
        try {
            // No encoding is set, so the parser takes it from the XML declaration or byte order
            // mark.
            InputSource source = new InputSource(responseStream);

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = builderFactory.newDocumentBuilder();

            Document document = builder.parse(source);
            // Filters are loaded from the document before restoreSelection is called; nothing from
            // the reply is kept on this task.
            QueryFilters.loadFilters(document);
            QueryFilters.restoreSelection(context);
        } finally {
            responseStream.close();
        }
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        // progressDialog is set only in onPreExecute, which AsyncTask runs before this callback.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("資料載入中");
        progressDialog.setMessage("請稍候");
        progressDialog.show();
    }
}
