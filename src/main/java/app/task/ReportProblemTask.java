/*
 * Builds the report request once, in the constructor, as a GET url whose eight query values are
 * each percent-encoded by encode. load then fetches that url, parses the XML reply with a SAX
 * ReportProblemHandler and copies its message and result into the fields. load must run before
 * getMessage and getResult, which otherwise return null.
 */
package app.task;

import android.content.Context;

import java.io.InputStream;
import java.net.URLEncoder;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.download.Session;
import app.library.xml.ReportProblemHandler;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

/**
 * Sends a problem report for one book to ReportProblem.asp. message holds the reply's Message
 * text and result its result attribute ("success" on success).
 */
public class ReportProblemTask extends NetworkTask {
    public String url;
    public String message;
    public String result;

    public ReportProblemTask(Context context, String bookId, String problemCode, String content, String holdId,
            String mainCategory, String subCategory) {
        super(context);
        Session session = Session.getInstance();
        // Each value goes through encode, so a null argument is sent as the text "null" instead of
        // throwing, and "a b&c" is sent as "a+b%26c".
        this.url = LibraryNavigator.getBaseUrl() + "/api/ReportProblem.asp?id=" + encode(session.getUserId())
                + "&token=" + encode(session.getRegion())
                + "&bookId=" + encode(bookId)
                + "&mediaType=" + encode(problemCode)
                + "&content=" + encode(content)
                + "&holdId=" + encode(holdId)
                + "&main=" + encode(mainCategory)
                + "&sub=" + encode(subCategory);
    }

    public static String encode(String value) {
        try {
            // String.valueOf turns null into "null" before encoding, so URLEncoder never receives
            // null.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    @Override
    public void load() throws Exception {
        InputStream in = new HttpClient().httpGetForm(this.context, this.url);
        try {
            InputSource source = new InputSource(in);
            // Tells the parser to decode the byte stream as UTF-8.
            source.setEncoding("UTF-8");
            XMLReader reader = XmlReaderFactory.createXmlReader();
            ReportProblemHandler handler = new ReportProblemHandler();
            reader.setContentHandler(handler);
            reader.parse(source);
            // The handler's values are read only after parse returns; if the request or parse
            // throws, both fields keep their earlier values and the exception leaves load.
            this.message = handler.getMessage();
            this.result = handler.getReportResult();
        } finally {
            // A failure to close is ignored, so it cannot replace the parsed result or the
            // exception already thrown.
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException e) {
                }
            }
        }
    }

    public String getMessage() {
        return this.message;
    }

    public String getResult() {
        return this.result;
    }
}
