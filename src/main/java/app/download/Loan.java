/*
 * Records one borrowing of an item: patron, item details, due, return and renewal dates, status,
 * branch, an overdue flag and a renewal count. Every accessor reads or writes a single public
 * field directly. The only logic is addCollection, which creates the collections list on demand.
 * Dates are kept as strings, so no parsing or ordering happens here.
 */
package app.download;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Loan implements Serializable {
    public String patronName;
    public String title;
    public String bookId;
    public String location;
    public String callNumber;
    public String author;
    public String dueDate;
    public String returnDate;
    public String renewDate;
    public String notes;
    public String status;
    public String branch;
    /**
     * Stored as given by setTimestamp. Unlike Book, this class has no method that fills it from
     * the clock, so a new Loan holds 0.
     */
    public long timestamp;
    public boolean overdue; // default false
    /**
     * Starts at 0, and no method in this class increments it, so it changes only through
     * setRenewCount or a direct assignment.
     */
    public int renewCount;

    /**
     * Null until setCollections or addCollection runs, so callers of getCollections must handle
     * null.
     */
    public List<CollectionLibrary> collections;

    public String getTitle() {
        return title;
    }

    public String getBookId() {
        return bookId;
    }

    public String getLocation() {
        return location;
    }

    public List<CollectionLibrary> getCollections() {
        return collections;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getReturnDate() {
        return returnDate;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getNotes() {
        return notes;
    }

    public String getRenewDate() {
        return renewDate;
    }

    public String getStatus() {
        return status;
    }

    public String getAuthor() {
        return author;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public int getRenewCount() {
        return renewCount;
    }

    public String getBranch() {
        return branch;
    }

    public String getPatronName() {
        return patronName;
    }

    public boolean isOverdue() {
        return overdue;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setOverdue(boolean overdue) {
        this.overdue = overdue;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setCollections(List<CollectionLibrary> collections) {
        this.collections = collections;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public void setReturnDate(String returnDate) {
        this.returnDate = returnDate;
    }

    public void setRenewDate(String renewDate) {
        this.renewDate = renewDate;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCallNumber(String callNumber) {
        this.callNumber = callNumber;
    }

    public void setRenewCount(int renewCount) {
        this.renewCount = renewCount;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setPatronName(String patronName) {
        this.patronName = patronName;
    }

    public void addCollection(CollectionLibrary collection) {
        // Creates the list on first use so a new Loan can take collections one at a time. Later
        // calls append to the same list, whether it was created here or passed to setCollections.
        if (collections == null) collections = new ArrayList<>();
        collections.add(collection);
    }
}
