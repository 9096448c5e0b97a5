/*
 * Serializable description of one chapter: id, display name, path, place in the book, hash and
 * page count, all marked @Persisted. The accessors read and write the public fields unchanged.
 */
package app.model2;

import persist.Persisted;

import java.io.Serializable;

public class Chapter implements Serializable {
    /**
     * Changing this value breaks deserialization of chapters serialized with the old one.
     */
    public static final long serialVersionUID = -8660929085336188409L;

    @Persisted
    public String id;
    @Persisted
    public String name;
    @Persisted
    public String path;
    /**
     * Boxed Integer, so it is null until set; code that unboxes it for sorting or arithmetic must
     * handle that case.
     */
    @Persisted
    public Integer order;
    @Persisted
    public String hash;
    /**
     * Also boxed and unchecked: null, zero or negative counts are all stored as given.
     */
    @Persisted
    public Integer pageCount;

    public Integer getPageCount() {
        return pageCount;
    }

    public String getName() {
        return name;
    }

    public Integer getOrder() {
        return order;
    }

    public String getId() {
        return id;
    }

    public String getHash() {
        return hash;
    }

    public String getPath() {
        return path;
    }

    public void setPageCount(Integer pageCount) {
        this.pageCount = pageCount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
