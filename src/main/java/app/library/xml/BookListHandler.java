/*
 * Builds a list of Loan objects from a SAX parse of a book-history XML document, plus the paging
 * attributes of its History element. startElement resets the shared text buffer and creates
 * whatever object the element opens: the list, a Loan, a CollectionLibrary or a BookMeta.
 * characters appends to that buffer, and endElement copies the trimmed text into the matching open
 * object. The fields book, collectionLibrary and mediaType each hold the innermost open object of
 * their kind, so a MediaType joins the current collection, and a collection joins the current
 * book, only when their closing tags arrive.
 */
package app.library.xml;

import app.download.BookMeta;
import app.download.CollectionLibrary;
import app.download.Loan;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BookListHandler extends DefaultHandler  {
	
	/**
	 * Created at each History start, so a second History element replaces any list built so far;
	 * until a History element starts it is null.
	 */
	public List<Loan> books;
	public CollectionLibrary collectionLibrary;
	public Loan book;
	public BookMeta mediaType;
	public static String mediaTypeTag = "MediaType";
	public static String loanableAttr = "loanable";
	public static String downloadableAttr = "downloadable";
	public static String nameAttr = "name";
	public static String holdIdAttr = "holdId";
	public static String filesizeAttr = "filesize";
	public static String historyTag = "History";
	public static String nowPageAttr = "nowPage";
	public static String pageSizeAttr = "pageSize";
	public static String bookTag = "Book";
	public static String idAttr = "id";
	public static String titleTag =  "Title";
	public static String authorTag = "Author";
	public static String publisherTag = "Publisher";
	public static String publishYearTag = "PublishYear";
	public static String descriptionTag = "Description";
	public static String memoTag = "Memo";
	public static String expireDateTag = "ExpireDate";
	public static String canContinueTag = "CanContinue";
	public static String renewDescriptionTag = "RenewDescription";
	public static String categoryTag = "Category";
	public static String collectionLibraryTextTag = "CollectionLibraryText";
	public static String mediaTypesTextTag = "MediaTypesText";
	public static String collectionLibraryTag = "CollectionLibrary";
	public static String libraryNameTag = "LibraryName";
	/**
	 * Reset at every start tag, so it holds only the text since the latest one; for a parent
	 * element that includes the text of its last child as well as any text after it.
	 */
	public StringBuilder text;
	public String nowPage;
	public String pageSize;

	public List<Loan> getBooks() {
		return this.books;
	}

	public String getNowPage() {
		return nowPage;
	}

	public String getPageSize() {
		return pageSize;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		this.text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Every text branch below skips empty values, so whitespace-only content leaves the target
		// property untouched; for example, a Title of only spaces trims to an empty string and
		// setBranch is not called.
		String value = this.text.toString().trim();
		// Tags map to setters by position: Title to setBranch, Author to setTitle, Publisher to
		// setAuthor, PublishYear to setStatus, Description to setReturnDate, Memo to setRenewDate,
		// RenewDescription to setCallNumber, Category to setLocation, CollectionLibraryText to
		// setDueDate and MediaTypesText to setNotes.
		if (localName.equals(titleTag)) {
			if (value.length() != 0) {
				book.setBranch(value);
			}
		} else if (localName.equals(authorTag)) {
			if (value.length() != 0) {
				book.setTitle(value);
			}
		} else if (localName.equals(publisherTag)) {
			if (value.length() != 0) {
				book.setAuthor(value);
			}
		} else if (localName.equals(publishYearTag)) {
			if (value.length() != 0) {
				book.setStatus(value);
			}
		} else if (localName.equals(descriptionTag)) {
			if (value.length() != 0) {
				book.setReturnDate(value);
			}
		} else if (localName.equals(publishYearTag)) {
			if (value.length() != 0) {
				book.setStatus(value);
			}
		} else if (localName.equals(memoTag)) {
			if (value.length() != 0) {
				book.setRenewDate(value);
			}
		} else if (localName.equals(publishYearTag)) {
			if (value.length() != 0) {
				book.setStatus(value);
			}
		} else if (localName.equals(publishYearTag)) {
			if (value.length() != 0) {
				book.setStatus(value);
			}
		} else if (localName.equals(expireDateTag)) {
			if (value.length() != 0) {
				// Parses slash-separated year/month/day text to epoch milliseconds in the default
				// time zone; on a parse failure the stack trace is printed and the timestamp keeps
				// its previous value.
				DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
				try {
					book.setTimestamp(df.parse(value).getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		} else if (localName.equals(canContinueTag)) {
			if (value.length() != 0) {
				// Boolean.parseBoolean yields true only for "true" in any letter case; any other
				// text, such as "yes", sets false.
				book.setOverdue(Boolean.parseBoolean(value));
			}
		} else if (localName.equals(renewDescriptionTag)) {
			if (value.length() != 0) {
				book.setCallNumber(value);
			}
		} else if (localName.equals(categoryTag)) {
			if (value.length() != 0) {
				book.setLocation(value);
			}
		} else if (localName.equals(collectionLibraryTextTag)) {
			if (value.length() != 0) {
				book.setDueDate(value);
			}
		} else if (localName.equals(mediaTypesTextTag)) {
			if (value.length() != 0) {
				book.setNotes(value);
			}
		} else if (libraryNameTag.equals(localName)) {
			if (value.length() != 0) {
				collectionLibrary.setName(value);
			}
		} else if (mediaTypeTag.equals(localName)) {
			// A MediaType is added to the collection only if its body has text; one that has
			// attributes but an empty body is built in startElement and then dropped.
			if (value.length() != 0) {
				mediaType.setIsbn(value);
				collectionLibrary.addItem(mediaType);
			}
		} else if (collectionLibraryTag.equals(localName)) {
			// No emptiness check here, so every closing CollectionLibrary tag attaches the current
			// collection to the current book, even when it has no LibraryName.
			book.addCollection(collectionLibrary);
		} else if (localName.equals(bookTag)) {
			// The Loan is appended at its closing tag, which relies on books having been created
			// by an enclosing History element.
			books.add(book);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		text = new StringBuilder();
		if (historyTag.equals(localName)) {
			books = new ArrayList<Loan>();
			if (attributes.getValue(nowPageAttr) != null)
				nowPage = attributes.getValue(nowPageAttr);
			if (attributes.getValue(pageSizeAttr) != null)
				pageSize = attributes.getValue(pageSizeAttr);
		} else if (bookTag.equals(localName)) {
			book = new Loan();
			// getValue returns null for an absent attribute, so the book id is set only when the
			// id attribute is present.
			if (attributes.getValue(idAttr) != null)
				book.setBookId(attributes.getValue(idAttr));
		} else if (collectionLibraryTag.equals(localName)) {
			collectionLibrary = new CollectionLibrary();
		} else if (localName.equals(mediaTypeTag)) {
			mediaType = new BookMeta();
			// equalsIgnoreCase on a null attribute value returns false, so a missing loanable or
			// downloadable attribute yields false; name, holdId and filesize are stored as given,
			// or as null when absent.
			mediaType.setHasCover("true".equalsIgnoreCase(attributes.getValue(loanableAttr)));
			mediaType.setHidden("true".equalsIgnoreCase(attributes.getValue(downloadableAttr)));
			mediaType.setTitle(attributes.getValue(nameAttr));
			mediaType.setFileType(attributes.getValue(holdIdAttr));
			mediaType.setFileExtension(attributes.getValue(filesizeAttr));
		}
	}
}
