/*
 * Starts from the ProblemType.asp url, which appendPid can extend with a pid query before the
 * request. load fetches the url, parses the XML reply through a SAX MediaTypeHandler and stores
 * its list in results. getResults and findMatching then read that list, and both see null until
 * load has finished.
 */
package app.task;

import android.content.Context;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.download.PairedList;
import app.library.xml.MediaTypeHandler;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

/**
 * Loads the problem categories of each media type from ProblemType.asp. Without a pid the main
 * categories come back; with appendPid the sub-categories of that main category.
 */
public class ReportUrlTask extends NetworkTask {
    public String url;
    public List<PairedList> results;

    public ReportUrlTask(Context context) {
        super(context);
        this.url = LibraryNavigator.getBaseUrl() + "/api/ProblemType.asp";
    }

    /**
     * Call at most once and before load, since every call appends another "?pid=" part to url.
     */
    public void appendPid(String pid) {
        try {
            this.url = this.url + "?pid=" + URLEncoder.encode(pid, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            this.url = this.url + "?pid=" + pid;
        }
    }

    @Override
    public void load() throws Exception {
        InputStream in = new HttpClient().httpGetForm(this.context, this.url);
        try {
            InputSource source = new InputSource(in);
            source.setEncoding("UTF-8");
            XMLReader reader = XmlReaderFactory.createXmlReader();
            MediaTypeHandler handler = new MediaTypeHandler();
            reader.setContentHandler(handler);
            reader.parse(source);
            // results is replaced by the handler's list on each successful parse.
            this.results = handler.getMediaTypes();
        } finally {
            if (in != null) {
                // Unlike ReportProblemTask, an IOException from close is not caught and propagates
                // out of load.
                in.close();
            }
        }
    }

    public List<PairedList> getResults() {
        return this.results;
    }

    /**
     * The media type whose name equals the given one, or null.
     */
    public PairedList findMatching(String name) {
        // results is null until load has succeeded, so this also covers a lookup made too early.
        if (this.results == null || name == null) {
            return null;
        }
        for (PairedList item : this.results) {
            // The first item whose title equals name wins; an item with a null title never
            // matches, because equals is called on name.
            if (name.equals(item.getTitle())) {
                return item;
            }
        }
        return null;
    }
}
