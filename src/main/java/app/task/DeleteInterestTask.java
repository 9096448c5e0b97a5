/*
 * Sends one GET that deletes an interest topic by id for the given token, then parses the XML
 * reply with a SAX handler and keeps its message for getResult.
 */
package app.task;

import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import app.library.xml.MessageXmlHandler;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

/**
 * Deletes one interest topic (DeleteMyInterests.asp); result is the reply's last Message.
 */
public class DeleteInterestTask extends NetworkTask {
    public String result;
    public String url;

    public DeleteInterestTask(Context c, String id, String token) {
        super(c);
        // Token and id go into the query as given, with no URL encoding, and the URL is fixed
        // here, before the task runs.
        this.url = LibraryNavigator.getBaseUrl() + "/api/DeleteMyInterests.asp?token=" + token + "&id=" + id;
    }

    @Override
    public void load() throws Exception {
        HttpClient client = new HttpClient();
        client.addHeader("Accept-Charset", "utf-8");
        InputStream in = client.httpGetForm(this.context, this.url);
        try {
            InputSource is = new InputSource(in);
            // Tells the parser to decode the reply bytes as UTF-8.
            is.setEncoding("UTF-8");
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            MessageXmlHandler handler = new MessageXmlHandler();
            parser.parse(is, handler);
            // result stays null when the request or the parse throws.
            this.result = handler.getMessage();
        } finally {
            in.close();
        }
    }

    public String getResult() {
        return this.result;
    }
}
