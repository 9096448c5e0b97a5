/*
 * Downloads the top-level classification list as XML and parses it into key-value pairs. It uses a
 * JAXP SAXParser rather than the shared XmlReaderFactory, and shows a blocking progress dialog
 * around the request.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import app.download.KeyValue;
import app.library.xml.ClassificationHandler;
import app.net.HttpClient;

public class ClassificationTask extends NetworkTask {
    public ProgressDialog progressDialog;
    /**
     * Null until load() completes successfully.
     */
    public List<KeyValue> classifications;

    public List<KeyValue> getClassifications() {
        return this.classifications;
    }

    public ClassificationTask(Context context) {
        super(context);
    }

    @Override
    public void load() throws Exception {
        // UrlBuilder.buildUrl supplies the server address in front of the API path.
        String url = UrlBuilder.buildUrl(new StringBuilder(), "/API/Classification.asp");
        InputStream inputStream = new HttpClient().httpGetForm(this.context, url);
        try {
            InputSource source = new InputSource(inputStream);
            // Tells the parser to decode the byte stream as UTF-8.
            source.setEncoding("UTF-8");
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            ClassificationHandler handler = new ClassificationHandler();
            parser.parse(source, handler);
            // The handler fills its list during parsing; the field is assigned only after a full
            // parse, so a parse error leaves it null.
            this.classifications = handler.classifications;
        } finally {
            inputStream.close();
        }
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setTitle("資料載入中");
        this.progressDialog.setMessage("請稍候");
        this.progressDialog.show();
    }
}
