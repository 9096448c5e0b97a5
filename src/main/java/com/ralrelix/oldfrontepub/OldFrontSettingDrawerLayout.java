/*
 * Inflates a font-size settings drawer and forwards taps on its minus and plus buttons to the
 * OldFrontEpubActivity passed to attachDrawer, which changes the font size. attachDrawer must run
 * before the buttons exist or respond; bindButtons looks them up in the inflated view. The
 * activity is read when each tap happens, through a static accessor.
 */
package com.ralrelix.oldfrontepub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ralrelix.assetreader.R;

public class OldFrontSettingDrawerLayout extends LinearLayout {
    public OldFrontEpubActivity listener;
    public ImageButton minusButton,plusButton;

    public OldFrontSettingDrawerLayout(Context context) {
        super(context);
    }

    public OldFrontSettingDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OldFrontSettingDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void attachDrawer(OldFrontEpubActivity activity) {
        View v = LayoutInflater.from(activity).inflate(R.layout.front_epub_setting_drawer, null);
        addView(v);

        // Stored before the buttons are bound; the click handlers read this field only when
        // tapped.
        listener = activity;
        bindButtons(v);
    }

    /**
     * Looks the buttons up in the inflated drawer view rather than in this layout itself.
     */
    public final void bindButtons(View view) {
        minusButton = view.findViewById(R.id.epub_setting_font_minus);
        minusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                OldFrontSettingDrawerLayout.getListener(OldFrontSettingDrawerLayout.this).decreaseFontSize();
            }
        });
        plusButton = view.findViewById(R.id.epub_setting_font_plus);
        plusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                OldFrontSettingDrawerLayout.getListener(OldFrontSettingDrawerLayout.this).increaseFontSize();
            }
        });
    }

    /**
     * Static accessor used by the anonymous click handlers to reach the activity.
     */
    public static OldFrontEpubActivity getListener(OldFrontSettingDrawerLayout instance) {
        return instance.listener;
    }
}
