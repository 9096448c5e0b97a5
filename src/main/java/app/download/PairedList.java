/*
 * Serializable list of key and value string pairs with a title and a label, kept as two parallel
 * lists.
 */
package app.download;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PairedList implements Serializable {
    public String title;
    public String label;
    public List<String> keys;
    public List<String> values;

    /**
     * Both lists are created on the first call and grow together, so keys.get(i) and values.get(i)
     * form the i-th pair as long as only addPair adds to them. Until the first call, both getters
     * return null.
     */
    public void addPair(String key, String value) {
        if (this.keys == null) {
            this.keys = new ArrayList<>();
        }

        if (this.values == null) {
            this.values = new ArrayList<>();
        }

        this.keys.add(key);
        this.values.add(value);
    }

    public String getTitle() {
        return title;
    }

    public List<String> getValues() {
        return values;
    }

    public List<String> getKeys() {
        return keys;
    }

    public String getLabel() {
        return this.label;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
