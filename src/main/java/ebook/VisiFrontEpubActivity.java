/*
 * Pages through an EPUB shown in a web view one spine item at a time, and scrolls within an item
 * by fractions of its length. onCreate takes the start item and offset from the intent extras and
 * installs a listener whose onPageFinished sets pageFinished; every turn and scroll method does
 * nothing until that flag is true. readingState and pageOffset hold the shared position: nextPage
 * and previousPage move readingState and reset pageOffset to 0, while scrollForward and
 * scrollBackward step pageOffset by getZoomLevel() within 0 to 1. flipToItem keeps readingState in
 * step when the page itself flips.
 */
package ebook;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralrelix.frontepub.FrontEpubActivity;
import com.ralrelix.frontepub.FrontWebViewListener;

import ebook.player.CReaderTtsPlayer;
import ebook.player.PlayerController;

import module.TTSCustomTouchView;

import tw.edu.galverex.viis.ntl_vilib.NtlApplication;
import tw.edu.galverex.viis.ntl_vilib.R;

public class VisiFrontEpubActivity extends FrontEpubActivity {
    public static final String TAG3 = "VisiFrontEpubActivity";

    public int layoutType;
    public TTSCustomTouchView ttsView;
    public PlayerController player;
    public RelativeLayout toolbarLayout;
    public RelativeLayout bottomBarZone;
    public View topBarZone;

    public boolean pageFinished ;
    public double pageOffset = 0.0d;
    // Spine index of the item on screen, as the page last reported it.
    public int readingState;

    @Override
    public void flipToItem(String data) {
        super.flipToItem(data);
        // The flip payload is JSON; its spine index becomes readingState, so later nextPage or
        // previousPage calls count from the item the page flipped to rather than from a stale
        // index.
        readingState = new com.google.gson.Gson().fromJson(data, com.ralrelix.frontepub.FlipItemDataObj.class).getSpineIndex();
    }

    public void addBookmark2() {
    }

    /**
     * The player is built around whatever ttsView holds at the time of the call, so the view must
     * be assigned before this runs.
     */
    public final void initPlayer() {
        player = new PlayerController();

        player.setPlayer(new CReaderTtsPlayer(this, ttsView));
    }

    public void nextPage() {
        // 到底停住
        int spineSize = asset.getOpf().getSpineItems().size() - 1;
        // spineSize is the last valid spine index, not the count: with 5 items, advancing stops at
        // index 4. Turning is ignored until onPageFinished has set pageFinished.
        if (pageFinished && readingState < spineSize) {
            // The pre-increment updates readingState before the turn, so the stored index and the
            // requested item always agree; offset 0 opens the new item at its top.
            turnToSpineWithOffset(++readingState, 0);
            pageOffset = 0d;

            // One second after the turn, the web view is sent a focused event so accessibility
            // services move to the newly loaded item.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    VisiFrontEpubActivity.this.webView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }, 1000);

        }
    }

    public void scrollForward() {
        // Example with zoom 0.3: from offset 0.4 the target is 0.7; from 0.8 only 0.2 remains,
        // which is less than 0.3, so the target is clamped to exactly 1; at offset 1 a short toast
        // is shown and nothing moves.
        double t = getZoomLevel() + pageOffset;
        if (pageOffset == 1) {
            Toast.makeText(this, "\u5df2\u5728\u672c\u7ae0\u7bc0\u6700\u5f8c", Toast.LENGTH_SHORT).show();
            return;
        } else if (1 - pageOffset < getZoomLevel()) {
            t = 1;
        }
        // The t <= 1 check keeps the offset inside the item; after clamping it always passes, so
        // only pageFinished can block the scroll.
        if (pageFinished && t <= 1) {
            pageOffset = t;
            turnToSpineWithOffset(readingState, t);
        }
    }

    public void openDrawer() {
        // The drawer is opened only when the layout exists and it is closed, so repeated calls do
        // not reopen it.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(settingDrawerLayout) == false) {
            drawerLayout.openDrawer(settingDrawerLayout);
        }
    }
    public void previousPage() {
        // 首頁停住
        if (pageFinished && readingState > 0) {
            turnToSpineWithOffset(--readingState, 0);
            pageOffset = 0d;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    VisiFrontEpubActivity.this.webView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }, 1000);
        }
    }

    public void scrollBackward() {
        // Example with zoom 0.3: from offset 0.5 the target is 0.2; from 0.2 the step would go
        // negative, so it is clamped to 0, and at 0 the same item is requested again at 0.
        double t = pageOffset - getZoomLevel();
        if (pageOffset < getZoomLevel()) {
            t = 0;
        }

        if (pageFinished && t >= 0) {
            pageOffset = t;
            turnToSpineWithOffset(readingState, t);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((NtlApplication) getApplication()).resetQueue("EPUB閱讀器");
        Bundle bundle = getIntent().getExtras();
        // The page opens at the item and offset chosen in the chapter list.
        readingState = bundle.getInt("startIndex");
        pageOffset = bundle.getDouble("rationOfNode");
        initLastReadingProgress(asset.getOpf().getSpineItems().get(readingState), pageOffset);
        SharedPreferences preferences = getSharedPreferences("status", MODE_PRIVATE);
        // readLayoutType defaults to 0 when never stored.
        layoutType = preferences.getInt("readLayoutType", 0);
        topBarZone = findViewById(R.id.epub_reader_top_bar_zone);

        // Until this listener fires, pageFinished stays false and every page turn or scroll
        // request is ignored.
        setWebViewListener(new FrontWebViewListener() {

            @Override
            public void onPageFinished() {
                pageFinished = true;
            }

        });

    }

    @Override
    public void onDestroy() {
        releaseResources2();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public final void releaseResources2() {
    }

    public void onClickBookmarkBtn(View view) {
        addBookmark2();
    }

    /**
     * Each bar is checked for null on its own, so the method works whether either bar was set up
     * or not.
     */
    public final void setControlsVisible(boolean visible) {
        if (visible) {
            if (toolbarLayout != null)
                toolbarLayout.setVisibility(View.VISIBLE);
            if (bottomBarZone != null)
                bottomBarZone.setVisibility(View.VISIBLE);
        } else {
            if (toolbarLayout != null)
                toolbarLayout.setVisibility(View.GONE);
            if (bottomBarZone != null)
                bottomBarZone.setVisibility(View.GONE);
        }

    }
}
