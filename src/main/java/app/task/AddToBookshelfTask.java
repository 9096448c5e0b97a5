/*
 * Asks the library server to add one book to the signed-in user's bookshelf and reports the
 * outcome with a toast. The constructor fixes the book id and resources value, and onPreExecute
 * shows a progress dialog. load sends a GET built from the session and parses the XML reply into
 * results. onPostExecute closes the dialog and reads only the first reply entry. The result field
 * is filled only in onPostExecute, so getResult returns null until then.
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

public class AddToBookshelfTask extends NetworkTask {

	public final String bookId;
	public String result;
	public List<Map<String,Object>> results;
	public final String resources;

	public ProgressDialog dialog;

	public AddToBookshelfTask(Context context, String bookId, String resources) {
		super(context);
		this.bookId = bookId;
		this.resources = resources;

	}

	@Override
	public void load() throws Exception {
		Session session = Session.getInstance();

        String baseUrl = LibraryNavigator.getBaseUrl();
        StringBuilder sb = new StringBuilder();
        // The token query parameter carries the session's region value. bookId and resources are
        // appended exactly as given, with no URL encoding.
        sb.append(baseUrl)
                .append("/api/AddToBookshelf.asp?id=")
                .append(session.getUserId())
                .append("&token=")
                .append(session.getRegion())
                .append("&bookId=")
                .append(bookId)
                .append("&resources=")
                .append(resources);
        String url = sb.toString();

		HttpClient hc = new HttpClient();
		InputStream is = hc.httpGetForm(context, url);
		BookshelfAddHandler handler = new BookshelfAddHandler();
		try {
		InputSource inSource = new InputSource(is);

		XMLReader xr = XmlReaderFactory.createXmlReader();
		xr.setContentHandler(handler);
		xr.parse(inSource);
		} finally {
			if (is != null) {
				is.close();
			}
		}

		// If the request or the parse throws, this line is skipped and results stays null, which
		// onPostExecute treats as no reply.
		results = handler.entries;
	}

	@Override
	public void onPostExecute(Void result) {
		// dismiss dialog
		if (dialog.isShowing()) {
			dialog.dismiss();
		}

		// Only "success" and "failed" produce a toast. A failure whose errorType is "login" shows
		// a fixed prompt and clears the whole session instead of showing the server message, so
		// the user must sign in again.
		if (results != null && results.size() > 0) {
			this.result = results.get(0).get("result").toString();
			String message = results.get(0).get("Message").toString();
			String errorType = results.get(0).get("errorType").toString();
			if ("success".equals(this.result)) {
				Toast.makeText(context, "本書"+message, Toast.LENGTH_LONG).show();
			} else if ("failed".equals(this.result)) {
				if (errorType.equals("login")) {
					Toast.makeText(context, "請重新登入", Toast.LENGTH_LONG).show();
					Session.getInstance().clear();
				} else {
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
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
		dialog = ProgressDialog.show(context, "加入我的書架中", "請等待", true);
	}

}
