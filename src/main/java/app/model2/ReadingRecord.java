/*
 * Serializable entry for one reading item or note: id, title, cover, note text, page count,
 * position, and creation and update times, every field marked @Persisted and reached through plain
 * getters and setters.
 */
package app.model2;

import persist.Persisted;

import java.io.Serializable;

public class ReadingRecord implements Serializable {

    /**
     * Fixed stream id so stored records keep deserializing after edits to this class.
     */
    public static final long serialVersionUID = 2407884745208389686L;

    @Persisted
    public String id;
    @Persisted
    public String title;
    @Persisted
    public String cover;
    @Persisted
    public String note;
    @Persisted
    public Integer pageCount;
    /**
     * position and pageCount are independent boxed Integers; nothing here keeps position within
     * pageCount or either of them non-null.
     */
    @Persisted
    public Integer position;
    /**
     * createdAt and updatedAt are boxed Longs set only through their setters; nothing fills them
     * in or keeps updatedAt at or after createdAt.
     */
    @Persisted
    public Long createdAt;
    @Persisted
    public Long updatedAt;

    public String getTitle() {
        return title;
    }

    public Integer getPageCount() {
        return pageCount;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public String getNote() {
        return note;
    }

    public String getId() {
        return id;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public String getCover() {
        return cover;
    }

    public Integer getPosition() {
        return position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPageCount(Integer pageCount) {
        this.pageCount = pageCount;
    }

    public void setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }
}
