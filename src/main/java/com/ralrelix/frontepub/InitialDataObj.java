/*
 * Mutable holder for a type tag, a spine index and a position. Position is an int here, unlike the
 * double positions in the other reading holders.
 */
package com.ralrelix.frontepub;

public class InitialDataObj {
    private String type;
    private int spineIndex;
    private int position;

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getSpineIndex() {
        return this.spineIndex;
    }

    public void setSpineIndex(int spineIndex) {
        this.spineIndex = spineIndex;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
