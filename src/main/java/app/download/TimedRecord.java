/*
 * Serializable record of a title, a URL and a long timestamp, with plain getters and setters.
 */
package app.download;

import java.io.Serializable;

public class TimedRecord implements Serializable {

    public String title;
    public String url;
    /**
     * Changes only through setTimestamp or a direct write; no unit or clock is applied here.
     */
    public long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
