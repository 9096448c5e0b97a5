/*
 * Mutable holder that pairs a spine item with a fractional double position and a type tag. The
 * item is named both by id and by index, and it has only getters and setters, so nothing checks
 * that the id and the index point to the same item.
 */
package com.ralrelix.frontepub;

public class FlipItemDataObj {

    private String type;
    private String spineId;
    private int spineIndex;
    private double position;

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSpineId() {
        return this.spineId;
    }

    public void setSpineId(String spineId) {
        this.spineId = spineId;
    }

    public int getSpineIndex() {
        return this.spineIndex;
    }

    public void setSpineIndex(int spineIndex) {
        this.spineIndex = spineIndex;
    }

    public double getPosition() {
        return this.position;
    }

    public void setPosition(double position) {
        this.position = position;
    }
}
