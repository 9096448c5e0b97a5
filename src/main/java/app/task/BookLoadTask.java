/*
 * Fetches one book's details and parses the XML reply into a Book with BookDetailHandler. An
 * indeterminate progress dialog is shown from onPreExecute until onPostExecute dismisses it.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.download.Book;
import app.library.xml.BookDetailHandler;
import app.net.HttpClient;

public class BookLoadTask extends NetworkTask {

    public Book book;
    public String bookId;
    public ProgressDialog progressDialog;

    public BookLoadTask(Context context, String bookId) {
      super(context);
        this.bookId = bookId;
    }

    @Override
    public void load() throws Exception {
        // bookId is handed straight to httpGetForm as its request argument; no URL is built around
        // it here.
        InputStream responseStream = new HttpClient().httpGetForm(context, bookId);
        try {
            InputSource source = new InputSource(responseStream);

            XMLReader myReader = XmlReaderFactory.createXmlReader();
            BookDetailHandler handler = new BookDetailHandler();

            myReader.setContentHandler(handler);
            myReader.parse(source);
            book = handler.bookDetail;
        } finally {
            // The stream is closed even when parsing throws; book then keeps its previous value,
            // which is null for a new task.
            responseStream.close();
        }
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if(progressDialog.isShowing())
            progressDialog.dismiss();
    }

    public Book getBook(){
        return book;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        progressDialog = ProgressDialog.show(context, "讀取書籍中", "請等待", true);
    }
}
