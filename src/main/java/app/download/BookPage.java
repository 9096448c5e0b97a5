/*
 * Holds one page of book results: its number, size, title and the books on it. addBook grows the
 * list lazily; the other methods only read or replace fields.
 */
package app.download;

import java.util.ArrayList;
import java.util.List;

public class BookPage {
    public int pageNumber;
    public int pageSize;
    public String title;
    public List<Book> books;

    public void addBook(Book book) {
        // books stays null until the first addBook or setBooks, so getBooks on a new page returns
        // null rather than an empty list.
        if (books == null) {
            books = new ArrayList<>();
        }
        books.add(book);
    }

    public List<Book> getBooks() {
        return books;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public String getTitle() {
        return title;
    }

    public void setBooks(List<Book> books) {
        this.books = books;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
