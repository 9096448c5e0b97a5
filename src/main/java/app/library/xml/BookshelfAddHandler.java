/*
 * Builds one map per AddToBookshelf element, holding its result and errorType attributes and, when
 * non-empty, the trimmed text of a Message inside it. startDocument must run before any element,
 * because it creates the entries list and the first map.
 */
package app.library.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BookshelfAddHandler extends DefaultHandler {

	public List<Map<String, Object>> getEntries() {
		return entries;
	}


	public static String resultAttr = "result";
	public static String errorTypeAttr = "errorType";

	public static String addToBookshelfTag = "AddToBookshelf";
	public static String messageTag = "Message";
	
	public String message = "";
		

	public List<Map<String, Object>> entries;
	public Map<String, Object>  currentEntry;

	public StringBuilder text;

	@Override
	public void characters(char[] ch, int start, int length) {

		text.append(ch, start, length);
		// Recomputed on every chunk, so after split text it holds the whole trimmed text since the
		// last start tag.
		message =  text.toString().trim();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (addToBookshelfTag.equals(localName)) {
			entries.add(currentEntry);
			// A fresh map is started only after the finished one is stored, so a Message that
			// follows an AddToBookshelf end tag goes into the next entry.
			currentEntry = new HashMap<String, Object>();

		}  else if (messageTag.equals(localName)){
			if (message.length() != 0){
				currentEntry.put(messageTag, message);
			}
		}
	}

	@Override
	public void startDocument() throws SAXException {
		entries = new ArrayList<Map<String, Object>>();
		currentEntry = new HashMap<String, Object>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		text = new StringBuilder();
		message = "";

		if (localName.equals(addToBookshelfTag) == true) {
			// Attributes.getValue returns null for a missing attribute, so these keys may map to
			// null.
			currentEntry.put(resultAttr, attributes.getValue(resultAttr));
			currentEntry.put(errorTypeAttr, attributes.getValue(errorTypeAttr));
		} 
	}

}
