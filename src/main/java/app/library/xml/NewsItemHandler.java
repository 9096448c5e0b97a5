/*
 * Collects ItemTriple records from item elements, appending each one at its end tag. The title
 * element fills two fields: its id attribute at the start tag and its trimmed text at the end tag.
 * puDate text fills the third field.
 */
package app.library.xml;

import java.util.ArrayList;
import java.util.List;

import app.download.ItemTriple;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NewsItemHandler extends DefaultHandler {


	public final String itemTag = "item";
	public final String titleTag = "title";
	public final String puDateTag = "puDate";

	public StringBuilder text;
	public ItemTriple item;
	public List<ItemTriple> items;

	public List<ItemTriple> getItems() {
		return items;
	}

	public NewsItemHandler() {
		// The list lives as long as the handler, so each parse appends to it.
		items = new ArrayList<ItemTriple>();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	} // end

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		String trimmed =  text.toString().trim();

		if (itemTag.equals(localName)) {
			items.add(item);

		} else if (titleTag.equals(localName)) {
			item.setCode(trimmed);
		} else if (puDateTag.equals(localName)) {
			item.setKind(trimmed);
		} 
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

			text = new StringBuilder();
		// The item must open before its title, because both the title's start and end tags write
		// to this object.
		if (itemTag.equals(localName)) {
			item = new ItemTriple();
		} else if (titleTag.equals(localName)) {
			item.setName(attributes.getValue("id"));
		}
	} // end startElement

} // end class
