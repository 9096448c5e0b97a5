/*
 * Requests a loan of one book, optionally against a hold, and keeps the server's answer. The
 * constructor encodes the data type and immediately shows a non-cancelable progress dialog. load
 * sends the user id, the session region as token, the book id, data type and hold id, and parses
 * the XML reply with LoanBookParser; onPostExecute then closes the dialog.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import app.bookmenu.LoanBookParser;
import app.download.BookRecord;
import app.download.Session;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class LoanBookTask extends NetworkTask {
	public BookRecord book;
	public String dueDate;
	public final ProgressDialog dialog;
	public final String bookId;
	public String dataType = "";
	public boolean continued = false;
	public String holdId;
	public String bookName;

	public LoanBookTask(Context context, String bookId, String dataType, String holdId) {
		super(context);
		this.bookId = bookId;
		this.holdId = holdId;
		// URLEncoder turns spaces into + and a literal + into %2B, which then becomes %252B: A B+C
		// ends up as A+B%252BC. If encoding throws, dataType keeps its empty default.
		try {
			// an encoded '+' is encoded once more
			this.dataType = URLEncoder.encode(dataType, "utf-8").replace("%2B", "%252B");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		dialog = new ProgressDialog(context);
		dialog.setCancelable(false);
		dialog.setMessage("借閱中請稍候");
		dialog.show();
	}

	@Override
	public void load() throws Exception {
		Session session = Session.getInstance();
		String url = LibraryNavigator.getBaseUrl() + "/api/LoanBook.asp?id=" + session.getUserId() + "&token="
				+ session.getRegion() + "&bookId=" + bookId + "&dataType=" + dataType + "&holdId=" + holdId;
		HttpClient httpClient = new HttpClient();
		LoanBookParser parser = new LoanBookParser();
		InputStream inputStream = httpClient.httpGetForm(context, url);
		try {
			InputSource inputSource = new InputSource(inputStream);
			XMLReader xmlReader = XmlReaderFactory.createXmlReader();
			xmlReader.setContentHandler(parser);
			xmlReader.parse(inputSource);
		} finally {
			inputStream.close();
		}
		// As in the renewal task, message goes to bookName, success to continued, errorType to
		// dueDate and the parsed book to book.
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
