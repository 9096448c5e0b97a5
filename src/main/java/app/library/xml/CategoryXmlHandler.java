/*
 * Splits a response into RecordList categories. Each one is named by the first Title directly
 * inside its Category and filled with the resource maps parsed between its tags. Every Category
 * start tag creates a new RecordList and a new ResourceXmlHandler, which keeps each category's
 * items separate. Everything inside a Resource element is forwarded to that handler, and the
 * category is appended to the list at its end tag.
 */
package app.library.xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.download.RecordList;

public class CategoryXmlHandler extends DefaultHandler {

    private final String CATEGORY_TAG = "Category";
    private final String TITLE_TAG = "Title";
    private final String RESOURCE_TAG = "Resource";
    private StringBuilder textBuffer;
    private boolean inCategory = false;
    private boolean inResource = false;
    private RecordList currentCategory;
    private ResourceXmlHandler resourceHandler;
    private List<RecordList> categories = new ArrayList<>();

    public CategoryXmlHandler() {}

    public List<RecordList> getCategories() {
        return categories;
    }

    public void characters(char[] ch, int start, int length) {
        textBuffer.append(ch, start, length);
        if (inResource) {
            resourceHandler.characters(ch, start, length);
        }
    }

    
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        String text = textBuffer.toString().trim();

        // This branch comes first, so a Title inside a Resource names the resource, not the
        // category.
        if (inResource) {
            resourceHandler.endElement(uri, localName, qName);
            if (localName.equals(RESOURCE_TAG)) {
                inResource = false;
            }
        } else if (inCategory && TITLE_TAG.equals(localName)) {
            // Clearing the flag means any later stray Title in the same Category cannot rename it.
            currentCategory.setName(text);
            inCategory = false;
        } else if (CATEGORY_TAG.equals(localName)) {
            // The items are the list of this category's own handler, which was created at its
            // start tag.
            currentCategory.setItems(resourceHandler.getResources());
            categories.add(currentCategory);
        }
    }

    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        textBuffer = new StringBuilder();

        if (CATEGORY_TAG.equals(localName)) {
            inCategory = true;
            currentCategory = new RecordList();
            // A fresh handler per category stops one category's resources from appearing in the
            // next.
            resourceHandler = new ResourceXmlHandler();
        } else if (RESOURCE_TAG.equals(localName)) {
            inResource = true;
        }

        if (inResource) {
            resourceHandler.startElement(uri, localName, qName, attributes);
        }
    }
}
