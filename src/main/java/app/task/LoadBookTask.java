/*
 * Fetches a book search result from a URL supplied by the caller and parses it into a BookPage.
 * onPreExecute shows a progress dialog, and load performs the GET and stores the parsed result in
 * bookInfo. onPostExecute closes the dialog and shows an alert when no book came back. Callers
 * read the result through getBookInfo after the task finishes.
 */
package app.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.download.BookPage;
import app.library.xml.SearchResultHandler;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.R;

public class LoadBookTask extends NetworkTask {

	public ProgressDialog dialog;
	public BookPage bookInfo;
	public String url;

	public LoadBookTask(Context context, String url) {
		super(context);
		this.url = url;
	}

	@Override
	public void load() throws Exception {
		HttpClient hc = new HttpClient();
		InputStream is = hc.httpGetForm(context, url);
		try {
			InputSource inSource = new InputSource(is);

			XMLReader xr = XmlReaderFactory.createXmlReader();
			SearchResultHandler handler = new SearchResultHandler();
			xr.setContentHandler(handler);
			xr.parse(inSource);

			bookInfo = handler.searchResult;
			Objects.toString(bookInfo);
		} finally {
			is.close();
		}
	}

	@Override
	public void onPostExecute(Void result) {
		super.onPostExecute(result);
		// dismiss dialog
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		// A null page, a null book list and an empty list are all treated the same way and produce
		// the same alert.
		if (bookInfo == null || bookInfo.getBooks() == null || bookInfo.getBooks().size() == 0) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder.setMessage("查無此條件的書籍");
			alertDialogBuilder.setPositiveButton(R.string.common_confirm, null);
			alertDialogBuilder.show();
		}

	}

	public BookPage getBookInfo() {
		return bookInfo;
	}

    public final String md5(String s) {
            try {
                // Create MD5 Hash
                MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
                digest.update(s.getBytes());
                // BigInteger drops leading zero bytes, so the format pads the number back to 32
                // hex digits. For example, a digest starting with 0x0a prints as "0a..." rather
                // than "a...". The input string is turned into bytes with the platform default
                // charset.
                return String.format("%1$032x", new BigInteger(1, digest.digest()));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return null;
    }

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		dialog = ProgressDialog.show(context, "讀取書籍中", "請等待", true);
	}

}
