/*
 * Fetches the classification entries for one list id as XML and exposes them as Category objects.
 * A non-cancelable progress dialog is held open from onPreExecute until onPostExecute.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.download.Category;
import app.library.xml.ClassificationListHandler;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

public class ClassificationListByIdTask extends NetworkTask {
    public final String listId;
    public ProgressDialog progressDialog;
    /**
     * Starts empty, so getCategories never returns null before load() has replaced it.
     */
    public List<Category> categories = new ArrayList<>();

    public List<Category> getCategories() {
        return this.categories;
    }

    public ClassificationListByIdTask(Context context, String listId) {
        super(context);
        this.listId = listId;
    }

    @Override
    public void load() throws Exception {
        // The list id is concatenated as given, with no URL encoding.
        String url = LibraryNavigator.getBaseUrl() + "/API/ClassificationList.asp?List=" + this.listId;
        InputStream inputStream = new HttpClient().httpGetForm(this.context, url);
        try {
            InputSource source = new InputSource(inputStream);
            XMLReader reader = XmlReaderFactory.createXmlReader();
            ClassificationListHandler handler = new ClassificationListHandler();
            reader.setContentHandler(handler);
            reader.parse(source);
            // Assigned only after parsing succeeds, so a failed parse leaves the empty starting
            // list in place.
            this.categories = handler.classifications;
        } finally {
            inputStream.close();
        }
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Relies on onPreExecute having created the dialog.
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = new ProgressDialog(this.context);
        // Not cancelable, so the user cannot close the dialog with the back key while the request
        // is in flight.
        this.progressDialog.setCancelable(false);
        this.progressDialog.setTitle("資料載入中");
        this.progressDialog.setMessage("請稍候");
        this.progressDialog.show();
    }
}
