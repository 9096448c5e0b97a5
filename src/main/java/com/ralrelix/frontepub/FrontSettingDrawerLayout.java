/*
 * Settings drawer with font-size buttons that pass clicks to the owning reader activity. init
 * inflates the layout, adds it to this view, stores the activity and then binds the buttons.
 * Because the stored activity is only read when a button is clicked, clicks work only after init
 * has finished.
 */
package com.ralrelix.frontepub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ralrelix.assetreader.R;

public class FrontSettingDrawerLayout extends LinearLayout {
    public ImageButton fontMinusButton, fontPlusButton;
    public FrontEpubActivity activity;
    
    
    public FrontSettingDrawerLayout(Context context) {
        super(context);
    }
    
    public FrontSettingDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public FrontSettingDrawerLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void init(FrontEpubActivity activity) {
        LayoutInflater mInflater = LayoutInflater.from(activity);
        // With a null parent, the root element's layout_* attributes are not applied when the view
        // is added.
        View v = mInflater.inflate(R.layout.front_epub_setting_drawer, null);
        this.addView(v);
        this.activity = activity;
        bindButtons(v);
    }

    /**
     * The buttons are looked up in the given inflated view, so they must exist in that layout or
     * the listener calls throw NullPointerException.
     */
    public final void bindButtons(View v) {
        fontMinusButton = (ImageButton) v.findViewById(R.id.epub_setting_font_minus);
        fontMinusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.decreaseFontSize();
            }
        });
        fontPlusButton = (ImageButton) v.findViewById(R.id.epub_setting_font_plus);
        fontPlusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.increaseFontSize();
            }
        });
    }

}
