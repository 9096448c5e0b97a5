/*
 * Uploads a set of files to the register-file upload endpoint in one request. It then reads the
 * JSON reply and keeps its message and success fields, with an indeterminate dialog shown from
 * onPreExecute to onPostExecute.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

import app.net.HttpClient;

public class FileUploadTask extends NetworkTask {
    public ProgressDialog progressDialog;
    /**
     * Passed to HttpClient.uploadFiles together with files and uploadFolder.
     */
    public String[] filePaths;
    public FileInputStream[] files;
    public String uploadFolder;
    /**
     * Stays empty until load() has read a full reply.
     */
    public String response = "";
    public String uploadUrl;
    public String message;
    public String success;

    public FileUploadTask(Context context, String[] filePaths, FileInputStream[] files, String uploadFolder) {
        super(context);
        this.filePaths = filePaths;
        this.files = files;
        this.uploadFolder = uploadFolder;
        this.uploadUrl = UrlBuilder.buildUrl(new StringBuilder(), "/api/ntlwebpacWs/uploadRegistFile");
    }

    @Override
    public void load() throws Exception {
        HttpClient httpClient = new HttpClient();
        InputStream inputStream = httpClient.uploadFiles(context, uploadUrl, filePaths, files, uploadFolder);

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } finally {
            // Closing the reader also closes the response stream it wraps.
            reader.close();
        }
        response = sb.toString();

        JSONObject json = new JSONObject(response);
        // getString throws JSONException when a key is missing, so a reply without message fails
        // load() before success is read.
        message = json.getString("message");
        // success is kept as the raw string text, not parsed into a boolean.
        success = json.getString("success");
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public String getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public String getSuccess() {
        return success;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = ProgressDialog.show(this.context, "上傳中", "請等待", true);
    }
}
