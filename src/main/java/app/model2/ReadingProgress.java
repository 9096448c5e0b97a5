/*
 * Serializable snapshot of how far one device has read one book: device and book ids, a last-read
 * time as a Long, and progress out of total as Integers.
 */
package app.model2;

import java.io.Serializable;

public class ReadingProgress implements Serializable {
    public static final long serialVersionUID = -1046733946527509318L;


    public String deviceId;
    public String bookId;
    public Long lastRead;
    /**
     * Nothing keeps progress within 0..total; a caller turning 30 of 120 into 0.25 must first
     * guard against a null or zero total.
     */
    public Integer progress;
    public Integer total;

    public Integer getProgress() {
        return progress;
    }

    public String getBookId() {
        return bookId;
    }

    public Long getLastRead() {
        return lastRead;
    }

    public Integer getTotal() {
        return total;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setLastRead(Long lastRead) {
        this.lastRead = lastRead;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
