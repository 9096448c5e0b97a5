/*
 * Builds a PatronRecord from a bookshelf response. It keeps flags for where the parser is and
 * forwards every event inside a Book element to one BookXmlHandler, and every event inside a
 * Resource element to one ResourceXmlHandler. The root start tag creates the record only when its
 * result attribute is "success", copying up to four count attributes into it. The root end tag
 * then hands it the collected books and resources. Both delegates live as long as this handler, so
 * their lists grow over every Book and Resource in the document.
 */
package app.library.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.download.PatronRecord;

public class BookshelfXmlHandler extends DefaultHandler {

    private final String BOOKSHELF_TAG = "Bookshelf";
    private final String RESULT_ATTR = "result";
    private final String SENT_COUNT_ATTR = "sentCount";
    private final String FAILED_COUNT_ATTR = "FailedCount";
    private final String PROCESSING_COUNT_ATTR = "processingCount";
    private final String INTEREST_COUNT_ATTR = "interestCount";
    private final String CATEGORY_TAG = "Category";
    private final String TITLE_TAG = "Title";
    private final String BOOK_TAG = "Book";
    private final String RESOURCE_TAG = "Resource";
    /**
     * Used here only for the Category Title check; each delegate keeps its own buffer.
     */
    private StringBuilder textBuffer;
    private boolean inCategory = false;
    private DefaultHandler activeHandler;
    /**
     * Built with the no-argument constructor, so books are indexed 1, 2, 3 in document order
     * across the whole shelf.
     */
    private BookXmlHandler bookHandler = new BookXmlHandler();
    private ResourceXmlHandler resourceHandler = new ResourceXmlHandler();
    private boolean inBook = false;
    private boolean inResource = false;
    private PatronRecord result;

    public BookshelfXmlHandler() {}

    public PatronRecord getResult() {
        return result;
    }

    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // The text is kept here and also passed on, so the active delegate sees the same chunks it
        // would see if it were parsing directly.
        textBuffer.append(ch, start, length);

        if (inBook) {
            bookHandler.characters(ch, start, length);
        } else if (inResource) {
            resourceHandler.characters(ch, start, length);
        }
    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        String text = textBuffer.toString().trim();

        // Book is checked before Resource, as in startElement. Nested end tags are forwarded
        // before the flag is cleared, so the inner handler sees its own close.
        if (inBook) {
            bookHandler.endElement(uri, localName, qName);
            if (localName.equals(BOOK_TAG)) {
                inBook = false;
            } else if (localName.equals(RESOURCE_TAG)) {
                inResource = false;
            }
        } else if (inResource) {
            resourceHandler.endElement(uri, localName, qName);
            if (localName.equals(RESOURCE_TAG)) {
                inResource = false;
            }
        } else if (CATEGORY_TAG.equals(localName)) {
            inCategory = false;
        } else if (TITLE_TAG.equals(localName) && inCategory) {
            if ("文字資源下載".equals(text) || "有聲資源下載".equals(text) ||
                    "實體圖書借閱".equals(text)) {
                activeHandler = bookHandler;
            } else if ("線上資源瀏覽".equals(text)) {

            }
            inCategory = false;
        } else if (BOOKSHELF_TAG.equals(localName)) {
            // Stays null when the root result was not "success"; nothing is copied then, and
            // getResult returns null.
            if (result != null) {
                (result)
                        .setLoans(bookHandler.getBooks());
                (result).setHistory(resourceHandler.getResources());
                (result).borrowedCount = bookHandler.getBooks().size();

            }
        }
    }

    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        textBuffer = new StringBuilder();

        if (BOOKSHELF_TAG.equals(localName)) {
            // Compared ignoring case; any other value, or none, leaves the record unset for the
            // rest of the parse.
            if ("success".equalsIgnoreCase(attributes.getValue(RESULT_ATTR))) {
                result = new PatronRecord();
                if(attributes.getValue(SENT_COUNT_ATTR) != null) {
                    // Integer.parseInt throws NumberFormatException on non-numeric text, which
                    // aborts the parse. The counts map as sentCount to total, processingCount to
                    // offset, FailedCount to pageCount and interestCount to pageSize.
                    int total = Integer.parseInt(attributes.getValue(SENT_COUNT_ATTR));
                    result.setTotal(total);
                }
                if(attributes.getValue(PROCESSING_COUNT_ATTR) != null) { //待處理
                    result.setOffset(Integer.parseInt(attributes.getValue(PROCESSING_COUNT_ATTR)));
                }
                if(attributes.getValue(FAILED_COUNT_ATTR) != null) {
                    result.setPageCount(Integer.parseInt(attributes.getValue(FAILED_COUNT_ATTR)));
                }
                if(attributes.getValue(INTEREST_COUNT_ATTR) != null) {
                    result.setPageSize(Integer.parseInt(attributes.getValue(INTEREST_COUNT_ATTR)));
                }
            }
        } else if (result != null && CATEGORY_TAG.equals(localName)) {
            // Categories are tracked only after a successful root tag has created the record.
            inCategory = true;
        }

        // The flags are set before forwarding, so the delegate receives the opening tag itself and
        // can create its Book or resource entry.
        if (localName.equals(BOOK_TAG)) {
            inBook = true;
        }

        if (localName.equals(RESOURCE_TAG)) {
            inResource = true;
        }

        // Book wins over Resource, so a Resource nested in a Book goes to the book handler.
        if (inBook) {
            bookHandler.startElement(uri, localName, qName, attributes);
        } else if (inResource) {
            resourceHandler.startElement(uri, localName, qName, attributes);
        }
    }
}
