/*
 * Fetches one activity's details as JSON over HTTP and turns them into an ActivityDetail for the
 * caller. The constructor fixes the URL, onPreExecute shows a progress dialog, load downloads and
 * parses the reply into detail, and onPostExecute closes the dialog. That dialog is assigned only
 * in onPreExecute, so it must run before onPostExecute; getDetail returns null until load has
 * finished.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import app.download.Session;
import app.net.HttpClient;
import data.activity.ActivityDetail;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ActivityDetailTask extends NetworkTask {

	public ActivityDetail detail;
	public String url;
	public ProgressDialog dialog;

	public ActivityDetailTask(Context context, String activityId) {
		super(context);
		this.url = LibraryNavigator.activityDetailApi + "?id=" + activityId;
		Session session = Session.getInstance();
		// The token parameter is added only when the session region is non-empty: id 42 with
		// region abc gives ?id=42&token=abc, while no region gives just ?id=42.
		if (!TextUtils.isEmpty(session.getRegion())) {
			url += "&token=" + session.getRegion();
		}
	}

	@Override
	public void load() throws Exception {
		HttpClient httpClient = new HttpClient();
		InputStream in = httpClient.httpGetForm(context, url);
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		String read;
		try {
			while ((read = br.readLine()) != null) {
				sb.append(read + "\n");
			}
		} finally {
			br.close();
		}
		String json = sb.toString();
		Gson gson = new Gson();
		detail = gson.fromJson(json, ActivityDetail.class);
	}

	@Override
	public void onPostExecute(Void v) {
		super.onPostExecute(v);
		if (dialog.isShowing())
			dialog.dismiss();
	}

	public ActivityDetail getDetail() {
		return detail;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		dialog = ProgressDialog.show(context, "讀取中", "請等待", true);
	}
}
