package app.library.xml;

import app.download.ContactRecord;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills one ContactRecord: Title becomes the label, Content the summary, URL the reference.
 */
public class NewspaperDetailHandler  extends DefaultHandler {
	
	public final String getDetailTag = "NewspaperDetail";
	public final String getTitleTag = "Title";
	public final String getContentTag = "Content";
	public final String getUrlTag = "URL";
	
	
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

		String trimmed = text.toString().trim();
				
		
		if (getTitleTag.equals(localName) ) {
			// Set even when the text is empty, unlike the handlers that skip empty values.
			detail.setLabel(trimmed);
			
		}else if (getContentTag.equals(localName) ) {
			detail.setSummary(trimmed);
			
		}else if (getUrlTag.equals(localName) ) {
			detail.setReference(trimmed);
			
		}	
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

			text = new StringBuilder();
		if (this.getDetailTag.equals(localName)) {
			// Created only on NewspaperDetail, so getDetail returns null if that element is
			// absent.
			detail = new ContactRecord();
		} 
	} // end startElement

} // end class
