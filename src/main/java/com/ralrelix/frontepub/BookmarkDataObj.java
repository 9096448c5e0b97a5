/*
 * Mutable holder for a type string and a list of bookmarks. Each bookmark records a spine id, a
 * cfi, a chapter title, a creation time as a long, the text and a status. BookmarkObj is a
 * non-static inner class, so every instance needs an enclosing BookmarkDataObj.
 */
package com.ralrelix.frontepub;

import java.util.List;

public class BookmarkDataObj {

    private String type;
    private List<BookmarkObj> bookmarks;

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<BookmarkObj> getBookmarks() {
        return this.bookmarks;
    }

    public void setBookmarks(List<BookmarkObj> bookmarks) {
        this.bookmarks = bookmarks;
    }

    public class BookmarkObj {
        public String spineId;
        public String cfi;
        public String chapterTitle;
        public long createTime;
        public String text;
        public String status;
    }
}
