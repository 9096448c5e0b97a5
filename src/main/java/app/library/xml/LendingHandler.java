/*
 * Reads a lending reply: the result attribute of the Lending element and the trimmed text of the
 * last Message. lendingResult stays null when there is no Lending element or it has no result
 * attribute, while message defaults to an empty string.
 */
package app.library.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LendingHandler extends DefaultHandler {

	public String getMessage() {
		return message;
	}

	
	public String getLendingResult() {
		return lendingResult;
	}

	
	public final String lendingTag = "Lending";
	public final String messageTag = "Message";
		
	public String message ="";
	public String lendingResult;

	public StringBuilder text;
	
	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	} // end

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String trimmed =  text.toString().trim();

		// Message is matched at any depth, not only inside Lending.
		if (messageTag.equals(localName)) {
			message = trimmed;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		text = new StringBuilder();

	if (localName.equals(this.lendingTag) == true) {
		this.lendingResult = attributes.getValue("result");
	}
	} // end startElement

}
