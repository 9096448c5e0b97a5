/*
 * Fetches the signed-in reader's profile as XML and splits it into a map of profile attributes
 * plus two option lists, education and occupation. The progress dialog is shown as soon as the
 * task is constructed, and it is dismissed in onPostExecute.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.download.NamePair;
import app.download.Session;
import app.download.TextPair;
import app.library.xml.AttributeHandler;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

public class ReaderLoadTask extends NetworkTask {
    /**
     * These start empty, so the getters return empty collections rather than null before load()
     * runs.
     */
    public Map<String, String> settings = new HashMap<>();
    public List<NamePair> items = new ArrayList<>();
    public List<TextPair> options = new ArrayList<>();
    public final ProgressDialog progressDialog;

    public ReaderLoadTask(Context context) {
        super(context);
        this.progressDialog = ProgressDialog.show(context, "載入資料中", "請等待", true);
    }

    @Override
    public void load() throws Exception {
        Session session = Session.getInstance();
        String userId = session.getUserId();
        String token = session.getRegion();
        
        String baseUrl = LibraryNavigator.getBaseUrl();
        // The id and token are sent even when null, in which case they appear as the text null.
        String url = baseUrl + "/api/GetReader.asp?id=" + userId + "&token=" + token;

        HttpClient httpClient = new HttpClient();
        AttributeHandler handler = new AttributeHandler();
        InputStream inputStream = httpClient.httpGetForm(context, url);
        
        try {
            InputSource source = new InputSource(inputStream);
            XMLReader reader = XmlReaderFactory.createXmlReader();
            reader.setContentHandler(handler);
            reader.parse(source);
        } finally {
            inputStream.close();
        }
        
        // items receives the handler's educationOptions and options its occupationOptions; the
        // handler's collections replace the empty defaults only after a full parse.
        settings = handler.attributes;
        items = handler.educationOptions;
        options = handler.occupationOptions;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public List<NamePair> getItems() {
        return items;
    }

    public List<TextPair> getOptions() {
        return options;
    }

    public Map<String, String> getSettings() {
        return settings;
    }
}
