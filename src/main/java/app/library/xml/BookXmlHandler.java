/*
 * Turns the SAX events of one or more Book elements into Book objects with their CollectionLibrary
 * and BookMeta children, and keeps them in a list that getBooks returns. startElement creates the
 * object a start tag opens. characters collects text. endElement copies that text into the object
 * still open, or attaches a finished object to its parent. The handler keeps state in fields
 * between calls, so events must arrive in document order, and each Book is listed only when its
 * end tag arrives. Tags are matched on localName, which SAX leaves empty unless the parser
 * processes namespaces.
 */
package app.library.xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.download.Book;
import app.download.BookMeta;
import app.download.CollectionLibrary;

public class BookXmlHandler extends DefaultHandler {
    private static String NAME_ATTR = "name";
    private static String HOLD_ID_ATTR = "holdId";
    private static String BOOK_TAG = "Book";
    private static String ID_ATTR = "id";
    private static String RECOMMENDABLE_ATTR = "recommendable";
    private static String TITLE_TAG = "Title";
    private static String AUTHOR_TAG = "Author";
    private static String PUBLISHER_TAG = "Publisher";
    private static String PUBLISH_YEAR_TAG = "PublishYear";
    private static String CATEGORY_TAG = "Category";
    private static String COLLECTION_LIBRARY_TEXT_TAG = "CollectionLibraryText";
    private static String MEDIA_TYPES_TEXT_TAG = "MediaTypesText";
    private static String DESCRIPTION_TAG = "Description";

    private static String MEMO_TAG = "Memo";
    private static String HYINT_URL_TAG = "HyintUrl";

    private static String COLLECTION_LIBRARY_TAG = "CollectionLibrary";
    private static String LIBRARY_NAME_TAG = "LibraryName";
    private static String MEDIA_TYPE_TAG = "MediaType";
    private static String LOANABLE_ATTR = "loanable";
    private static String DOWNLOADABLE_ATTR = "downloadable";

    /**
     * Replaced at every startElement, so in endElement it holds only the text since the most
     * recent start tag, which for a leaf element is exactly its content.
     */
    private StringBuilder textBuffer;

    /**
     * Used only to turn the running count into an absolute position across pages; the no-argument
     * constructor leaves both at 0, which selects the plain running count.
     */
    private int pageNumber;
    private int pageSize;

    private Book book;
    /**
     * The MediaType entry being read; it reaches the current library only if its own text is
     * non-empty.
     */
    private BookMeta media;

    private CollectionLibrary library;
    private List<Book> books = new ArrayList<>();
    /**
     * Counts completed Book elements over the handler's whole lifetime and is never reset, so
     * parsing a second document continues the numbering.
     */
    private int bookCount = 0;

    public BookXmlHandler(int page, int count) {
        this.pageNumber = page;
        this.pageSize = count;
    }

    public BookXmlHandler() {
    }

    public List<Book> getBooks() {
        return books;
    }

    /**
     * A parser may split one element's text over several calls, so chunks are appended rather than
     * assigned.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        textBuffer.append(ch, start, length);
    }

    
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Each field branch skips empty text, so an empty element leaves whatever value the object
        // already had.
        String text = textBuffer.toString().trim();
        if (TITLE_TAG.equals(localName)) {
            if(text.length()==0)
            {

            }else{
                book.setTitle(text);
            }
        } else if (AUTHOR_TAG.equals(localName)) {
            if(text.length()==0)
            {

            }else{
                book.setAuthor(text);
            }
        } else if (PUBLISHER_TAG.equals(localName)) {
            if(text.length()==0)
            {

            }else{
                book.setPublisher(text);
            }
        } else if (PUBLISH_YEAR_TAG.equals(localName)) {
            if(text.length()==0)
            {

            }else{
                // Text is routed by element, not by setter name: PublishYear goes to setLanguage,
                // and Memo, Description, Category, CollectionLibraryText, MediaTypesText and
                // HyintUrl go to setEdition, setFormat, setCallNumber, setLocation, setStatus and
                // setCover.
                book.setLanguage(text);
            }
        } else if (MEMO_TAG.equals(localName)) {
            if(text.length()==0)
            {

            }else{
                book.setEdition(text);
            }
        } else if (DESCRIPTION_TAG.equals(localName)) {
            if(text.length()==0)
            {

            }else{
                book.setFormat(text);
            }
        } else if (CATEGORY_TAG.equals(localName)) {
            if(text.length()==0)
            {

            }else{
                book.setCallNumber(text);
            }
        } else if (COLLECTION_LIBRARY_TEXT_TAG.equals(localName)) {
            if(text.length()==0)
            {

            }else{
                book.setLocation(text);
            }
        } else if (MEDIA_TYPES_TEXT_TAG.equals(localName)) {
            if(text.length()==0)
            {

            }else{
                book.setStatus(text);
            }
        } else if (HYINT_URL_TAG.equals(localName)) {
            if(text.length()==0)
            {

            }else{
                book.setCover(text);
            }
        } else if (LIBRARY_NAME_TAG.equals(localName)) {
            if(text.length()==0)
            {

            }else{
                library.setName(text);
            }
        } else if (localName.equals(BOOK_TAG)) {
            bookCount += 1;

            // With paging set, the index is absolute: page 3 of size 10, third book, gives (3 - 1)
            // * 10 + 3 = 23. If either value is 0 or negative, the same book gets index 3.
            if (pageSize > 0 && pageNumber > 0) {
                book.setIndex((pageNumber - 1) * pageSize + bookCount);

                
            } else {
                book.setIndex(bookCount);
            }
            books.add(book);

        } else if (MEDIA_TYPE_TAG.equals(localName)) {
            if(text.length()==0)
            {

            }else{
                // The text becomes the ISBN, and the entry is added to the library opened by the
                // most recent CollectionLibrary start tag.
                media.setIsbn(text);
                library.addItem(media);
            }

        } else if (COLLECTION_LIBRARY_TAG.equals(localName)) {
            // The library is attached at its close, after its LibraryName and MediaType children
            // have filled it.
            book.addCollection(library);

        }
    }

    
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        textBuffer = new StringBuilder();
        if (localName.equals(BOOK_TAG)) {
            // A new Book per start tag; its fields are set by later end tags, so only children
            // that close before this Book's end tag reach it.
            book = new Book();
            book.setBookId(attributes.getValue(ID_ATTR));
            // Only the string "true", in any case, gives true; a missing attribute gives null and
            // so false.
            book.setAvailable("true".equalsIgnoreCase(attributes.getValue(RECOMMENDABLE_ATTR)));

        } else if (localName.equals(MEDIA_TYPE_TAG)) {
            media = new BookMeta();
            // Attributes feed setters by position, not by name: loanable goes to setHasCover,
            // downloadable to setHidden, name to setTitle and holdId to setFileType.
            media.setHasCover("true".equalsIgnoreCase(attributes.getValue(LOANABLE_ATTR)));
            media.setHidden("true".equalsIgnoreCase(attributes.getValue(DOWNLOADABLE_ATTR)));
            media.setTitle(attributes.getValue(NAME_ATTR));
            media.setFileType(attributes.getValue(HOLD_ID_ATTR));

        } else if (COLLECTION_LIBRARY_TAG.equals(localName)) {
            library = new CollectionLibrary();
        }
    }
}
