/*
 * Turns Filter elements and their Option children into one flat map per filter. Keys are numbered
 * by position: value0, checked0 and Option0 for the first option, and so on. startDocument must
 * run first, because it creates the list and the first map. Each Filter end tag closes the current
 * map, may add a synthetic last option, records how many labels it holds and starts a fresh map
 * for the next filter.
 */
package app.library.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FilterXmlHandler extends DefaultHandler {
    private static String NAME_KEY = "name";
    private static String TEXT_KEY = "text";
    private static String SELECTED_INDEX_KEY = "selectedIndex";
    private static String MULTIPLE_KEY = "multiple";
    private static String SELECT_ALL_KEY = "selectAll";
    private static String VALUE_KEY = "value";
    private static String CHECKED_KEY = "checked";
    private static String FILTER_TAG = "Filter";
    private static String OPTION_TAG = "Option";
    private StringBuilder textBuffer;
    /**
     * Recreated in startDocument, so parsing a document replaces any list given through
     * setFilters.
     */
    private List<Map<String,Object>> filters;

    private String currentElement;

    /**
     * Counts Filter elements over the whole document and is never reset per filter; its 1-based
     * value is stored under the "Filter" key.
     */
    private Integer filterCount = 0;

    private Integer valueIndex = 0;

    private Integer checkedIndex = 0;

    /**
     * Advances only for Options with non-empty labels, while valueIndex and checkedIndex advance
     * for every Option, so the three drift apart after an empty label.
     */
    private Integer optionIndex = 0;

    private String pendingName;

    private Map<String, Object> currentFilter;


    private String text = "";


    public List<Map<String, Object>> getFilters() {
        return filters;
    }

    public void setFilters(List<Map<String, Object>> filters) {
        this.filters = filters;
    }

    public void characters(char[] ch, int start, int length) {

        textBuffer.append(ch, start, length);
        // Recomputed on every chunk, so it always holds the trimmed text since the last start tag.
        text = textBuffer.toString().trim();
    }

    public FilterXmlHandler() {
    }

    public void endDocument() throws SAXException {

    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        currentElement = null;
        if(FILTER_TAG.equals(localName)) {
            // 手動新增「全部」一欄
            if (filterCount >= 2) {
                // Only the second and later filters get the extra entry. For example, a second
                // filter with three labelled options already has value0 to value2 and Option0 to
                // Option2; it now gains value3 = "all" and Option3, and its counter becomes 4.
                currentFilter.put(VALUE_KEY + Integer.toString(valueIndex), "all");
                currentFilter.put(OPTION_TAG + Integer.toString(optionIndex), "全部");
                optionIndex += 1;
            }
            // Stored as a String: the number of Option label keys in this map.
            currentFilter.put("Option_Counter", Integer.toString(optionIndex));
            filters.add(currentFilter);
            // A fresh map and zeroed per-filter counters for the next Filter; filterCount is kept.
            currentFilter = new HashMap<>();
            checkedIndex = 0;
            valueIndex = 0;
            optionIndex = 0;
        } else if (OPTION_TAG.equals(localName)) {
            if(text.length()==0)
            {

            }else
            {
                currentFilter.put(OPTION_TAG + Integer.toString(optionIndex),text);
                optionIndex += 1;
            }
        }
    }
    public void startDocument() throws SAXException {
        filters = new ArrayList<>();
        currentFilter = new HashMap<>();
    }
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        textBuffer = new StringBuilder();
        text = "";

        if (localName.equals(FILTER_TAG)) {
            filterCount += 1;
            currentFilter.put(FILTER_TAG, filterCount);
            currentFilter.put(NAME_KEY,attributes.getValue(NAME_KEY));
            currentFilter.put(TEXT_KEY,attributes.getValue(TEXT_KEY));
            currentFilter.put(SELECTED_INDEX_KEY,attributes.getValue(SELECTED_INDEX_KEY));
            currentFilter.put(SELECT_ALL_KEY,attributes.getValue(SELECT_ALL_KEY));
            currentFilter.put(MULTIPLE_KEY,attributes.getValue(MULTIPLE_KEY));
        } else if(localName.equals(OPTION_TAG)) {
            currentFilter.put(FILTER_TAG,filterCount);
            // A missing attribute stores null under the numbered key, while the index still
            // advances.
            currentFilter.put(CHECKED_KEY + Integer.toString(checkedIndex), attributes.getValue(CHECKED_KEY));
            currentFilter.put(VALUE_KEY + Integer.toString(valueIndex), attributes.getValue(VALUE_KEY));

            valueIndex+=1;
            checkedIndex +=1;
        }
        currentElement = localName;
    }
}
