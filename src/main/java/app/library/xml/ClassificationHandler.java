/*
 * Builds a list of key/value pairs from List elements. Each List's id attribute becomes the key at
 * its start tag, and its trimmed text becomes the value at its end tag, when the pair is appended.
 * The list is created at the Classification start tag, so that tag must come before any List, and
 * a second Classification discards earlier pairs.
 */
package app.library.xml;

import java.util.ArrayList;
import java.util.List;

import app.download.KeyValue;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ClassificationHandler extends DefaultHandler {

	public List<KeyValue> getClassifications() {
		return classifications;
	}
	
	public final String classificationTag = "Classification";
	public final String listTag = "List";

	public StringBuilder text;
	/**
	 * Null until a Classification start tag, so getClassifications returns null for a document
	 * without one.
	 */
	public List<KeyValue> classifications;
	public KeyValue currentList;
	
	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	} // end

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String trimmed =  text.toString().trim();

		if (listTag.equals(localName)) {
			currentList.setValue(trimmed);
			classifications.add(currentList);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		text = new StringBuilder();
		if (classificationTag.equals(localName)) {
			classifications = new ArrayList<KeyValue>();
		} else if (listTag.equals(localName)) {
			currentList = new KeyValue();
			currentList.setKey(attributes.getValue("id"));
		}
	} // end startElement

}
