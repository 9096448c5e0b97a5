/*
 * Collects one map for each non-empty Message element from a SAX parse of a loan-result response;
 * each map also carries the result and errorType attributes of the LoanBook element seen before
 * it. startDocument has to run first because it creates the record list and the first map.
 */
package app.library.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

@Deprecated
public class LoanResultHandler extends DefaultHandler {
	
	public List<Map<String, Object>> records;
	/**
	 * Incremented once per stored record, so after parsing it equals records.size().
	 */
	public int errorCount;
	public String currentElement;
	public StringBuilder text;
	public Map<String, Object> currentRecord;
	public String content;
	public static String resultAttr= "result";
	public static String errorTypeAttr = "errorType";
	public static String loanBookTag = "LoanBook";
	public static String messageTag = "Message";

	public LoanResultHandler() {
		content = "";
		errorCount = 0;
	}

	public List<Map<String, Object>> getRecords() {
		return records;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
		// content is cleared at each element start and changes only when characters arrive. An
		// element with no character data sees empty text.
		content = text.toString().trim();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		currentElement = null;
		if (messageTag.equals(localName) && content.length() != 0) {
			errorCount++;
			currentRecord.put(messageTag, content);
			records.add(currentRecord);
			// A fresh map is started after each store, so the LoanBook attributes do not carry
			// over; a second Message under the same LoanBook produces a record without result or
			// errorType.
			currentRecord = new HashMap<>();
		}
	}

	@Override
	public void startDocument() throws SAXException {
		records = new ArrayList<>();
		currentRecord = new HashMap<>();
		errorCount = 0;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		text = new StringBuilder();
		content = "";
		if (localName.equals(loanBookTag)) {
			currentRecord.put(resultAttr, attributes.getValue(resultAttr));
			currentRecord.put(errorTypeAttr, attributes.getValue(errorTypeAttr));
		}
		currentElement = localName;
	}
}
