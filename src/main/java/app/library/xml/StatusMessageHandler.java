/*
 * Keeps the trimmed text of the final Message element, and every other element just resets the
 * text buffer. Without any Message, getMessage returns an empty string.
 */
package app.library.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StatusMessageHandler extends DefaultHandler {

	public String getMessage() {
		return message;
	}

	
	public final String messageTag = "Message";
		
	public String message ="";

	public StringBuilder text;
	
	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	} // end

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String trimmed =  text.toString().trim();

		// A later Message replaces any earlier text.
		if (messageTag.equals(localName)) {
			message = trimmed;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		text = new StringBuilder();
	} // end startElement

}
