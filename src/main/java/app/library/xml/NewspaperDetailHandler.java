/*
 * Fills one ContactRecord from a NewspaperDetail element. Title text goes to the label, Content to
 * the summary and URL to the reference, each trimmed. The record is created at the NewspaperDetail
 * start tag, so that tag must come before the fields, and a second one replaces the record.
 */
package app.library.xml;

import app.download.ContactRecord;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NewspaperDetailHandler  extends DefaultHandler {
	
	public final String detailTag = "NewspaperDetail";
	public final String titleTag = "Title";
	public final String contentTag = "Content";
	public final String urlTag = "URL";
	
	
	public ContactRecord detail;
	public StringBuilder text;
	
	public NewspaperDetailHandler() {
	}


	public ContactRecord getDetail() {
		return detail;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {

		text.append(ch, start, length);

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// Empty text is stored as well, replacing any earlier value with an empty string.
		String trimmed = text.toString().trim();
				
		
		if (titleTag.equals(localName) ) {
			detail.setLabel(trimmed);
			
		}else if (contentTag.equals(localName) ) {
			detail.setSummary(trimmed);
			
		}else if (urlTag.equals(localName) ) {
			detail.setReference(trimmed);
			
		}	
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

			text = new StringBuilder();
		if (this.detailTag.equals(localName)) {
			detail = new ContactRecord();
		} 
	} // end startElement

} // end class
