/*
 * Hosts a paged reader for a DRM-protected book. onCreate reads the intent extras (book path,
 * asset, trial flag, DRM helper and start index) and loads the OPF metadata with BookLoader. It
 * asks the DRM helper for a content tag, keeps it in the static PageCache.tag and then builds the
 * views. initPages picks single or two-page spreads from the screen orientation and the OPF spread
 * value, sizes ReaderConfig, resets the shared PageCache and swaps in a new pager and adapter; it
 * runs again on every configuration change. Book-order page indices are mirrored and halved into
 * pager items by goToPage and computeSpreadIndex. closeReader tears down the pager, cache and
 * license before finish.
 */
package com.ralrelix.assetreader;

import app.asset.store.BookmarkDao;
import app.asset.store.LastPageDao;
import app.pagecache.PageCache;
import app.reader.AssetPager;
import app.reader.AssetPagerAdapter;
import app.reader.DoublePageAdapter;
import app.reader.PagePreloadPager;
import app.reader.ZoomImageView;
import app.reader.hotspot.Hotspot;
import app.reader.hotspot.HotspotParser;
import app.reader.hotspot.ManifestItem;
import app.reader.thumb.ChapterThumbController;
import app.reader.thumb.SeekThumbController;
import app.reader2.BookLoader;
import app.welderia.FileUtils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ralrelix.domain.AbstractDRMHelper;
import com.ralrelix.domain.AppStorage;
import com.ralrelix.domain.Asset;
import com.ralrelix.domain.CategoryNode;
import com.ralrelix.domain.OpfMetadata;
import com.ralrelix.domain.PathSizeEntry;
import com.jaltetix.drm.agent.domain.DRMActions;
import com.radaee.pdf.Global;

import drm.rights.ReaderInitializer;

import config.ReaderConfig;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class ReaderActivity extends Activity {

    /**
     * Results with this request code carry a "page" extra that is used as a book-order index; any
     * other request code sends the reader to page 0.
     */
    public final int PAGE_REQUEST_CODE = 100;

    public boolean isLoaded = false;
    public Asset asset;
    public AbstractDRMHelper drmHelper;
    public int currentPage = 0;
    public LastPageDao annotationStore;


    public DrawerLayout drawerLayout;

    public RelativeLayout pageWrapper;
    public RelativeLayout topBar;
    public RelativeLayout bottomBar;
    public RelativeLayout bottomThumb;
    public SeekBar seekBar;
    public TextView legendView;
    public ImageButton bookmarkButton;
    public AssetPager pageView;

    /**
     * Book-order indices of bookmarked pages, loaded once in onCreate by asset serial id;
     * isBookmarked searches it linearly.
     */
    public List<Integer> bookmarkPages;
    public CategoryNode tocItems;
    /**
     * Hotspots keyed by guide-item index, filled by loadContentPages; a page whose parse result is
     * null gets no key, so getPageContents returns null for it.
     */
    public Map<Integer,List<Hotspot>> pageContents = new HashMap<Integer,List<Hotspot>>();
    /**
     * Every audio item on any page's hotspots, in page order; an item whose media type contains
     * both "audio" and "video" lands in both lists.
     */
    public List<ManifestItem> audioItems = new ArrayList<ManifestItem>();
    public List<ManifestItem> videoItems = new ArrayList<ManifestItem>();

    // TrialReading
    public boolean isTrialReading = false;
    /**
     * Parsed from the asset's trial data only in trial mode and 0 otherwise; computeSpreadIndex
     * applies its trial cap only when this is non-zero.
     */
    public int trialPageCount = 0;
    public String bookPath;
    public String bookType = "";
    /**
     * True only when the OPF rendition property pageDirection is exactly "left"; otherwise
     * book-order indices are mirrored against the page count before they reach the pager.
     */
    public boolean isLeftPageDirection;
    public boolean isDualPage;
    public int startIndex = 0;
    /**
     * Rebuilt by initPages for each layout; updateProgress also asks it for the legend text.
     */
    public SeekThumbController seekListener;
    public List<PathSizeEntry> bookInfo;

    /**
     * Detaches the adapter before the page cache is released. The license is cleared with the
     * current tag before it is reset to "-1". In trial mode the book file at bookPath is
     * deleted.
     */
    public void closeReader() {
        // Detaching the adapter and dropping child views leaves the pager holding no page views
        // while the cache they draw from is released and destroyed.
        pageView.setAdapter(null);
        pageView.removeAllViews();
        pageView.clearDisappearingChildren();
        PageCache.getInstance().releaseAll();
        PageCache.getInstance().destroy();
        Global.RemoveTmp();
        drmHelper.clearLicense(PageCache.tag);
        PageCache.tag = "-1";
        if (isTrialReading) {
            FileUtils.deleteFile(new File(bookPath));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data, or without a "page" extra, leaves the current page as it is.
        if(data != null) {
            Bundle bundle = data.getExtras();
            String page = bundle.getString("page");
            if(page != null) {

                // Integer.parseInt throws on a non-numeric string; in trial mode an index at or
                // past trialPageCount, e.g. 12 with 12 trial pages, is ignored.
                int goPage = requestCode == PAGE_REQUEST_CODE ? Integer.parseInt(page) : 0;
                if (isTrialReading && goPage >= trialPageCount) {

                    return;
                }
                goToPage(goPage);
            }
        }
    }
    /**
     * Back-button handler from the layout; it releases everything before the activity finishes.
     */
    public void onClickBackBtn(View view) {
        closeReader();
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Captures the visible book page before the layout is rebuilt. Spreads use the right page
        // and fall back to the left one when the spread has no right page (-1); with no pager yet
        // the reader restarts at page 0.
        int iCurrentPage = 0;
        if (pageView != null) {
            if(isDualPage){
                iCurrentPage = pageView.getRightPageNumber();
            }else {
                iCurrentPage = pageView.getCurrentPageNumber();
            }

            if (isDualPage && iCurrentPage == -1) {
                iCurrentPage = pageView.getLeftPageNumber();
            }
        }
        super.onConfigurationChanged(newConfig);
        // Rebuilds pager, adapter and cache, since a rotation can switch between single pages and
        // spreads and changes the page size.
        initPages(iCurrentPage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Storage, the PDF library and the reader are initialised before super.onCreate;
        // requestWindowFeature must also come before setContentView, as Android requires.
        AppStorage.init(this);
        Global.Init(this);
        // 電子書閱讀器初始化
        ReaderInitializer.initialize(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_activity);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Extras are read without checks, so bookPath, asset and drmHelper must be present; a
        // missing isTrialReading reads as false.
        bookPath = (String) getIntent().getExtras().get("bookPath");
        asset = (Asset) getIntent().getExtras().get("asset");
        isTrialReading = getIntent().getExtras().getBoolean("isTrialReading");
        if (isTrialReading) {
            // The trial page count arrives as a string; a non-numeric value throws here.
            trialPageCount = Integer.parseInt(asset.getTrial().getPageCount());
        }
        drmHelper = (AbstractDRMHelper)getIntent().getExtras().get("drmHelper");

        // 取出Intent傳過來之參數
        if(getIntent().getExtras().get("startIndex") != null){
            startIndex = (Integer)getIntent().getExtras().get("startIndex");
        }

        // The result is attached to the asset, and later code reads it through asset.getOpf(); a
        // null result leads to the not-found toast below.
        OpfMetadata opfMetadata = BookLoader.load(bookPath);

        asset.setOpf(opfMetadata);

        // Without a book type onCreate returns after setContentView, before any view is bound or
        // the pager is built.
        String bookType = Asset.getBookType(asset);
        if (bookType == null) {
            return;
        }
        String cacheTag = null;
        // If fetchContent throws, tag is set to null.
        try {
            // The tag returned for the DISPLAY action keys the shared PageCache and is handed back
            // to clearLicense in closeReader.
            cacheTag = drmHelper.fetchContent(bookPath,
                    DRMActions.DISPLAY.getValue(), bookType);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // Static and shared with PageCache; it is set before initPages initialises the cache.
        PageCache.tag = cacheTag;

        seekBar = (SeekBar) findViewById(R.id.reader_seek_bar);
        legendView = (TextView) findViewById(R.id.reader_bottom_legend);

        topBar = (RelativeLayout) findViewById(R.id.reader_top_bar);
        bottomBar = (RelativeLayout) findViewById(R.id.reader_bottom_bar);
        bookmarkButton = (ImageButton) findViewById(R.id.reader_bookmark_btn);

        bottomThumb = (RelativeLayout) findViewById(R.id.reader_bottom_thumb);
        applyElevation(bottomThumb);

        if (opfMetadata != null) {
            drawerLayout = (DrawerLayout) findViewById(R.id.reader_drawer);
            ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(
                    this, drawerLayout, null, R.string.drawer_open,
                    R.string.drawer_close);
            actionBarDrawerToggle.syncState();
            drawerLayout.setDrawerListener(actionBarDrawerToggle);

            pageWrapper = (RelativeLayout) findViewById(R.id.reader_wrapper);

            BookmarkDao bookmarkDao = new BookmarkDao();
            bookmarkPages = bookmarkDao.getPageNumbers(asset.getSerialId());
            // Any pageDirection value other than "left", including a missing one, selects the
            // mirrored order.
            isLeftPageDirection = "left".equals(asset.getOpf()
                    .getRenditionProperties().get("pageDirection"));

            // Static flag set before initPages creates the adapters.
            ReaderConfig.isPdf = isCoverPdf();
            // The pager is built at page 0 first, hotspots are loaded next, and a non-zero
            // startIndex is applied last as a book-order index.
            initPages(0);
            loadContentPages();
            // Passing true hides the bottom bar, so trial readers get no bottom bar.
            setBottomBarVisible(isTrialReading);
            if(startIndex !=0){
                goToPage(startIndex);
            }
        } else {
            Toast.makeText(this, "找不到書籍! " + bookPath, Toast.LENGTH_LONG)
                    .show();
        }

    }












    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // The back key releases the reader the same way as the back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeReader();
    		finish();
        }
        return super.onKeyDown(keyCode, event);
    };

    public boolean isCoverPdf() {
        // Looks only at the first guide item and gives true when "pdf" occurs after its first
        // character, e.g. "001.pdf" at index 4; an empty guide list throws.
        String rootItem = asset.getOpf().getGuideItems().get(0);
        if (rootItem.indexOf("pdf") > 0) {
            return true;
        }
        return false;
    }

    public boolean isDualPageMode() {
        // Landscape (width greater than height) gives spreads for AUTO, BOTH or LANDSCAPE;
        // portrait or square gives spreads only for BOTH or PORTRAIT. Reading live metrics makes
        // the result follow the current orientation.
        boolean isDualPageMode = false;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        if (width > height) {
            if (asset.getOpf().getSpread() == OpfMetadata.Spread.AUTO
                    || asset.getOpf().getSpread() == OpfMetadata.Spread.BOTH
                    || asset.getOpf().getSpread() == OpfMetadata.Spread.LANDSCAPE) {
                isDualPageMode = true;
            }
        } else {
            if (asset.getOpf().getSpread() == OpfMetadata.Spread.BOTH
                    || asset.getOpf().getSpread() == OpfMetadata.Spread.PORTRAIT) {
                isDualPageMode = true;
            }
        }
        return isDualPageMode;
    }

    public final void initPages(int pageNumber) {
        isDualPage = isDualPageMode();

        if (isDualPage) {
            seekListener = new ChapterThumbController(this, asset, bottomThumb);
        }else{
            seekListener = new SeekThumbController(this, asset, bottomThumb);
        }
        seekBar.setOnSeekBarChangeListener(seekListener);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Each page gets half the screen width in spreads, e.g. 2000 px landscape gives 1000 px
        // pages.
        ReaderConfig.pageWidth = isDualPage ? displayMetrics.widthPixels / 2
                : displayMetrics.widthPixels;
        ReaderConfig.pageHeight = displayMetrics.heightPixels;

        // The old cache is released and destroyed before it is set up for the new layout.
        PageCache.getInstance().releaseAll();
        PageCache.getInstance().destroy();
        // 初始化cache檔案
        PageCache.getInstance().init(asset, isDualPage, drmHelper);

        int totalCount = 0;
        if (isTrialReading) {
            // Seek positions: spreads use (n + 2) / 2, so 7 pages give 4 and 8 give 5, matching
            // the lone first page in computeSpreadIndex; single mode uses one per item. Trial mode
            // counts trial pages, the non-trial single mode counts spine items, and spreads count
            // guide items.
            totalCount = isDualPage ? (Integer.valueOf(asset.getTrial().getPageCount()) + 2)
                    / 2 : Integer.valueOf(asset.getTrial().getPageCount());
        } else if (isDualPage) {
            totalCount = (asset.getOpf().getGuideItems().size() + 2) / 2;
        } else {
            totalCount = asset.getOpf().getSpineItems().size();
        }
        seekBar.setMax(totalCount - 1);
        seekBar.setProgress(0);


        // The previous pager is removed so that only one pager sits in the wrapper after a
        // rebuild.
        if (this.pageView != null) {
            pageWrapper.removeView(this.pageView);
        }

        if (isDualPage) {
            this.pageView = new PagePreloadPager(this);
        }else{
            this.pageView = new AssetPager(this);
        }

        pageWrapper.addView(this.pageView);
        // The pager is initialised before its adapter is attached.
        this.pageView.init(this, isLeftPageDirection, asset, isTrialReading);
        AssetPagerAdapter pagerAdapter = isDualPage ? new DoublePageAdapter(
                this, asset, isLeftPageDirection, isTrialReading)
                : new AssetPagerAdapter(this, asset, isLeftPageDirection,
                isTrialReading);

        this.pageView.setAdapter(pagerAdapter);
        goToPage(pageNumber);
        // Only for page 0 are the progress display and the preloading of item 0 started here.
        if(pageNumber == 0){
            updateProgress(0);
            this.pageView.preloadPages(0);
        }
    }

    public boolean isBookmarked(int pageNumber) {
        // indexOf boxes the int and compares by value; bookmarkPages is set only when the OPF
        // loaded.
        return bookmarkPages.indexOf(pageNumber) > -1;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public boolean isLeftPageDirection() {
        return isLeftPageDirection;
    }

    /**
     * Synchronized on the activity, so two loads cannot fill pageContents and the media lists at
     * the same time.
     */
    public final synchronized void loadContentPages(){
        Document opfDocument = null;
        try {
            // The OPF document is read from the path that getOpf().getAuthor() returns.
            File opfFile = new File(asset.getOpf().getAuthor());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // External entities and entity expansion are switched off, so the parser does not
                // pull in files or URLs that the document references.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // 不支援這些設定時沿用預設的解析器
            }
            factory.setExpandEntityReferences(false);
            FileInputStream fis = new FileInputStream(opfFile);
            try {
                opfDocument = factory
                        .newDocumentBuilder().parse(fis);
            } finally {
                // Closing in finally releases the file even when parsing throws.
                fis.close();
            }
            opfDocument.getDocumentElement().normalize();
        } catch (Exception e) {
            // Any failure leaves opfDocument null, and the page loop below still runs with null
            // passed to the parser.
            e.getMessage();
        }
        HotspotParser hotspotParser = new HotspotParser(this.drmHelper);
        // One parse per guide item; the loop index is the book-order page that keys pageContents.
        for (int page = 0; page < asset.getOpf().getGuideItems().size(); page++) {
            List<Hotspot> hotspotList = hotspotParser.parseHotspots(bookPath,
                    asset.getOpf().getGuideItems().get(page), opfDocument);
            if(hotspotList != null) {
                pageContents.put(page, hotspotList);

                for (int j = 0; j < hotspotList.size(); j++) {
                    for (ManifestItem item : hotspotList.get(j).getItems()) {
                        if (item.getMediaType().contains("audio")) {
                            audioItems.add(item);
                        }
                        if (item.getMediaType().contains("video")) {
                            videoItems.add(item);
                        }
                    }

                }
            }
        }
    }










    /**
     * Returns null for a page with no hotspots.
     */
    public List<Hotspot> getPageContents(int pageNumber) {
        return pageContents.get(pageNumber);
    }





    /**
     * Maps a book-order index to a pager item. When the direction is not left it is mirrored
     * first: with 10 pages, page 2 becomes 10 - 2 - 1 = 7. In spreads it is then halved, rounding
     * up: 7 gives (7 + 1) / 2 = 4. Trial mode mirrors against the trial count.
     */
    public void goToPage(int pageNumber) {
        if (!isLeftPageDirection) {
            int pageCount = isTrialReading ? Integer.valueOf(asset.getTrial()
                    .getPageCount()) : asset.getOpf().getGuideItems().size();
            pageNumber = pageCount - pageNumber - 1;
        }
        pageNumber = isDualPageMode() ? (pageNumber + 1) / 2 : pageNumber;

        for(int i = 0; i < pageView.getChildCount(); i++) {
            // Each child must be a ZoomImageView or the cast throws; zoom is reset so the target
            // page starts unzoomed.
            ZoomImageView image = (ZoomImageView) pageView.getChildAt(i);
            image.resetZoom();
        }
        pageView.setCurrentItem(pageNumber, false);
    }



    /**
     * Works on pager items rather than book order, so neither mirroring nor halving applies, and
     * the pager sets the limits.
     */
    public void goPrevious() {
        setCurrentPage(pageView.getCurrentItem() - 1);
    }

    public void goNext() {
        setCurrentPage(pageView.getCurrentItem() + 1);
    }

    public void setCurrentPage(int pageIndex) {
        pageView.setCurrentItem(pageIndex, false);
    }
    public void onPageSettled(){

    }
    public void onPageReady(){

    }
    public void onBookOpened(){

    }
    public void onBookLoaded(){

    }
    /**
     * Only the first manifest item is used. Media that is not ready shows a toast and stops. Image
     * or PDF items jump to the guide item equal to the href's file name, e.g. "images/p12.jpg"
     * gives "p12.jpg"; other types are only marked enabled.
     */
    public void onNavigateToItem(Hotspot hotspot) {
        Objects.toString(hotspot);

        if (hotspot.getItems() == null || hotspot.getItems().size() == 0) {
            return;
        }

        ManifestItem manifestItem = hotspot.getItems().get(0);
        if (!checkMediaReady(manifestItem)) {
            return;
        }
        manifestItem.setEnabled(true);
        String mediaType = manifestItem.getMediaType();
        // 依群組資料更換頁面
        if (mediaType.contains("image")
                || mediaType.contains("application/pdf")) {
            int pageIndex = asset.getOpf()
                    .getGuideItems()
                    .indexOf(
                            manifestItem.getHref().substring(
                                    manifestItem.getHref().lastIndexOf("/") + 1));
            if (pageIndex != -1) {
                goToPage(pageIndex);
            }
        }
    }
    public void setScrollEnabled(boolean enabled){
        pageView.setCanScroll(enabled);
    }
    /**
     * pageNumber is placed directly on the seek bar. In spreads the legend comes from the pager's
     * left and right book pages, otherwise from pageNumber; then the legend fades and the bookmark
     * icon is refreshed.
     */
    public void updateProgress(int pageNumber) {
        seekBar.setProgress(pageNumber);
        String legend = isDualPageMode()
                ? seekListener.pageLabel(0, pageView.getLeftPageNumber() ,pageView.getRightPageNumber())
                : seekListener.pageLabel(pageNumber,0,0);
        legendView.setText(legend);
        showLegend();

        updateBookmarkIcon();
    }

    public int getLeftSpreadIndex(int currentItem) {
        return computeSpreadIndex(currentItem, false);
    }

    public int getRightSpreadIndex(int currentItem) {
        return computeSpreadIndex(currentItem, true);
    }

    /**
     * The top bar's visibility is the only state both toolbars follow.
     */
    public void hideMenu() {
        if (topBar.isShown()) {
            toggleToolBars();
        }
    }

    /**
     * In trial mode the bottom bar never toggles, so it stays hidden.
     */
    public void toggleToolBars() {
        if (topBar.isShown()) {
            hideToolBar(topBar);
            if (!isTrialReading) {
                hideToolBar(bottomBar);
            }
        } else {
            showToolBar(topBar);
            if (!isTrialReading) {
                showToolBar(bottomBar);
            }
        }
    }

    // 試讀時翻到試讀範圍的最後一頁即提示
    public void showTrialEndNotice(int pageIndex) {
        // The trial ends at the highest index in left direction and at index 0 otherwise, matching
        // the mirrored order that goToPage uses.
        if (isTrialReading) {
            if (isLeftPageDirection && pageIndex == trialPageCount - 1
                    || !isLeftPageDirection && pageIndex == 0) {
                Toast.makeText(this, R.string.reader_end_of_preview, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * An item is ready when its file is in the book folder (hrefs are relative to the OPF).
     */
    public boolean onMediaCheck(ManifestItem manifestItem, String mediaType){return new File(asset.getOpf().getTitle() + manifestItem.getHref()).exists();}
    /**
     * The first match wins, in the order image, audio, video, hsd, text. Unknown types and hsd
     * pass without a file check; the others pass only when onMediaCheck finds the file, and
     * otherwise a centred toast appears and false is returned.
     */
    public boolean checkMediaReady(ManifestItem manifestItem) {
        String atlasKey = "";
        if (manifestItem.getMediaType().contains("image")) {
            atlasKey = "image";
        } else if (manifestItem.getMediaType().contains("audio")) {
            atlasKey = "audio";
        } else if (manifestItem.getMediaType().contains("video")) {
            atlasKey = "video";
        } else if (manifestItem.getMediaType().contains("hsd")) {
            atlasKey = "hsd";
        } else if (manifestItem.getMediaType().contains("text")) {
            atlasKey = "text";
        }
        if (!atlasKey.equals("") && !atlasKey.equals("hsd")// hsd 不做檢查
            && !onMediaCheck(manifestItem, atlasKey)) {
            Toast toast = Toast.makeText(this, R.string.reader_ncx_page_all_media_unready, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return false;
        }
        return true;
    }

    /**
     * Left direction with 8 pages: item 0 gives left 0 and right -1; item 2 gives right 3 and left
     * 4; item 4 gives right 7, and left 8 is past the end so it becomes -1. Otherwise the item is
     * first mirrored to total / 2 - item, so with 8 pages item 0 maps to 4 and yields left 7,
     * while right 8 becomes -1.
     */
    public int computeSpreadIndex(int currentItem, boolean isRight) {
        int currentPageIndex = currentItem;
        int totalCount = isTrialReading ? trialPageCount : asset.getOpf().getGuideItems().size();

        if (!isLeftPageDirection) {
            currentPageIndex = (totalCount / 2) - currentPageIndex;
        }

        int leftSpread = -1;
        int rightSpread = -1;
        if (isLeftPageDirection) {
            if (currentPageIndex == 0) {
                leftSpread = 0;
            } else {
                rightSpread = (currentPageIndex * 2) - 1;
                leftSpread = currentPageIndex * 2;
                if (leftSpread > totalCount - 1) {
                    leftSpread = -1;
                }
            }
        } else {
            if (currentPageIndex == totalCount - 1) {
                leftSpread = -1;
                rightSpread = 0;
            } else {
                leftSpread = (currentPageIndex * 2) - 1;
                rightSpread = currentPageIndex * 2;
                if (rightSpread > totalCount - 1) {
                    rightSpread = -1;
                }
            }
        }

        // With 5 trial pages, any index above 4 becomes -1.
        if (trialPageCount != 0) {
            if (leftSpread > trialPageCount - 1) {
                leftSpread = -1;
            }
            if (rightSpread > trialPageCount - 1) {
                rightSpread = -1;
            }
        }

        return isRight ? rightSpread : leftSpread;
    }

    public void hideToolBar(View view) {
        Animation toolBarOutAnimation = android.view.animation.AnimationUtils
                .loadAnimation(this, R.anim.reader_hide_tool_bar);
        // INVISIBLE keeps the bar's layout space, so hiding it does not shift the page; the
        // animation then plays over the change.
        view.setVisibility(View.INVISIBLE);
        view.startAnimation(toolBarOutAnimation);
    }

    public void showToolBar(View view) {
        Animation toolBarInAnimation = android.view.animation.AnimationUtils
                .loadAnimation(this, R.anim.reader_show_tool_bar);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(toolBarInAnimation);
    }

    public final void setBottomBarVisible(boolean isVisible) {
        // true sets GONE and false sets VISIBLE.
        bottomBar.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    public final void showLegend() {
        // In trial mode the legend is hidden at once; otherwise it fades from opaque to clear over
        // 1500 ms and is set GONE when the fade ends.
        legendView.setVisibility(isTrialReading ? View.GONE : View.VISIBLE);
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(1500);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getLegendView(ReaderActivity.this).setVisibility(View.GONE);
            }
        });
        legendView.startAnimation(animation);
    }

    public final void updateBookmarkIcon() {
        int pageIndex = 0;
        // Spreads check the left page and fall back to the right when the left is -1. Single mode
        // maps the item back to book order, e.g. 10 pages and item 7 give page 2.
        if (isDualPageMode()) {
            pageIndex = getLeftSpreadIndex(pageView.getCurrentItem());
            if (pageIndex == -1) {
                pageIndex = getRightSpreadIndex(pageView.getCurrentItem());
            }
        } else {
            pageIndex = pageView.getCurrentItem();
            if (!isLeftPageDirection) {
                pageIndex = asset.getOpf().getGuideItems().size() - 1 - pageIndex;
            }
        }
        if (isBookmarked(pageIndex)) {
            bookmarkButton.setImageResource(R.drawable.reader_bookmark_on);
        } else {
            bookmarkButton.setImageResource(R.drawable.reader_bookmark);
        }
    }

    /**
     * Static accessor that the anonymous animation listener uses to reach the legend.
     */
    public static TextView getLegendView(ReaderActivity readerActivity) {
        return readerActivity.legendView;
    }

    public void applyElevation(RelativeLayout view) {
        // setElevation exists only from API 21, so older devices skip the shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setElevation(1.0F);
        }
    }
}
