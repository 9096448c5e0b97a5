/*
 * Checks the media-files API for a held book and exposes the parsed file records and the handler's
 * updateDate value, showing a progress dialog around the request. It sends the same request shape
 * as EbookDownloadTask. However, it reads the user id and token from the Session when load() runs
 * rather than at construction, and it queues no downloads.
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
import app.library.xml.MediaTypesHandler;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

public class HoldStatusTask extends NetworkTask {
    public ProgressDialog progressDialog;
    public String bookId;
    public String holdId;
    public String mediaType;
    public List<Map<String, Object>> items;
    public String title;

    /**
     * With this constructor mediaType stays null, and string concatenation sends the literal text
     * null as the MediaType parameter.
     */
    public HoldStatusTask(Context context, String bookId, String holdId) {
        super(context);
        this.bookId = bookId;
        this.holdId = holdId;
    }

    public HoldStatusTask(Context context, String bookId, String holdId, String mediaType) {
        super(context);
        this.bookId = bookId;
        this.holdId = holdId;
        this.mediaType = mediaType;
    }

    @Override
    public void load() throws Exception {
        String userId = Session.getInstance().getUserId();
        String token = Session.getInstance().getRegion();
        String authParams = "";
        // With no signed-in user, the URL carries no id or token.
        if (userId != null) {
            authParams = "&id=" + userId + "&token=" + token;
        }
        String url = LibraryNavigator.mediaFilesApi + bookId + authParams + "&holdId=" + holdId + "&MediaType=" + mediaType;

        MediaTypesHandler handler = new MediaTypesHandler();
        InputStream inputStream = new HttpClient().httpGetForm(context, url);
        try {
            InputSource source = new InputSource(inputStream);
            XMLReader reader = XmlReaderFactory.createXmlReader();
            reader.setContentHandler(handler);

            reader.parse(source);
        } finally {
            inputStream.close();
        }
        items = handler.records;
        // getTitle returns this updateDate value from the handler.
        title = handler.updateDate;
        items.size();
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // onPreExecute must run first, since it creates the dialog.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Unlike the loading dialogs in the other tasks, this one keeps the default cancelable
        // behaviour, so the back key can close it.
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setMessage("檢查中");
        this.progressDialog.show();
    }
}
