/*
 * Collects a recommendation reply into a map that startDocument creates anew for each parse. The
 * Recommendation start tag stores its result attribute under "result", and each non-empty Message
 * stores its text under "Message". Later elements overwrite earlier ones.
 */
package app.library.xml;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RecommendationXmlHandler extends DefaultHandler {
    private static String RESULT_KEY = "result";
    private static String RECOMMENDATION_TAG = "Recommendation";
    private static String MESSAGE_TAG = "Message";

    private StringBuilder textBuffer;

    private Map<String, Object> result;

    public Map<String, Object> getResult() {
        return result;
    }

    public RecommendationXmlHandler() {
    }

    public void characters(char[] ch, int start, int length) {
        textBuffer.append(ch, start, length);
    }

    public void endDocument() throws SAXException {
    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        String text = textBuffer.toString().trim();

        if (MESSAGE_TAG.equals(localName)) {
            if(text.length()==0)
            {

            }else
            {
                // An empty Message is skipped, so an earlier non-empty one stays in the map.
                result.put(MESSAGE_TAG,text);
            }
        }

    }

    public void startDocument() throws SAXException {
        result = new HashMap<>();
    }

    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        textBuffer = new StringBuilder();

        if (localName.equals(RECOMMENDATION_TAG)) {
            // Stored even when absent, giving a null value under "result".
            result.put(RESULT_KEY, attributes.getValue(RESULT_KEY));
        }
    }

}
