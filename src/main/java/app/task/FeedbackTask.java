/*
 * Sends a feedback subject and content with a token to the Feedback endpoint as GET query
 * parameters. The message that ResultMessageHandler parses from the XML reply is kept in result.
 */
package app.task;

import android.content.Context;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import app.library.xml.ResultMessageHandler;
import app.net.HttpClient;

public class FeedbackTask extends NetworkTask {
    public String url;
    public Map<String, String> params;
    public String result;

    public FeedbackTask(Context context, String subject, String content, String token) {
        super(context);
        params = new HashMap<String, String>();
        result = "";
        url = UrlBuilder.buildUrl(new StringBuilder(), "/api/Feedback.asp");

        params.put("subject", subject);
        params.put("content", content);
        // Values are kept raw here and encoded in load.
        params.put("token", token);
    }

    @Override
    public void load() throws Exception {
        // Each value goes through URLEncoder in UTF-8, so "a b&c" becomes "a+b%26c". A null value
        // makes encode throw, so all three must be non-null. The query is appended to url itself.
        url += "?subject=" + URLEncoder.encode(params.get("subject"), "UTF-8") +
                "&content=" + URLEncoder.encode(params.get("content"), "UTF-8") +
                "&token=" + URLEncoder.encode(params.get("token"), "UTF-8") +
                "&occurred=22";

        HttpClient client = new HttpClient();
        client.addHeader("Accept-Charset", "utf-8");
        InputStream responseStream = client.httpGetForm(context, url);
        try {
            InputSource source = new InputSource(responseStream);
            source.setEncoding("UTF-8");
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            ResultMessageHandler handler = new ResultMessageHandler();

            parser.parse(source, handler);
            // result stays "" if the request or parse fails.
            result = handler.message;
        } finally {
            responseStream.close();
        }
    }

    public String getResult() {
        return result;
    }
}
