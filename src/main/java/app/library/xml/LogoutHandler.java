/*
 * Pulls the result and errorType attributes of the Logout element and the trimmed text of a
 * Message element from a SAX parse of a logout response, and exposes them through getters. Each
 * start tag resets the text buffer, so message holds only the text seen since the last start tag
 * inside Message.
 */
package app.library.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LogoutHandler extends DefaultHandler {

	public StringBuilder text;
	public String result;
	public String message;
	public String errorType;
	public final String logoutTag = "Logout";
	public final String messageTag = "Message";
	public final String resultAttr = "result";
	public final String errorTypeAttr = "errorType";

	public LogoutHandler() {
	}

	public String getErrorType() {
		return errorType;
	}

	public String getMessage() {
		return message;
	}

	public String getResult() {
		return result;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	public void setErrorType(String s) {
		errorType = s;
	}

	public void setMessage(String s) {
		message = s;
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = text.toString().trim();
		// An empty Message still overwrites message with an empty string, and a later Message
		// replaces an earlier one.
		if (messageTag.equals(localName))
			setMessage(value);
	}

	public void setResult(String s) {
		result = s;
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		text = new StringBuilder();
		if (logoutTag.equals(localName)) {
			// getValue returns null for absent attributes, so result or errorType become null when
			// Logout lacks them.
			setResult(attributes.getValue(resultAttr));
			setErrorType(attributes.getValue(errorTypeAttr));
		}
	}
}
