/*
 * Page-based reader on top of ReaderActivity that adds page turns by index, bookmarks and saving
 * the last position. getCurrentPageIndex turns the pager position into a page index and is shared
 * by nextPage, previousPage, addBookmark and saveReadingPosition. Only the big-button layout hides
 * the top bar, shows the touch view and creates the player. The back button and the back key both
 * go through exitReader, which saves the position before closing the reader and finishing.
 */
package ebook;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralrelix.assetreader.ReaderActivity;
import com.ralrelix.domain.CategoryNode;

import ebook.player.CReaderTtsPlayer;
import ebook.player.PlayerController;

import java.util.List;

import app.download.MediaItem;
import app.download.Session;

import module.TTSCustomTouchView;

import annotation.db.EbookLabelDao;

import org.apache.commons.codec.digest.DigestUtils;

import model.Bookmark;

import tw.edu.galverex.viis.ntl_vilib.NtlApplication;
import tw.edu.galverex.viis.ntl_vilib.R;

import app.library.LastPlaceDao;

import sync.SyncManager;

public class VisiReaderActivity extends ReaderActivity {
    public static final String TAG = "VisiReaderActivity";

    public int layoutType;
    public RelativeLayout readerTopBar;
    public TTSCustomTouchView ttsView;
    public PlayerController player;
    public List<CategoryNode> categoryNodes;
    public List<Integer> pageIndexes;

    public final void initPlayer() {
        player = new PlayerController();
        player.setPlayer(new CReaderTtsPlayer(this, ttsView));
    }

    public void nextPage() {
        goToPage(getCurrentPageIndex() + 1);
    }
    public void goPreviousItem() {
        goPrevious();
    }

    public void previousPage() {
        goToPage(getCurrentPageIndex() - 1);
    }

    public void goNextItem() {
        goNext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AccessibilityManager a11yManager = (AccessibilityManager)getSystemService(ACCESSIBILITY_SERVICE);
        boolean accessibilityEnabled = a11yManager.isEnabled();
        boolean touchExplorationEnabled = a11yManager.isTouchExplorationEnabled();

        ((NtlApplication) getApplication()).resetQueue("PDF閱讀器");

        SharedPreferences preferences = getSharedPreferences("status", MODE_PRIVATE);
        layoutType = preferences.getInt("readLayoutType", 0);
        // The player is created only in big-button mode; in every other layout it stays null.
        if (layoutType == getResources().getInteger(R.integer.item_big_button)) {
            readerTopBar = (RelativeLayout) findViewById(R.id.reader_top_bar);
            readerTopBar.setVisibility(View.INVISIBLE);
            ((RelativeLayout) findViewById(R.id.visiPlayLayout)).setVisibility(View.VISIBLE);
            ttsView = (TTSCustomTouchView) findViewById(R.id.ttsCustomView);
            ttsView.setFocusable(true);
            ttsView.requestFocus();
            ttsView.setFromBigButton(true);

            initPlayer();
        }

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClickBackBtn(View view) {
        exitReader();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // exitReader runs first, and the key event still reaches super.onKeyDown afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitReader();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void exitReader() {
        // The position is saved before closeReader, while the pager still reports the current
        // page.
        saveReadingPosition();

        closeReader();
        NtlApplication.speak("已離開");
        finish();
    }

    /**
     * 加入書籤
     */
    public void addBookmark() {
        int pageIndex = getCurrentPageIndex();

        Bookmark bookmark = new Bookmark();
        bookmark.bookSerialId = asset.getSerialId();
        // The bookmark stores only the page index; rationOfNode is set to 0 because a whole page
        // is marked, not a point inside it.
        bookmark.itemIndex = String.valueOf(pageIndex);
        bookmark.rationOfNode = 0.0;

        EbookLabelDao bookmarkDao = new EbookLabelDao();
        bookmark.userId = Session.getInstance().getUserId();
        bookmark.prepare();
        // A failed insert is taken to mean the label already exists, so it is updated instead.
        if (!bookmarkDao.insertLabel(bookmark)) {
            bookmarkDao.updateLabel(bookmark);
        }

        Toast.makeText(this, "新增標籤", Toast.LENGTH_LONG).show();
        SyncManager.getInstance().sync();
    }
    public void onClickBookmarkBtn(View view) {
        addBookmark();
    }

    public final int getCurrentPageIndex() {
        int pageIndex;
        // In dual-page mode the left page of the spread is used, falling back to the right page
        // when the left slot gives -1.
        if (isDualPageMode()) {
            pageIndex = getLeftSpreadIndex(pageView.getCurrentItem());
            if (pageIndex == -1)
                pageIndex = getRightSpreadIndex(pageView.getCurrentItem());
        } else {
            pageIndex = pageView.getCurrentItem();
            if (!isLeftPageDirection) {
                // For right-to-left books the pager order is reversed: with 10 guide items, pager
                // position 0 becomes index 9 and position 9 becomes 0.
                pageIndex = asset.getOpf().getGuideItems().size() - 1 - pageIndex;
            }
        }
        return pageIndex;
    }

    public final void saveReadingPosition() {
        boolean update = false;
        LastPlaceDao lastPlaceDao = new LastPlaceDao();
        // The lookup uses the plain user id, while the MediaItem carries the MD5 hex of that id.
        if (lastPlaceDao.findLatestActive(asset.getId(), "ebook", null, Session.getInstance().getUserId()) != null) {
            update = true;
        }
        int pageIndex = getCurrentPageIndex();

        String userId = DigestUtils.md5Hex(Session.getInstance().getUserId().getBytes());

        // Only the page index locates the spot; the offset 0.0 and sentence 0 are always stored.
        MediaItem latestPlace = new MediaItem(asset.getId(), pageIndex, null, "ebook", 0.0d, 0, userId);
        if (!update) {
            if (lastPlaceDao.insert(latestPlace))
                SyncManager.getInstance().sync();
        } else if (lastPlaceDao.update(latestPlace))
            SyncManager.getInstance().sync();
    }
}
