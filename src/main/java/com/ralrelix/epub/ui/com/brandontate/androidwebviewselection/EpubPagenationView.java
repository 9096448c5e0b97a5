/*
 * A LinearLayout that holds nothing until inflateView adds the epub_pagenation_view layout;
 * constructors never call it, and calling it twice adds a second copy.
 */
package com.ralrelix.epub.ui.com.brandontate.androidwebviewselection;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ralrelix.assetreader.R;

public class EpubPagenationView extends LinearLayout {
    public EpubPagenationView(Context context) {
        super(context);
    }

    public void inflateView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating without a parent drops the root's layout_ attributes, so addView applies
        // LinearLayout default params instead.
        View v = inflater.inflate(R.layout.epub_pagenation_view, null);
        addView(v);
    }

    public EpubPagenationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpubPagenationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
