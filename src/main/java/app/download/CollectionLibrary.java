/*
 * Pairs a name with a serializable list of items, which addItem creates on first use.
 */
package app.download;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named group of {@link BookMeta} items.
 */
public class CollectionLibrary implements Serializable {
    public String name;
    public List<BookMeta> items;

    public void setName(String name) {
        this.name = name;
    }

    public void setItems(List<BookMeta> items) {
        this.items = items;
    }

    public void addItem(BookMeta item) {
        // Items start null, so without this check the first add on a fresh instance would throw
        // NullPointerException.
        if (items == null) items = new ArrayList<>();
        items.add(item);
    }

    public String getName() {
        return name;
    }

    public List<BookMeta> getItems() {
        return items;
    }
}
