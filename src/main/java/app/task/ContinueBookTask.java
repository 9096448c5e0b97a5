/*
 * Asks the server to renew one borrowed book and keeps the outcome for the caller. The constructor
 * shows a non-cancelable progress dialog at once, before the task runs, and onPostExecute
 * dismisses it. load sends the user id, the session region as token and the book id, parses the
 * XML reply with ContinueBookParser, then copies its results into the public fields.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import app.bookmenu.ContinueBookParser;
import app.download.BookRecord;
import app.download.Session;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ContinueBookTask extends NetworkTask {
	public BookRecord book;
	public String dueDate;
	public final ProgressDialog dialog;
	public String bookName;
	public boolean continued = false;
	public final String bookId;

	public ContinueBookTask(Context context, String bookId) {
		super(context);
		this.bookId = bookId;
		dialog = new ProgressDialog(context);
		dialog.setCancelable(false);
		dialog.setMessage("續借中請稍候");
		dialog.show();
	}

	@Override
	public void load() throws Exception {
		Session session = Session.getInstance();
		String url = LibraryNavigator.getBaseUrl() + "/api/ContinueBook.asp?id=" + session.getUserId() + "&token="
				+ session.getRegion() + "&bookId=" + bookId;
		HttpClient httpClient = new HttpClient();
		ContinueBookParser parser = new ContinueBookParser();
		InputStream inputStream = httpClient.httpGetForm(context, url);
		try {
			InputSource inputSource = new InputSource(inputStream);
			XMLReader xmlReader = XmlReaderFactory.createXmlReader();
			xmlReader.setContentHandler(parser);
			xmlReader.parse(inputSource);
		} finally {
			inputStream.close();
		}
		// The fields are filled from the parser as follows: bookName from message, continued from
		// success, dueDate from errorType and book from book.
		bookName = parser.message;
		continued = parser.success;
		dueDate = parser.errorType;
		book = parser.book;
	}

	@Override
	public void onPostExecute(Void v) {
		super.onPostExecute(v);
		if (dialog.isShowing())
			dialog.dismiss();
	}

	public BookRecord getBook() {
		return book;
	}

	public String getDueDate() {
		return dueDate;
	}

	public String getBookName() {
		return bookName;
	}

	public boolean isContinued() {
		return continued;
	}
}
