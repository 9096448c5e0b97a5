/*
 * Describes one catalog entry: a name, a title, a directory, an enabled flag, expanded and
 * selected flags, and a list of FieldOption items that can be searched by key. indexOf scans the
 * items for a key. prepare and process both walk the items and call their key and value getters.
 */
package app.download;

import java.util.List;

public class CatalogData {
    public String name;
    /**
     * Starts as an empty string rather than null, so getDirectory returns a non-null value unless
     * the directory is later set to null.
     */
    public String directory = "";
    public boolean enabled;
    public String title;
    public List<FieldOption> items;
    public boolean expanded = false;
    public boolean selected = false;

    public String getDirectory() {
        return directory;
    }

    public String getName() {
        return this.name;
    }


    // Index of the first item whose key equals the given value, or -1
    public int indexOf(String value) {
        // Linear scan where the first match wins: with item keys [a, b, a], indexOf("a") returns
        // 0. items must be set before this is called. A null value throws NullPointerException
        // once any item exists, because equals is called on value.
        for (int i = 0; i < this.items.size(); i++) {
            FieldOption option = this.items.get(i);
            if (value.equals(option.getKey())) {
                return i;
            }
        }

        return -1;
    }

    public List<FieldOption> getItems() {
        return this.items;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean getExpanded() {
        return this.expanded;
    }

    public boolean getSelected() {
        return this.selected;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public void setExpanded(boolean value) {
        this.expanded = value;
    }

    public void setSelected(boolean value) {
        this.selected = value;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setItems(List<FieldOption> items) {
        this.items = items;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // Reads every field and item; the values are not used
    public void prepare() {
        String name = this.getName();
        String directory = this.getDirectory();
        boolean isEnabled = this.getEnabled();
        String title = this.getTitle();

        // The null check lets prepare run before setItems; process has no such check, so items
        // must be set before process is called.
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                FieldOption item = items.get(i);
                item.getKey();
                item.getValue();
            }
        }
    }

    // Reads every item; the values are not used
    public void process() {
        for (int i = 0; i < this.items.size(); i++) {
            FieldOption item = this.items.get(i);
            item.getKey();
            item.getValue();
        }
    }
}
