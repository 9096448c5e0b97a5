/*
 * Records the trimmed text of h1 elements, starting as an empty string; each later h1 overwrites
 * the earlier one, so the last wins.
 */
package app.library.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HeadingXmlHandler extends DefaultHandler {

    private StringBuilder textBuffer;
    private final String HEADING_TAG = "h1";
    private String heading = "";

    public HeadingXmlHandler() {}

    public String getHeading() {
        return heading;
    }

    public void characters(char[] ch, int start, int length) {
        textBuffer.append(ch, start, length);
    }

    
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        String text = textBuffer.toString().trim();
        // The buffer is reset at every start tag, so this is the h1 text only if the h1 has no
        // child elements.
        if (HEADING_TAG.equals(localName)) {
            heading = text;
        }
    }

    
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        textBuffer = new StringBuilder();
    }
}
