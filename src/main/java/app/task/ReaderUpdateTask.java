/*
 * Posts the reader's edited profile fields as a UTF-8 form to the modify-reader API and keeps the
 * two values the reply handler extracts. A progress dialog opens as soon as the task is built and
 * closes in onPostExecute.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.InputStream;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import app.download.Session;
import app.library.xml.LendingHandler;
import app.net.HttpClient;

public class ReaderUpdateTask extends NetworkTask {
    public final ProgressDialog progressDialog;
    public Map<String, String> params;
    public String statusCode;
    public String statusMessage;

    public ReaderUpdateTask(Context context, Map<String, String> params) {
        super(context);
        this.progressDialog = ProgressDialog.show(context, "更新中", "請等待", true);
        this.params = params;
    }

    @Override
    public void load() throws Exception {
        Session session = Session.getInstance();
        String userId = session.getUserId();
        String token = session.getRegion();
        // The caller's map is changed in place: id and token are added, replacing any entries that
        // already have those keys.
        params.put("id", userId);
        params.put("token", token);
        Objects.toString(params);

        String url = UrlBuilder.buildUrl(new StringBuilder(), "/api/ModifyReader.asp");

        LendingHandler handler = new LendingHandler();
        InputStream inputStream = new HttpClient().postStringForm(context, params, "utf-8", url);
        try {
            InputSource source = new InputSource(inputStream);
            // The reply bytes are decoded as UTF-8 for the SAX parser.
            source.setEncoding("UTF-8");
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            parser.parse(source, handler);
        } finally {
            inputStream.close();
        }

        // statusCode takes the handler's message field and statusMessage takes its lendingResult
        // field; a failed parse throws before either is set.
        statusCode = handler.message;
        statusMessage = handler.lendingResult;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
