/*
 * Describes one catalog item as a serializable set of public fields with getters and setters.
 * Beyond plain accessors, three methods do more. toMap copies the title and ID into a map together
 * with a hold ID and library name from the caller. updateTimestamp stamps the current time, and
 * addCollection grows the collections list on demand. No method validates or normalises the stored
 * strings.
 */
package app.download;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Book implements Serializable {
    public int index;
    public boolean available;
    public String author;
    public String title;
    public String language;
    public String publisher;
    public String cover;
    public String shelfMark;
    public String callNumber;
    public String location;
    public String dueDate;
    public String status;
    public String renewDate;
    public String format;
    public String edition;
    public String itemType;
    public String bookId;
    /**
     * Holds seconds since the Unix epoch when filled by updateTimestamp; setTimestamp stores
     * whatever value it is given, with no unit check.
     */
    public long timestamp;
    /**
     * Stays null until setCollections or addCollection runs, so getCollections can return null.
     */
    public List<CollectionLibrary> collections;

    public Book() {}

    public String getAuthor() {
        return author;
    }

    public List<CollectionLibrary> getCollections() {
        return collections;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Builds a new HashMap on each call, so later changes to it do not touch this Book. Null
     * fields or arguments are stored as null values, which HashMap allows. The map carries a
     * bookId entry, the key that PatronRecord's history methods read.
     */
    public Map<String, Object> toMap(String holdId, String collectionLibraryName) {
        Map<String, Object> map = new HashMap<>();
        map.put("title", title);
        map.put("bookId", bookId);
        map.put("holdId", holdId);
        map.put("collectionLibraryName", collectionLibraryName);
        return map;
    }

    // stores the current time in seconds
    public void updateTimestamp() {
        // Date.getTime gives milliseconds since the epoch, and integer division by 1000 drops the
        // fraction, so 12,999 ms would store 12.
        this.timestamp = new Date().getTime() / 1000L;
    }

    // getters & setters
    public int getIndex() {
        return index;
    }

    public String getFormat() {
        return format;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEdition() {
        return edition;
    }

    public String getLanguage() {
        return language;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getShelfMark() {
        return shelfMark;
    }

    public String getTitle() {
        return title;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setShelfMark(String shelfMark) {
        this.shelfMark = shelfMark;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getItemType() {
        return itemType;
    }

    public String getRenewDate() {
        return renewDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public void setRenewDate(String renewDate) {
        this.renewDate = renewDate;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public void setCallNumber(String callNumber) {
        this.callNumber = callNumber;
    }

    public void setCollections(List<CollectionLibrary> collections) {
        this.collections = collections;
    }

    public void addCollection(CollectionLibrary collection) {
        // The list is created on first use, so a Book built with the no-argument constructor can
        // take collections without calling setCollections. A list passed to setCollections is the
        // one appended to here.
        if (collections == null) {
            collections = new ArrayList<>();
        }
        collections.add(collection);
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
