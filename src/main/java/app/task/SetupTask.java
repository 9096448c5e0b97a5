/*
 * Fetches the given url, reads the whole reply as UTF-8 text and binds it with Gson to a
 * RegisterField, which getResult returns once load has succeeded.
 */
package app.task;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.net.HttpClient;
import data.Register.RegisterField;

/**
 * Fetches the registration form definition (columns, selections, zip codes, counties and the
 * note) as JSON.
 */
public class SetupTask extends NetworkTask {
    public RegisterField result;
    public String url;

    public SetupTask(Context context, String url) {
        super(context);
        this.url = url;
    }

    @Override
    public void load() throws Exception {
        InputStream in = new HttpClient().httpGetForm(this.context, this.url);
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String read;
            while ((read = br.readLine()) != null) {
                // readLine strips line ends, so "\n" is appended again; the JSON parse does not
                // depend on it.
                sb.append(read + "\n");
            }
            // Gson returns null for an empty reply, leaving result null without an exception.
            this.result = new Gson().fromJson(sb.toString(), RegisterField.class);
        } finally {
            in.close();
        }
    }

    public RegisterField getResult() {
        return this.result;
    }
}
