/*
 * Reads a paged search result. The SearchResult element gives the page number and size, and SID
 * text becomes the page title. Each Book element and everything inside it is replayed into a
 * BookXmlHandler: while inBook is set, start, character and end events go to that inner handler.
 * At the SearchResult end tag, the books it collected are attached to the page if there are any.
 */
package app.library.xml;

import app.download.BookPage;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SearchResultHandler  extends DefaultHandler {

	public static String searchResultTag = "SearchResult";
	public static String nowPageAttr = "nowPage";
	public static String pageSizeAttr = "pageSize";

	public static String sidTag = "SID";
	public static String bookTag = "Book";

	
	public BookPage searchResult;

	public BookPage getSearchResult() {
		return searchResult;
	}


	public StringBuilder text;

	
	/**
	 * Replaced at each SearchResult start tag with a handler built from that page's number and
	 * size.
	 */
	public BookXmlHandler itemParser = new BookXmlHandler();
	public boolean   inBook = false;


	public SearchResultHandler() {
	}

	
	
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		text.append(ch, start, length);

		if (inBook == true) {
			itemParser.characters(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

	    String trimmed =  text.toString().trim();

	    // Inside a Book, every end tag is forwarded, including the Book's own, before the flag
	    // clears. So SID and SearchResult are only checked outside books.
	    if (inBook == true) {
			itemParser.endElement(uri, localName, qName);
			
			if (localName.equals(bookTag)) {
				inBook = false;
			}

		} else if (this.sidTag.equals(localName)) {
			if (trimmed.length() != 0) {
				searchResult.setTitle(trimmed);
			}
		} else if (localName.equals(searchResultTag) == true) {
			if (itemParser.getBooks() != null && itemParser.getBooks().size() > 0){
				searchResult.setBooks(itemParser.getBooks());
			}
		}
	} // endElement

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		text = new StringBuilder();
		
		if (localName.equals(searchResultTag) == true) {
			searchResult = new BookPage();

			// Integer.parseInt throws NumberFormatException when either attribute is missing or
			// not a number, which stops the parse.
			searchResult.setPageNumber(Integer.parseInt(attributes.getValue(nowPageAttr)));
			searchResult.setPageSize(Integer.parseInt(attributes.getValue(pageSizeAttr)));
			itemParser = new BookXmlHandler(searchResult.getPageNumber(), searchResult.getPageSize());
		} else if (localName.equals(bookTag) == true) {
			// after current datafield is finished (<Book .. end) the inBook
			// needs
			// to be set to false
			inBook = true;
		}

		if (inBook == true) {

			itemParser.startElement(uri, localName, qName, attributes);
		}
	}

} // end class
