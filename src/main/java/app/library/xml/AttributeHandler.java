/*
 * Gathers three results in one SAX pass: a map from each Attribute element's key attribute to its
 * trimmed text, and two option lists built from option elements under a parameter named
 * educationfield or occupationfield. startElement resets the text buffer and records the key, the
 * option value and which parameter is open. characters fills the buffer, and endElement stores the
 * finished entry.
 */
package app.library.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.download.NamePair;
import app.download.TextPair;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AttributeHandler extends DefaultHandler {
	


	public List<NamePair> getEducationOptions() {
		return educationOptions;
	}

	public List<TextPair> getOccupationOptions() {
		return occupationOptions;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	
	/**
	 * Keyed by the key attribute. A repeated key keeps only the last text, and an Attribute
	 * without a key is stored under null.
	 */
	public Map<String, String> attributes = new HashMap<String, String>();
	public String currentKey;

	public List<NamePair> educationOptions = new ArrayList<NamePair>();
	public List<TextPair> occupationOptions = new ArrayList<TextPair>();

	/**
	 * Set at each parameter start tag and left as is until the next one, so options that come
	 * after a parameter closes still go to that parameter's list.
	 */
	public boolean inEducationField = false;
	public boolean inOccupationField = false;


	public String currentValue;


	public StringBuilder text;

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	} // end

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// The buffer is only reset at start tags, so for a leaf element this is its own content.
		String trimmed =  text.toString().trim();

		if ("Attribute".equals(localName)) {
			attributes.put(currentKey, trimmed);
		}else if ("option".equals(localName)) {
			if (inEducationField) {
				NamePair option = new NamePair();
				option.secondary = trimmed;
				option.primary = currentValue;
				educationOptions.add(option);

			} else if (inOccupationField) {
				TextPair option = new TextPair();
				option.right = trimmed;
				option.left = currentValue;
				occupationOptions.add(option);
			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		text = new StringBuilder();
		if ("Attribute".equals(localName)) {
			currentKey = attributes.getValue("key");
		} else if ("parameter".equals(localName)) {
			// Both flags come from the same name attribute, so at most one is true. Any other name
			// clears both, and endElement then drops that parameter's options.
			inEducationField = "educationfield".equals(attributes.getValue("name"));
			inOccupationField = "occupationfield".equals(attributes.getValue("name"));
		} else if ("option".equals(localName)) {
			currentValue = attributes.getValue("value");
		}

	} // end startElement

	
}
