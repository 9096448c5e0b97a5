/*
 * Shows the added items as a horizontal row of image buttons in a PopupWindow placed at a
 * rectangle of an anchor view. Items are collected with addItem and turned into buttons on each
 * show. A tap reports the item to the click listener and then closes the popup, which in turn
 * tells the dismiss listener.
 */
package selectionmenu;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of icon buttons shown in a popup above a rectangle of a view (the text selection).
 */
public class SelectionMenu {

    public interface DismissListener {
        void onDismiss();
    }

    public interface ItemClickListener {
        void onItemClick(SelectionMenuItem item);
    }

    private final Context context;
    private final int style;
    private final List<SelectionMenuItem> items = new ArrayList<SelectionMenuItem>();
    private PopupWindow popup;
    private DismissListener dismissListener;
    private ItemClickListener itemClickListener;

    public SelectionMenu(Context context, int style) {
        this.context = context;
        this.style = style;
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void addItem(SelectionMenuItem item) {
        items.add(item);
    }

    /**
     * Builds a new button row from the current items on every call, so items added after a show
     * appear only at the next show; each button's id is its item's id.
     */
    public void show(View anchor, Rect rect) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (final SelectionMenuItem item : items) {
            ImageButton button = new ImageButton(context);
            button.setImageDrawable(item.icon);
            button.setId(item.id);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click listener hears of the item before the popup closes, so it runs
                    // ahead of the dismiss listener.
                    if (itemClickListener != null) itemClickListener.onItemClick(item);
                    dismiss();
                }
            });
            row.addView(button);
        }
        // The popup being replaced loses its dismiss listener first, so closing it here reports no
        // dismissal; only closing the new popup does.
        if (popup != null) popup.setOnDismissListener(null);
        dismiss();
        popup = new PopupWindow(row, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null) dismissListener.onDismiss();
            }
        });
        // Puts the popup's top-left corner at the rectangle's top-left in screen coordinates: an
        // anchor at (0, 200) with rect left 40, top 100 gives (40, 300).
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + rect.left, location[1] + rect.top);
    }

    /**
     * Does nothing when no popup was shown or it is already closed.
     */
    public void dismiss() {
        if (popup != null && popup.isShowing()) popup.dismiss();
    }
}
