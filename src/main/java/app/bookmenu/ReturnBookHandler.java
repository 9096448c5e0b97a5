/*
 * The SAX parser calls startElement, characters and endElement in document order. startElement
 * starts a fresh text buffer for every element and reads the ReturnBook attributes. characters
 * fills the buffer, and endElement keeps its trimmed text when a Message closes. Callers read the
 * public fields once parsing ends.
 */
package app.bookmenu;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a return response: the result and errorType attributes of ReturnBook and the
 * text of its Message.
 */
public class ReturnBookHandler extends DefaultHandler {

    public String returnBookTag;
    public String messageTag;
    public String resultTag;
    public String errorTypeTag;

    /**
     * Stays false unless ReturnBook carries result exactly "success".
     */
    public boolean success;
    public String result;
    public String message;
    public String errorType;
    public StringBuilder textBuffer;

    public ReturnBookHandler() {
        returnBookTag = "ReturnBook";
        messageTag = "Message";
        resultTag = "result";
        errorTypeTag = "errorType";
        success = false;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        // Reset at every start tag, so a Message keeps only the text that follows its last child
        // element.
        textBuffer = new StringBuilder();

        // SAX may leave localName empty when the parser is not namespace-aware, and then no tag
        // here ever matches.
        if (localName.equals(returnBookTag)) {
            result = attributes.getValue(resultTag);
            success = "success".equals(result);
            errorType = attributes.getValue(errorTypeTag);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        textBuffer.append(ch, start, length);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (localName.equals(messageTag)) {
            message = textBuffer.toString().trim();
        }
    }
}
