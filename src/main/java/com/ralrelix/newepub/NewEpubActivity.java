/*
 * Opens an EPUB reader screen. It reads the book's package metadata, the DRM display tag and the
 * saved reader settings, then has a hidden pagination web view count the pages of each spine item.
 * Those counts fill a large sparse list of page slots that starts at a middle index, and a
 * ViewPager with its adapter reads that list. The fields frontCursor and endCursor mark the filled
 * part of the list. A change of screen shape or text size first saves the shown page as startIndex
 * plus rationOfNode, then clears the list, the pager and the counts, and lays the book out again.
 * The class also drives media overlay paging and highlighting, the progress seek bar and the
 * toolbar fades. On exit it saves settings and releases the DRM license.
 */
package com.ralrelix.newepub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import app.reader2.BookLoader;
import app.welderia.FileUtils;
import app.reader2.TocParser;
import com.ralrelix.assetreader.R;
import com.ralrelix.domain.AbstractDRMHelper;
import com.ralrelix.domain.AppStorage;
import com.ralrelix.domain.Asset;
import com.ralrelix.domain.CategoryNode;
import com.ralrelix.domain.OpfMetadata;
import com.ralrelix.epub.domain.EpubMedia;
import com.ralrelix.epub.flow.ReaderFlowActivity;
import com.jaltetix.drm.agent.domain.DRMActions;
import com.radaee.pdf.Global;
import app.reading.store.LastPositionStore;
import annotation.ReadingPosition;
import app.reader.popup.MusicPlayerBar;
import app.pagecache.PageCache;
import pagination.PagenationListener;
import drm.rights.ReaderInitializer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MediaOverlayCallback so the media player can page and highlight through it. Public
 * getters such as getPageList, getStartPosition and getFinalWebViewWidth give other classes the
 * layout state.
 */
public class NewEpubActivity extends Activity implements MediaOverlayCallback {
    protected Asset asset;
    private OpfMetadata assetOpf;
    private String bookRoot;
    protected AbstractDRMHelper drmHelper;
    protected Boolean isFreeReading = Boolean.FALSE;
    public boolean isEpub; //是否为文本电子书

    protected NewEpubViewPager pager;
    private EpubPagerAdapter adapter;
    private NewPagenationWebView pagenationView;
    private boolean isFixedLayout = false; //是否为整页固定电子书
    private boolean isRtoL = false; //RightToLeft
    private boolean isSpreadMode;   //是否双页模式
    private List<CategoryNode> ncxTree; //目录
    private boolean isVertical; //是否返还書寫模式
    private boolean enableTextSelection; //是否啟動文本選取功能
    /**
     * Fraction of the node's pages already passed, e.g. 0.25 for page 3 of 12. Together with
     * startIndex it carries the reading position through a re-layout, and moveToLastReadPage
     * resets it to 0 once it has been used.
     */
    private double rationOfNode = 0.0;  //返還閱讀畫面時，抓取在node當中執行到哪一頁的紀錄

    /**
     * Slot indices into pageList for the shown page or pages. In single-page mode both equal the
     * pager position; in spread mode the right one is the left one plus one.
     */
    protected int currentLeftPosition;
    protected int currentRightPosition;

    private ImageButton mediaBtn;
    private int mediaBtnBgId;
    private MusicPlayerBar epubMediaWindows;
    private EpubMedia topMedia;
    private Map<String, String> mediaOverlay;  //node跟media ID的對應表
    private String mediaOverlayActiveClass;    //MediaOverlay播放的時候要求的class

    protected DrawerLayout mDrawerLayout;
    private String opfRoot;
    private String device;
    private ReadingPosition lastPage;

    private RelativeLayout topBar;
    private RelativeLayout bottomBar;
    protected ImageButton backBtn;
    private LinearLayout seekTv;
    private TextView seekTitleTv;
    private TextView seekPageTv;
    private SeekBar progressSeekBar;
    private int textSize = 100;
    protected int startIndex = 0;
    protected NewSettingDrawerLayout settingDrawerView;
    private NewSettingDrawerLayout.ColorMode colorMode = NewSettingDrawerLayout.ColorMode.BROWN;  //選擇的顏色表

    private boolean hasCover = false;
    /**
     * Bounds of the filled part of pageList. Left to right, slots frontCursor up to endCursor - 1
     * hold pages. Right to left, slots endCursor + 1 up to frontCursor hold them, because pages
     * then grow toward lower indices.
     */
    private int frontCursor = 0;
    private int endCursor = 0;
    /**
     * pageList has MAX_COUNT slots and both cursors start at START_POSITION. This leaves about
     * 40000 slots on each side for pages before and after the opening node, and the pager also
     * opens at this index.
     */
    private final int MAX_COUNT = 80000;
    private final int START_POSITION = 39999;

    /**
     * Sparse page map. Each slot is null, a PagePosition made of a spine index and a page index,
     * or the (-1, -1) placeholder placed next to a cover.
     */
    protected List<PagePosition> pageList = new ArrayList<>();

    /**
     * Pixel size that each page is laid out at, computed by onConfigurationChanged(). densityDpi
     * holds DisplayMetrics.density, the scale factor used to convert dp sizes.
     */
    private int finalWebViewHeight;
    private int finalWebViewWidth;
    private float densityDpi;

    /**
     * Set only in trial reading, from the trial page count. It caps the total number of pages put
     * into pageList.
     */
    private int freePageNumber;    //試讀頁數
    private String coverPath;

    //<editor-fold desc="本體 onCreate">
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        AppStorage.init(this);
        Global.Init(this);
        ReaderInitializer.init(this);

// 1、接收傳入的參數
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry isTrialReading, bookRoot, asset and drmHelper, since
        // they are cast and used below without null checks.
        isFreeReading = (Boolean) bundle.get("isTrialReading"); //是否試讀
        bookRoot = (String) bundle.get("bookRoot"); //書的絕對路徑 = External Directory(檔案存取路徑)
        isEpub = bundle.getBoolean("isEpub");   //是否為文本電子書
        asset = (Asset) bundle.get("asset");
        drmHelper = (AbstractDRMHelper) getIntent().getExtras().get("drmHelper");
        enableTextSelection = bundle.getBoolean("enableTextSelection"); //是否啟動文字選取功能
        // startIndex and rationOfNode are optional. When given, they pick the spine node and the
        // fraction within it to open at: 4 and 0.5 open halfway through the fifth spine item.
        if (bundle.get("startIndex") != null) startIndex = (int) bundle.get("startIndex"); //閱讀到當前文本電子書的章節(book)數
        if (bundle.get("rationOfNode") != null)
            rationOfNode = (double) bundle.get("rationOfNode");

// 2、解析 OPF
        assetOpf = BookLoader.load(bookRoot); //將meta-inf xml 以 Object 格式儲存
        // When no package document is found, a toast with bookRoot is shown and onCreate returns
        // before setContentView, so the screen has no layout.
        if (assetOpf == null) {
            Toast.makeText(this, "\u627e\u4e0d\u5230\u66f8\u7c4d! " + bookRoot, Toast.LENGTH_LONG).show();
            return;
        }
        opfRoot = BookLoader.getOpfPath(bookRoot);
        // Keeps the folder part with its trailing slash, so "a/b/content.opf" gives "a/b/"; with
        // no slash the result is empty. This prefix is passed to the TOC parser, the pagination
        // view and the flow screen.
        opfRoot = opfRoot.substring(0, opfRoot.lastIndexOf("/") + 1); //OPF所在的資料夾路徑
// 3、將 Meta-INF + Spine + Manifest 存成 Asset
        asset.setOpf(assetOpf); //包含標題、封面路徑等資料

// 4、試讀頁數限制
        if (isFreeReading)
            freePageNumber = Integer.valueOf(asset.getTrial().getPageCount());

// 5、取得 DRM 顯示用的快取標記
        String bookType = Asset.getBookType(asset);
        // An unknown book type also ends setup here, before setContentView.
        if (bookType == null) return;
        String cacheTag = null;
        try {
            // A failed fetch leaves the tag null, and PageCache.tag is set either way. release()
            // later clears the license under this same tag.
            cacheTag = drmHelper.fetchContent(bookRoot, DRMActions.DISPLAY.getValue(), bookType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PageCache.tag = cacheTag;

// 6、抓取 assetOpf 的 Media Overlay
        mediaOverlay = assetOpf.getMetaProperties();
        // hasCover turns on whenever getModifiedDate() returns non-null. refreshPageStructure uses
        // it to align spine node 0 in spread mode.
        coverPath = asset.getOpf().getModifiedDate();
        if (coverPath != null) hasCover = true;

// 7、抓取 assetOpf 的 Layout
        /** epub格式排成整頁電子書
         *  <meta property="rendition:layout">pre-paginated</meta>
         */
        String layout = assetOpf.getRenditionProperties().get("rendition:layout");
        // Any value other than pre-paginated keeps the reflowable layout, which uses the saved
        // text size and color and the padded page sizes.
        if (layout != null && layout.equals("pre-paginated")) {
            isFixedLayout = true;
        }
        /** 閱讀方向為由右至左: EPUB 3+
         * <spine page-progression-direction="rtl">
         *     <itemref ... />
         * </spine>
         */
        String direction = assetOpf.getRenditionProperties().get("page-progression-direction");
        // rtl makes refreshPageStructure fill pageList toward lower indices, and it flips the
        // cursor ranges used by onPageSelected and turnPage.
        if (direction != null && direction.equals("rtl")) {
            isRtoL = true;
        }
        // Has to be known before onConfigurationChanged() below, which halves the page width in
        // spread mode.
        isSpreadMode = checkSpreadMode(); //判斷單雙頁
        /** media:active-class: MediaOverlay 播放時套用在正在播放元素上的 class */
        mediaOverlayActiveClass = assetOpf.getRenditionProperties().get("media:active-class");
        String spread = assetOpf.getSpread().toString();

        /** 旋轉方向設定 */
        String orientation = assetOpf.getRenditionProperties().get("rendition:orientation");
        if (orientation != null) {
            //rendition:orientation landscape
            if (orientation.equals("landscape")) {
                // An orientation is requested only when it differs from the current request.
                // Values other than landscape and portrait leave orientation free.
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            //rendition:orientation portrait
            if (orientation.equals("portrait")) {
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // 非固定排版的閱讀軟體尺寸、顏色設定
        if (!isFixedLayout) {
            // Fixed-layout books skip the saved settings and keep text size 100 and the brown
            // color mode. release() writes these keys back.
            SharedPreferences sharedPreferences = getSharedPreferences("EPUB_SETTING", Context.MODE_PRIVATE);
            textSize = sharedPreferences.getInt("textSize", 100);
            String colorString = sharedPreferences.getString("colorMode", "brown");
            // Any stored name other than white or night falls back to brown.
            if ("white".equals(colorString)) {
                colorMode = NewSettingDrawerLayout.ColorMode.WHITE;
            } else if ("night".equals(colorString)) {
                colorMode = NewSettingDrawerLayout.ColorMode.NIGHT;
            }
        }

        setContentView(R.layout.new_epub_layout);
        // Runs while pager is still null. It only builds the empty pageList, resets the cursors
        // and computes the page sizes that initPagenationView needs.
        onConfigurationChanged();

// 8、解析 TOC
        TocParser tocParser = new TocParser();
        tocParser.parseToc(drmHelper, opfRoot, asset.getOpf().getNavPath());
        // ncxTree feeds getTitle, which labels the seek bar while it is dragged.
        ncxTree = tocParser.getEntries();

// 9、設定目錄選單的介面控制
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        settingDrawerView = (NewSettingDrawerLayout) findViewById(R.id.settingDrawerView);
        settingDrawerView.init(NewEpubActivity.this, textSize);
        // Locked closed so a swipe cannot open it; onClickControlBtn opens it directly.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, settingDrawerView);

// 10、設定返回按鈕、媒體按鈕的監聽器
        topBar = (RelativeLayout) findViewById(R.id.topBar);
        mediaBtn = (ImageButton) findViewById(R.id.mediaBtn);

        bottomBar = (RelativeLayout) findViewById(R.id.bottomBar);

        backBtn = (ImageButton) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickBackBtn();
            }
        });

        // Has to run before any onConfigurationChanged(Configuration) or setTextSize call, because
        // both touch progressSeekBar.
        initialSeekBar();
// 11、分配PagenationView、ViewPager，並且PagenationView會主動排列
        pagenationView = (NewPagenationWebView) findViewById(R.id.epub_reader_pagenation_view);
        pagenationView.initialize(this, asset, opfRoot, drmHelper);
        // The order matters. initialize gives the view the book and the DRM helper,
        // initPagenationView sizes it and lays out any stored counts, and initPager then creates
        // the pager at START_POSITION and hides the pagination view.
        initPagenationView();
        initPager();
        pagenationView.setOnPagenationListener(new PagenationListener() {
            //onNodePaginated: 更新頁面結構，並且refresh整個畫面
            @Override
            public void onNodePaginated(int finishedSpineNum, int pageNum) {
                // Called once for each finished spine node. The page map is updated on the calling
                // thread inside the synchronized refreshPageStructure, and only the view work is
                // posted to the UI thread.
                refreshPageStructure(finishedSpineNum, pageNum, false);

                // 執行緒 runOnUiThread(): 更新畫面上的UI元件
                NewEpubActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshPager();
                        // Retried after every node, since the saved page can be reached only once
                        // its node is in pageList. It clears the ratio after one jump.
                        moveToLastReadPage();
                    }
                });
            }

            //onPagenationFinished: 更新進度條、回復上次操作頁數
            @Override
            public void onPagenationFinished() {
                // 執行緒 runOnUiThread(): 更新畫面上的UI元件
                NewEpubActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshPager();
                        // Only the finished callback refreshes the toolbar, because page numbers
                        // and the seek bar need counts for every spine item.
                        refreshUI();
                        moveToLastReadPage();
                    }
                });
            }
        });

// 12、開啟PagenationView預排列Node與頁數: 先從startIndex開始排
        pagenationView.delayedPaginate(startIndex);

        //初始化之前已經儲存顏色表，主動更換顏色表
        final Handler handler = new Handler();
        // Applies the saved color mode one second later, to the NewEpubView children that exist at
        // that moment.
        handler.postDelayed(new Runnable() {
            public void run() {
                setColorMode(colorMode);
            }
        }, 1000);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Has to run before the pagination result is cleared, because it uses those counts to turn
        // the shown page into startIndex plus a fraction.
        computeRationOfNode();
        if (null != pagenationView) {
            pagenationView.stopPagination();
            pagenationView.clearPaginationResult();
        }
        // Stays hidden until refreshUI sees every spine item paginated again.
        progressSeekBar.setVisibility(View.INVISIBLE);
        super.onConfigurationChanged(newConfig);
        // Spread mode is recomputed for the new screen shape before the page sizes are derived.
        // The remaining steps repeat the layout setup from onCreate.
        isSpreadMode = checkSpreadMode();
        onConfigurationChanged();
        initPagenationView();
        initPager();
        pagenationView.delayedPaginate(startIndex);
    }

    //=== MEDIA OVERLAY ===//
    // Media Overlay: Synchronized Audiobook
    // 目前有支援Fixed Layout與Reflowable兩種格式
    @Override
    public void turnToNextPage() {
        // currentRightPosition + 1 is the slot after the last shown page, which in spread mode is
        // the first slot of the next spread. A null slot means no page is there yet, and nothing
        // happens.
        PagePosition nextPos = pageList.get(currentRightPosition + 1);
        if (nextPos != null) {
            turnPage(nextPos.getSpineIndex(), nextPos.getPageIndex(), true);
        }
    }

    @Override
    public void cancelMediaOverlay() {
        // Stops highlighting in the view of each visible slot. The right view counts only in
        // spread mode, because otherwise both indices point to the same slot.
        PagePosition pos = pageList.get(currentLeftPosition);
        PagePosition anotherPos = pageList.get(currentRightPosition);
        NewEpubView epubView = getEpubViewByPageObject(pos);
        if (epubView != null) epubView.stopMediaOverlay();
        if (isSpreadMode) {
            NewEpubView anotherView = getEpubViewByPageObject(anotherPos);
            if (anotherView != null) anotherView.stopMediaOverlay();
        }
    }

    @Override
    public void updateMediaBtn() {
        // The button image is swapped only when the wanted drawable changes, which mediaBtnBgId
        // tracks.
        int drawableId = R.drawable.reader_epub_mediaoverlay;
        if (epubMediaWindows != null && epubMediaWindows.isPlaying()) {
            drawableId = R.drawable.reader_epub_mediaoverlay_on;
        }
        if (mediaBtnBgId != drawableId) {
            mediaBtnBgId = drawableId;
            mediaBtn.setImageResource(drawableId);
        }
    }

    @Override
    public void showMediaOverlay(String playingId) {
        PagePosition pos = pageList.get(currentLeftPosition);
        PagePosition anotherPos = pageList.get(currentRightPosition);
        NewEpubView epubView = getEpubViewByPageObject(pos);
        //確保螢幕上都有ResourceView
        if (epubView != null) epubView.applyStyle(playingId);
        if (isSpreadMode) {
            NewEpubView anotherView = getEpubViewByPageObject(anotherPos);
            if (anotherView != null) anotherView.applyStyle(playingId);
            //雙頁模式
            boolean onPage = epubView != null && epubView.isMediaOnCurrentPage(playingId);
            boolean onAnotherPage = anotherView != null && anotherView.isMediaOnCurrentPage(playingId);

            if (onPage || onAnotherPage)
                return;
            else {
                turnToNextPage();
            }
        } else {
            //單頁模式
            try {
                // Single page: finds the playing element by id and works out which page of the
                // node holds it from its paint rectangle. A minimum left of 2200 with a web view
                // width of 1000 gives page 2. A later page advances one step; an earlier page is
                // jumped to directly.
                for (EpubMedia mData : epubView.getMediaDataList()) {
                    if (mData.getId().equals(playingId) && mData.getPaintRect() != null
                            && mData.getPaintRect().get(0) != null) {
                        int playingPageIndex = 0;
                        if (isVertical) {
                            playingPageIndex = epubView.minTop(mData.getPaintRect()) / epubView.getWebViewHeight();
                        } else {
                            playingPageIndex = epubView.minLeft(mData.getPaintRect()) / epubView.getWebViewWidth();
                        }
                        int currentIndex = epubView.getPageObject().getPageIndex();
                        if (playingPageIndex != currentIndex) {
                            //換下一頁 || 換上一頁
                            if (playingPageIndex > currentIndex) {
                                turnToNextPage();
                            } else if (playingPageIndex < currentIndex) {
                                turnPage(epubView.getPageObject().getSpineIndex(), playingPageIndex, true);
                            }
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // Exceptions from the lookup, such as when no view exists for the slot, are
                // printed, and playback goes on without paging.
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean canPlaySpreadAnotherPage(int spineIndex) {
        PagePosition pos = pageList.get(currentLeftPosition);
        PagePosition anotherPos = pageList.get(currentRightPosition);
        if (isSpreadMode && ((pos != null && pos.getSpineIndex() == spineIndex + 1) || (anotherPos != null && anotherPos.getSpineIndex() == spineIndex + 1))) {
            return true;
        }
        return false;
    }
    //=== MEDIA OVERLAY END ===//
    //</editor-fold>========================================================================================

    private void refreshPager() {

        // Visits the pager children. Each visible NewEpubView without a page gets the PagePosition
        // at its structure index, which may still be null, while views that already have a page
        // only refresh their page number.
        for (int i = 0; i < pager.getChildCount(); i++) {
            RelativeLayout layout = (RelativeLayout) pager.getChildAt(i);
            for (int j = 0; j < layout.getChildCount(); j++) {
                View child = layout.getChildAt(j);
                if (child instanceof NewEpubView) {
                    if (child.getVisibility() != View.VISIBLE) continue;
                    NewEpubView epubView = (NewEpubView) child;
                    if (epubView.getPageObject() == null) {
                        PagePosition pos = getPageList().get(epubView.getPositionInStructure());
                        if (pos != null) {
                            epubView.updatePageObject(pos);
                        }
                    } else {
                        epubView.updatePageNo();
                    }
                }
            }
        }
    }

    public void setReturnWritingMode(boolean isV) {
        // Vertical mode is sticky: once it is true, no later call resets it.
        if (isVertical) return;
        else {
            isVertical = isV;
        }
    }

    //<editor-fold desc="內部RefreshPageList">
    private synchronized void refreshPageStructure(int n, int pageCount, boolean forceRefresh) {
        // Trial cap example: with freePageNumber 10 and 8 pages already placed, a node of 5 pages
        // is cut to 2. The absolute value counts the placed pages in either direction.
        if (isFreeReading) { //試讀須限制頁次總數
            if (Math.abs(frontCursor - endCursor) + pageCount > freePageNumber) {
                pageCount = freePageNumber - Math.abs(frontCursor - endCursor);
            }
        }
        // No single spine node contributes more than 200 pages.
        if (pageCount >= 200)
            pageCount = 200;  //限制單Node頁次總數
        int posNum = 1;
        if (isRtoL) {
            posNum = -1;
        }
        // Nodes at or after startIndex extend the filled range at endCursor, and earlier nodes
        // extend it at frontCursor, so nodes have to be added nearest-first in each direction.
        // Example, left to right from 39999 with 3 pages: slots 39999 to 40001 are set and
        // endCursor becomes 40002.
        if (n >= startIndex) {
            //偏向後面節點: 增加接下來的PageCache
            for (int i = 0; i < pageCount; i++) {
                pageList.set(i * posNum + endCursor, new PagePosition(n, i));
            }
            endCursor = pageCount * posNum + endCursor;
        } else if (n < startIndex) {
            //偏向前面節點: 添加前面的PageCache
            frontCursor = frontCursor - pageCount * posNum;
            for (int i = 0; i < pageCount; i++) {
                pageList.set(i * posNum + frontCursor, new PagePosition(n, i));
            }
        }
        //是否有封面頁: 修正左右兩個ViewPager之間的關係
        if (n == 0 && hasCover && isSpreadMode) {
            if (isRtoL == true && frontCursor % 2 == 0 || isRtoL == false && frontCursor % 2 == 1) {
                if (forceRefresh == false) {
                    // Normal path: the slot holding page 0 becomes a (-1, -1) placeholder and page
                    // 0 moves one slot further out. Left to right from 39999, this puts page 0 at
                    // 39998 and the placeholder at 39999.
                    pageList.set(frontCursor, new PagePosition(-1, -1));
                    frontCursor = frontCursor - 1 * posNum;
                    pageList.set(frontCursor, new PagePosition(n, 0));
                } else {
                    // Forced path, used when stored counts are laid out. Every filled slot moves
                    // one slot toward endCursor's side, copying from the far end first so that no
                    // entry is overwritten before it is copied. The vacated front slot becomes
                    // null and both cursors shift by one.
                    if (isRtoL == true) {
                        for (int i = endCursor + 1; i <= frontCursor; i++) {
                            pageList.set(i - 1, pageList.get(i));
                        }
                    } else {
                        for (int i = endCursor - 1; i >= frontCursor; i--) {
                            pageList.set(i + 1, pageList.get(i));
                        }
                    }
                    pageList.set(frontCursor, null);
                    endCursor = endCursor + 1 * posNum;
                    frontCursor = frontCursor + 1 * posNum;
                }
            }
        }
    }
    //</editor-fold>=======================================================================================

    public int getMaxCount() {
        return MAX_COUNT;
    }
    public int getStartPosition() {
        return START_POSITION;
    }
    public List<PagePosition> getPageList() {
        return pageList;
    }

    //<editor-fold desc="ViewPager相關方法">
    //單雙頁判斷
    public boolean checkSpreadMode() {
        // On a landscape screen (width greater than height), spreads are allowed for AUTO, BOTH
        // and LANDSCAPE. On a portrait or square screen they are allowed only for BOTH and
        // PORTRAIT.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.widthPixels > metrics.heightPixels) {
            //横向行动设备
            if (this.asset.getOpf().getSpread() == OpfMetadata.Spread.AUTO
                    || this.asset.getOpf().getSpread() == OpfMetadata.Spread.BOTH
                    || this.asset.getOpf().getSpread() == OpfMetadata.Spread.LANDSCAPE) {
                return true;
            }
        } else {
            // 縱向行动设备
            if (this.asset.getOpf().getSpread() == OpfMetadata.Spread.BOTH
                    || this.asset.getOpf().getSpread() == OpfMetadata.Spread.PORTRAIT) {
                return true;
            }
        }
        return false;
    }

    //依照已完成的排版結果，從startIndex開始前後交替建立頁面結構
    private void initPagenationView() {
        // Pushes the text zoom and page size to the pagination view before starting it, then lays
        // out whatever counts its result already holds.
        pagenationView.getSettings().setTextZoom(textSize);
        pagenationView.setScreenMetrics(finalWebViewHeight, finalWebViewWidth, densityDpi);
        pagenationView.clearPaginationResult();
        pagenationView.startPagination();
        Map<String, Integer> pagenationResult = pagenationView.getPagenationResult();
        if (!pagenationResult.isEmpty()) {
            // Nodes are visited around startIndex in the order 0, +1, −1, +2, −2: offset goes 0 →
            // 1 → −1 → 2 → −2, so each node lands next to the ones already placed. Indices outside
            // the spine are skipped. The walk stops at the first in-range node without a count, or
            // after adding as many nodes as there are results.
            int spineIndex = startIndex;
            int addedCount = 0;
            int offset = 0;
            while (true) {
                if (spineIndex >= 0 && spineIndex < asset.getOpf().getSpineItems().size()) {
                    Integer pageCount = pagenationResult.get(asset.getOpf().getSpineItems().get(spineIndex));
                    if (pageCount == null) {
                        return;
                    }
                    addedCount++;
                    refreshPageStructure(spineIndex, pageCount, true);
                    if (addedCount == pagenationResult.size()) {
                        return;
                    }
                }
                // 偏移順序: 0, +1, -1, +2, -2 ...
                offset *= -1;
                if (offset >= 0) {
                    offset++;
                }
                spineIndex = startIndex + offset;
            }
        }
    }

    //ViewPager監聽翻頁，進行View綁定
    private void initPager() {
        // The pagination view only computes the layout and stays hidden. The pager is created once
        // per layout cycle, since onConfigurationChanged() sets it back to null.
        pagenationView.setVisibility(View.GONE);
        if (pager == null) {
            pager = (NewEpubViewPager) findViewById(R.id.epub_reader_pager); //抓取layout中的ViewPager Component
            pager.setActivity(this);
            // Keeps one page alive on each side of the current one.
            pager.setOffscreenPageLimit(1);
            pager.setEnableTextSelection(enableTextSelection);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    int frontCursor = NewEpubActivity.this.frontCursor;
                    int endCursor = NewEpubActivity.this.endCursor;
                    currentLeftPosition = position;
                    currentRightPosition = position;
                    if (isSpreadMode) {
                        // Spread example: position 39999 shows slots 39999 and 40000, and position
                        // 40000 shows 40001 and 40002.
                        currentLeftPosition = position - START_POSITION + position;
                        currentRightPosition = currentLeftPosition + 1;
                    }
                    // Until pagination has produced counts, nothing is filled, so there is nothing
                    // to clamp or show.
                    if (NewEpubActivity.this.pagenationView.getPagenationResult().size() == 0) {
                        return;
                    }
                    // Scrolling past the filled range is undone by one step back toward it; left
                    // to right, going past the last page snaps to position - 1. The position where
                    // the pager opens is exempt.
                    if (position != START_POSITION) {
                        int firstFilled = frontCursor;
                        int lastFilled = endCursor - 1;
                        if (isRtoL) {
                            firstFilled = endCursor + 1;
                            lastFilled = frontCursor;
                        }
                        if (currentRightPosition < firstFilled) {
                            pager.setCurrentItem(position + 1, true);
                        } else if (currentLeftPosition > lastFilled) {
                            pager.setCurrentItem(position - 1, true);
                        }
                    }
                    refreshUI();
                }
            });

            adapter = new EpubPagerAdapter(this, asset, mediaOverlayActiveClass, drmHelper); //綁定ViewPager與Adapter(view)
            pager.setAdapter(adapter);
            // Opens in the middle of the index range so pages can be added on both sides.
            pager.setCurrentItem(START_POSITION, false);
        }
    }

    public void onConfigurationChanged() {
        // Tears down the old pager and adapter; initPager() then builds new ones.
        if (pager != null) {
            pager.clearOnPageChangeListeners();
            pager.setAdapter(null);
            pager.removeAllViews();
            pager.clearDisappearingChildren();
            pager = null;
            adapter.clearRecycledViews();
            adapter = null;
        }
        if (pageList != null) {
            pageList.clear();
        }
        // Fills MAX_COUNT null slots so that set() works at any index, and both cursors go back to
        // START_POSITION.
        pageList = new ArrayList<>();
        for (int i = 0; i < MAX_COUNT; i++) {
            pageList.add(null);
        }
        frontCursor = START_POSITION;
        endCursor = START_POSITION;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Example for a 2000 × 1200 screen in spread mode: width becomes 1000 per page, minus
        // twice the left padding for reflowable books. Height is the full height minus the top
        // padding and the text height. Fixed layout uses the raw sizes.
        densityDpi = metrics.density;
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        if (isSpreadMode()) {
            widthPixels = widthPixels / 2;
        }
        int paddingTop = getResources().getDimensionPixelSize(R.dimen.epub_reader_epub_view_padding_top);
        int textHeight = getResources().getDimensionPixelSize(R.dimen.epub_reader_epub_view_text_height);
        int paddingLeft = getResources().getDimensionPixelSize(R.dimen.epub_reader_epub_view_padding_left);
        finalWebViewHeight = heightPixels; //計算PageCache的頁次排版高度 = 整個手機螢幕高度 - Top - Bottom(NavigationBar)
        if (!isFixedLayout()) {
            finalWebViewHeight = finalWebViewHeight - paddingTop - textHeight;
        }
        finalWebViewWidth = widthPixels; //計算PageCache的頁次排版寬度 = 手機螢幕寬度 / 2(雙頁) - Left - Right
        if (!isFixedLayout()) {
            finalWebViewWidth = finalWebViewWidth - paddingLeft * 2;
        }
    }
    //</editor-fold>=======================================================================================

    //<editor-fold desc=">> 滑動頁數 progressSeekBar">
    public String getPageNo(int startNode, int pageNo) {
        // Returns null until every spine item has a count. Otherwise the 1-based book page is the
        // sum of the earlier spine items' counts plus pageNo + 1: counts 5, 8, 3 with node 2 and
        // page 0 give "14 / 16". refreshUI parses this "a / b" format back into numbers.
        List<String> spineItems = assetOpf.getSpineItems();
        if (pagenationView.getPagenationResult().size() != spineItems.size()) {
            return null;
        }
        int totalNo = getTotalPage();
        int currentNo = 0;
        for (int i = 0; i < pagenationView.getPagenationResult().size(); i++) {
            if (i < startNode) {
                if (pagenationView.getPagenationResult().get(spineItems.get(i)) != null) {
                    currentNo = currentNo + pagenationView.getPagenationResult().get(spineItems.get(i));
                } else {
                    currentNo = 0;
                    break;
                }
            } else {
                currentNo = currentNo + pageNo + 1;
                break;
            }
        }
        return String.valueOf(currentNo) + " / " + String.valueOf(totalNo);
    }
    //</editor-fold>

    //<editor-fold desc="!!!!!!工具區!!!!!!">
    public boolean isFixedLayout() {
        return isFixedLayout;
    }
    public String getOpfRoot() {
        return opfRoot;
    }
    public Asset getAsset() {
        return asset;
    }
    public boolean isSpreadMode() {
        return isSpreadMode;
    }
    public int getFinalWebViewHeight() {
        return finalWebViewHeight;
    }
    public int getFinalWebViewWidth() {
        return finalWebViewWidth;
    }
    public float getDensityDpi() {
        return densityDpi;
    }
    public int getTextSize() {
        return textSize;
    }
    public Map<String, String> getMediaOverlay() {
        return mediaOverlay;
    }
    /**
     * Saves the settings and releases resources before closing.
     */
    public void onClickBackBtn() {
        release();
        finish();
    }
    public Map<String, Integer> getPagenationResult() {
        return pagenationView.getPagenationResult();
    }
    /**
     * Matches only visible NewEpubView children of the pager, by equal spine index and page index.
     * A null input or no match gives null.
     */
    public NewEpubView getEpubViewByPageObject(PagePosition pos) {
        if (null != pos) {
            for (int i = 0; i < pager.getChildCount(); i++) {
                RelativeLayout layout = (RelativeLayout) pager.getChildAt(i);
                for (int j = 0; j < layout.getChildCount(); j++) {
                    View child = layout.getChildAt(j);
                    if (child instanceof NewEpubView) {
                        if (child.getVisibility() != View.VISIBLE) continue;
                        NewEpubView epubView = (NewEpubView) child;
                        if (epubView.getPageObject() != null) {
                            if (epubView.getPageObject().getSpineIndex() == pos.getSpineIndex()
                                    && epubView.getPageObject().getPageIndex() == pos.getPageIndex()) {
                                return epubView;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public int getTotalPage() {
        // Sums the counts of the first N spine items, where N is the result size. getPageNo calls
        // it only after checking that every spine item has a count.
        List<String> spineItems = assetOpf.getSpineItems();
        int totalNo = 0;
        for (int i = 0; i < pagenationView.getPagenationResult().size(); i++) {
            totalNo = totalNo + pagenationView.getPagenationResult().get(spineItems.get(i));
        }
        return totalNo;
    }
    public String getTitle(int currentPage) {
        // Returns getUrl() of the last ncxTree entry whose getLevel() is below currentPage, or of
        // entry 0 when there is none. Levels 1, 10, 25 with page 12 pick entry 1. A null or empty
        // tree gives null.
        String title = null;
        if (ncxTree == null || ncxTree.size() == 0) {
            return title;
        }
        int arrayIndex = 0;
        while (arrayIndex < ncxTree.size() && ncxTree.get(arrayIndex).getLevel() < currentPage) {
            arrayIndex++;
        }
        if (arrayIndex != 0) {
            arrayIndex--;
        }
        title = ncxTree.get(arrayIndex).getUrl();
        return title;
    }
    public boolean isAtFreeLimit() {
        // True when exactly freePageNumber pages have been placed, a total that
        // refreshPageStructure never goes beyond.
        if (isFreeReading) {
            return (Math.abs(endCursor - frontCursor) == freePageNumber);
        } else {
            return false;
        }
    }
    //</editor-fold>==========================================================================

    //<editor-fold desc="Overload: drawer, 所有設定由此處進行">
    public NewSettingDrawerLayout.ColorMode getColorMode() {
        return colorMode;
    }
    public void setTextSize(int textSize) {
        // Same rebuild as a configuration change. The shown page is saved as a node and a
        // fraction, pagination is stopped and cleared, and layout restarts from that node with the
        // new zoom.
        this.textSize = textSize;
        mDrawerLayout.closeDrawer(settingDrawerView);
        computeRationOfNode();
        if (null != pagenationView) {
            pagenationView.stopPagination();
            pagenationView.clearPaginationResult();
        }
        progressSeekBar.setVisibility(View.INVISIBLE);
        isSpreadMode = checkSpreadMode();
        NewEpubActivity.this.onConfigurationChanged();
        initPagenationView();
        initPager();
        pagenationView.delayedPaginate(startIndex);
    }
    public void setColorMode(NewSettingDrawerLayout.ColorMode colorMode) {
        this.colorMode = colorMode;
        mDrawerLayout.closeDrawer(settingDrawerView);
        // Unlike refreshPager, this also updates hidden views, so every NewEpubView child gets the
        // new mode.
        for (int i = 0; i < pager.getChildCount(); i++) {
            RelativeLayout layout = (RelativeLayout) pager.getChildAt(i);
            for (int j = 0; j < layout.getChildCount(); j++) {
                View child = layout.getChildAt(j);
                if (child instanceof NewEpubView) {
                    ((NewEpubView) child).applyColorMode();
                }
            }
        }
    }

    //==== 以上為自設定 => #1 textSize、#2 colorMode ====//
    //</editor-fold>

    //<editor-fold desc="EpubReaderActivity, 上面的toolBar">
    public void changeToolBar() {
        // Closes the media popup, then fades both bars with one shared 500 ms animation.
        // Visibility flips only when the fade ends.
        closeWindow();
        if (topBar != null && bottomBar != null) {
            Animation animation;
            if (topBar.getVisibility() == View.VISIBLE) {
                // 淡出後隱藏工具列
                animation = new AlphaAnimation(1.0F, 0.0F);
                animation.setDuration(500L);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        topBar.setVisibility(View.INVISIBLE);
                        bottomBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
            } else {
                // 淡入後顯示工具列
                animation = new AlphaAnimation(0.0F, 1.0F);
                animation.setDuration(500L);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        topBar.setVisibility(View.VISIBLE);
                        bottomBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
            }
            topBar.startAnimation(animation);
            bottomBar.startAnimation(animation);
        }
    }

    public void onClickControlBtn(View v) {
        // Brought to the front before opening so it draws above the pager.
        settingDrawerView.bringToFront();
        mDrawerLayout.openDrawer(settingDrawerView);
    }

    public void onClickBookmarkBtn(View v) {
    }

    public void onClickFlowBtn(View v) {
        Intent intent = new Intent();
        intent.setClass(NewEpubActivity.this, ReaderFlowActivity.class);
        intent.putExtra("bookRoot", bookRoot);
        intent.putExtra("asset", asset);
        intent.putExtra("opfRoot", opfRoot);
        intent.putExtra("isVertical", isVertical);
        // 將現在的第一頁, 當作Spine的第幾頁
        int currentNode = 0;
        if (getPageList().get(currentLeftPosition) != null && getPageList().get(currentLeftPosition).getSpineIndex() >= 0) {
            currentNode = getPageList().get(currentLeftPosition).getSpineIndex();
        } else {
            currentNode = getPageList().get(currentRightPosition).getSpineIndex();
        }
        intent.putExtra("currentNode", currentNode);
        intent.putExtra("drmHelper", drmHelper);
        startActivity(intent);
    }

    public void onClickMediaBtn(View v) {
        closeWindow();
        // The popup is created once and then reused. Its size is 230 × 50 dp, converted to pixels
        // with the density.
        if (null == epubMediaWindows) {
            epubMediaWindows = new MusicPlayerBar(this, asset, mediaOverlay, opfRoot, NewEpubActivity.this);
            epubMediaWindows.setFocusable(true);
            epubMediaWindows.setWindowLayoutMode(0, 0);
            epubMediaWindows.setWidth((int) (230 * densityDpi));
            epubMediaWindows.setHeight((int) (50 * densityDpi));
            epubMediaWindows.setOutsideTouchable(true);
            epubMediaWindows.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                }
            });
        }
        // Starts from the topmost media that refreshUI found, unless audio is already playing.
        if (!epubMediaWindows.isPlaying()) {
            epubMediaWindows.selectMedia(topMedia);
        }
        epubMediaWindows.showAsDropDown(v);
    }

    private void closeWindow() {
        if (epubMediaWindows != null) {
            epubMediaWindows.dismiss();
        }
    }
    //</editor-fold>======================================================================

    //<editor-fold desc="ToolBar, 包含返回鍵的 Toolbar">
    private void initialSeekBar() {
        seekTv = (LinearLayout) findViewById(R.id.seekTv);
        seekTitleTv = (TextView) findViewById(R.id.seekTitleTv);
        seekPageTv = (TextView) findViewById(R.id.seekPageTv);
        progressSeekBar = (SeekBar) findViewById(R.id.progressSeekBar);
        progressSeekBar.setVisibility(View.INVISIBLE);
        // Progress is a 1-based book page set by refreshUI. Dragging shows the chapter title and
        // "page / max", and letting go jumps to that page.
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTv.setVisibility(View.GONE);
                turnPageByPageNumOfBook(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (fromUser) {
                    String title = getTitle(progress);
                    seekTv.setVisibility(View.VISIBLE);
                    seekTitleTv.setText(title);
                    seekPageTv.setText(String.valueOf(progress) + " / " + String.valueOf(seekBar.getMax()));
                }
            }
        });
    }

    /**
     * Restores the saved position for this book and device model. A string with a dot is split
     * into node and fraction, so "3.25" gives startIndex 3 and rationOfNode 0.25, and infinity
     * resets to 0. Without a saved entry a new one is created and nothing changes.
     */
    private void loadHistory() {
        LastPositionStore store = new LastPositionStore();
        device = Build.MODEL;
        lastPage = store.findPosition(asset.getSerialId(), device);
        if (null == lastPage) {
            lastPage = new ReadingPosition(asset.getSerialId(), device);
        } else {
            String posString = lastPage.getPosition();
            if (posString.contains(".")) {

                double pos = Double.parseDouble(posString);

                if (pos == Double.POSITIVE_INFINITY) {
                    pos = 0;
                }
                startIndex = (int) pos;
                rationOfNode = (pos - startIndex);
            }
        }
    }

    private void moveToLastReadPage() {
        // Each saved ratio is consumed once, so later onNodePaginated callbacks do not jump again. A
        // ratio of 0 means page 0 of startIndex, which the pager already shows at START_POSITION.
        // With 10 pages and 0.35 the target is page 3.
        if (rationOfNode != 0.) {
            int pageCount = pagenationView.getPagenationResult().get(assetOpf.getSpineItems().get(startIndex));
            int pageIndex = (int) (pageCount * rationOfNode);
            rationOfNode = 0.;
            turnPage(startIndex, pageIndex, true);// 開始回復上次將頁數
        }
    }

    /**
     * Turns the shown page into startIndex and a fraction; page 3 of a 12-page node gives 0.25. If
     * the node has no count the old fraction is kept, and with no page in the slot neither value
     * changes.
     */
    private void computeRationOfNode() {
        int posIndex = 0;
        // The left slot may be empty or a -1 placeholder, as at the book edge or beside a cover,
        // so the right slot is used instead.
        if (null != pageList.get(currentLeftPosition) && pageList.get(currentLeftPosition).getSpineIndex() >= 0) {
            posIndex = currentLeftPosition;
        } else {
            posIndex = currentRightPosition;
        }

        PagePosition pagePosition = pageList.get(posIndex);

        if (null != pagePosition) {
            Integer pageCount = pagenationView.getPagenationResult().get(assetOpf.getSpineItems().get(pagePosition.getSpineIndex()));
            if (null != pageCount) {
                rationOfNode = (pagePosition.getPageIndex() * 1.) / (pageCount * 1.);// 1.為轉換浮點數
            }
            startIndex = pagePosition.getSpineIndex();
        }
    }
    //</editor-fold>=====================================================================

    //====== ONCREATE, PAGE-REFRESH, UI-REFRESH, RELEASE, TRUN-UI ======
    public void refreshUI() {
        // Trial reading skips both the seek bar update and the media button update.
        if (isFreeReading) {
            ;
        } else {
            // The seek bar is shown only once every spine item is paginated. It uses the left
            // page, or the right page when the left slot is empty or holds a placeholder.
            if (pagenationView.getPagenationResult().size() == assetOpf.getSpineItems().size()) {
                progressSeekBar.setVisibility(View.VISIBLE);
                PagePosition pos = pageList.get(currentLeftPosition);
                PagePosition anotherPos = pageList.get(currentRightPosition);

                String pageNo = null;
                if (null != pos && pos.getSpineIndex() != -1) {
                    pageNo = getPageNo(pos.getSpineIndex(), pos.getPageIndex());
                }
                String anotherNo = null;
                if (null != anotherPos && anotherPos.getSpineIndex() != -1) {
                    anotherNo = getPageNo(anotherPos.getSpineIndex(), anotherPos.getPageIndex());
                }
                if (null == pageNo) {
                    pageNo = anotherNo;
                }
                if (null != pageNo) {
                    String nos[] = pageNo.split("/");
                    // Splits the "a / b" string from getPageNo into progress and maximum.
                    int index = Integer.parseInt(nos[0].trim());
                    int max = Integer.parseInt(nos[1].trim());
                    progressSeekBar.setMax(max);
                    progressSeekBar.setProgress(index);
                    progressSeekBar.invalidate();
                }
            }
            // The media button is hidden first and shown again only if a media element is found on
            // a shown page.
            mediaBtn.setVisibility(View.GONE);

            //目的：將Child端的MediaOverlay取得後與Parent端資料進行比對
            if (mediaOverlay != null) {
                List<String> spines = assetOpf.getSpineItems();
                PagePosition pos = pageList.get(currentLeftPosition);
                PagePosition anotherPos = pageList.get(currentRightPosition);

                // Spread: looks for the topmost media on each shown page and keeps the one on the
                // earlier page. It compares page index within the same node, and spine index
                // otherwise.
                if (isSpreadMode) {
                    EpubMedia epubMedia = null;
                    EpubMedia anotherEpubMedia = null;
                    if (null != pos && pos.getSpineIndex() >= 0) {
                        String id = mediaOverlay.get(spines.get(pos.getSpineIndex()));
                        if (null != id) {
                            NewEpubView e = getEpubViewByPageObject(pos);
                            if (null != e) {
                                List<EpubMedia> dataList = e.getMediaDataList();
                                epubMedia = findTopMediaInCurrentPage(dataList, pos.getPageIndex(), e.getWebViewHeight(), e.getWebViewWidth());
                                if (null != epubMedia) {
                                    epubMedia.setMediaSmile(id);
                                    epubMedia.setNodeIndex(pos.getSpineIndex());
                                }
                            }
                        }
                    }
                    if (null != anotherPos) {
                        String anotherId = mediaOverlay.get(spines.get(anotherPos.getSpineIndex()));
                        if (null != anotherId) {
                            NewEpubView e = getEpubViewByPageObject(anotherPos);
                            if (null != e) {
                                List<EpubMedia> dataList = e.getMediaDataList();
                                anotherEpubMedia = findTopMediaInCurrentPage(dataList, anotherPos.getPageIndex(), e.getWebViewHeight(), e.getWebViewWidth());
                                if (null != anotherEpubMedia) {
                                    anotherEpubMedia.setMediaSmile(anotherId);
                                    anotherEpubMedia.setNodeIndex(anotherPos.getSpineIndex());
                                }
                            }
                        }
                    }
                    if (anotherEpubMedia != null && epubMedia != null) {
                        if (pos.getSpineIndex() == anotherPos.getSpineIndex()) {
                            topMedia = (anotherPos.getPageIndex() < pos.getPageIndex()) ? anotherEpubMedia : epubMedia;
                        } else {
                            topMedia = (anotherPos.getSpineIndex() < pos.getSpineIndex()) ? anotherEpubMedia : epubMedia;
                        }
                        mediaBtn.setVisibility(View.VISIBLE);
                    } else if (anotherEpubMedia == null && epubMedia != null) {
                        topMedia = epubMedia;
                        mediaBtn.setVisibility(View.VISIBLE);
                    } else if (anotherEpubMedia != null && epubMedia == null) {
                        topMedia = anotherEpubMedia;
                        mediaBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (pos != null) {
                        String id = mediaOverlay.get(spines.get(pos.getSpineIndex()));
                        if (null != id) {
                            NewEpubView e = getEpubViewByPageObject(pos);
                            if (null != e) {
                                List<EpubMedia> dataList = e.getMediaDataList();
                                // The single-page branch passes the web view size divided by
                                // density, unlike the spread branch.
                                EpubMedia epubMedia = findTopMediaInCurrentPage(dataList, pos.getPageIndex(), (int) (e.getWebViewHeight() / densityDpi), (int) (e.getWebViewWidth() / densityDpi));
                                if (epubMedia != null) {
                                    epubMedia.setMediaSmile(id);
                                    epubMedia.setNodeIndex(pos.getSpineIndex());
                                    topMedia = epubMedia;
                                    mediaBtn.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Each media rect string is split on ";" and its first part is parsed as JSON. Its page is
     * left / width, or top / height when vertical, so left 850 with width 400 is page 2. Among the
     * media on pageIndex, the one with the smallest left (or top) wins. Entries with bad JSON are
     * skipped.
     */
    private EpubMedia findTopMediaInCurrentPage(List<EpubMedia> mediaDataList, int pageIndex, int height, int width) {
        EpubMedia epubMedia = null;
        if (null != mediaDataList) {
            for (EpubMedia data : mediaDataList) {
                String rect = data.getRect();
                String arrayRect[] = rect.split(";");
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(arrayRect[0]);
                    int page = !isVertical ? jsonObject.getInt("left") / width : jsonObject.getInt("top") / height;
                    if (pageIndex == page) {
                        if (null != epubMedia) {
                            rect = epubMedia.getRect();
                            arrayRect = rect.split(";");
                            JSONObject rightJsonObject = new JSONObject(arrayRect[0]);
                            if (isVertical) {
                                if (jsonObject.getInt("top") < rightJsonObject.getInt("top")) {
                                    epubMedia = data;
                                }
                            } else {
                                if (jsonObject.getInt("left") < rightJsonObject.getInt("left")) {
                                    epubMedia = data;
                                }
                            }
                        } else {
                            epubMedia = data;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return epubMedia;
    }

    /**
     * Finds the slot holding page number page of spine node n within the filled range, then moves
     * the pager by that slot's distance from the current left slot. In spread mode an even slot
     * steps back to the odd left slot and the distance is halved: from left slot 39999, a page at
     * 40004 uses 40003, a distance of 4, which is two items forward. If no slot matches, nothing
     * happens.
     */
    public void turnPage(int n, int page, boolean show) {
        int frontPosition = frontCursor;
        int endPosition = endCursor;
        if (isRtoL) {
            // Right to left, the filled range runs from endCursor + 1 up to frontCursor, so the
            // exclusive end is frontCursor + 1.
            frontPosition = endCursor + 1;
            endPosition = frontCursor + 1;
        }
        for (int i = frontPosition; i < endPosition; i++) {
            if (pageList.get(i).getSpineIndex() == n && pageList.get(i).getPageIndex() == page) {
                int currentItem = pager.getCurrentItem();
                int nodeIndex = i;
                if (isSpreadMode) {
                    if (nodeIndex % 2 == 0) {
                        nodeIndex -= 1;
                    }
                }
                int targetPosition = nodeIndex - currentLeftPosition;
                if (isSpreadMode) {
                    targetPosition = targetPosition / 2;
                }
                pager.setCurrentItem(currentItem + targetPosition, show);
                break;
            }
        }
    }

    private void turnPageByPageNumOfBook(int n) {
        // n is a 1-based book page, and spine counts are summed until the running total reaches n.
        // Counts 5 and 8 with n = 7 give spine 1, page 1, and n = 0 clamps to page 0. Does nothing
        // until every spine item is paginated.
        if (pagenationView.getPagenationResult() == null || pagenationView.getPagenationResult().size() != assetOpf.getSpineItems().size()) return;
        int currentPage = 0;
        for (int i = 0; i < pagenationView.getPagenationResult().size(); i++) {
            if (n <= currentPage + pagenationView.getPagenationResult().get(assetOpf.getSpineItems().get(i))) {
                int page = n - currentPage - 1;  //從零頁開始算
                if (page < 0) page = 0;
                turnPage(i, page, false);
                break;
            } else {
                currentPage += pagenationView.getPagenationResult().get(assetOpf.getSpineItems().get(i));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first press releases resources; the event then goes on to the default
                // key handling.
                if (event.getRepeatCount() == 0) {
                    release();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void release() {
        // Settings are saved only outside trial reading.
        if (!isFreeReading) {
            SharedPreferences sharedPreferences = getSharedPreferences("EPUB_SETTING", Context.MODE_PRIVATE);
            sharedPreferences.edit().putInt("textSize", textSize).commit();
            sharedPreferences.edit().putString("colorMode", colorMode.getColorName()).commit();
        }
        if (epubMediaWindows != null) {
            epubMediaWindows.release();  //釋放 Media Overlay 播放器
        }
        if (pagenationView != null) {
            pagenationView.stopPagination();
        }

        //清空已知曉的DRM連線
        drmHelper.clearLicense(PageCache.tag);
        PageCache.tag = "-1";

        /** 試讀完後刪除的判斷 */
        if (isFreeReading) {
            FileUtils.delete(new File(bookRoot));
        }
    }

    //</editor-fold>===========================================================================
}
