/*
 * Serializable container for a book's list of Chapter entries; the getter and setter hand the same
 * list reference in and out, and it starts as null.
 */
package app.model2;

import persist.Persisted;

import java.io.Serializable;
import java.util.List;

public class Catalog implements Serializable {
    public static final long serialVersionUID = -4585509262474322564L;

    @Persisted
    public List<Chapter> chapters;

    public List<Chapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }
}
