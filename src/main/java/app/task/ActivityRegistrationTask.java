/*
 * Posts the given form parameters to the activity registration endpoint and reads one message back
 * from the XML reply. The caller builds the parameter map, runs the task, then reads getResult();
 * load() runs the HTTP post, feeds the stream to a SAX parser with an ErrorMessageHandler, and
 * copies the handler's message into result.
 */
package app.task;

import android.content.Context;

import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import app.library.xml.ErrorMessageHandler;
import app.net.HttpClient;

public class ActivityRegistrationTask extends NetworkTask {
    public Map<String, String> params;
    /**
     * Starts as "" so getResult() has a non-null value before load() has parsed a reply.
     */
    public String result = "";
    public String url;

    public ActivityRegistrationTask(Context c, Map<String, String> params) {
        super(c);
        this.params = params;
        this.url = UrlBuilder.buildUrl(new StringBuilder(), "/api/ActivityRegistration.asp");
    }

    @Override // app.task.NetworkTask
    public void load() throws Exception {
        InputStream in = new HttpClient().postStringForm(this.context, this.params, "utf-8", this.url);
        try {
            InputSource is = new InputSource(in);
            is.setEncoding("UTF-8");
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            ErrorMessageHandler myhandle = new ErrorMessageHandler();
            parser.parse(is, myhandle);
            this.result = myhandle.message;
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    public String getResult() {
        return this.result;
    }
}
