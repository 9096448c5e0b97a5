/*
 * Holds a type string and a panel-open flag, which is false until setPanelOpen stores a value.
 */
package com.ralrelix.frontepub;

public class TtsMoreObj {
    private String type;
    private boolean isPanelOpen;

    public String getType() {
        return type;
    }

    public boolean isPanelOpen() {
        return isPanelOpen;
    }

    public void setPanelOpen(boolean panelOpen) {
        isPanelOpen = panelOpen;
    }

    public void setType(String type) {
        this.type = type;
    }
}
