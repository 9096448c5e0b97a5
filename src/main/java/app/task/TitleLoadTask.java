/*
 * Loads the detail of one newspaper title from newspaperDetailApi and parses the UTF-8 XML reply
 * with NewspaperDetailHandler into a ContactRecord. A cancelable progress dialog is shown during
 * the load.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import app.download.ContactRecord;
import app.library.xml.NewspaperDetailHandler;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

public class TitleLoadTask extends NetworkTask {

    public ContactRecord title;
    public String titleId;
    public ProgressDialog progressDialog;

    public TitleLoadTask(Context context, String titleId) {
        super(context);
        this.titleId = titleId;
    }

    @Override
    public void load() throws Exception {
        // titleId is appended unencoded as the titleid query value.
        String url = LibraryNavigator.newspaperDetailApi + "?titleid=" + titleId;
        InputStream responseStream = new HttpClient().httpGetForm(context, url);
        try {
            InputSource source = new InputSource(responseStream);
            source.setEncoding("UTF-8");

            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            NewspaperDetailHandler handler = new NewspaperDetailHandler();
            parser.parse(source, handler);
            // title stays null until a parse completes; getTitle returns whatever this last set.
            title = handler.detail;
        } finally {
            responseStream.close();
        }
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        // The dialog is cancelable, so it may already be gone; isShowing avoids dismissing it
        // twice.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public ContactRecord getTitle() {
        return title;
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
