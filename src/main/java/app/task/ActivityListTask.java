/*
 * Downloads the activity list as a JSON array and exposes it as a list of ActivityDetail objects.
 * The progress dialog is created in onPreExecute and dismissed in onPostExecute, and books stays
 * null until load completes.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import com.google.gson.Gson;

import data.activity.ActivityDetail;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class ActivityListTask extends NetworkTask {

	public List<ActivityDetail> books;
	/**
	 * Public and defaulting to the activity API, so a caller may point the task elsewhere before
	 * it runs.
	 */
	public String url = LibraryNavigator.activityApi;
	public ProgressDialog dialog;

	public ActivityListTask(Context context) {
		super(context);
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
		// Arrays.asList wraps the parsed array in a fixed-size list, so callers can replace
		// elements but not add or remove them.
		books = Arrays.asList(gson.fromJson(json, ActivityDetail[].class));
	}

	@Override
	public void onPostExecute(Void v) {
		super.onPostExecute(v);
		if (dialog.isShowing())
			dialog.dismiss();
	}

	public List<ActivityDetail> getBooks() {
		return books;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		dialog = ProgressDialog.show(context, "讀取中", "請等待", true);
	}
}
