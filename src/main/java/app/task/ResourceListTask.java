/*
 * Loads a list of resource categories as XML and exposes it as RecordList entries. The URL
 * defaults to the resource API and may be replaced by setCategory or setResourceId before the task
 * runs; each setter rebuilds the whole URL, so the last call wins. load parses with
 * CategoryXmlHandler, and the dialog shown in onPreExecute is dismissed in onPostExecute.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import app.download.RecordList;
import app.library.FilterStore;
import app.library.xml.CategoryXmlHandler;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ResourceListTask extends NetworkTask {
	public List<RecordList> resources;
	public String url = LibraryNavigator.resourceApi;
	public ProgressDialog dialog;

	public ResourceListTask(Context context) {
		super(context);
	}

	@Override
	public void load() throws Exception {
		HttpClient httpClient = new HttpClient();
			InputStream inputStream = httpClient.httpGetForm(context, url);
			try {
				InputSource inputSource = new InputSource(inputStream);
				XMLReader xmlReader = XmlReaderFactory.createXmlReader();
				CategoryXmlHandler categoryXmlHandler = new CategoryXmlHandler();
				xmlReader.setContentHandler(categoryXmlHandler);
				xmlReader.parse(inputSource);
				// Read before the stream closes; if parsing throws, resources stays null.
				resources = categoryXmlHandler.getCategories();
			} finally {
				inputStream.close();
			}
		
	}

	@Override
	public void onPostExecute(Void v) {
		super.onPostExecute(v);
		if (dialog.isShowing())
			dialog.dismiss();
	}

	public List<RecordList> getResources() {
		return resources;
	}

	public void setCategory(String category) {
		try {
			// The category is URL-encoded, so a b becomes a+b, and it is followed by the query
			// string FilterStore builds for VIResoucesV2.
			url = LibraryNavigator.resourceApi + "?category=" + URLEncoder.encode(category, "UTF-8") + FilterStore.buildQueryString(context, "VIResoucesV2");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	public void setResourceId(String resourceId) {
		url = LibraryNavigator.resourceApi + "?resource_id=" + resourceId;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(context);
		dialog.setCancelable(false);
		dialog.setTitle("資料載入中");
		dialog.setMessage("請稍候");
		dialog.show();
	}
}
