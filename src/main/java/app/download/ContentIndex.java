/*
 * Serializable index of named entries for one source, with a title and an author. Entries are
 * added one at a time through addEntry or replaced as a whole through setEntries. validate reads
 * every field and walks the list.
 */
package app.download;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContentIndex implements Serializable {
    public String sourceId;
    public String sourceName;
    public String title;
    public String author;
    /**
     * Created when the object is built, so addEntry works on a new instance; after
     * setEntries(null), both addEntry and validate throw NullPointerException.
     */
    public List<String> entries = new ArrayList<>();

    public void addEntry(String name) {
        this.entries.add(name);
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getSourceId() {
        return sourceId;
    }

    public List<String> getEntries() {
        return entries;
    }

    public String getTitle() {
        return this.title;
    }

    public String getAuthor() {
        return this.author;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setEntries(List<String> entries) {
        this.entries = entries;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    // Reads every field and entry; the values are not used
    public void validate() {
        String title = getTitle();
        String author = getAuthor();
        String sourceName = getSourceName();
        String sourceId = getSourceId();

        // Walks the list by index; duplicate and null entries pass without any check.
        for (int i = 0; i < entries.size(); i++) {
            String entry = entries.get(i);
        }
    }
}
