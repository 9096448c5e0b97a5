/*
 * Mutable holder for a type tag, a spine item given by both id and index, and a voice string. None
 * of these values are checked against each other.
 */
package com.ralrelix.frontepub;

public class HejTtsObj {

    private String type;
    private String spineId;
    private int spineIndex;
    private String voice;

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

    public String getVoice() {
        return this.voice;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }
}
