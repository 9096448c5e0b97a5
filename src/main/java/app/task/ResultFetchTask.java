/*
 * Fetches an XML document from a caller-supplied URL with HTTP GET and keeps the one message a
 * MessageXmlHandler extracts from it. load() asks for UTF-8 through an Accept-Charset header, also
 * tells the parser to read UTF-8, and closes the stream whether or not parsing succeeds.
 */
package app.task;

import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import app.library.xml.MessageXmlHandler;
import app.net.HttpClient;

public class ResultFetchTask extends NetworkTask {
    /**
     * Null until load() has parsed a reply.
     */
    public String result;
    public String url;

    public ResultFetchTask(Context c, String url) {
        super(c);
        this.url = url;
    }

    @Override // app.task.NetworkTask
    public void load() throws Exception {
        HttpClient client = new HttpClient();
        client.addHeader("Accept-Charset", "utf-8");
        InputStream in = client.httpGetForm(this.context, this.url);
        try {
            InputSource is = new InputSource(in);
            is.setEncoding("UTF-8");
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            MessageXmlHandler myhandle = new MessageXmlHandler();
            parser.parse(is, myhandle);
            this.result = myhandle.getMessage();
        } finally {
            in.close();
        }
    }

    public String getResult() {
        return this.result;
    }
}
