/*
 * Posts the account, password, library and session region as a form to the registration URL, reads
 * the whole reply as UTF-8 text and parses it as a JSON object; callers read the outcome through
 * getLoginResult after the listeners fire.
 */
package app.task;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.download.Session;
import app.net.HttpClient;
import data.MediaTypesConfig;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

/**
 * Registers this device as a co-reader of the given account (registCoReader). The JSON reply's
 * success and message are kept in loginResult as result and message.
 */
public class CoReaderRegisterTask extends NetworkTask {
    public Map<String, String> params = new HashMap<String, String>();
    public MediaTypesConfig loginResult;
    public String url;

    public CoReaderRegisterTask(Context context, String account, String password, String library) {
        super(context);
        this.url = LibraryNavigator.registerReaderUrl;
        this.params.put("account", account);
        this.params.put("pwd", password);
        this.params.put("library", library);
        // String.valueOf turns a null region into the text "null", so a token field is still sent.
        this.params.put("token", String.valueOf(Session.getInstance().getRegion()));
    }

    @Override
    public void load() throws Exception {
        InputStream in = new HttpClient().postStringForm(this.context, this.params, "utf-8", this.url);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } finally {
            reader.close();
        }
        // A reply that is not a JSON object throws here, so loginResult stays null and the failure
        // lands in errorMessage; optString gives an empty string for a missing key.
        JSONObject json = new JSONObject(sb.toString());
        MediaTypesConfig result = new MediaTypesConfig();
        result.setResult(json.optString("success"));
        result.setMessage(json.optString("message"));
        this.loginResult = result;
    }

    public MediaTypesConfig getLoginResult() {
        return this.loginResult;
    }
}
