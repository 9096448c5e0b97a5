package selectionmenu;

import android.graphics.drawable.Drawable;

/**
 * One button of a SelectionMenu: its id and icon.
 */
public class SelectionMenuItem {
    public int id;
    public Drawable icon;
}
