/*
 * Mutable record of a spine id and a double position. The no-argument constructor leaves them null
 * and 0.0; the two-argument one sets both.
 */
package com.ralrelix.frontepub;

public class FrontLastReadingProgress {
    private String spineId;
    private double position;

    public FrontLastReadingProgress() { }

    public FrontLastReadingProgress(String spineId, double position) {
        this.spineId = spineId;
        this.position = position;
    }

    public double getPosition() {
        return position;
    }

    public String getSpineId() {
        return spineId;
    }

    public void setPosition(double position) {
        this.position = position;
    }

    public void setSpineId(String spineId) {
        this.spineId = spineId;
    }
}
