/*
 * Maps a BookDetail document onto one Book in a SAX pass. startElement resets the text buffer and
 * creates the Book, each library group and each media entry. characters fills the buffer, and
 * endElement copies the trimmed text into the matching setter. The bookDetail, library and
 * mediaType fields carry the object being filled from one callback to the next. So BookDetail must
 * open before its fields, and a CollectionLibrary must open before its LibraryName or MediaType.
 */
package app.library.xml;

import app.download.Book;
import app.download.BookMeta;
import app.download.CollectionLibrary;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills one Book from BookDetail. Each CollectionLibrary element becomes a CollectionLibrary, and each MediaType
 * inside it a BookMeta.
 */
public class BookDetailHandler extends DefaultHandler {


 public static String bookDetailTag = "BookDetail";
	public static String briefTag = "Brief";
	public static String titleTag = "Title";
	public static String descriptionTag = "Description";
	public static String urlTag = "URL";
	
	public static String detailTag = "Detail";
	public static String authorTag = "Author";
	public static String publisherTag = "Publisher";
		public static String publishYearTag = "PublishYear";
	public static String memoTag = "Memo";

	public static String categoryTag = "Category";
		public static String yearsTag = "years";
		public static String collectionLibraryTextTag = "CollectionLibraryText";
		public static String mediaTypesTextTag = "MediaTypesText";


	public static String collectionLibraryTag = "CollectionLibrary";
		public static String libraryNameTag = "LibraryName";
		public static String mediaTypeTag = "MediaType";
		
		public static String loanableAttr = "loanable";
		public static String downloadableAttr = "downloadable";
		public static String nameAttr = "name";
		public static String holdIdAttr = "holdId";
		public static String filesizeAttr = "filesize";
		
	/**
	 * Replaced at every BookDetail start tag, so getBookDetail returns the last Book built, or
	 * null before any.
	 */
	public Book bookDetail;
	/**
	 * The current library group. A new one is made at each CollectionLibrary start and added to
	 * the Book at its end.
	 */
	public CollectionLibrary library;
	public BookMeta mediaType;
	public StringBuilder text;
	
	public Book getBookDetail() {
		return bookDetail;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		text.append(ch, start, length);
		
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		// For every setter below, empty trimmed text leaves the current value in place, so
		// whitespace-only elements change nothing.
		String trimmed =  text.toString().trim();

		// The mapping goes by tag, not by setter name. For example, Description text goes to
		// setFormat, URL to setDueDate and PublishYear to setLanguage.
		if (titleTag.equals(localName) ) {
			if (trimmed.length() != 0) {
			  bookDetail.setTitle(trimmed);
			}
		} else if (descriptionTag.equals(localName) ) {
			if (trimmed.length() != 0) {
			  bookDetail.setFormat(trimmed);
			}
		} else if (urlTag.equals(localName) ) {
			if (trimmed.length() != 0) {
			  bookDetail.setDueDate(trimmed);
			}
		
		} else if (authorTag.equals(localName) ) {
			if (trimmed.length() != 0) {
			  bookDetail.setAuthor(trimmed);
			}
		}  else if (publisherTag.equals(localName) ) {
			if (trimmed.length() != 0) {
			  bookDetail.setPublisher(trimmed);
			}
		}  else if (publishYearTag.equals(localName) ) {
			if (trimmed.length() != 0) {
			  bookDetail.setLanguage(trimmed);
			}
		}  else if (memoTag.equals(localName) ) {
			if (trimmed.length() != 0) {
			  bookDetail.setEdition(trimmed);
			}
		}  else if (categoryTag.equals(localName) ) {
			if (trimmed.length() != 0) {
			  bookDetail.setCallNumber(trimmed);
			}
		}  else if (yearsTag.equals(localName) ) {
			if (trimmed.length() != 0) {
			  bookDetail.setRenewDate(trimmed);
			}
		}  else if (collectionLibraryTextTag.equals(localName) ) {
			if (trimmed.length() != 0) {
			  bookDetail.setLocation(trimmed);
			}
		}  else if (mediaTypesTextTag.equals(localName) ) {
			if (trimmed.length() != 0) {
			  bookDetail.setStatus(trimmed);
			}
		} else if (libraryNameTag.equals(localName) ) {
			if (trimmed.length() != 0) {
			  library.setName(trimmed);
			}
		} else if (mediaTypeTag.equals(localName) ) {
			// A MediaType with empty text is never added to the library, even though its
			// attributes were already read at the start tag.
			if (trimmed.length() != 0) {
			  mediaType.setIsbn(trimmed);
			  library.addItem(mediaType);
			}	
		} else if (collectionLibraryTag.equals(localName) ) {
			// The library is added even when LibraryName was missing or empty; in that case
			// setName is simply never called on it.
			bookDetail.addCollection(library);

		}
	
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

			text = new StringBuilder();


		if (localName.equals(this.bookDetailTag) == true) {
			bookDetail = new Book();
		} else if (collectionLibraryTag.equals(localName) ) {
			library = new CollectionLibrary();
		} else if (localName.equals(this.mediaTypeTag) == true) {
			this.mediaType = new BookMeta();
			
			// A flag is true only when the value equals true, ignoring case, so a missing
			// attribute gives false. loanable feeds setHasCover and downloadable feeds setHidden.
			// The other attributes are copied as strings, and each is null when absent.
			this.mediaType.setHasCover("true".equalsIgnoreCase(attributes.getValue(this.loanableAttr)));
			this.mediaType.setHidden("true".equalsIgnoreCase(attributes.getValue(this.downloadableAttr)));
			this.mediaType.setTitle(attributes.getValue(this.nameAttr));
			this.mediaType.setFileType(attributes.getValue(this.holdIdAttr));
			this.mediaType.setFileExtension(attributes.getValue(this.filesizeAttr));
			
		}
	}

	

} // end class
