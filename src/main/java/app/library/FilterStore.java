/*
 * Builds and holds filter choices in static fields shared by all callers. parseFilters fills
 * filters from the Filter elements of an XML document and, when the saveSearchFilter flag in the
 * status preferences is on, overlays selections saved for the page. buildQueryString then turns
 * the choices into URL parameters, and saveFilters stores them as Gson JSON under the page key in
 * the filter_condition preferences. clearFilters empties the shared lists in place.
 */
package app.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * in-memory store for holding the currently selected filters
 */
public class FilterStore {

    public static final String HISTORY = "history";
    public static final String TOP_RESOURCE = "topresource";
    public static final String VI_RESOURCES = "VIResoucesV2";
    public static final String BOOK_LIST_IN_CLASS = "BookListInClass";
    public static final String BOOKS_IN_COLLECTION = "BooksInCollection";
    public static final String SEARCH_BOOK = "SearchBook";
    public static final String NEW_BOOKS_LIST = "NewBooksList";
    public static final String BOOKSHELF = "Bookshelf";

    public static String prefsName = "filter_condition";

    public static boolean dirty;
    public static List<FilterCondition> filters;
    public static List<SelectableFilterOption> pendingItems;

    public static List<FilterCondition> loadSavedFilters(Context context, String page) {
        // Returns null for a missing context or when nothing is stored for the page; otherwise the
        // JSON is read back through a TypeToken, which keeps the element type that a plain List
        // class would lose.
        if (context == null) return null;

        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String json = prefs.getString(page, "");

        if (!TextUtils.isEmpty(json)) {
            Type type = new TypeToken<List<FilterCondition>>(){}.getType();
            return new Gson().fromJson(json, type);
        }
        return null;
    }

    public static void parseFilters(Context context, Document doc, String page) {
        // The shared list is replaced, not cleared, so a reference taken earlier keeps the old
        // filters.
        filters = new ArrayList<>();
        List<FilterCondition> savedFilters = null;

        SharedPreferences prefs = context.getSharedPreferences("status", Context.MODE_PRIVATE);
        boolean save = prefs.getBoolean("saveSearchFilter", false);
        if (save) {
            savedFilters = FilterStore.loadSavedFilters(context, page);
        }

        // Matches Filter elements at any depth, in document order, and the match is
        // case-sensitive.
        NodeList nFilters = doc.getElementsByTagName("Filter");
        int count = nFilters.getLength();

        String key_name, key_text;

        for (int idx = 0; idx < count; idx++) {
            Node eFilter = nFilters.item(idx);

            try {
                NamedNodeMap nAttributes = eFilter.getAttributes();
                // A Filter missing name or text fails here, and the outer catch skips that whole
                // filter, as it does for a selectedIndex that is not an integer.
                key_name = nAttributes.getNamedItem("name").getNodeValue();
                key_text = nAttributes.getNamedItem("text").getNodeValue();

                int key_selectedIndex = -1;
                boolean key_multiple = false;
                boolean key_selectAll = false;

                if (nAttributes.getNamedItem("selectedIndex") != null)
                    key_selectedIndex = Integer.valueOf(nAttributes.getNamedItem("selectedIndex").getNodeValue());

                if (nAttributes.getNamedItem("multiple") != null)
                    key_multiple = nAttributes.getNamedItem("multiple").getNodeValue().equalsIgnoreCase("true");

                if (nAttributes.getNamedItem("selectAll") != null)
                    key_selectAll = nAttributes.getNamedItem("selectAll").getNodeValue().equalsIgnoreCase("true");

                FilterCondition fc = new FilterCondition();
                fc.name = key_name;
                fc.text = key_text;
                fc.selectedIndex = key_selectedIndex;
                fc.multiple = key_multiple;
                fc.selectAll = key_selectAll;
                fc.options = new ArrayList<>();

                NodeList nOptions = eFilter.getChildNodes();
                int nodeCount = nOptions.getLength();
                for (int i = 0; i < nodeCount; i++) {
                    try{
                        Node node = nOptions.item(i);
                        String nodeName = node.getNodeName();
                        // Child nodes also include text and comment nodes, which this name check
                        // passes over; an Option without a value attribute throws and is skipped
                        // by the surrounding catch.
                        if (nodeName.equalsIgnoreCase("Option")) {
                            FilterOption fo = new FilterOption();
                            fo.text = node.getTextContent();

                            NamedNodeMap attr = node.getAttributes();
                            fo.value = attr.getNamedItem("value").getNodeValue();

                            try {
                                fo.checked = false;
                                if (attr.getNamedItem("checked") != null)
                                    fo.checked = attr.getNamedItem("checked").getNodeValue().equalsIgnoreCase("true");

                                // selectAll turns every option on only for multiple-choice
                                // filters, overriding any checked attribute; for a single-choice
                                // filter it has no effect here.
                                if (fc.multiple && fc.selectAll)
                                    fo.checked = true;

                                fc.options.add(fo);
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                // load saved filters
                if (save && savedFilters != null && savedFilters.size() != 0) {
                    for (int i = 0; i < savedFilters.size(); i++) {
                        FilterCondition f = savedFilters.get(i);
                        // Saved filters are matched by name. A multiple-choice filter takes the
                        // saved option list whole, so options in the document but not in the saved
                        // list disappear; a single-choice filter takes only the saved index.
                        if (fc.name.equals(f.name)) {
                            if (fc.multiple) fc.options = f.options;
                            else fc.selectedIndex = f.selectedIndex;

                            // Removing the match applies each saved entry at most once and
                            // shortens the search for later filters.
                            savedFilters.remove(i);
                            break;
                        }
                    }
                }

                FilterStore.filters.add(fc);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static String buildQueryString(Context context, String page) {
        // When saving is on and saved filters exist for the page, they replace the shared ones
        // entirely, including filters the document no longer has.
        List<FilterCondition> filters = FilterStore.filters;

        SharedPreferences prefs = context.getSharedPreferences("status", Context.MODE_PRIVATE);
        boolean save = prefs.getBoolean("saveSearchFilter", false);
        if (save) {
            List<FilterCondition> savedFilters = FilterStore.loadSavedFilters(context, page);
            if (savedFilters != null && savedFilters.size() != 0) {
                filters = savedFilters;
            }
        }

        String result = "";
        if (filters == null || filters.size() == 0) return result;

        String key;
        FilterCondition f;

        String output;
        int activated, total;

        int count = filters.size();
        for (int i = 0; i < count; i++) {
            f = filters.get(i);
            // Every parameter starts with &, so a non-empty result begins with & and can be
            // appended to an existing query.
            key = "&" + f.name +"=";
            if (f.multiple) {
                activated = 0;
                total = f.options.size();
                output = "";
                // Checked values are URL-encoded and joined by commas: for a filter named lang
                // with options zh, en and ja, checking only zh and ja yields &lang=zh,ja.
                for (int j = 0; j < total; j++) {
                    FilterOption fo = f.options.get(j);
                    if (fo.checked) {
                        activated++;
                        try {
                            if (output.length() == 0)
                                output = URLEncoder.encode(fo.value, "UTF-8");
                            else
                                output = output + "," + URLEncoder.encode(fo.value, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // All options checked collapses to all, as in &lang=all; since 0 equals 0, a
                // filter with no options also gives all, while none checked out of several omits
                // the parameter.
                if (activated == total) output = "all";
                if (!TextUtils.isEmpty(output)) {
                    result += key + output;
                }
            } else {
                // Sends the value at selectedIndex: index 1 of values x and a b gives &name=a+b
                // after URL encoding.
                if (f.selectedIndex != -1) {
                    try {
                        // An index outside options omits the parameter. A saved index is
                        // applied without a range check.
                        output = URLEncoder.encode(f.options.get(f.selectedIndex).value, "UTF-8");
                    } catch (UnsupportedEncodingException | IndexOutOfBoundsException e) {
                        e.printStackTrace();
                        output = "";
                    }
                    if (!TextUtils.isEmpty(output)) {
                        result += key + output;
                    }
                }
            }
        }

        return result;
    }

    public static void clearFilters() {

        // Resets dirty and empties both lists in place, so they stay non-null and any holder of
        // the same list objects sees them empty.
        dirty = false;

        if (filters != null) filters.clear();
        if (pendingItems != null) pendingItems.clear();
    }

    public static void saveFilters(Context context, String page) {
        if (context == null) return;

        // Nothing is written when there are no filters, so an earlier saved value for the page
        // stays; apply writes asynchronously.
        if (filters == null || filters.size() == 0) return;

        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(filters);
        prefs.edit().putString(page, json).apply();
    }
}
