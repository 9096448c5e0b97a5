package com.ralrelix.frontepub;

/**
 * The detail of the reader page's DID_TOGGLE_MENU_BUTTON event: a type and whether the menu is
 * open.
 */
public class MenuButtonObj {
    private String type;
    private boolean isOpen;

    public String getType() {
        return type;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    public void setType(String type) {
        this.type = type;
    }
}
