/*
 * Holds a typed list of bookmarks through plain getters and setters; each bookmark carries its
 * text, creation time, spine id and index, and a position.
 */
package com.ralrelix.oldfrontepub;

import java.util.List;

public class OldBookmarkDataObj {

    private String type;

    private List<BookmarkObj> bookmarks;

    public List<BookmarkObj> getBookmarks() {
        return bookmarks;
    }

    public String getType() {
        return type;
    }

    public void setBookmarks(List<BookmarkObj> bookmarks) {
        this.bookmarks = bookmarks;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Non-static inner class, so every BookmarkObj needs an enclosing OldBookmarkDataObj instance.
     */
    public class BookmarkObj {
        public String text;
        public long createTime;
        public String spineId;
        public double position;
        public int spineIndex;
    }
}
