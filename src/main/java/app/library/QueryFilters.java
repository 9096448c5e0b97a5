/*
 * Holds the app-wide filter definitions in two static lists, loads them from an XML Document,
 * turns selections into URL query parameters and saves selections in SharedPreferences.
 * loadFilters must run first because it replaces both lists. Filter elements whose name contains
 * searchField go into searchFilters as a searchField entry plus a searchField2 copy, and all
 * others go into filters. buildQuery serialises filters, and buildQueryFor serialises the
 * searchFilters entries of one name. saveSelection and restoreSelection store filters by position,
 * so a restore lines up only with the same filter order.
 */
package app.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QueryFilters {

    /**
     * Adapters read this list directly. loadFilters assigns a fresh list, so anything still
     * holding the old reference keeps the old contents.
     */
    public static List<FilterCondition> filters = new ArrayList<FilterCondition>();
    public static List<FilterCondition> searchFilters = new ArrayList<FilterCondition>();

    public static String buildQuery() {
        return buildQueryString(filters);
    }

    /**
     * Copies the fields one by one, but options refers to the same list, so checking an option in
     * the copy also checks it in the original.
     */
    public static FilterCondition copyFilter(FilterCondition p)
    {
        FilterCondition newItem = new FilterCondition();
        newItem.name = p.name;
        newItem.multiple = p.multiple;
        newItem.options = p.options;
        newItem.selectAll = p.selectAll;
        newItem.selectedIndex = p.selectedIndex;
        newItem.text = p.text;

        return newItem;
    }

    /**
     * Each condition adds "&name=value" or nothing. For example, a multi-choice condition with
     * options a, b and c, where a and c are checked, gives "&name=a,c". The result starts with &
     * when it is not empty and is empty when no condition adds anything.
     */
    public static String buildQueryString(List<FilterCondition> list) {
        String query = "";
        for (int i = 0; i < list.size(); i++) {
            FilterCondition condition = list.get(i);
            String params = "";
            String paramValues = "";
            String paramName = "&" + condition.name + "=";
            if (condition.multiple) {
                // 複選
                int optionLen = condition.options.size();
                int selectNum = 0;
                for (int j = 0; j < optionLen; j++) {
                    FilterOption option = condition.options.get(j);
                    if (option.checked) {
                        selectNum++;
                        try {
                            if (paramValues.length() == 0) {
                                // Each value is URL-encoded on its own and joined with a plain
                                // comma, so a comma inside a value arrives as %2C and stays apart
                                // from the separator.
                                paramValues = URLEncoder.encode(option.value,"UTF-8");
                            } else {
                                paramValues += "," + URLEncoder.encode(option.value,"UTF-8");
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Checking every option sends the literal all instead of the list; an empty option
                // list also gives 0 == 0 and sends all.
                if (selectNum == optionLen) {
                    paramValues = "all";
                }
                // With no checked options paramValues stays empty and the condition is left out.
                if (!TextUtils.isEmpty(paramValues)) {
                    params += paramName + paramValues;
                }
            } else {
                // 單選
                String data = "";
                try {
                    // A selectedIndex of -1 or past the options makes get throw; the exception is
                    // printed, data stays empty and the condition is left out.
                    data = URLEncoder.encode(condition.options.get(condition.selectedIndex).value,"UTF-8");
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                if (!TextUtils.isEmpty(data))
                    params += paramName + data;
            }
            query += params;
        }
        return query;
    }

    /**
     * Matches searchFilters names exactly, so searchField or searchField2 selects that one entry;
     * an unknown name gives an empty string.
     */
    public static String buildQueryFor(String name) {
        ArrayList<FilterCondition> list = new ArrayList();
        for (int i = 0; i < searchFilters.size(); i++) {
            if (name.equals(searchFilters.get(i).name)) {
                list.add(searchFilters.get(i));
            }
        }
        return buildQueryString(list);
    }

    public static void loadFilters(Document doc) {
        Node node = null;
        String name;
        String text;
        int selectedIndex;
        boolean multiple;
        boolean selectAll;
        String description;

        //抓所有Filter節點
        NodeList nodes = doc.getElementsByTagName("Filter");
        int size = nodes.getLength();

        // Both lists are replaced rather than cleared before parsing, and a Document with no
        // Filter elements leaves them empty.
        filters = new ArrayList<FilterCondition>();
        searchFilters = new ArrayList<FilterCondition>();

        //loop搭配item:從NodeList取得指定的Node
        for (int i = 0; i < size; i++) {
            try {
                node = nodes.item(i);
                NamedNodeMap attrs = node.getAttributes();
                // A Filter without a name or text attribute throws here, and the outer catch skips
                // the whole element. A missing selectedIndex becomes -1, a missing multiple or
                // selectAll becomes false, and a missing type leaves description null.
                name = attrs.getNamedItem("name").getNodeValue();
                text = attrs.getNamedItem("text").getNodeValue();
                selectedIndex = attrs.getNamedItem("selectedIndex") != null ?
                        Integer.valueOf(attrs.getNamedItem("selectedIndex").getNodeValue()) : -1;
                multiple = attrs.getNamedItem("multiple") != null ?
                        (attrs.getNamedItem("multiple").getNodeValue().equalsIgnoreCase("true") ? true : false) : false;
                selectAll = attrs.getNamedItem("selectAll") != null ?
                        (attrs.getNamedItem("selectAll").getNodeValue().equalsIgnoreCase("true") ? true : false) : false;
                description = attrs.getNamedItem("type") != null ?
                        (attrs.getNamedItem("type").getNodeValue()) : null;

                FilterCondition filterCondition = new FilterCondition();
                filterCondition.name = name;
                filterCondition.text = text;
                filterCondition.selectedIndex = selectedIndex;
                filterCondition.multiple = multiple;
                filterCondition.selectAll = selectAll;
                filterCondition.description = description;
                filterCondition.options = new ArrayList<FilterOption>();

                // Only direct children named Option, in any case, become options, kept in document
                // order. An Option without a value attribute throws and only that option is
                // skipped.
                NodeList optionNodes = node.getChildNodes();
                int optionSize = optionNodes.getLength();
                for (int j = 0; j < optionSize; j++) {
                    try {
                        node = optionNodes.item(j);
                        if (node.getNodeName().equalsIgnoreCase("Option")) {
                            FilterOption filterOption = new FilterOption();
                            filterOption.text = node.getTextContent();
                            attrs = node.getAttributes();
                            filterOption.value = attrs.getNamedItem("value").getNodeValue();
                            try {
                                //預設為false
                                filterOption.checked = false;
                                //node判斷checked屬性值為true
                                if (attrs.getNamedItem("checked") != null) {
                                    filterOption.checked = attrs.getNamedItem("checked").getNodeValue().equalsIgnoreCase("true");
                                }
                                //本身為多選選項, selectAll屬性值為true
                                if (filterCondition.multiple && filterCondition.selectAll) {
                                    filterOption.checked = true;
                                }
                                filterCondition.options.add(filterOption);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Any name containing searchField is renamed to exactly searchField. The original
                // object goes into searchFilters first, followed by a copy named searchField2.
                if (!TextUtils.isEmpty(name) && name.contains("searchField")) {
                    //有searchField的,加入searchField與searchField2(searchField的複製品)
                    for (int m = 0; m < 2; m++) {
                        if (m == 0) {
                            filterCondition.name = "searchField";
                            searchFilters.add(filterCondition);
                        } else if (m == 1) {
                            FilterCondition paramItem2 = copyFilter(filterCondition); //建立searchField的複製品

                            paramItem2.name = "searchField2";

                            searchFilters.add(paramItem2);
                        }
                    }
                }
                else
                {
                    filters.add(filterCondition);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads the JSON written by saveSelection, which holds one inner array per filter in the same
     * order. Nothing is restored when fewer entries are stored than there are filters; extra
     * entries are ignored.
     */
    public static void restoreSelection(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("queryFilter", Context.MODE_PRIVATE);
        String statusStr = sharedPref.getString("selectedStatus", "[]");
        try {
            JSONArray statusArray = new JSONArray(statusStr);
            if (statusArray.length() < filters.size()) {
                return;
            }
            for (int i = 0, len=filters.size(); i < len; i++) {
                JSONArray array = statusArray.getJSONArray(i);
                FilterCondition filter = filters.get(i);
                // Clears every option, then checks each stored index that is in range, so stale
                // indexes are dropped. For example, a stored [0,2] on three options checks the
                // first and third.
                if (filter.multiple) {
                    for (int j = 0, len2=filter.options.size(); j < len2; j++) {
                        filter.options.get(j).checked = false;
                    }
                    for (int j = 0; j < array.length(); j++) {
                        int index = array.getInt(j);
                        if (index >= 0 && index < filter.options.size()) {
                            filter.options.get(index).checked = true;
                        }
                    }
                } else {
                    // Takes the first stored number; an empty inner array makes getInt throw,
                    // which stops the restore with the earlier filters already updated.
                    filters.get(i).selectedIndex = array.getInt(0);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves every filter's state by position: the checked option indexes for multi-choice and
     * selectedIndex, possibly -1, for single-choice. For example, [[0,2],[1]] stands for a
     * multi-choice filter with its first and third options checked, then a single-choice filter at
     * index 1. searchFilters are not saved.
     */
    public static void saveSelection(Context context) {

        JSONArray statusArray = new JSONArray();
        for (int i = 0, len=filters.size(); i < len; i++) {
            JSONArray array = new JSONArray();
            FilterCondition filter = filters.get(i);
            if (filter.multiple) {
                for (int j = 0, len2=filter.options.size(); j < len2; j++) {
                    if (filter.options.get(j).checked)
                        array.put(j);
                }
            } else {
                array.put(filter.selectedIndex);
            }
            statusArray.put(array);
        }
        SharedPreferences sharedPref = context.getSharedPreferences("queryFilter", Context.MODE_PRIVATE);
        // apply writes asynchronously, so this returns before the preference file is on disk.
        sharedPref.edit().putString("selectedStatus", statusArray.toString()).apply();
    }
}
