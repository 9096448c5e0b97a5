/*
 * Requests the detail record for one resource path and exposes the parsed item maps plus an update
 * date taken from them, with a progress dialog shown around the request. The user id and token
 * come from the Session when the task is constructed.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.download.Session;
import app.library.xml.ResourceXmlHandler;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

public class UpdateCheckTask extends NetworkTask {
    public final String path;
    public ProgressDialog progressDialog;
    public List<Map<String, Object>> items;
    public String updateDate;
    public final String userId;
    public final String token;

    public UpdateCheckTask(Context context, String path) {
        super(context);
        this.path = path;
        this.userId = Session.getInstance().getUserId();
        this.token = Session.getInstance().getRegion();
    }

    @Override
    public void load() throws Exception {
        String authParams = "";
        // Anonymous requests leave out the id and token parameters.
        if (this.userId != null) {
            authParams = "&id=" + this.userId + "&token=" + this.token;
        }
        // path is appended as given directly after resourceDetailApi, without encoding.
        String url = new StringBuilder().append(LibraryNavigator.resourceDetailApi).append(this.path).append(authParams).toString();

        ResourceXmlHandler handler = new ResourceXmlHandler();
        InputStream inputStream = new HttpClient().httpGetForm(context, url);
        try {
            InputSource source = new InputSource(inputStream);
            XMLReader reader = XmlReaderFactory.createXmlReader();
            reader.setContentHandler(handler);

            reader.parse(source);
        } finally {
            inputStream.close();
        }
        items = handler.getResources();

        // Every item is scanned, and a later non-null updateDate overwrites an earlier one.
        // Example: items with dates x, none and z give z; an empty list leaves updateDate null.
        for (int i = 0; i < items.size(); i++) {
            Map<String, Object> item = this.items.get(i);
            if (item.get("updateDate") != null) {
                updateDate = item.get("updateDate").toString();
            }
        }
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // onPreExecute must have created the dialog first.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = new ProgressDialog(this.context);
        // This dialog keeps the default cancelable behaviour, unlike the non-cancelable loading
        // dialogs in the other tasks.
        this.progressDialog.setMessage("檢查中");
        this.progressDialog.show();
    }
}
