/*
 * Mutable, serializable record of one reading position in a book (spine id, type, text, cfi,
 * timestamp, progress and title), each value exposed both as a public field and through a plain
 * getter and setter with no checks.
 */
package com.ralrelix.frontepub;

import com.ralrelix.domain.TimedRecord;

import java.io.Serializable;

public class BookPosition extends TimedRecord implements Serializable {

    public String spineId;
    public String type;
    public String text;
    public String cfi;
    /**
     * A long with no unit or range enforced here; it stays 0 until set.
     */
    public long timestamp;
    /**
     * No range is checked; the value is stored exactly as set and defaults to 0.
     */
    public float progress;

    public String title;

    public String getSpineId() {
        return this.spineId;
    }

    public String getType() {
        return this.type;
    }

    public String getText() {
        return this.text;
    }

    public String getCfi() {
        return this.cfi;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
    public float getProgress() {
        return this.progress;
    }
    public String getTitle() {
        return this.title;
    }
    public void setSpineId(String spineId) {
        this.spineId = spineId;
    }
    public void setType(String type) {
        this.type = type;
    }
    public void setText(String text) {
        this.text = text;
    }
    public void setCfi(String cfi) {
        this.cfi = cfi;
    }
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    public void setProgress(float progress) {
        this.progress = progress;
    }
    public void setTitle(String title) {
        this.title = title;
    }

}
