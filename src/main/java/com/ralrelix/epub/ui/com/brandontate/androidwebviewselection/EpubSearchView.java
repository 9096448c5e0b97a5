/*
 * A LinearLayout that is empty until inflateView adds the epub_search_view layout; none of the
 * constructors call it, and repeated calls stack copies.
 */
package com.ralrelix.epub.ui.com.brandontate.androidwebviewselection;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ralrelix.assetreader.R;

public class EpubSearchView extends LinearLayout {
    public EpubSearchView(Context context) {
        super(context);
    }

    public void inflateView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // A null parent means the layout root's layout_ attributes are ignored, and addView falls
        // back to LinearLayout defaults.
        View v = inflater.inflate(R.layout.epub_search_view, null);
        addView(v);
    }

    public EpubSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpubSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
