/*
 * Posts a form to a configurable API endpoint and parses the JSON reply into success, errorType
 * and message fields, with a blocking progress dialog shown meanwhile. The constructor adds the
 * session token and an id to the caller's filter map, load() posts that map and reads the whole
 * body, and the getters expose the parsed values after onPostExecute.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.json.JSONObject;

import app.download.Session;
import app.net.HttpClient;

public class FormPostTask extends NetworkTask {
    public Map<String, Object> params;
    public ProgressDialog progressDialog;
    public String responseBody = "";
    public String url;

    public String success;
    public String errorType;
    public String message;

    /**
     * The filter map is changed in place and kept as the request parameters, so the caller's map
     * ends up holding id and, when the session has one, token.
     */
    public FormPostTask(Context c, String endpoint, String config, Map<String, Object> filter) {
        super(c);
        this.url = UrlBuilder.buildUrl(new StringBuilder(), endpoint);
        Session userBean = Session.getInstance();
        if (!TextUtils.isEmpty(userBean.getRegion())) {
            filter.put("token", userBean.getRegion());
        }
        filter.put("id", config);
        this.params = filter;
    }

    @Override // app.task.NetworkTask
    public void load() throws Exception {
        InputStream in = new HttpClient().postObjectForm(this.context, "utf-8", this.url, this.params);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
        StringBuilder sb = new StringBuilder();
        while (true) {
            String line = reader.readLine();
            if (line != null) {
                // readLine strips line endings, so each line gets "\n" back before joining.
                sb.append(line.concat("\n"));
            } else {
                this.responseBody = sb.toString();
                JSONObject json = new JSONObject(this.responseBody);
                if (json.has("success")) {
                    this.success = json.getString("success");
                }
                if (json.has("errorType")) {
                    this.errorType = json.getString("errorType");
                }
                // success and errorType are optional, but message is read with getString, so a
                // reply without it throws JSONException out of load().
                this.message = json.getString("message");
                return;
            }
        }
        } finally {
            reader.close();
        }
    }

    public String getErrorType() {
        return this.errorType;
    }

    public String getResponseBody() {
        return this.responseBody;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    public String getMessage() {
        return this.message;
    }

    public String getSuccess() {
        return this.success;
    }

    @Override // app.task.NetworkTask
    public void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = ProgressDialog.show(this.context, "上傳中", "請等待", true);
    }
}
