/*
 * Fetches the filter list for one book id and parses the reply into a DOM document. The document
 * is then handed, with the context and id, to FilterStore.parseFilters, while a non-cancelable
 * dialog blocks the screen.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import app.library.FilterStore;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

public class ContentLoadTask extends NetworkTask {
    public String url;
    public String bookId;

    public ProgressDialog progressDialog;

    public ContentLoadTask(Context context, String bookId) {
        super(context);
        this.bookId = bookId;

        // bookId is appended straight to listFilterApi, so that constant decides the query shape.
        this.url = LibraryNavigator.listFilterApi + bookId;
    }

    @Override
    public void load() throws Exception {
        HttpClient client = new HttpClient();
        InputStream responseStream = client.httpGetForm(context, url);
        Document document;
        try {
            InputSource source = new InputSource(responseStream);

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = builderFactory.newDocumentBuilder();

            // The whole reply is parsed into memory here, so the stream can be closed before the
            // filters are processed.
            document = builder.parse(source);
        } finally {
            if (responseStream != null) {
                responseStream.close();
            }
        }
        // Reached only if parsing succeeded; a parse error skips this call and propagates out of
        // load.
        FilterStore.parseFilters(context, document, bookId);
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("資料載入中");
        progressDialog.setMessage("請稍候");
        progressDialog.show();
    }
}
