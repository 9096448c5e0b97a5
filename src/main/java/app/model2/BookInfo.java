/*
 * Serializable record of a book's descriptive metadata (cover, title, language, author, ISBN and
 * publisher), kept in public strings with plain getters and setters; unlike its sibling model
 * classes, none of these fields carry @Persisted.
 */
package app.model2;

import java.io.Serializable;

public class BookInfo implements Serializable {
    /**
     * Must stay the same for earlier serialized BookInfo data to keep deserializing.
     */
    public static final long serialVersionUID = -238423508136880319L;

    public String cover;
    public String title;
    public String language;
    public String author;
    /**
     * Stored as an unchecked string, so setIsbn accepts any text or null.
     */
    public String isbn;
    public String publisher;

    public String getCover() {
        return cover;
    }

    public String getTitle() {
        return title;
    }

    public String getLanguage() {
        return language;
    }

    public String getAuthor() {
        return author;
    }

    public String getIsbn() {
        return isbn;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }
}
