/*
 * Lets the reader pager swallow drag gestures unless text selection is enabled, and turns a tap
 * into a toolbar toggle on the activity. With selection disabled, every touch action except down
 * and up is intercepted, so page web views see only down and up while the pager handles drags.
 * With selection enabled, ViewPager's normal interception applies. onTouchEvent records the down
 * point and calls changeToolBar when up lands on exactly that point, so setActivity must be called
 * before the pager is touched.
 */
package com.ralrelix.newepub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

//Class to override touch event of ViewPager, to disable for text selection
public class NewEpubViewPager extends ViewPager {

	public NewEpubActivity activity;
	public boolean textSelectionEnabled;
	public float touchDownX, touchDownY;

	public NewEpubViewPager(Context context) {
		super(context);
	}
	
	public NewEpubViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if(this.textSelectionEnabled)
			return super.onInterceptTouchEvent(event);
		else if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
			return super.onInterceptTouchEvent(event);
		}
		// Returning true takes moves and other actions away from child views, so the pager swipes
		// instead of the web view selecting text.
		return true;
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        //show or hide the app bar and tab bar
    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
    		touchDownX = event.getX();
    		touchDownY = event.getY();
    	}
    	if (event.getAction()== MotionEvent.ACTION_UP) {
    		// The check uses exact float equality, so any movement between down and up, however
    		// small, counts as a drag and leaves the toolbar alone.
    		if (event.getX() == touchDownX &&  event.getY() == touchDownY) {
    			activity.changeToolBar();
    		}
        }
		return super.onTouchEvent(event);
    }

	public void setActivity(NewEpubActivity activity) {
		this.activity = activity;
	}

	public void setEnableTextSelection(boolean enableTextSelection) {
		this.textSelectionEnabled = enableTextSelection;
	}
}
