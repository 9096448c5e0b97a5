/*
 * Sends the user's acceptance of the service agreement to the server and, when it is accepted,
 * stores the new token in the session. The constructor shows a progress dialog straight away and
 * copies the credentials that LoginTask saved in the session into form parameters. load posts them
 * and parses a login-style XML reply. onPostExecute closes the dialog, after which isAgreed
 * reports the outcome.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import app.download.Session;
import app.library.xml.LoginHandler;
import app.net.HttpClient;

public class AgreementTask extends NetworkTask {
	
	public Map<String, String> params = new HashMap<String, String>();
	public boolean agreed = false;
	public final ProgressDialog dialog;
	
	public AgreementTask(Context context) {
		super(context);
		dialog = ProgressDialog.show(context, "登入中", "請等待", true);

		// 從session中取得資料，啟動同意
		Session session = Session.getInstance();
		// LoginTask stores the typed username as the nickname and the password as the user name,
		// so these two lines send the login credentials back.
		params.put("id", session.getNickname());
		params.put("pwd", session.getUserName());
		params.put("Fromlib", session.getMobile());
		params.put("agreement", "Y");
	}

	@Override
	public void load() throws Exception {
		StringBuilder sb = new StringBuilder();
		String urlLogin = UrlBuilder.buildUrl(sb, "/api/Agreement.asp");

		HttpClient hc = new HttpClient();
		LoginHandler handler = new LoginHandler();
		// online
		InputStream is = hc.postStringForm(context, params, "utf-8", urlLogin);

		try {
			InputSource inSource = new InputSource(is);
			inSource.setEncoding("UTF-8");
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			sp.parse(inSource, handler);
		} finally {
			is.close();
		}

		List<Map<String, Object>> logins = handler.logins;
		// Only the first reply entry is read, and an empty list makes get(0) throw out of load.
		String status = logins.get(0).get("result").toString();
		if (status.equals("success")) {
			String token = logins.get(0).get("token").toString();
			Session session = Session.getInstance();
			// The token is kept only when the session's city value is "Y". Otherwise even a
			// successful reply leaves agreed false.
			if ("Y".equals(session.getCity())) {
				agreed = true;
				session.setRegion(token);
			}
		}
	}

	@Override
	public void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public boolean isAgreed() {
		return agreed;
	}

}
