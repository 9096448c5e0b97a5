/*
 * Builds one PairedList per MediaType element, titled from its name attribute and labelled from
 * its text attribute. Each Option inside adds a pair made of the Option's value attribute and its
 * trimmed text. The finished MediaType is appended at its end tag.
 */
package app.library.xml;

import java.util.ArrayList;
import java.util.List;

import app.download.PairedList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MediaTypeHandler extends DefaultHandler {
	
	public List<PairedList> mediaTypes;
	public PairedList mediaType;
	/**
	 * Holds the value from the latest Option start tag until that Option's end tag pairs it with
	 * the text.
	 */
	public String optionValue;

	public List<PairedList> getMediaTypes() {
		return mediaTypes;
	}

	
	public StringBuilder text;

	public MediaTypeHandler() {
		mediaTypes   = new ArrayList<PairedList>();
	}


	/*
	 * Specific parsing methods
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	} // end

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String trimmed =  text.toString().trim();

		if ("Option".equals(localName)) {
			
			mediaType.addPair(this.optionValue, trimmed);

		} else if ("MediaType".equals(localName)) {
			mediaTypes.add(mediaType);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		text = new StringBuilder();
		if ("MediaType".equals(localName)) {
			mediaType = new PairedList();
			mediaType.setTitle(attributes.getValue("name"));
			mediaType.setLabel(attributes.getValue("text"));
		} else if ("Option".equals(localName)) {
			
			optionValue = attributes.getValue("value");
		}

	} // end startElement

	
}
