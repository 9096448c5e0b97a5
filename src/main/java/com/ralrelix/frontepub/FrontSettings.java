/*
 * Holder for a single writing-mode string, which stays null until set.
 */
package com.ralrelix.frontepub;

public class FrontSettings {

    private String writingMode;

    public String getWritingMode() {
        return this.writingMode;
    }

    public void setWritingMode(String writingMode) {
        this.writingMode = writingMode;
    }
}
