/*
 * Builds one map per Resource element and collects these maps in order for getResources.
 * Attributes on Resource and Source, and the text of several child elements, become map entries.
 * Numbered Filename and URL entries are also paired into KeyValue links stored under
 * "parseFileList". Each Resource end tag finishes the map, resets the counters and starts fresh
 * per-resource state, so one handler can read any number of resources in sequence.
 */
package app.library.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.download.KeyValue;

public class ResourceXmlHandler extends DefaultHandler {

    private final String ID_ATTR = "id";
    private final String UPDATE_DATE_ATTR = "updateDate";
    private final String RESOURCE_TAG = "Resource";
    private final String TITLE_TAG = "Title";
    private final String SPEAKER_TAG = "Speaker";
    private final String DATE_TAG = "Date";
    private final String DESCRIPTION_TAG = "Description";
    private final String SOURCE_TAG = "Source";
    private final String TYPE_ATTR = "type";
    private final String URL_TAG = "URL";
    private final String URL2_TAG = "URL2";
    private final String LINKS2_TAG = "Links2";
    private final String LINKS_TAG = "Links";
    private final String FILENAME_TAG = "Filename";

    private StringBuilder textBuffer;
    private int urlCount = 0;
    private int fileCount = 0;
    /**
     * Grows over the handler's lifetime; callers that want separate lists, such as per category,
     * create a new handler.
     */
    private List<Map<String, Object>> resources = new ArrayList<>();
    private Map<String, Object> currentResource = new HashMap<>();

    /**
     * Each non-empty Filename starts a new KeyValue here, and the next URL completes it.
     */
    private KeyValue currentLink = new KeyValue();

    private List<KeyValue> links = new ArrayList<>();

    public List<Map<String, Object>> getResources() {
        return resources;
    }

    public ResourceXmlHandler() {}

    public void characters(char[] ch, int start, int length) {
        textBuffer.append(ch, start, length);
    }

    
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        String text = textBuffer.toString().trim();

        if (SPEAKER_TAG.equals(localName)) {
            if(text.length()==0)
            {

            }else{
                currentResource.put(SPEAKER_TAG, text);
            }
        } else if (DATE_TAG.equals(localName)) {
            if(text.length()==0)
            {

            }else{
                currentResource.put(DATE_TAG, text);
            }
        } else if (DESCRIPTION_TAG.equals(localName)) {
            if(text.length()==0)
            {

            }else {
                currentResource.put(DESCRIPTION_TAG, text);
            }
        } else if (FILENAME_TAG.equals(localName)) {
            if(text.length()==0)
            {

            }else {
                // Filenames are numbered from 1. For example, Filename a.pdf, URL u1, Filename
                // b.pdf, URL u2 gives Filename1, URL1, Filename2 and URL2, plus links [(a.pdf,
                // u1), (b.pdf, u2)].
                currentResource.put(FILENAME_TAG + Integer.toString(fileCount + 1), text);
                fileCount += 1;
                currentLink = new KeyValue();
                currentLink.setKey(text);
            }
        } else if (RESOURCE_TAG.equals(localName)) {
            // Every resource starts with isDownload "0", and its link list is stored by reference.
            currentResource.put("isDownload", "0");
            currentResource.put("parseFileList", links);
            resources.add(currentResource);
            urlCount=0;
            fileCount=0;
            // New list and map, so the finished resource keeps its own objects and the next one
            // starts empty; currentLink is not replaced here.
            links = new ArrayList<>();
            currentResource = new HashMap<>();
        } else if (URL_TAG.equals(localName)) {
            if(text.length()==0)
            {

            }else{
                // The second URL is stored under "URL2", while the text of a URL2 element goes
                // under "Links2", so the two never share a key.
                currentResource.put(URL_TAG + Integer.toString(urlCount + 1), text);
                urlCount += 1;
                currentLink.setValue(text);
                links.add(currentLink);
            }
        } else if(URL2_TAG.equals(localName)){
            if(text.length()==0)
            {

            }else{
                currentResource.put(LINKS2_TAG, text);
            }
        } else if(TITLE_TAG.equals(localName)){
            if(text.length()==0)
            {

            }else {
                currentResource.put("title",text);
            }
        } else if (LINKS_TAG.equals(localName)){
            if(text.length()==0)
            {

            }else {
                currentResource.put(LINKS_TAG,text);
            }
        }
    }

    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        textBuffer = new StringBuilder();
        if (localName.equals(RESOURCE_TAG)) {
            // The id attribute is stored under "bookId"; a missing attribute stores null.
            currentResource.put("bookId", attributes.getValue(ID_ATTR));
            currentResource.put(UPDATE_DATE_ATTR, attributes.getValue(UPDATE_DATE_ATTR));
        }
        if (localName.equals(SOURCE_TAG)) {
            // The type attribute of a Source element is stored directly on the resource map.
            currentResource.put(TYPE_ATTR, attributes.getValue(TYPE_ATTR));
        }
    }
}
