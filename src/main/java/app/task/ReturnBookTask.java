/*
 * Asks the server to return a borrowed book and exposes the outcome through getResult, getMessage
 * and isSuccess. Constructing the task shows a non-cancelable progress dialog straight away. load
 * sends a GET with the session's id, token and the book id, parses the XML with ReturnBookHandler
 * and copies its three fields. onPostExecute only closes the dialog, leaving callers to act on the
 * outcome.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.bookmenu.ReturnBookHandler;
import app.download.Session;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

public class ReturnBookTask extends NetworkTask {

	public final String bookId;
	public String result;
	public String message;
	public boolean success = false;
	public final ProgressDialog dialog;

	public ReturnBookTask(Context context, String bookId) {
		super(context);
		this.bookId = bookId;

		this.dialog = new ProgressDialog(context);
		this.dialog.setCancelable(false);
		this.dialog.setMessage("歸還中請稍候");
		this.dialog.show();
	}

	@Override
	public void load() throws Exception {
		Session session = Session.getInstance();

        String baseUrl = LibraryNavigator.getBaseUrl();
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl)
                .append("/api/ReturnBook.asp?id=")
                .append(session.getUserId())
                .append("&token=")
                .append(session.getRegion())
                .append("&bookId=")
                .append(bookId);
        String url = sb.toString();

		HttpClient hc = new HttpClient();
		ReturnBookHandler handler = new ReturnBookHandler();
		InputStream is = hc.httpGetForm(context, url);
		try {
			InputSource inSource = new InputSource(is);

			XMLReader xr = XmlReaderFactory.createXmlReader();
			xr.setContentHandler(handler);
			xr.parse(inSource);
		} finally {
			is.close();
		}

		// These fields are copied only after a complete parse. If the request or the parse throws,
		// success keeps its initial value of false.
		message = handler.message;
		success = handler.success;
		result = handler.result;
	}

	@Override
	public void onPostExecute(Void result) {
		super.onPostExecute(result);
		// dismiss dialog
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public String getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return success;
	}

}
