/*
 * Picks the audience from the type at construction and builds the URL from it, then in load
 * fetches the XML and parses it with PodcastHandler into programs.
 */
package app.task;

import android.content.Context;

import java.io.InputStream;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.download.ResourceRecord;
import app.library.xml.PodcastHandler;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

/**
 * Loads the programmes of one radio channel from podcast.asp. 0, 1 and 2 map to news, youth and
 * adult, as in PodcastListTask.
 */
public class ProgramListTask extends NetworkTask {
    public String audience;
    public List<ResourceRecord> programs;
    public String url;

    public ProgramListTask(Context context, int audienceType) {
        super(context);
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
        // Any type other than 0, 1 or 2 leaves audience null, and the URL ends in "type=null";
        // unlike PodcastListTask, no user id is sent.
        this.url = LibraryNavigator.podcastApi + "type=" + this.audience;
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
            this.programs = handler.getPodcasts();
        } finally {
            // programs stays null whenever load throws, so getPrograms returns null after a failed
            // run.
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    public List<ResourceRecord> getPrograms() {
        return this.programs;
    }
}
