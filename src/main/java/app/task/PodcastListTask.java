/*
 * Loads the podcast list for one audience as XML into ResourceRecord items. The request URL is
 * fixed in the constructor from the audience code and the current user id.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.InputStream;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.download.ResourceRecord;
import app.download.Session;
import app.library.xml.PodcastHandler;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

public class PodcastListTask extends NetworkTask {
    public ProgressDialog progressDialog;
    public String audience;
    public List<ResourceRecord> items;
    public String url;

    public PodcastListTask(Context context, int audienceType) {
        super(context);
        // 0 maps to news, 1 to youth and 2 to adult; any other code leaves audience null, which
        // concatenation turns into type=null.
        switch (audienceType) {
            case 0:
                this.audience = "news";
                break;
            case 1:
                this.audience = "youth";
                break;
            case 2:
                this.audience = "adult";
                break;
        }
        // The user id is read here, so a sign-in change after construction is not reflected; with
        // no user set, the text null is sent as the id.
        this.url = LibraryNavigator.podcastDetailApi + "type=" + this.audience + "&id=" + Session.getInstance().getUserId();
    }

    @Override
    public void load() throws Exception {
        InputStream inputStream = new HttpClient().httpGetForm(this.context, this.url);
        try {
            InputSource source = new InputSource(inputStream);
            XMLReader reader = XmlReaderFactory.createXmlReader();
            PodcastHandler handler = new PodcastHandler();
            reader.setContentHandler(handler);
            reader.parse(source);
            // items stays null unless parsing completes.
            this.items = handler.podcasts;
        } finally {
            // The stream is closed even when parsing fails; the exception still reaches the
            // caller.
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    public List<ResourceRecord> getItems() {
        return this.items;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }
}
