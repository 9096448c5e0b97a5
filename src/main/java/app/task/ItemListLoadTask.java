/*
 * Loads the newspaper group list from newspaperApi and parses the UTF-8 XML reply with
 * GroupHandler into items, while a non-cancelable progress dialog blocks the screen.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import app.download.SectionGroup;
import app.library.xml.GroupHandler;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

public class ItemListLoadTask extends NetworkTask {
    public List<SectionGroup> items;
    public ProgressDialog progressDialog;

    public ItemListLoadTask(Context context) {
        super(context);
    }

    @Override
    public void load() throws Exception {
        String url = LibraryNavigator.newspaperApi;
        InputStream responseStream = new HttpClient().httpGetForm(context, url);
        try {
            InputSource source = new InputSource(responseStream);
            source.setEncoding("UTF-8");

            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            GroupHandler handler = new GroupHandler();
            parser.parse(source, handler);
            // items stays null until a parse completes, so a failed load leaves getItems returning
            // null.
            items = handler.groups;
        } finally {
            responseStream.close();
        }
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        // progressDialog is created in onPreExecute, which AsyncTask runs before this callback.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public List<SectionGroup> getItems() {
        return items;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        this.progressDialog = new ProgressDialog(context);
        // Not cancelable, so the user cannot close it with the back key or an outside touch.
        progressDialog.setCancelable(false);
        progressDialog.setTitle("資料載入中");
        progressDialog.setMessage("請稍候");
        progressDialog.show();
    }
}
