/*
 * Asks the server to remove one book from the user's bookshelf and reports the outcome with a
 * toast. It calls the same AddToBookshelf endpoint as AddToBookshelfTask, adds action=delete, and
 * parses the reply with the same handler. onPreExecute shows the progress dialog that
 * onPostExecute closes. The result field is set only in onPostExecute, from the first reply entry.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.download.Session;
import app.library.xml.BookshelfAddHandler;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

public class RemoveFromBookshelfTask extends NetworkTask {

	public final String bookId;
	public String result;
	public List<Map<String, Object>> results;
	public final String resources;

	public ProgressDialog dialog;

	public RemoveFromBookshelfTask(Context context, String bookId,
			String resources) {
		super(context);
		this.bookId = bookId;
		this.resources = resources;
	}

	@Override
	public void load() throws Exception {
		Session session = Session.getInstance();

		String baseUrl=LibraryNavigator.getBaseUrl();
		StringBuilder urlStringBuilder=new StringBuilder();
		// As in the add request, token carries the session's region value, and the values are
		// appended without URL encoding.
		urlStringBuilder.append(baseUrl)
				.append("/api/AddToBookshelf.asp?id=")
				.append(session.getUserId())
				.append("&token=")
				.append(session.getRegion())
				.append("&bookId=")
				.append(bookId)
				.append("&action=delete")
				.append("&resources=")
				.append(resources);

		HttpClient hc = new HttpClient();
		InputStream is = hc.httpGetForm(context, urlStringBuilder.toString());
		try {
			InputSource inSource = new InputSource(is);

			XMLReader xr = XmlReaderFactory.createXmlReader();
			BookshelfAddHandler handler = new BookshelfAddHandler();
			xr.setContentHandler(handler);
			xr.parse(inSource);

			results = handler.entries;
		} finally {
			is.close();
		}
	}

	@Override
	public void onPostExecute(Void result) {
		// dismiss dialog
		if (dialog.isShowing()) {
			dialog.dismiss();
		}

		if (results != null && !results.isEmpty()) {
			this.result = results.get(0).get("result").toString();
			String message = results.get(0).get("Message").toString();
			String errorType = results.get(0).get("errorType").toString();
			if (this.result.equals("success")) {
				Toast.makeText(context, "本書"+message, Toast.LENGTH_LONG).show();
			} else if (this.result.equals("failed")) {
				// Unlike the add task, a login failure shows the server's message before the
				// session is cleared. Other failures append a fixed retry prompt to the server
				// message.
				if (errorType.equals("login")) {
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
					Session.getInstance().clear();
				} else {
					Toast.makeText(context, message + "請重新操作",
							Toast.LENGTH_LONG).show();
				}
			}
		}

		super.onPostExecute(result);
	}

	public String getResult() {
		return result;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		dialog = ProgressDialog.show(context, "從我的書架移除中", "請等待", true);
	}
}
