/*
 * Serializable holder for one book's id, cover address, author, title and list of reading records,
 * all marked @Persisted, with getters and setters that read and write the public fields directly
 * and check nothing.
 */
package app.model2;

import persist.Persisted;

import java.io.Serializable;
import java.util.List;

public class BookDetail implements Serializable {
    /**
     * Serialization stream id: changing it makes previously serialized BookDetail data fail to
     * deserialize with InvalidClassException.
     */
    public static final long serialVersionUID = 5944973458913508347L;

    @Persisted
    public String bookId;
    @Persisted
    public String coverUrl;
    @Persisted
    public List<ReadingRecord> records;
    @Persisted
    public String author;
    @Persisted
    public String title;

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the stored list itself, so callers that modify it change this object's records; it
     * is null until setRecords is called.
     */
    public List<ReadingRecord> getRecords() {
        return records;
    }

    public String getAuthor() {
        return author;
    }

    public String getBookId() {
        return bookId;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRecords(List<ReadingRecord> records) {
        this.records = records;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }
}
