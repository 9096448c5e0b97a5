package com.ralrelix.epub.flow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * view pager made with vertical orientation support
 */
public class VerticalViewPager extends ViewPager {

    public boolean swipeEnabled = false;

    public VerticalViewPager(Context context) {
        super(context);
    }

    public VerticalViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public void configureOrientation(boolean horizontal) {
        if(!horizontal) {
            this.setPageTransformer(true, new VerticalPageTransformer());
            this.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
        }
    }

    /**
     * Touch events only reach the ViewPager while swiping is enabled.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return (swipeEnabled && super.onInterceptTouchEvent(ev));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return (swipeEnabled && super.onTouchEvent(ev));
    }


    public class VerticalPageTransformer implements ViewPager.PageTransformer {

        public VerticalPageTransformer() {}

        @Override
        public void transformPage(View view, float position) {
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                view.setAlpha(1);

                // Counteract the default slide transition
                view.setTranslationX(view.getWidth() * -position);

                //set Y position to swipe in from top
                float yPosition = position * view.getHeight();
                view.setTranslationY(yPosition);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

}
