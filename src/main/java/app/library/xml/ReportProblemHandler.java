/*
 * startElement gives every element a new buffer and takes result from a ReportProblem element.
 * characters appends to that buffer, and endElement stores the trimmed buffer when a Message
 * closes. The getters are read after the parse.
 */
package app.library.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the result attribute of ReportProblem and the text of the last Message element.
 */
public class ReportProblemHandler extends DefaultHandler {

	public String getMessage() {
		return message;
	}

	public String getReportResult() {
		return reportResult;
	}

	public final String reportProblemTag = "ReportProblem";
	public final String messageTag = "Message";

	/**
	 * Starts as "", so getMessage returns that rather than null when the response has no Message.
	 */
	public String message = "";

	/**
	 * Stays null until a ReportProblem element is seen.
	 */
	public String reportResult;

	public StringBuilder text;

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String trimmed = text.toString().trim();
		if (messageTag.equals(localName)) {
			message = trimmed;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		text = new StringBuilder();
		if (reportProblemTag.equals(localName)) {
			this.reportResult = attributes.getValue("result");
		}
	}
}
