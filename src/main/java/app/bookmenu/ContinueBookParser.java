/*
 * Reads a renewal response with SAX. The ContinueBook element's result and errorType attributes
 * give the outcome, and a Book element creates a record from its id attribute. The Message,
 * ExpireDate, CanContinue and RenewDescription end tags then fill in text values. The caller reads
 * the outcome through the getters after parsing, and fields keep their previous values when their
 * elements are absent.
 */
package app.bookmenu;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.download.BookRecord;

public class ContinueBookParser extends DefaultHandler {

    // Tag names
    public String continueBookTag;
    public String messageTag;
    public String resultTag;
    public String errorTypeTag;
    public String idTag;
    public String bookTag;
    public String expireDateTag;
    public String canContinueTag;
    public String renewDescriptionTag;

    /**
     * Starts false and becomes true only when the result attribute is exactly "success"; the
     * comparison is case-sensitive.
     */
    public boolean success;
    public String message;
    public String errorType;
    public StringBuilder textBuffer;
    public BookRecord book;

    public String getErrorType() {
        return errorType;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public BookRecord getBook() {
        return book;
    }

    public ContinueBookParser() {
        continueBookTag = "ContinueBook";
        messageTag = "Message";
        resultTag = "result";
        errorTypeTag = "errorType";
        idTag = "id";
        bookTag = "Book";
        expireDateTag = "ExpireDate";
        canContinueTag = "CanContinue";
        renewDescriptionTag = "RenewDescription";
        success = false;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        // Buffer for text content of current element
        textBuffer = new StringBuilder();

        // Parse renewal result or book.
        if (localName.equals(continueBookTag)) {
            success = "success".equals(attributes.getValue(resultTag));
            errorType = attributes.getValue(errorTypeTag);
        }
        else if (localName.equals(bookTag)) {
            // ExpireDate, CanContinue and RenewDescription write to this record, so they must come
            // after the Book start tag in the document.
            book = new BookRecord(attributes.getValue(idTag));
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
        // Message is stored whether or not the renewal succeeded, so the caller can show it in
        // either case.
        if (localName.equals(messageTag)) {
            message = text;
        }
        else if (localName.equals(expireDateTag)) {
            // Parsed as yyyy-MM-dd HH:mm:ss in the default time zone and stored as epoch
            // milliseconds. Text that can't be parsed is only logged.
            DateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            Date date;
            try {
                date = format.parse(text);
                book.setFileSize(date.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (localName.equals(canContinueTag)) {
            // Only "true" in any letter case counts as true.
            book.setStarred(Boolean.parseBoolean(text));
        } else if (localName.equals(renewDescriptionTag)) {
            book.setDescription(text);
        }
    }
}
