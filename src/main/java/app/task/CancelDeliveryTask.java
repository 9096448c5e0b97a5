/*
 * Asks the server to cancel one delivery case and stores in result the message that
 * SimpleMessageHandler parses from the reply.
 */
package app.task;

import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import app.download.Session;
import app.library.xml.SimpleMessageHandler;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

public class CancelDeliveryTask extends NetworkTask {
    public String url;
    public String result;

    public CancelDeliveryTask(Context context, String caseId) {
        super(context);
        result = "";
        String host = LibraryNavigator.getBaseUrl();
        // caseId and the session region are appended as they are, with no URL encoding. The
        // address is fixed when the task is built.
        url = host + "/api/CancelDelivery.asp?caseId=" + caseId + "&token=" + Session.getInstance().getRegion();
    }

    @Override
    public void load() throws Exception {
        HttpClient client = new HttpClient();
        client.addHeader("Accept-Charset", "utf-8");
        InputStream responseStream = client.httpGetForm(context, url);
        try {
            InputSource source = new InputSource(responseStream);
            // The reply is decoded as UTF-8, matching the Accept-Charset header sent above.
            source.setEncoding("UTF-8");
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            SimpleMessageHandler handler = new SimpleMessageHandler();
            parser.parse(source, handler);
            // result starts as "" and keeps that value if the request or parse throws.
            result = handler.message;
        } finally {
            responseStream.close();
        }
    }

    public String getResult() {
        return result;
    }
}
