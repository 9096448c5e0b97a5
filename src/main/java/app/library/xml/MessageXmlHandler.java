/*
 * Records the trimmed text of Message elements, starting as an empty string; each later Message
 * overwrites the earlier one, so the last wins.
 */
package app.library.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MessageXmlHandler extends DefaultHandler {

    private StringBuilder textBuffer;
    private final String MESSAGE_TAG = "Message";
    private String message = "";

    public MessageXmlHandler() {}

    public String getMessage() {
        return message;
    }

    public void characters(char[] ch, int start, int length) {
        textBuffer.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        String text = textBuffer.toString().trim();
        // The buffer is reset at every start tag, so a Message with child elements yields only the
        // text after its last child's start.
        if (MESSAGE_TAG.equals(localName)) {
            message = text;
        }
    }


    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        textBuffer = new StringBuilder();
    }
}
