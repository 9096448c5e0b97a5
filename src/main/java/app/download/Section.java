/*
 * Serializable pair of a title and its text content, with plain getters and setters; SectionGroup
 * collects these in order.
 */
package app.download;

import java.io.Serializable;

public class Section implements Serializable {

    public String title;
    public String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
