/*
 * Names a list of records with loose types, each a map from string keys to any value. setItems
 * stores the given list as is, and getItems returns that same list.
 */
package app.download;

import java.util.List;
import java.util.Map;

public class RecordList {
    public String name;
    public List<Map<String, Object>> items;

    public List<Map<String, Object>> getItems() {
        return this.items;
    }

    public String getName() {
        return name;
    }

    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
    }

    public void setName(String name) {
        this.name = name;
    }
}
