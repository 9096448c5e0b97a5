/*
 * Logs the current session out by posting its id and token to the logout endpoint and reading a
 * status and message from the XML reply. load() runs the request and sets loggedOut only on a
 * "success" status; any other status goes through publishProgress to onProgressUpdate, which shows
 * an alert on the UI thread. A progress dialog is shown from onPreExecute until onPostExecute.
 */
package app.task;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import app.download.Session;
import app.library.xml.LogoutHandler;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.R;

public class LogoutTask extends NetworkTask {
    public Map<String, String> params;
    /**
     * Progress value that onProgressUpdate treats as a failed logout; it is the only value load()
     * publishes.
     */
    public final int failureCode = -1;
    public boolean loggedOut = false;
    public ProgressDialog progressDialog;
    public String logoutMessage;
    public String logoutStatus;

    public LogoutTask(Context c) {
        super(c);
        this.params = new HashMap();
        this.progressDialog = new ProgressDialog(c);
    }

    @Override // app.task.NetworkTask
    public void load() throws Exception {
        String url = UrlBuilder.buildUrl(new StringBuilder(), "/api/logout.asp");
        Session userBean = Session.getInstance();
        // The session's nickname goes out as id and its region value as token.
        this.params.put("id", userBean.getNickname());
        this.params.put("token", userBean.getRegion());
        InputStream in = new HttpClient().postStringForm(this.context, this.params, "utf-8", url);
        try {
            InputSource is = new InputSource(in);
            is.setEncoding("UTF-8");
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            LogoutHandler handler = new LogoutHandler();
            parser.parse(is, handler);
            this.logoutStatus = handler.result;
            this.logoutMessage = handler.message;
        } finally {
            in.close();
        }
        // An empty or missing status, or any text other than exactly "success", counts as failure,
        // so loggedOut stays false.
        if (TextUtils.isEmpty(this.logoutStatus) || !this.logoutStatus.equals("success")) {
            // publishProgress hands the code to onProgressUpdate on the UI thread, where the alert
            // dialog can be shown; load() itself runs in the background.
            publishProgress(new Integer[]{this.failureCode});
        } else {
            this.loggedOut = true;
        }
    }

    public boolean isLoggedOut() {
        return this.loggedOut;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        Dialog dialog = this.progressDialog;
        if (dialog != null && dialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        int errorCode = values[0];
        if (errorCode == this.failureCode) {
            // Falls back to the logout_failed string when the server sent no message.
            if (TextUtils.isEmpty(this.logoutMessage)) {
                this.logoutMessage = this.context.getString(R.string.logout_failed);
            }
            showAlert(this.context.getString(R.string.common_sorry), this.logoutMessage);
        }
    }

    public final void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.common_confirm, null);
        builder.show();
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
    }

    @Override // app.task.NetworkTask
    public void onPreExecute() {
        this.progressDialog = ProgressDialog.show(this.context, "登出中", "請等待", true);
    }
}
