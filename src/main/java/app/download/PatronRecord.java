/*
 * Collects a patron's lists and counters. loans, reservations and favorites hold Book objects,
 * while history holds maps, each expected to carry a bookId value. The count methods treat a null
 * list as empty and the lookup methods search by book ID. A second set of accessors at the end
 * reads the same fields under shelf names, so both sets share one state. Only addToHistory creates
 * a list; the others stay null until set.
 */
package app.download;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PatronRecord {
    public int total;
    public int pageCount;
    public int pageSize;
    public int offset;
    public List<Book> loans;
    public List<Book> reservations;
    public List<Book> favorites;
    public List<Map<String, Object>> history; // each entry holds a "bookId" value

    public int countFavorites() {
        // A null list counts as 0, so callers need not check whether the list was ever set;
        // countHistory, countLoans and countReservations work the same way.
        return favorites != null ? favorites.size() : 0;
    }

    public List<Book> getFavorites() {
        return favorites;
    }

    public int countHistory() {
        return history != null ? history.size() : 0;
    }

    public List<Map<String, Object>> getHistory() {
        return this.history;
    }

    public int getTotal() {
        return total;
    }

    public int countLoans() {
        return loans == null ? 0 : loans.size();
    }

    public List<Book> getLoans() {
        return loans;
    }

    public int countReservations() {
        return reservations == null ? 0 : reservations.size();
    }

    public List<Book> getReservations() {
        return reservations;
    }

    // checks whether any loan, reservation or favorite has this book ID
    public boolean containsBook(String bookId) {
        // Searches loans, then reservations, then favorites, and returns at the first match. Each
        // stored book needs a non-null ID because getBookId().equals is called on it; a null
        // argument never matches and yields false.
        if (loans != null) {
            for (Book loan : loans) {
                if (loan.getBookId().equals(bookId)) {
                    return true;
                }
            }
        }
        if (reservations != null) {
            for (Book hold : reservations) {
                if (hold.getBookId().equals(bookId)) {
                    return true;
                }
            }
        }
        if (favorites != null) {
            for (Book fav : favorites) {
                if (fav.getBookId().equals(bookId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean historyContainsBook(String bookId) {
        // Compares the string form of each entry's bookId value, so an entry holding the Integer
        // 42 matches the argument "42". An entry without a bookId makes toString throw
        // NullPointerException.
        if (history != null) {
            for (Map<String, Object> map : history) {
                if (map.get("bookId").toString().equals(bookId)) return true;
            }
        }
        return false;
    }

    public void addToHistory(Map<String, Object> map) {
        // The history list is created here on first use. Entries are appended without a duplicate
        // check, so the same book ID can appear more than once.
        if (history == null) {
            history = new ArrayList<>();
        }
        history.add(map);
        String bookId = map.get("bookId").toString();
    }

    public void removeFromHistory(String bookId) {
        if (history != null) {
            // Only the first entry whose bookId matches is removed; any later duplicates stay.
            // Removal happens after the loop ends, so the list never changes while it is being
            // iterated.
            Map<String, Object> item = null;
            for (Map<String, Object> map : history) {
                if (map.get("bookId").toString().equals(bookId)) {
                    item = map;
                    break;
                }
            }
            if (item != null) {
                history.remove(item);
            }
        }
    }

    public void setFavorites(List<Book> favorites) {
        this.favorites = favorites;
    }

    public void setHistory(List<Map<String, Object>> history) {
        this.history = history;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setLoans(List<Book> loans) {
        this.loans = loans;
    }

    public void setReservations(List<Book> reservations) {
        this.reservations = reservations;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    // The shelf as the screens read it: BookshelfXmlHandler puts the shelf's books in loans and its
    // online resources in history; its counts go to total (sent), offset (processing), pageCount
    // (failed) and pageSize (interest topics); the number of its books goes to borrowedCount. The
    // reply carries no other counts.
    public int deliveredCount;
    /**
     * These count fields have no setters in this class; they start at 0 and change only by direct
     * assignment.
     */
    public int borrowedCount;
    public int renewedCount;
    public int returnedCount;
    public int overdueCount;

    /**
     * getBookList, getBooks, addBook and removeBook forward to the loan and history methods, so
     * both naming schemes read and change the same lists.
     */
    public List<Book> getBookList() {
        return getLoans();
    }

    public List<Map<String, Object>> getBooks() {
        return getHistory();
    }

    public void addBook(Map<String, Object> map) {
        addToHistory(map);
    }

    public void removeBook(String bookId) {
        removeFromHistory(bookId);
    }

    /**
     * The sent, processing and topic counts are not separate fields, so setTotal, setOffset and
     * setPageSize change what these getters return.
     */
    public int getSentCount() {
        return total;
    }

    public int getProcessingCount() {
        return offset;
    }

    public int getDeliveredCount() {
        return deliveredCount;
    }

    public int getBorrowedCount() {
        return borrowedCount;
    }

    public int getRenewedCount() {
        return renewedCount;
    }

    public int getReturnedCount() {
        return returnedCount;
    }

    public int getOverdueCount() {
        return overdueCount;
    }

    public int getTopicCount() {
        return pageSize;
    }
}
