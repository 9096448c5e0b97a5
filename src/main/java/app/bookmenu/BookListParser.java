/*
 * Collects book records from a SAX parse of a book list document. startDocument creates a new
 * list, and a Book start tag opens a record built from its id attribute. Each recognized child end
 * tag passes its trimmed text to one setter on that record, and the Book end tag appends the
 * record. The text buffer is replaced at every start tag, so the text seen at an end tag is only
 * what followed the most recent start tag.
 */
package app.bookmenu;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.download.BookRecord;

public class BookListParser extends DefaultHandler {

    // Tag names
    public String bookTag;
    public String titleTag;
    public String authorTag;
    public String publisherTag;
    public String publishYearTag;
    public String descriptionTag;
    public String memoTag;
    public String expireDateTag;
    public String collectionLibraryTextTag;
    public String canContinueTag;
    public String renewDescriptionTag;
    public String mediaTypesTextTag;
    public String idTag;

    /**
     * Filled during parsing. It is null until a parse has started and is replaced by a fresh list
     * at each startDocument.
     */
    public List<BookRecord> books;
    public BookRecord currentBook;
    public StringBuilder textBuffer;

    public List<BookRecord> getBooks() {
        return books;
    }

    public BookListParser() {
        bookTag = "Book";
        titleTag = "Title";
        authorTag = "Author";
        publisherTag = "Publisher";
        publishYearTag = "PublishYear";
        descriptionTag = "Description";
        memoTag = "Memo";
        expireDateTag = "ExpireDate";
        collectionLibraryTextTag = "CollectionLibraryText";
        canContinueTag = "CanContinue";
        renewDescriptionTag = "RenewDescription";
        mediaTypesTextTag = "MediaTypesText";
        idTag = "id";
    }

    @Override
    public void startDocument() throws SAXException {
        books = new ArrayList<>();
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        // Buffer for text content of current element
        textBuffer = new StringBuilder();

        // Parse book tag.
        if (localName.equals(bookTag)) {
            // Tags are matched on localName, which SAX reports only when the parser is
            // namespace-aware. Matching is case-sensitive, so "book" is ignored.
            currentBook = new BookRecord(attributes.getValue(idTag));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        textBuffer.append(ch, start, length);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Trim the text
        String text = textBuffer.toString().trim();

        // If reach end of book object, add to books.
        if (localName.equals(bookTag)) {
            // A record is added only when its Book end tag is reached, so a document that is cut
            // off leaves the last record out.
            books.add(currentBook);
        }
        else if (localName.equals(titleTag)) {
            currentBook.setCoverUrl(text);
        }
        else if (localName.equals(authorTag)) {
            currentBook.setLocalPath(text);
        }
        else if (localName.equals(publisherTag)) {
            currentBook.setPublisher(text);
        }
        else if (localName.equals(publishYearTag)) {
            currentBook.setFormat(text);
        }
        else if (localName.equals(descriptionTag)) {
            currentBook.setDownloadUrl(text);
        }
        else if (localName.equals(memoTag)) {
            currentBook.setLanguage(text);
        }
        else if (localName.equals(expireDateTag)) {
            // ExpireDate is read as yyyy-MM-dd HH:mm:ss in the default time zone and stored as
            // epoch milliseconds. Text that fails to parse is only logged, and the record keeps
            // whatever value it already had.
            DateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            Date date;
            try {
                date = format.parse(text);
                currentBook.setFileSize(date.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        else if (localName.equals(collectionLibraryTextTag)) {
            currentBook.setSubtitle(text);
        }
        else if (localName.equals(canContinueTag)) {
            // Boolean.parseBoolean returns true only for "true" in any letter case. Any other
            // text, including an empty element, gives false.
            currentBook.setStarred(Boolean.parseBoolean(text));
        }
        else if (localName.equals(renewDescriptionTag)) {
            currentBook.setDescription(text);
        }
        else if (localName.equals(mediaTypesTextTag)) {
            currentBook.setCategory(text);
        }
    }
}
