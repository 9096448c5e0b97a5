/*
 * Holds one settings row's container, title, subtitle, value text, and switch with its own
 * container, for ViewHolder-style reuse.
 */
package app.library;

import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * ViewHolder style cache.
 */
public class SettingRowHolder {
    public RelativeLayout container;
    public TextView titleView;
    public TextView subtitleView;
    public TextView valueView;
    public RelativeLayout switchContainer;
    public Switch switchToggle;
}
