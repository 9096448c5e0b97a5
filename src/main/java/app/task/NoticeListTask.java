/*
 * Builds the notice URL from the user id at construction, then in load fetches it and parses the
 * XML reply with a SAX NotificationHandler into a list of TimedRecord.
 */
package app.task;

import android.content.Context;

import java.io.InputStream;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.download.Session;
import app.download.TimedRecord;
import app.library.xml.NotificationHandler;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

/**
 * Loads the signed-in reader's notices from getNotice.
 */
public class NoticeListTask extends NetworkTask {
    public String url;
    public List<TimedRecord> items;

    public NoticeListTask(Context context) {
        super(context);
        // The user id is appended as given and fixed here, so a later sign-in does not change this
        // task's URL.
        this.url = LibraryNavigator.noticeApi + Session.getInstance().getUserId();
    }

    @Override
    public void load() throws Exception {
        InputStream in = new HttpClient().httpGetForm(this.context, this.url);
        try {
            InputSource source = new InputSource(in);
            source.setEncoding("UTF-8");
            XMLReader reader = XmlReaderFactory.createXmlReader();
            NotificationHandler handler = new NotificationHandler();
            reader.setContentHandler(handler);
            reader.parse(source);
            // items stays null until a parse succeeds, so getItems can return null after a
            // failure.
            this.items = handler.getNotifications();
        } finally {
            in.close();
        }
    }

    public List<TimedRecord> getItems() {
        return this.items;
    }
}
