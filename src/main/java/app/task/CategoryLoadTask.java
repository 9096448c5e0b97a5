/*
 * Downloads the newspaper item list for one category id and parses it with NewsItemHandler into
 * categories. A progress dialog is shown from onPreExecute until onPostExecute dismisses it.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import app.download.ItemTriple;
import app.library.xml.NewsItemHandler;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

public class CategoryLoadTask extends NetworkTask {
    public String categoryId;
    public List<ItemTriple> categories;

    public ProgressDialog progressDialog;

    public CategoryLoadTask(Context context, String categoryId) {
        super(context);
        this.categoryId = categoryId;
    }

    @Override
    public void load() throws Exception {
        // categoryId is appended unencoded as the categoryid query value.
        String url = LibraryNavigator.newspaperListApi + "?categoryid=" + categoryId;
        InputStream responseStream = new HttpClient().httpGetForm(context, url);
        try {
            InputSource source = new InputSource(responseStream);
            source.setEncoding("UTF-8");

            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            NewsItemHandler handler = new NewsItemHandler();
            parser.parse(source, handler);
            // categories stays null until a parse completes, so getCategories should be read only
            // after the task finishes.
            categories = handler.items;
        } finally {
            responseStream.close();
        }
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public List<ItemTriple> getCategories() {
        return categories;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Unlike ItemListLoadTask and ContentLoadTask, this dialog is left cancelable, so the user
        // may close it before loading ends; isShowing then keeps onPostExecute from dismissing it
        // again.
        this.progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("資料載入中");
        progressDialog.setMessage("請稍候");
        progressDialog.show();
    }

}
