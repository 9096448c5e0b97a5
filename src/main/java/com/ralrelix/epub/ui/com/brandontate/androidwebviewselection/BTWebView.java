/*
 * Renders one EPUB spine item at a time in a WebView as horizontal or vertical pages, and draws
 * highlights, bookmarks, search hits, selection handles and media-overlay marks over it.
 * loadSpineItem and loadCurrentPage read the item through the DRM helper, rewrite its viewport,
 * inject cached style and script assets and load the result. Page scripts call back through the
 * JsBridge via the WebViewCallback methods, and the view replies by running javascript: URLs.
 * Paging scrolls by whole screens using currentPage, totalPages and currentNodeIndex; in spread
 * mode navigation also reads the owning activity's left and right page state. initializePages and
 * setScreenMetrics must run before any load, because activity, asset, spinePages and the screen
 * sizes are used without null checks.
 */
package com.ralrelix.epub.ui.com.brandontate.androidwebviewselection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ralrelix.assetreader.R;
import com.ralrelix.domain.AbstractDRMHelper;
import com.ralrelix.domain.Asset;
import com.ralrelix.epub.domain.EpubMedia;
import com.ralrelix.epub.ui.com.blahti.drag.DragLayer;
import com.ralrelix.epub.ui.com.blahti.drag.PositionedLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.epub.reader.EpubReaderActivity;

import annotation.Annotation;

import annotation.HighlightRects;

import codec.ByteTransform;

import dragdrop.DragController;
import dragdrop.DragListener;
import dragdrop.DragSource;

import jsbridge.JsBridge;
import jsbridge.WebViewCallback;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

import app.pagecache.PageCache;

import app.reading.store.AnnotationDao;

import selectionmenu.SelectionMenu;
import selectionmenu.SelectionMenuItem;

/**
 * Acts as its own touch, long-click, drag and menu-dismiss listener, so every gesture and
 * selection event ends up in the methods below. The three Handler fields are created while the
 * view is constructed, so their messages run on the constructing thread's looper.
 */
public class BTWebView extends WebView
        implements WebViewCallback, View.OnTouchListener, View.OnLongClickListener, SelectionMenu.DismissListener,
        DragListener {

    public static final String TAG = "BTWebView";

    public EpubReaderActivity activity;
    public final int modeNone = 0;
    public final int modeSingle = 1;
    public Paint paint;
    public DragController dragController;
    public DragLayer dragLayer;
    public ImageView startHandle;
    public ImageView endHandle;
    /**
     * Index of the handle being dragged: the tag of the touched handle (0 for start, 1 for end),
     * set by the touch listener in setupDragLayer; hideSelectionHandler resets it to -1.
     */
    public int selectedHandleIndex = -1;
    /**
     * Zero-based page within the current spine item. loadCurrentPage sets it to -1 when the blank
     * page is shown because no spine item is active.
     */
    public int currentPage = 0;
    /**
     * Width in dp, derived in setScreenWidth by dividing the pixel width by densityScale and
     * truncating.
     */
    public int screenWidthDP;
    public int screenHeightDP;
    public Context context;
    public int screenWidthPx;
    public int screenHeightPx;
    /**
     * Spine item id of the loaded item. Null means no item, and canSelect treats null as
     * selectable.
     */
    public String nodeId;
    public String bookSerialId;
    public GestureDetector gestureDetector;
    /**
     * First selection rect in content pixels, set by onSelectionRectsReceived. While it is null,
     * showDragLayerHandler does nothing; hideSelectionHandler nulls it.
     */
    public Rect selectedRect = null;
    public Region clipRegion = null;
    public String selectionId = "";
    public String selectionText = "";
    public SelectionMenu menu;
    public JsBridge jsInterface = null;
    public int viewWidthPx;
    public int viewHeightPx;
    public boolean pendingLoad = false;
    /**
     * True from menu.show until onDismiss. It keeps showSelectionMenu from opening a second menu
     * over the first.
     */
    public boolean menuShowing = false;
    /**
     * Pixel value stored by setContentWidthDp and returned by the getContentWidth override; stays
     * 0 until set.
     */
    public int contentWidth = 0;
    public int contentHeight = 0;
    public final String colorPinkA = "#F1BFCE";
    public final String colorBlue = "#C2DFF1";
    public final String colorGreen = "#B5DDB7";
    public final String colorPinkB = "#F1BFCE";
    public String colorPinkDefault = colorPinkA;
    /**
     * False while a spine item loads and its annotations are cleared. enableSelection sets it to
     * true. onTouch ignores all touches while it is false.
     */
    public boolean selectionEnabled = false;
    /**
     * Annotation whose rects onDraw paints in yellow on every frame. setup creates it, and onDraw
     * also uses it as a lock, so it must never be null.
     */
    public Annotation currentSelection;
    /**
     * onDraw maps "white" and "old" to fixed colors and paints every other value black.
     */
    public String backgroundColorName = "white";
    /**
     * Spine index of the loaded item. It is -1 when setNodeId receives null or an id that indexOf
     * cannot find in the spine.
     */
    public int currentNodeIndex;
    /**
     * WebView scale passed through pxToDp. onSelectionRectsReceived refreshes it;
     * onMediaDataReceived reads the last stored value, which is 1.0 until the first refresh.
     */
    public float scale = 1.0f;
    /**
     * Pixels per dp, as given to setDensityDpi. Used by setScreenWidth, setScreenHeight, touch
     * handling and drawing.
     */
    public float densityScale = 1.0f;
    /**
     * Selection id whose element rects were last requested from the page. Comparing against it
     * keeps onSelectionRectsReceived from requesting the same id twice in a row.
     */
    public String lastHighlightId = "";
    /**
     * Padded rect around the last selection rect, used as the menu anchor. showHighlightMenu uses
     * it once and then clears it.
     */
    public Rect selectionRect;
    public boolean tapHandled = false;
    /**
     * Asset file names that getJsCode wraps in style or script tags and injects into every page.
     */
    public final String rangyCoreScript = "rangy-core.js";
    public final String rangySerializerScript = "rangy-serializer.js";
    public final String jqueryScript = "jquery.js";
    public final String selectionScript = "android.selection.js";
    public final String multicolumnScript = "multicolumn.js";
    public final String customSearchScript = "CustomSearch.js";
    public final String baseStyleSheet = "base.css";
    public final String tongwenCoreScript = "tongwen_core.js";
    public final String tongwenPs2tTable = "tongwen_table_ps2t.js";
    public final String tongwenPt2sTable = "tongwen_table_pt2s.js";
    public final String tongwenS2tTable = "tongwen_table_s2t.js";
    public final String tongwenT2sTable = "tongwen_table_t2s.js";
    public final String epubBookmarkScript = "epub_bookmark.js";
    public final String mediaOverlayScript = "epub_media_overlay.js";
    public final String epubAdditionScript = "epub-addition.js";

    /**
     * Cached style and script markup injected into every page.
     */
    public StringBuffer jsCodeBuffer;
    /**
     * Fraction of the spine item to open at. enableSelection turns it into a page number and then
     * resets it to 0; for example 0.5 with 10 pages gives page 5.
     */
    public double playbackRate = 0;

    public Asset asset;

    /**
     * Scale from the fixed viewport size to the screen, rounded to two decimals in adjustViewport.
     * 1 means no fixed scaling, which onDraw checks before rescaling highlight rects.
     */
    public double fixedLayoutRatio = 1.0;
    public boolean fixedLayout = false;

    /**
     * Viewport size parsed from the page's meta tag. loadCurrentPage resets both to 0 before each
     * page; fixed layout needs both to be positive.
     */
    public double fixedWidth = 0;
    public double fixedHeight = 0;

    /**
     * When set, the next ACTION_UP still runs its tap handling but then returns true and clears
     * the flag.
     */
    public boolean ignoreNextTap = false;
    /**
     * When true, the next ACTION_UP leaves the selection layer in place. Every ACTION_UP resets it
     * to false.
     */
    public boolean pendingTapCheck = false;
    /**
     * Page count of the current spine item: 0 until known, reset by loadSpineItem and
     * navigateToPreviousNode.
     */
    public int totalPages;
    /**
     * Two views show facing pages. Navigation then reads the activity's left and right view state
     * instead of only this view's.
     */
    public boolean spreadMode = false;
    /**
     * Touch-down point in page units (dp divided by scale), as sent to the page's startTouch.
     * touchDownXScaled is the raw x times densityScale and is used only for swipe distances.
     */
    public float touchDownY = 0.0f;
    public float touchDownX = 0.0f;
    public float touchDownXScaled = 0.0f;

    /**
     * When true and spreadMode is false, navigateNext and navigatePrevious return without moving.
     */
    public boolean continuousFlow;

    public AbstractDRMHelper drmHelper;
    public String activeClass;
    /**
     * Padding added above and below the selection's last rect, in page units before dpToPx, so the
     * menu anchor spans more than the text line.
     */
    public final int mediaRectPadding = 80;
    public List<EpubMedia> mediaDataList;
    /**
     * Element id currently marked by the media overlay. highlightMediaOverlay passes it to the
     * page as the previous id, and removeMediaOverlayHighlight uses it.
     */
    public String mediaOverlayId;

    /**
     * Search hit rects in page units, which onDraw scales by densityScale. onDraw draws them only
     * while highlightPageIndex equals currentNodeIndex.
     */
    public List<Rect> searchRects;
    public int highlightPageIndex = -1;
    public SelectionMenu highlightMenu;
    /**
     * Regions onDraw paints between the selection handles. Set to null by clearSelectionRegions on
     * hide and on every page turn.
     */
    public List<HighlightRects> selectionRegions;
    public Map<String, String> mediaOverlayMap;
    public List<String> spinePages;
    /**
     * Set when the finger moves more than 15 scaled units in x. While true,
     * onSelectionRectsReceived stores the selection but does not show the menu or move the
     * handles.
     */
    public boolean isDragging = false;
    /**
     * Bookmarks only, rebuilt from highLightList by collectBookmarks each time the set can change.
     */
    public ArrayList<Annotation> bookmarkList;
    /**
     * All annotations of the current spine item (highlights, notes, bookmarks). Drawing, clearing
     * and hit testing synchronize on this list.
     */
    public List<Annotation> highLightList;
    /**
     * Vertical writing mode: pages stack downward, so every page offset uses heights instead of
     * widths.
     */
    public boolean vertical;
    /**
     * When true, onSelectionRectsReceived skips the selection menu and instead asks the page for
     * the element rects of each new selection id.
     */
    public boolean selectionActive = false;
    /**
     * Attaches the drag layer if it is detached, asks for the handles to be repositioned, and
     * sizes the layer to the full content height so handles can sit on any page.
     */
    public Handler showDragLayerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Without a selection there is nothing to show, so a message that arrives after a hide
            // does nothing.
            if (selectedRect == null) {
                return;
            }
            if (!isDragLayerAttached()) {
                addView(dragLayer);
            }

            requestHandleUpdate();

            // getContentHeight is treated as dp here. For example, 2000 at 320 dpi (factor 2)
            // gives a layer 4000 px tall and viewWidthPx wide.
            int height = (int) Math.ceil(dpToPx(getContentHeight(), context));
            ViewGroup.LayoutParams lp = dragLayer.getLayoutParams();
            lp.height = height;
            lp.width = viewWidthPx;
            dragLayer.setLayoutParams(lp);
        }
    };
    /**
     * Tears down the selection: removes the layer, closes the menu, clears selection state on the
     * Java side and in the page script, and drops the painted regions.
     */
    public Handler hideSelectionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            removeView(dragLayer);
            // The menu is dismissed only while the view is attached and the menu is showing.
            // Exceptions are printed so that the clearing steps below still run.
            if (getParent() != null && menu != null) {
                if (menuShowing) {
                    try {
                        menu.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            selectedRect = null;
            selectedHandleIndex = -1;
            loadUrl("javascript: android.selection.clearSelection();");
            clearSelectionRegions();

        }
    };
    /**
     * Places the two handle images relative to selectedRect in drag-layer coordinates. If
     * selectedRect was nulled before this message ran, the first block throws and the update is
     * dropped.
     */
    public Handler updateHandlesHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            PositionedLayout.PositionParams stelp;
            PositionedLayout.PositionParams etlp;
            try {
                stelp = (PositionedLayout.PositionParams) startHandle.getLayoutParams();
                etlp = (PositionedLayout.PositionParams) endHandle.getLayoutParams();

                // Vertical: the start handle is centered on the right edge above the top, and the
                // end handle is centered on the left edge below the bottom. Horizontal: the start
                // handle is centered on the left edge and raised two thirds of its height; the end
                // handle is centered on the right edge and raised a third. With a 60x60 drawable
                // and left 300, top 500, the start handle lands at 270,460.
                if (vertical) {
                    stelp.x = selectedRect.right - (startHandle.getDrawable().getIntrinsicWidth() / 2);
                    stelp.y = selectedRect.top - startHandle.getDrawable().getIntrinsicHeight();
                    etlp.x = selectedRect.left - (endHandle.getDrawable().getIntrinsicWidth() / 2);
                    etlp.y = selectedRect.bottom;
                } else {
                    stelp.x = selectedRect.left - (startHandle.getDrawable().getIntrinsicWidth() / 2);
                    stelp.y = (int) (selectedRect.top
                            - ((2.0 * startHandle.getDrawable().getIntrinsicHeight()) / 3.0));
                    etlp.x = selectedRect.right - (endHandle.getDrawable().getIntrinsicWidth() / 2);
                    etlp.y = selectedRect.bottom - (endHandle.getDrawable().getIntrinsicHeight() / 3);
                }

            } catch (Exception ex) {
                ex.toString();
                return;
            }

            try {

                // Negative positions are clamped to 0 so a selection at the very top or left keeps
                // its handles inside the layer.
                stelp.x = stelp.x >= 0 ? stelp.x : 0;
                stelp.y = stelp.y >= 0 ? stelp.y : 0;
                etlp.x = etlp.x >= 0 ? etlp.x : 0;
                etlp.y = etlp.y >= 0 ? etlp.y : 0;

                startHandle.setLayoutParams(stelp);

                endHandle.setLayoutParams(etlp);
            } catch (Exception ex) {
                ex.toString();
            }
        }
    };

    /**
     * All three constructors store the context and run setup, so each inflation path ends in the
     * same state.
     */
    public BTWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setup(context);
    }

    public BTWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setup(context);

    }

    public BTWebView(Context context) {
        super(context);
        this.context = context;
        setup(context);
    }

    /**
     * Reacts only to double taps. onDown returns false so the detector does not claim the gesture.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        public GestureListener() {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Raw pixel coordinates and the screen width go to the page's imageFromTouchViewPoint.
            // Returning false leaves the event unconsumed.
            float tx = e.getX();
            float ty = e.getY();
            loadUrl("javascript:imageFromTouchViewPoint(" + screenWidthPx + "," + tx + "," + ty + ");");
            return false;

        }

    }

    /**
     * The markup is built once and cached in jsCodeBuffer. Later calls return the cached text even
     * if the translation or page-turn settings have changed since. Rangy core is appended before
     * its serializer module, which builds on it; assets flagged true are decoded by ByteTransform
     * before insertion.
     */
    private String getJsCode() {

        if (jsCodeBuffer != null) {
            return jsCodeBuffer.toString();
        }

        jsCodeBuffer = new StringBuffer();

        appendAssetScript("<style type=\"text/css\">\n", "\n</style>", baseStyleSheet, true);
        appendAssetScript("<script>\n", "\n</script>", customSearchScript, true);
        appendAssetScript("<script>\n", "\n</script>", rangyCoreScript, false);
        appendAssetScript("<script>\n", "\n</script>", rangySerializerScript, false);
        appendAssetScript("<script>\n", "\n</script>", jqueryScript, false);
        appendAssetScript("<script>\n", "\n</script>", selectionScript, true);
        appendAssetScript("<script>\n", "\n</script>", multicolumnScript, true);
        // The translation tables are included only if translation was enabled when the cache was
        // first built.
        if (activity.isTranslationEnabled()) {

            appendAssetScript("<script>\n", "\n</script>", tongwenCoreScript, true);
            appendAssetScript("<script>\n", "\n</script>", tongwenPs2tTable, true);
            appendAssetScript("<script>\n", "\n</script>", tongwenPt2sTable, true);
            appendAssetScript("<script>\n", "\n</script>", tongwenS2tTable, true);
            appendAssetScript("<script>\n", "\n</script>", tongwenT2sTable, true);

        }

        if (activity.isPageTurnEnabled()) {
            appendAssetScript("<script>\n", "\n</script>", epubBookmarkScript, true);
        }
        appendAssetScript("<script>\n", "\n</script>", mediaOverlayScript, true);
        appendAssetScript("<script>\n", "\n</script>", epubAdditionScript, true);

        return jsCodeBuffer.toString();

    }

    /**
     * Returns at once if a menu is already open. Otherwise builds a new menu anchored at rect and
     * registers this view as its dismiss listener.
     */
    public final void showSelectionMenu(Rect rect) {
        if (menuShowing) {
            return;
        }

        SelectionMenuItem highlightItem = new SelectionMenuItem();
        highlightItem.id = 1;
        highlightItem.icon = this.getResources().getDrawable(R.drawable.icon_epub_highlight);

        SelectionMenuItem shareItem = new SelectionMenuItem();
        shareItem.id = 2;
        shareItem.icon = this.getResources().getDrawable(R.drawable.icon_epub_hightlight_share);

        SelectionMenuItem searchItem = new SelectionMenuItem();
        searchItem.id = 3;
        searchItem.icon = this.getResources().getDrawable(R.drawable.icon_epub_hightlight_search);


        menu = new SelectionMenu(getContext(), 0);

        menu.setDismissListener(this);
        menu.addItem(highlightItem);

        // The flag is set before show, so every later call returns early until onDismiss clears
        // it.
        menuShowing = true;
        menu.show(this, rect);

    }

    /**
     * Passes the previous overlay id, the new id and the active CSS class to the page's
     * mediaOverlayHighLight, so the page can move the mark. The class defaults on first use.
     */
    public void highlightMediaOverlay(final String ID) {
        if (activeClass == null) {
            activeClass = "my-media-overlay-active";
        }

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loadUrl("javascript:mediaOverlayHighLight(" + jsString(mediaOverlayId) + ", " + jsString(ID) + ", "
                        + jsString(activeClass) + ");");

            }
        });

        // The field takes the new id after the script call is scheduled, for
        // removeMediaOverlayHighlight and the next call.
        this.mediaOverlayId = ID;
    }


    /**
     * Shows the activity's loading indicator. loadCurrentPage calls it when a real spine item
     * starts loading.
     */
    public void runSelectionUpdate() {
        activity.showLoading();
    }

    /**
     * Scrolls to a whole page, not a fraction: offset = dp size × densityScale × page. For example
     * 360 dp, density 2.0 and page 3 give dX 2160. The activity is then told the same offset.
     */
    public void scrollToPageFraction(int pageNumber) {
        tapHandled = true;

        if (vertical) {
            int dY = (int) (screenHeightDP * densityScale * pageNumber);
            scrollVertical(dY);
            activity.refreshWebViews(0, dY);
        } else {
            int dX = (int) (screenWidthDP * densityScale * pageNumber);
            scrollHorizontal(dX);
            activity.refreshWebViews(dX, 0);
        }

    }

    /**
     * Always resets y to 0. scrollVertical likewise resets x to 0.
     */
    public final void scrollHorizontal(int dX) {
        scrollTo(dX, 0);
    }

    public final void scrollVertical(int dY) {
        scrollTo(0, dY);

    }

    /**
     * Drags the handle view within the drag layer, using the view itself as drag info. Always
     * returns true so the handle's touch listener consumes ACTION_DOWN.
     */
    public final boolean startHandleDrag(View pv) {
        dragController.startDrag(pv, dragLayer, pv, DragController.MODE_MOVE);
        return true;
    }

    /**
     * Posts to showDragLayerHandler, so the attach and layout work runs on the view's looper even
     * when called from the script bridge.
     */
    public void requestSelectionUpdate() {
        showDragLayerHandler.sendEmptyMessage(0);
    }

    public void requestHideSelection() {
        hideSelectionLayer();

    }

    /**
     * Called by the page with the selection id, text and first and last rects as JSON. It fetches
     * the current scale on the UI thread, blocking until it arrives, then converts the rects to
     * pixels. The first rect gets the page offset and becomes selectedRect, used for the handles.
     * The last rect is padded and becomes the menu anchor. Malformed JSON is printed and ignored.
     */
    public void onSelectionRectsReceived(final String selId, final String selText, String firstRect, String lastRect) {

        try {
            final CountDownLatch scaleLatch = new CountDownLatch(1);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // getScale must be read on the UI thread like any WebView method. The latch
                    // makes this thread wait for it; on the UI thread itself runOnUiThread runs
                    // the block at once.
                    scale = pxToDp(getScale(), context);
                    scaleLatch.countDown();
                }
            });
            try {
                scaleLatch.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the method goes on with whatever value scale
                // already holds.
                Thread.currentThread().interrupt();
            }

            float tempScale = scale;

            Rect rect = new Rect();
            JSONObject obj = new JSONObject(firstRect);
            // The page offset goes on the paging axis only. For example, horizontal with left 40,
            // currentPage 2, screenWidthDP 360, 320 dpi and scale 1 gives (40 + 720) × 2 = 1520.
            if (vertical) {
                rect.left = (int) (dpToPx(obj.getInt("left"), getContext()) * tempScale);
                rect.top = (int) (dpToPx(obj.getInt("top") + currentPage * screenHeightDP, getContext()) * tempScale);
                rect.right = (int) (dpToPx(obj.getInt("right"), getContext()) * tempScale);
                rect.bottom = (int) (dpToPx(obj.getInt("bottom") + currentPage * screenHeightDP, getContext()) * tempScale);
            } else {
                rect.left = (int) (dpToPx(obj.getInt("left") + currentPage * screenWidthDP, getContext()) * tempScale);
                rect.top = (int) (dpToPx(obj.getInt("top"), getContext()) * tempScale);
                rect.right = (int) (dpToPx(obj.getInt("right") + currentPage * screenWidthDP, getContext()) * tempScale);
                rect.bottom = (int) (dpToPx(obj.getInt("bottom"), getContext()) * tempScale);
            }

            this.selectedRect = rect;
            this.selectionId = selId;
            this.selectionText = selText;

            JSONObject lastRectObj = new JSONObject(lastRect);

            selectionRect = new Rect();
            selectionRect.left = (int) (dpToPx(lastRectObj.getInt("left"), getContext()) * tempScale);
            // The last rect is not offset by page, so it stays in view coordinates. Here
            // mediaRectPadding extends it 80 units above and below before conversion.
            selectionRect.top = (int) (dpToPx(lastRectObj.getInt("top") - mediaRectPadding, getContext()) * tempScale);
            selectionRect.right = (int) (dpToPx(lastRectObj.getInt("right"), getContext()) * tempScale);
            selectionRect.bottom = (int) (dpToPx(lastRectObj.getInt("bottom") + mediaRectPadding, getContext()) * tempScale);

            // These early returns come after the selection fields are stored. An empty rect, blank
            // text or an active drag keeps the new state but shows no menu or handles.
            if (selectionRect.right <= selectionRect.left) {
                return;
            }

            if (selText.trim().length() == 0) {
                return;
            }

            if (isDragging) {
                return;
            }

            // The layer is attached only when detached, but the handles are repositioned every
            // time.
            if (!isDragLayerAttached()) {
                requestSelectionUpdate();
            }
            if (!selectionActive) {
                showSelectionMenu(selectionRect);
            }
            requestHandleUpdate();

            // The lastHighlightId check means each new selection id triggers one request, even
            // when the same id is reported again.
            if (selectionActive && !lastHighlightId.equals(selId)) {
                lastHighlightId = selId;
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        loadUrl("javascript:android.selection.elementRectsByIdentifier(" + jsString(lastHighlightId) + ");");

                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores pixels converted from dp, for example 300 dp at 320 dpi gives 600.
     */
    public void setContentWidthDp(float contentWidth) {
        this.contentWidth = (int) dpToPx(contentWidth, context);
    }

    /**
     * True when the page count is known and selection is enabled, or when no spine item is set at
     * all (nodeId is null).
     */
    public boolean canSelect() {
        return (totalPages != 0 && selectionEnabled) || nodeId == null;
    }

    public void onActivityRefresh() {
        requestSelectionUpdate();
    }

    /**
     * Passes the writing mode and the screen box in dp, all as quoted strings, to the page's
     * randomRangeAtRect.
     */
    public void selectRandomRange() {
        loadUrl("javascript:randomRangeAtRect('" + Boolean.toString(vertical)
                + "','0','0','" + screenWidthDP + "','" + screenHeightDP + "');");
    }


    /**
     * Any index up to the last spine position takes the first branch, including negative ones. A
     * negative index reaches setNodeId(null), so -1 shows the blank page just as an index past the
     * end does. The first branch also clears lastPageRequested, which is why
     * navigateToPreviousNode does not go through this method.
     */
    public void loadSpineItem(int index) {
        if (index <= this.spinePages.size() - 1) {
            lastPageRequested = false;
            totalPages = 0;
            currentPage = 0;
            currentNodeIndex = index;
            scrollTo(0, 0);

            // Repeats the scroll reset 300 ms later on the calling thread's looper, after the new
            // content has started loading.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    scrollTo(0, 0);

                }
            }, 300);

            if (getCurrentNode() < 0) {
                setNodeId(null);
            } else {
                // The id is read from the OPF spine and mapped back to an index by setNodeId
                // through indexOf, so a duplicated id resolves to its first position.
                setNodeId(asset.getOpf().getSpineItems().get(getCurrentNode()));
            }

        } else {
            totalPages = 0;
            currentPage = 0;
            setNodeId(null);

        }

        loadCurrentPage();
    }

    /**
     * Tells the page to remove the active class from the marked element, if any. The view is
     * invalidated either way.
     */
    public void removeMediaOverlayHighlight() {
        if (mediaOverlayId != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    loadUrl("javascript:mediaOverlayRemoveHighLight(" + jsString(mediaOverlayId)
                            + ", " + jsString(activeClass) + ");");

                }
            });

        }

        this.invalidate();

    }

    /**
     * Disables selection until enableSelection runs again, and empties both lists under the same
     * locks that onDraw and findHighlightAt use.
     */
    public void clearHighLights() {
        selectionEnabled = false;

        if (highLightList != null) {
            synchronized (highLightList) {
                highLightList.clear();
            }
        }
        if (bookmarkList != null) {
            synchronized (bookmarkList) {
                bookmarkList.clear();
            }
        }

    }

    /**
     * The field is set before scrolling so that scrollToPageFraction and later navigation see the
     * new page. The loading indicator is then hidden.
     */
    public void goToPage(int pageNumber) {
        this.currentPage = pageNumber;
        scrollToPageFraction(pageNumber);
        activity.hideLoading();
    }

    /**
     * Reads the fixed viewport size from the page's meta tag and, when present, switches to fixed layout.
     */
    public final String adjustViewport(String html) {
        // The first pattern grabs text from a "meta" through the next slash and closing angle
        // bracket after "viewport", on one line. The parse relies on fixedWidth and fixedHeight
        // being reset to 0 beforehand, as loadCurrentPage does; a number that fails to parse
        // leaves the old value. For example, content="width=600, height=800" yields 800 and 600.
        Pattern pattern = Pattern.compile("meta.*\"viewport\".*?/.*?>");
        Matcher matcher = pattern.matcher(html);
        String viewportString = "";
        if (matcher.find()) {
            viewportString = matcher.group(0);
        }

        if (viewportString.length() > 0) {
            pattern = Pattern.compile("height.\\S*.\\d+");
            matcher = pattern.matcher(viewportString);
            if (matcher.find()) {
                String height = matcher.group(0);
                pattern = Pattern.compile("\\d+");
                matcher = pattern.matcher(height);
                if (matcher.find()) {
                    height = matcher.group(0);
                    try {
                        fixedHeight = Double.parseDouble(height);
                    } catch (Exception e) {

                    }
                }
            }

            pattern = Pattern.compile("width.\\S*.\\d+");
            matcher = pattern.matcher(viewportString);
            if (matcher.find()) {
                String width = matcher.group(0);
                pattern = Pattern.compile("\\d+");
                matcher = pattern.matcher(width);
                if (matcher.find()) {
                    width = matcher.group(0);
                    try {
                        fixedWidth = Double.parseDouble(width);
                    } catch (Exception e) {

                    }
                }
            }
        }

        // Fixed layout needs both sizes. The smaller ratio makes the whole page fit: a 1080x1920
        // screen with a 600x800 page gives scaleX 1.8 and scaleY 2.4, so the ratio is 1.8.
        if (fixedHeight > 0 && fixedWidth > 0) {
            fixedLayout = true;
            activity.runOnUiThread(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    getSettings().setLoadWithOverviewMode(true);
                    getSettings().setUseWideViewPort(true);
                }
            });
            double scaleY = (double) (screenHeightPx) / fixedHeight;
            double scaleX = (double) (screenWidthPx) / fixedWidth;
            if (scaleY < scaleX) {
                fixedLayoutRatio = scaleY;
            } else {
                fixedLayoutRatio = scaleX;
            }

            // Spread mode rounds up to two decimals; otherwise the ratio is rounded half-up. For
            // example, 1.234 becomes 1.24 in spread mode and 1.23 otherwise.
            if (spreadMode) {
                fixedLayoutRatio = new BigDecimal(fixedLayoutRatio).setScale(2, BigDecimal.ROUND_CEILING).doubleValue();
            } else {
                fixedLayoutRatio = new BigDecimal(fixedLayoutRatio).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            }

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // The initial scale is in percent, so 1.8 becomes 180. The layout params
                    // become the fixed size times the ratio, for example 1080x1440.
                    setInitialScale((int) (fixedLayoutRatio * 100));
                    ViewGroup.LayoutParams params = getLayoutParams();
                    params.width = (int) (fixedWidth * fixedLayoutRatio);
                    params.height = (int) (fixedHeight * fixedLayoutRatio);
                }
            });

            // The content attribute is replaced by the parsed doubles only, for example
            // content="height=800.0,width=600.0".
            html = html.replace(viewportString, viewportString.replaceAll("content=\"(.*?)\"",
                    "content=\"height=" + fixedHeight + ",width=" + fixedWidth + "\""));

        }

        return html;
    }

    public void sendSelectionText() {

    }

    /**
     * Uses the default display's densityDpi / 160 rather than densityScale. At 320 dpi, 10 dp
     * gives 20 px. pxToDp below divides by the same factor.
     */
    public float dpToPx(float valueInDp, Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int densityDpi = metrics.densityDpi;
        return (valueInDp * (densityDpi / 160f));
    }

    public float pxToDp(float valueInPx, Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int densityDpi = metrics.densityDpi;
        return valueInPx / (densityDpi / 160f);
    }

    /**
     * The layer is inflated without a parent and stays detached until showDragLayerHandler adds
     * it. It is also the only drop target. The handle tags 0 and 1 are read back as
     * selectedHandleIndex.
     */
    public void setupDragLayer(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dragLayer = (DragLayer) inflater.inflate(R.layout.epub_selection_drag_layer, null);
        dragController = new DragController(context);
        dragController.setDragListener(this);
        dragController.addDropTarget(dragLayer);
        dragLayer.setDragController(dragController);
        startHandle = (ImageView) dragLayer.findViewById(R.id.startHandle);
        startHandle.setTag(0);
        endHandle = (ImageView) dragLayer.findViewById(R.id.endHandle);
        endHandle.setTag(1);

        View.OnTouchListener otl = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View pv, MotionEvent event) {
                // Only ACTION_DOWN starts a drag; every other action is left to the drag
                // controller and returns false here.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    boolean startDragRet = startHandleDrag(pv);
                    selectedHandleIndex = (Integer) pv.getTag();
                    return startDragRet;
                }
                return false;
            }
        };

        startHandle.setOnTouchListener(otl);
        endHandle.setOnTouchListener(otl);
    }

    /**
     * Closes any open highlight menu, then anchors the new one at selectionRect when present,
     * otherwise at a zero-size rect at the touch-down point. The anchor is cleared so that a later
     * menu does not reuse it.
     */
    public void showHighlightMenu(Annotation highLightItem) {
        if (highlightMenu != null) {
            highlightMenu.dismiss();
        }

        Rect rect;
        if (selectionRect != null) {
            rect = selectionRect;
        } else {
            rect = new Rect((int) touchDownX, (int) touchDownY, (int) touchDownX, (int) touchDownY);
        }

        selectionRect = null;

        highlightMenu = new SelectionMenu(getContext(), 0);

        SelectionMenuItem item = new SelectionMenuItem();
        item.id = 3;
        item.icon = this.getResources().getDrawable(R.drawable.icon_epub_highlight_pink);
        highlightMenu.addItem(item);


        SelectionMenuItem greenItem = new SelectionMenuItem();
        greenItem.id = 2;
        greenItem.icon = this.getResources().getDrawable(R.drawable.icon_epub_highlight_green);
        highlightMenu.addItem(greenItem);


        SelectionMenuItem blueItem = new SelectionMenuItem();
        blueItem.id = 1;
        blueItem.icon = this.getResources().getDrawable(R.drawable.icon_epub_highlight_blue);
        highlightMenu.addItem(blueItem);


        SelectionMenuItem annotationItem = new SelectionMenuItem();
        annotationItem.id = 4;
        annotationItem.icon = this.getResources().getDrawable(R.drawable.icon_epub_annotation);
        highlightMenu.addItem(annotationItem);


        SelectionMenuItem removeItem = new SelectionMenuItem();
        removeItem.id = 6;
        removeItem.icon = this.getResources().getDrawable(R.drawable.icon_epub_deletehighlight);
        highlightMenu.addItem(removeItem);


        SelectionMenuItem shareitem = new SelectionMenuItem();
        shareitem.id = 5;
        shareitem.icon = this.getResources().getDrawable(R.drawable.icon_epub_hightlight_share);
        highlightMenu.addItem(shareitem);

        SelectionMenuItem searchitem = new SelectionMenuItem();
        searchitem.id = 7;
        searchitem.icon = this.getResources().getDrawable(R.drawable.icon_epub_hightlight_search);
        highlightMenu.addItem(searchitem);

        highlightMenu.setDismissListener(this);
        highlightMenu.show(this, rect);
    }

    /**
     * A page index of -1 clears the hits. Otherwise the rects are stored with the index that
     * onDraw compares against currentNodeIndex.
     */
    public void setSearchRects(int currentPage, List<Rect> rects) {
        if (currentPage == -1) {
            this.highlightPageIndex = -1;
            this.searchRects = null;
        } else {
            this.highlightPageIndex = currentPage;
            this.searchRects = rects;
        }
    }

    public final void requestHandleUpdate() {
        updateHandlesHandler.sendEmptyMessage(0);
    }

    @Override
    public void onDragStart() {
    }

    @Override
    public void onDragDrop(DragSource source, Object dragInfo, int dropAction) {

    }

    @Override
    public void onDragOffset(int xOffset, int yOffset) {
    }

    @Override
    public void onMoveDrag(float x, float y, float xOffset, float yOffset) {

    }

    /**
     * Re-anchors the selection menu at a rect from the origin to the start handle's position after
     * a drag. It does nothing while a menu is still showing.
     */
    @Override
    public void onDragHandleUpdate() {
        PositionedLayout.PositionParams lp;

        lp = (PositionedLayout.PositionParams) startHandle.getLayoutParams();
        Rect tempRect = new Rect(0, 0, lp.x, lp.y);
        showSelectionMenu(tempRect);

    }

    @Override
    public void onDragRefresh() {
        this.invalidate();
    }

    /**
     * Both the selection menu and the highlight menu use this listener, so dismissing either one
     * clears menuShowing.
     */
    @Override
    public void onDismiss() {
        menuShowing = false;
    }

    public boolean isFixedLayoutEnabled() {
        return fixedLayout;
    }

    public void hideSelectionLayer() {
        hideSelectionHandler.sendEmptyMessage(0);
    }

    /**
     * setup always creates the layer, so only its parent decides whether it is attached.
     */
    public boolean isDragLayerAttached() {
        return dragLayer.getParent() != null;
    }

    public boolean isContinuousFlow() {
        return continuousFlow;
    }

    /**
     * Reported by the page. The activity is told about the new mode, then the display styles are
     * reapplied, which ends with a new page-count request.
     */
    @Override
    public void onOrientationChanged(boolean vertical) {
        this.vertical = vertical;
        activity.setVertical(vertical);
        loadDisplayStyles();

    }

    /**
     * For example, on page 4 of 5 hasNextPage depends on hasNextNode. When no node is loaded
     * (index -1), hasNextNode is false.
     */
    public boolean hasPreviousPage() {
        return (currentPage > 0) || hasPreviousNode();
    }

    public boolean hasNextPage() {
        return (currentPage < totalPages - 1) || hasNextNode();
    }

    public boolean hasPreviousNode() {
        return getCurrentNode() > 0;
    }

    public boolean hasNextNode() {
        return getCurrentNode() >= 0 && getCurrentNode() < spinePages.size() - 1;
    }

    public boolean isTaskFinished() {
        return taskFinished;
    }

    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    public void setSpread(boolean spreadMode) {
        this.spreadMode = spreadMode;
    }

    public int getScreenWidthDP() {
        return screenWidthDP;
    }

    /**
     * Only stores the name for onDraw. It is separate from View.setBackgroundColor(int), which
     * setup uses to make the WebView transparent.
     */
    public void setBackgroundColor(String color) {
        backgroundColorName = color;
    }

    @Override
    public void tsjiJSError(String message) {

    }

    public List<EpubMedia> getMediaDataList() {
        return this.mediaDataList;
    }

    /**
     * Streams tokens until the first array and binds it to a list of EpubMedia, ignoring unknown
     * properties. It stops looking at the first END_OBJECT; if no array appears before that, the
     * previous list is kept. Each item's rect string holds JSON objects separated by semicolons.
     * Each one is scaled by densityScale × scale and added as a paint rect, for example left 10
     * with 2.0 and 1.5 gives 30.
     */
    @Override
    public void onMediaDataReceived(String data) {
        try {
            JsonFactory jf = new JsonFactory();
            ObjectMapper mapper = new ObjectMapper(jf);
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            jf.setCodec(mapper);
            JsonParser jp = jf.createJsonParser(data);
            JsonToken current = jp.nextToken();
            while (current != JsonToken.END_OBJECT) {
                if (current == JsonToken.START_ARRAY) {
                    this.mediaDataList = mapper.readValue(jp,
                            mapper.getTypeFactory().constructCollectionType(List.class, EpubMedia.class));
                    break;
                }
                current = jp.nextToken();

            }

            for (EpubMedia item : mediaDataList) {
                String rectStr = item.getRect();
                String[] rects = rectStr.split(";");

                for (String rect : rects) {
                    JSONObject obj = new JSONObject(rect);
                    int left, right, top, bottom;
                    left = (int) (obj.getInt("left") * densityScale * scale);
                    right = (int) (obj.getInt("right") * densityScale * scale);
                    top = (int) (obj.getInt("top") * densityScale * scale);
                    bottom = (int) (obj.getInt("bottom") * densityScale * scale);
                    Rect mediaRect = new Rect(left, top, right, bottom);

                    item.addPaintRect(mediaRect);
                }
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 doubles as the empty-list result and the not-yet-set marker. Tops 50, 20 and 80 give 20.
     * minLeft below works the same way on left edges.
     */
    public int minTop(List<Rect> rects) {
        int min = -1;
        for (Rect r : rects) {
            if (min == -1 || r.top < min) {
                min = r.top;
            }
        }
        return min;
    }

    public int minLeft(List<Rect> rects) {
        int min = -1;
        for (Rect r : rects) {
            if (min == -1 || r.left < min) {
                min = r.left;
            }
        }
        return min;

    }

    public void setTextSize(double ratio) {
    }

    public void setTaskFinish(boolean finish) {
        this.taskFinished = finish;
    }

    /**
     * Used by loadDisplayStyles' worker thread to space out script calls. An interruption is
     * printed and ends the wait early.
     */
    public void sleepMillis(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears selection regions and search hits, then moves forward one screen. Single-page
     * continuous flow does not move. Single pages go to the next page or the next spine item.
     * Fixed-layout spreads skip two items. Reflowable spreads step from the right-hand view's page
     * and node.
     */
    public void navigateNext() {
        clearSelectionRegions();
        clearSearchRects();
        if (!spreadMode && continuousFlow) {
            return;
        }

        if (!spreadMode) {
            if (currentPage < totalPages - 1) {
                goToPage(currentPage + 1);
            } else {
                loadSpineItem(getCurrentNode() + 1);

            }
        } else {
            if (fixedLayout) {
                loadSpineItem(getCurrentNode() + 2);
            } else {
                // This local shadows the field and holds the right-hand view's page;
                // this.currentPage refers to the field.
                int currentPage = activity.getRightCurrentPage();
                int rightNode = activity.getRightCurrentNode();
                int rightTotalPages = activity.getRightTotalPages();
                if (continuousFlow) {
                    if (currentPage < rightTotalPages - 1) {
                        if (rightNode == currentNodeIndex) {
                            goToPage(currentPage + 1);
                        } else {
                            loadSpineItem(rightNode);
                            // loadSpineItem zeroes currentPage, so the target page is set
                            // afterwards. enableSelection scrolls to whatever currentPage holds
                            // once the item is ready.
                            this.currentPage = currentPage + 1;
                        }
                    } else {
                        loadSpineItem(rightNode + 1);
                    }
                } else {
                    // For example, right page 3 of 10 moves this view to page 5. On the
                    // second-to-last page the next item opens at page 0.
                    if (currentPage < rightTotalPages - 2) {
                        goToPage(currentPage + 2);
                    } else if (currentPage < rightTotalPages - 1) {
                        loadSpineItem(rightNode + 1);
                    } else {
                        // page counts of unmeasured spine items are unknown yet
                        if (getSpineItem(rightNode + 1) != null
                                && activity.getPageCounts().get(getSpineItem(rightNode + 1)) == null) {
                            return;
                        }
                        // A next item with one page is skipped, so it can be shown by the other
                        // view. Otherwise the next item opens on its page 1.
                        if (activity.getPageCounts().get(getSpineItem(rightNode + 1)) == 1) {
                            loadSpineItem(rightNode + 2);
                        } else {
                            loadSpineItem(rightNode + 1);
                            this.currentPage = 1;
                        }
                    }
                }
            }

        }
    }

    /**
     * Mirrors navigateNext. Fixed-layout spreads move back two items, or to the second-to-last
     * item when no node is loaded (index -1). Reflowable spreads step from the left-hand view's
     * page and node.
     */
    public void navigatePrevious() {
        clearSelectionRegions();
        clearSearchRects();
        if (!spreadMode && continuousFlow) {
            return;
        }

        if (!spreadMode) {
            if (currentPage > 0) {
                goToPage(currentPage - 1);
            } else {
                navigateToPreviousNode();
            }
        } else {
            if (fixedLayout) {
                if (getCurrentNode() == -1) {
                    loadSpineItem(asset.getOpf().getSpineItems().size() - 2);
                } else {
                    loadSpineItem(getCurrentNode() - 2);
                }
            } else {
                int leftCurrentPage = activity.getLeftCurrentPage();
                int node = activity.getLeftCurrentNode();
                int leftTotalPages = activity.getLeftTotalPages();
                if (continuousFlow) {
                    if (leftCurrentPage - 2 >= 0) {
                        goToPage(leftCurrentPage - 2);
                    } else {
                        // The left view is on its page 1, so the previous item opens on its last
                        // page. For example, a 6-page item opens at page 5.
                        if (leftCurrentPage - 1 == 0) {
                            loadSpineItem(node - 1);
                            if (node - 1 >= 0) {
                                this.currentPage = activity.getPageCounts().get(getSpineItem(node - 1)) - 1;

                            }
                        } else {
                            // The left view is on page 0. A single-page previous item is skipped
                            // and the item before it opens on its last page; otherwise the
                            // previous item opens on its second-to-last page.
                            if (activity.getPageCounts().get(getSpineItem(node - 1)) == 1) {
                                loadSpineItem(node - 2);
                                if (node - 2 >= 0) {
                                    this.currentPage = activity.getPageCounts().get(getSpineItem(node - 2)) - 1;

                                }
                            } else {
                                loadSpineItem(node - 1);
                                if (node - 1 >= 0) {
                                    this.currentPage = activity.getPageCounts().get(getSpineItem(node - 1)) - 2;

                                }
                            }
                        }

                    }
                } else {
                    // A page before the left view's page is shown, reloading the left view's node
                    // first if this view holds another one.
                    if (leftCurrentPage > 0) {
                        if (node == currentNodeIndex) {
                            goToPage(leftCurrentPage - 1);
                        } else {
                            loadSpineItem(node);
                            this.currentPage = leftCurrentPage - 1;
                        }
                    } else {
                        loadSpineItem(node - 1);
                        if (node - 1 >= 0) {
                            this.currentPage = activity.getPageCounts().get(getSpineItem(node - 1)) - 1;
                        }
                    }
                }
            }

        }
    }

    /**
     * Sets lastPageRequested so that enableSelection jumps to the last page of the previous item.
     * Callers must ensure currentNodeIndex > 0, as hasPreviousNode checks, because index 0 would
     * make get(-1) throw.
     */
    public void navigateToPreviousNode() {
        lastPageRequested = true;
        this.currentPage = 0;
        this.totalPages = 0;
        this.currentNodeIndex = currentNodeIndex - 1;
        scrollTo(0, 0);

        setNodeId(asset.getOpf().getSpineItems().get(getCurrentNode()));

        clearHighLights();
        loadCurrentPage();
    }

    /**
     * An invisible view marks the task done without loading. With no node loaded, a blank document
     * is shown and currentPage becomes -1. Otherwise the item is read through the DRM helper, its
     * viewport is adjusted, assets are injected and the result is loaded with a base URL in the
     * item's directory.
     */
    public void loadCurrentPage() {
        clearHighLights();
        if (getVisibility() != View.VISIBLE) {
            taskFinished = true;
            return;
        }

        if (getCurrentNode() == -1) {
            loadData("<html><body></body></html>", "text/html", "utf-8");
            totalPages = 0;
            currentPage = -1;
            taskFinished = true;
            return;
        } else {
            taskFinished = false;
            runSelectionUpdate();
        }

        String path = spinePages.get(getCurrentNode());

        try {
            // Spine paths may be URL-encoded; the decoded path is used both to read the file and
            // to build the base directory.
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.toString();
        }

        int i = path.lastIndexOf("/");
        String subPath = "";
        if (i > -1) {
            subPath = path.substring(0, path.lastIndexOf("/") + 1);
        }

        String pageContent;

        String opfRoot = activity.getOpfRoot();
        pageContent = new String(drmHelper.convertFile(PageCache.tag, activity.getOpfRoot() + path).getData());

        // Fixed-layout state is reset before adjustViewport, because that method only sets these
        // values when it finds a viewport. This also overrides the fixedLayout given to
        // initializePages.
        fixedHeight = 0;
        fixedWidth = 0;
        fixedLayout = false;

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setInitialScale(0);
            }
        });

        setFixedLayoutRatio(1);
        setFixedLayout(false);
        pageContent = adjustViewport(pageContent);

        // An HTML parser ignores the self-closing slash on title, which would turn the rest of the
        // document into title text.
        pageContent = pageContent.replace("<title/>", "<title></title>");

        int headEndIndex = 0;
        String headString = "";

        // Anything after "</html>" (7 characters) is dropped. headString becomes everything before
        // "</head>" or "</HEAD>", or is empty when neither is present.
        if (pageContent.contains("</html>")) {
            int index = pageContent.indexOf("</html>");
            pageContent = pageContent.substring(0, index + 7);
            pageContent.indexOf("<head>");
            headEndIndex = pageContent.indexOf("</head>");
            if (headEndIndex < 0) headEndIndex = Math.max(0, pageContent.indexOf("</HEAD>"));
            headString = pageContent.substring(0, headEndIndex);
        }

        int headStartIndex = -1;

        if (pageContent.contains("<head>")) {
            headStartIndex = pageContent.indexOf("<head>");
        } else if (pageContent.contains("<HEAD>")) {
            headStartIndex = pageContent.indexOf("<HEAD>");
        }
        pageContent.indexOf("<body");

        // Without "</body>" the end of the document is used, so the marker element is appended at
        // the very end.
        int bodyEndIndex = pageContent.indexOf("</body>");
        if (bodyEndIndex < 0) bodyEndIndex = pageContent.length();
        final StringBuffer htmlBuffer = new StringBuffer();

        // For example, <html><head><title>t</title></head><body>x</body></html> becomes the head
        // up to </head>, then the assets, then </head><body>x, then the hidden element, then
        // </body></html>. Without a <head> or <HEAD> tag the buffer stays empty and an empty
        // document is loaded.
        if (headStartIndex > -1) {
            htmlBuffer.append(headString);
            htmlBuffer.append(getJsCode());
            htmlBuffer.append(pageContent.substring(headEndIndex, bodyEndIndex));
            htmlBuffer.append("<jaltetix id=\"surplus_\" style='opacity:0.0;'>12</jaltetix>");
            htmlBuffer.append(pageContent.substring(bodyEndIndex));
        }

        // The user id segment of the OPF root is form-encoded, and the item's directory is
        // appended so that relative links in the page resolve next to the file.
        final String baseUrl = "file://" + activity.getOpfRoot().replace(asset.getUserId(), URLEncoder.encode(asset.getUserId())) + subPath;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loadDataWithBaseURL(baseUrl, htmlBuffer.toString(), "text/html", "utf-8", null);
                // The client is replaced on every load. The page's requestWritingMode runs once
                // the injected document, loaded at baseUrl or about:blank, finishes loading.
                setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, baseUrl);
                        if (baseUrl.equals(url) || url.equals("about:blank")) {
                            loadUrl("javascript:requestWritingMode();");
                        }

                    }

                });
            }
        });

    }

    /**
     * Runs on a worker thread so the activity's padding values can be gathered and the 250 ms
     * pauses do not block the UI. The script calls are posted in order: remove links, image rule,
     * html rule, background, optional simplified conversion, then the page-count request.
     * leftPadding holds activity.getTotalPageCount().
     */
    public void loadDisplayStyles() {

        new Thread() {
            @Override
            public void run() {
                final int leftPadding = activity.getTotalPageCount();
                final int topPadding = activity.getLeftPagesV();
                final int bottomPadding = activity.getRightPagesV();

                final int rightPadding = activity.getRightPagesH();
                final int bottomPaddingH = activity.getLeftPagesH();

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        loadUrl("javascript:removeHyperLink();");

                    }
                });

                if (!isFixedLayoutEnabled()) {
                    // The first spine item of a book with navigation gets the cover image rule,
                    // with height only. For example, 640 dp minus 20 and 30 padding minus 40 gives
                    // 550.
                    if (activity.hasNavigation() && getCurrentNode() == 0) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                loadUrl("javascript:addImgRuleForCover('" +
                                        (screenHeightDP - topPadding - bottomPadding - 40) + "');");

                            }
                        });

                    } else {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                loadUrl("javascript:addImgRule('" + (screenWidthDP - leftPadding - 40) + "', '"
                                        + (screenHeightDP - topPadding - bottomPadding - 40) + "');");

                            }
                        });
                    }
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            loadUrl("javascript:addHtmlRule('" + screenWidthDP + "', '" + leftPadding + "', '" +
                                    (screenHeightDP - topPadding - bottomPadding) + "', '" + topPadding + "', '"
                                    + rightPadding + "', '" + bottomPadding + "', '" + bottomPaddingH + "');");

                        }
                    });
                }

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        activity.setBackground(backgroundColorName);

                    }
                });

                // Simplified conversion runs only when translation is on and the simplified form
                // is chosen, after a 250 ms pause.
                if (activity.isTranslationEnabled()) {
                    if (activity.isSimplified()) {
                        sleepMillis(250);
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                loadUrl("javascript:TongWen.trans2Simp(null);");

                            }
                        });
                    }
                }
                // The page-count request is sent last, after another 250 ms pause, so that it
                // follows all the style changes above.
                sleepMillis(250);
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        loadUrl("javascript:android.selection.getTotalPages();");

                    }
                });
            }

        }.start();
    }

    /**
     * A bookmark's page is the integer division of its first rect's left edge by the screen width
     * (top by height in vertical mode). For example, left 2160 with width 1080 gives page 2. This
     * is only checked when canSelect is true.
     */
    public boolean hasBookmarkOnPage() {
        boolean hasBookmark = false;
        if (canSelect() && bookmarkList != null) {
            for (int i = 0; i < bookmarkList.size(); i++) {
                List<Rect> rectList = bookmarkList.get(i).getRects();
                if (rectList != null && rectList.size() != 0) {
                    int y = rectList.get(0).top;
                    int x = rectList.get(0).left;
                    if (vertical && y / screenHeightPx == currentPage) {
                        hasBookmark = true;
                        break;
                    } else if (!vertical && x / screenWidthPx == currentPage) {
                        hasBookmark = true;
                        break;
                    }
                }
            }
        }
        return hasBookmark;
    }

    /**
     * The bookmark covers the current page in content pixels. Its book serial field holds the
     * spine item id, and a random UUID serves as its spine id. It is stored through the DAO under
     * this view's book serial id, added to highLightList, and bookmarkList is rebuilt.
     */
    public void addBookmark() {
        Annotation bookmark = new Annotation();
        bookmark.reset();
        bookmark.updateTimestamp();
        bookmark.setType(Annotation.AnnotationType.Bookmark);
        bookmark.setBookSerialId(getSpineItem(getCurrentNode()));
        bookmark.setSpineId(UUID.randomUUID().toString());
        bookmark.setSpineIndex(getCurrentNode());
        bookmark.setChapterTitle(activity.getChapterTitle(spinePages.get(getCurrentNode())));
        if (vertical) {
            bookmark.addRect(new Rect(0, currentPage * screenHeightPx, screenWidthPx, (currentPage + 1) * screenHeightPx));
        } else {
            bookmark.addRect(new Rect(currentPage * screenWidthPx, 0, (currentPage + 1) * screenWidthPx, screenHeightPx));
        }
        new AnnotationDao().insertAnnotation(bookSerialId, bookmark.getBookSerialId(), bookmark);
        highLightList.add(bookmark);
        collectBookmarks();
        activity.updateToolbar();
    }

    /**
     * Iterates a snapshot of bookmarkList. Every bookmark whose first rect falls on the current
     * page, by the same division as hasBookmarkOnPage, is deleted and removed from highLightList.
     */
    public void removeBookmark() {
        collectBookmarks();
        for (Annotation bookmark : new ArrayList<Annotation>(bookmarkList)) {
            Rect rect = bookmark.getRects().isEmpty() ? null : bookmark.getRects().get(0);
            if (rect != null && (vertical ? rect.top / screenHeightPx : rect.left / screenWidthPx) == currentPage) {
                new AnnotationDao().deleteAnnotation(bookSerialId, bookmark.getBookSerialId(), bookmark.getSpineId());
                highLightList.remove(bookmark);
            }
        }
        collectBookmarks();
        activity.updateToolbar();
    }

    /**
     * Paints the background, highlight rects, search hits and current selection before
     * super.onDraw, so web content draws over them. The selection-region rects between the handles
     * are drawn after it.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (backgroundColorName.equals("white")) {
            canvas.drawColor(Color.WHITE);
        } else if (backgroundColorName.equals("old")) {
            canvas.drawColor(Color.rgb(244, 239, 219));
        } else {
            canvas.drawColor(Color.BLACK);
        }

        if (highLightList != null && highLightList.size() > 0) {
            synchronized (highLightList) {
                if (highLightList != null && highLightList.size() > 0) {
                    for (Annotation annotation : highLightList) {
                        if (annotation.getType() == Annotation.AnnotationType.HighLight) {
                            // The label holds the highlight color as a string that
                            // Color.parseColor accepts, such as the color constants above.
                            paint.setColor(Color.parseColor(annotation.getLabel()));

                            for (Rect rect : annotation.getRects()) {
                                // In fixed layout, rects are scaled by ratio / densityScale. For
                                // example, ratio 1.8 with density 2 gives 0.9, so left 100 becomes
                                // 90.
                                if (fixedLayoutRatio != 1) {
                                    Rect fixedRect = new Rect(rect);
                                    double fixedScaleX = (1.0f * fixedLayoutRatio) / densityScale;

                                    fixedRect.left = (int) (fixedRect.left * fixedScaleX);
                                    fixedRect.top = (int) (fixedRect.top * fixedScaleX);
                                    fixedRect.right = (int) (fixedRect.right * fixedScaleX);
                                    fixedRect.bottom = (int) (fixedRect.bottom * fixedScaleX);
                                    canvas.drawRect(fixedRect, paint);

                                } else {
                                    canvas.drawRect(rect, paint);
                                }
                            }
                        } else if (annotation.getType() == Annotation.AnnotationType.Note) {

                            int top = -1;
                            int right = -1;

                            // Resetting the paint drops the previous color. Highlights and search
                            // hits set their color again before drawing.
                            paint.reset();

                            for (Rect rect : annotation.getRects()) {

                                if (top == -1 || top > rect.top) {
                                    top = rect.top;
                                }
                                if (right == -1 || right < rect.right) {
                                    right = rect.right;
                                }

                            }

                        }
                    }
                }
            }
        }

        if (highlightPageIndex == currentNodeIndex && searchRects != null) {
            paint.reset();

            paint.setColor(Color.parseColor("yellow"));

            // Search hits come in page units and are multiplied by densityScale. For example, left
            // 50 at 2.0 is drawn at 100.
            for (Rect rect : searchRects) {
                Rect fixedRect = new Rect(rect);
                fixedRect.left = (int) (fixedRect.left * densityScale);
                fixedRect.top = (int) (fixedRect.top * densityScale);
                fixedRect.right = (int) (fixedRect.right * densityScale);
                fixedRect.bottom = (int) (fixedRect.bottom * densityScale);
                canvas.drawRect(fixedRect, paint);
            }
        }

        synchronized (currentSelection) {
            paint.setColor(Color.parseColor("yellow"));
            for (Rect rect : currentSelection.getRects()) {
                canvas.drawRect(rect, paint);
            }
        }

        super.onDraw(canvas);

        if (selectionRegions != null) {
            PositionedLayout.PositionParams startLayoutParams = (PositionedLayout.PositionParams) startHandle.getLayoutParams();
            PositionedLayout.PositionParams endLayoutParams = (PositionedLayout.PositionParams) endHandle.getLayoutParams();

            int startWidth = startHandle.getDrawable().getIntrinsicWidth();
            int startHeight = startHandle.getDrawable().getIntrinsicHeight();

            int endWidth = endHandle.getDrawable().getIntrinsicWidth();
            int endHeight = endHandle.getDrawable().getIntrinsicHeight();

            // Handle positions are in layer content coordinates; subtracting the scroll gives
            // on-screen positions for the band tests below.
            float startLeft = startLayoutParams.x - getScrollX();
            float startTop = startLayoutParams.y - getScrollY();

            float endLeft = endLayoutParams.x - getScrollX();
            float endTop = endLayoutParams.y - getScrollY();

            for (HighlightRects rects : selectionRegions) {
                if (rects == null || rects.getRects() == null || rects.getRects().size() == 0) {
                    continue;
                }

                paint.setColor(Color.parseColor("yellow"));

                // Each non-empty region redraws the current selection rects at alpha 60, over the
                // opaque pass above.
                paint.setAlpha(60);
                for (Rect r : currentSelection.getRects()) {
                    canvas.drawRect(r, paint);
                }

                Rect rect = rects.getRects().get(0);

                if (!vertical) {
                    // draw only rects between the handles that are not covered by them
                    if (rects.getRects() != null
                            && rect.intersects(0, (int) startTop + startHeight, screenWidthPx, (int) endTop)
                            && !rect.intersects(0, (int) (startTop + startHeight),
                                    (int) (startLeft + startWidth * 0.5), (int) (startTop + startHeight))
                            && !rect.intersects((int) (endLeft + endWidth * 0.5), (int) endTop, screenWidthPx,
                                    (int) endTop)) {
                        // Region rects are per-screen, so the current page offset is added along
                        // the paging axis before drawing.
                        Rect fixedRect = new Rect(rects.getRects().get(0));
                        fixedRect.left = screenWidthPx * currentPage + fixedRect.left;
                        fixedRect.right = screenWidthPx * currentPage + fixedRect.right;
                        canvas.drawRect(fixedRect, paint);
                        rects.getBookSerialId();
                    }
                } else {
                    // Vertical: the rect must cross the column between the handle centers, and
                    // must not touch the area beside the start handle's top or the area below the
                    // end handle.
                    if (rects.getRects() != null
                            && rect.intersects(endWidth / 2 + (int) endLeft, 0, startWidth / 2 + (int) startLeft,
                                    screenHeightPx)
                            && !rect.intersects((int) (startLeft + startWidth / 3), 0, (int) startLeft + startWidth,
                                    (int) (startTop + startHeight * 0.8))
                            && !rect.intersects((int) endLeft, endHeight / 5 + (int) endTop,
                                    (int) (endLeft + endWidth * 0.6), screenHeightPx)) {
                        Rect fixedRect = new Rect(rects.getRects().get(0));
                        fixedRect.top = screenHeightPx * currentPage + fixedRect.top;
                        fixedRect.bottom = screenHeightPx * currentPage + fixedRect.bottom;
                        canvas.drawRect(fixedRect, paint);
                        rects.getBookSerialId();

                    }
                }
            }
        }
    }

    /**
     * Both clear methods empty and null their list under its own lock, so onDraw stops painting
     * it.
     */
    public void clearSearchRects() {
        if (searchRects != null) {
            synchronized (searchRects) {
                searchRects.clear();
                searchRects = null;
            }
        }

    }

    public void clearSelectionRegions() {
        if (selectionRegions != null) {
            synchronized (selectionRegions) {
                selectionRegions.clear();
                selectionRegions = null;
            }
        }

    }

    /**
     * Consumes every long click so the WebView's built-in long-press handling does not start.
     */
    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    /**
     * Converts the touch to page units: px to dp, divided by the scale. At 320 dpi, x 400 becomes
     * 200 dp; getScale 2.0 through pxToDp gives 1.0, so x stays 200. Moves and swipes are consumed
     * here. Down, taps and other events go to the gesture detector, whose result decides whether
     * the WebView also sees them.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float tx = pxToDp(event.getX(), context);
        float scale = pxToDp(getScale(), context);
        float x = tx / scale;
        float ty = pxToDp(event.getY(), context);
        float y = ty / scale;

        if (!selectionEnabled) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isDragging = false;
            // Locale.US keeps a decimal point in the formatted numbers, for example
            // startTouch(200.000000, 150.000000).
            String td = String.format(Locale.US, "javascript:android.selection.startTouch(%f, %f);", x, y);

            tapHandled = false;
            touchDownX = x;
            touchDownY = y;
            touchDownXScaled = event.getX() * densityScale;
            loadUrl(td);


        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!pendingTapCheck) {
                hideSelectionLayer();
            }

            pendingTapCheck = false;
            // A horizontal move of more than 80 scaled units is a swipe. With density 2, down at
            // 500 and up at 400 give 1000 and 800. The finger moved left, so the right page button
            // is triggered.
            if (Math.abs(event.getX() * densityScale - touchDownXScaled) > 80) {
                if (touchDownXScaled > event.getX() * densityScale) {
                    activity.onClickRightPageBtn(null);
                } else {
                    activity.onClickLeftPageBtn(null);
                }
                return true;
            }
            tapHandled = true;
            // A tap must stay within the system touch slop, converted to page units. The point is
            // then moved into content pixels with the page offset, so it can be compared with the
            // stored highlight rects.
            float tapSlop = pxToDp(ViewConfiguration.get(context).getScaledTouchSlop(), context) / scale;
            if (Math.abs(x - touchDownX) <= tapSlop && Math.abs(y - touchDownY) <= tapSlop) {
                Annotation highLightItem = null;
                if (vertical) {
                    highLightItem = findHighlightAt(x * densityScale, y * densityScale
                            + screenHeightPx * currentPage);
                } else {

                    highLightItem = findHighlightAt(x * densityScale + screenWidthPx * currentPage,
                            y * densityScale);
                }
                if (highLightItem != null) {
                    if (highLightItem.getType() == Annotation.AnnotationType.HighLight) {
                        showHighlightMenu(highLightItem);
                    }
                } else {
                    activity.toggleToolbars();
                }
            }
            // The tap handling above has already run; ignoreNextTap only decides that this
            // ACTION_UP is consumed.
            if (ignoreNextTap) {
                ignoreNextTap = false;
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Returning true for every move keeps the WebView from scrolling on its own; paging
            // happens only through the swipe test on ACTION_UP.
            int xSensitive = (int) (event.getX() * densityScale - touchDownXScaled);

            if (Math.abs(xSensitive) > 15)
                isDragging = true;
            return true;
        }

        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Returns the first HighLight annotation, in list order, with a rect containing the point,
     * using Rect.contains with left and top inclusive. Other types are skipped. Returns null when
     * nothing matches or the list is null.
     */
    public final Annotation findHighlightAt(float x, float y) {
        Annotation highLightItem = null;
        if (highLightList != null) {
            synchronized (highLightList) {
                for (Annotation annotation : highLightList) {
                    List<Rect> rectList = null;
                    if (annotation.getType() == Annotation.AnnotationType.HighLight) {
                        rectList = annotation.getRects();
                        for (Rect rect : rectList) {
                            if (rect.contains((int) x, (int) y)) {
                                highLightItem = annotation;
                                return highLightItem;
                            }
                        }
                    }
                }
            }

        }
        return highLightItem;
    }

    public void setup(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
        paint = new Paint();
        paint.setColor(Color.RED);
        highLightList = new ArrayList<Annotation>();

        // This is the int overload of View, not the name setter above, so the view paints no
        // background of its own.
        setBackgroundColor(Color.TRANSPARENT);
        setOnLongClickListener(this);
        setOnTouchListener(this);
        // JavaScript must be on for the injected scripts and every javascript: URL this class
        // loads.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        jsInterface = new JsBridge(context, this);
        // Registered under the name JsBridge supplies; page scripts reach the WebViewCallback
        // methods through it.
        this.addJavascriptInterface(jsInterface, jsInterface.getInterfaceName());
        setupDragLayer(context);
        Region region = new Region();
        region.setEmpty();
        clipRegion = region;
        // Created here because onDraw synchronizes on it from the first frame.
        currentSelection = new Annotation();
    }

    /**
     * Appends an asset file wrapped in the given head and tail, decoding its content first when the flag is set.
     */
    public final void appendAssetScript(String insertHead, String insertTail, String name, boolean findLastTag) {

        // The head is appended before the asset is opened, so if opening or reading throws, it
        // stays in the buffer without content or tail. Reading stops when available() reports 0 or
        // read returns -1. Each chunk of up to 10000 bytes becomes a String in the default
        // charset.
        InputStream is = null;
        try {
            jsCodeBuffer.append(insertHead);
            is = getResources().getAssets().open(name);
            StringBuilder sb = new StringBuilder();
            int i = 0;
            while (true) {
                if (is.available() > 0) {
                    byte[] buffer = new byte[10000];

                    if ((i = is.read(buffer)) == -1) {
                        break;
                    }
                    sb.append(new String(buffer, 0, i));
                } else {
                    break;
                }
            }
            // When findLastTag is true, the text is decoded with ByteTransform.decode before
            // insertion; otherwise it is appended as read.
            if (findLastTag) {
                String jsCode2 = new String(ByteTransform.decode(sb.toString().getBytes()));
                jsCodeBuffer.append(jsCode2);
            } else {
                jsCodeBuffer.append(sb.toString());
            }
            jsCodeBuffer.append(insertTail);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public int getCurrentNode() {
        return currentNodeIndex;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * List.get throws on an index outside the spine, so callers pass a valid node index.
     */
    public final String getSpineItem(int i) {
        return asset.getOpf().getSpineItems().get(i);
    }

    /**
     * Set by navigateToPreviousNode. enableSelection uses it to jump to the last page and clears
     * it; loadSpineItem also clears it.
     */
    public boolean lastPageRequested = false;
    /**
     * False while a spine item is loading. It is set to true when enableSelection finishes, or
     * when loadCurrentPage has nothing to load.
     */
    public boolean taskFinished = false;

    /**
     * Computes the page of a selection rect given as JSON; falls back to 1.
     */
    public synchronized int computeSelectionPage(String rectString) {
        // Horizontal pages use the right edge (the left edge when right is 0) divided by the
        // screen width in page units, rounded up to a 1-based page. For example, right 1000 with
        // 1080 px at density 2 gives 1000 / 540 ≈ 1.85, so page 2. Vertical pages use bottom /
        // screenHeightDP the same way.
        int result = 1;
        int currentPage = 0;
        try {

            JSONObject rectObj = new JSONObject(rectString);
            if (!vertical) {
                int check = rectObj.getInt("right");
                String str = "right";
                if (check == 0) {
                    str = "left";
                }

                double partsH = 1;
                partsH = rectObj.getInt(str);
                double pagesH = partsH / (double) (screenWidthPx / densityScale);
                currentPage = (int) Math.ceil(pagesH);
                // A rect starting at 0 or ending within the first screen is page 1. A rect whose
                // top lies within the activity's top page margin is counted one page earlier.
                if (rectObj.getInt("left") == 0 || rectObj.getInt("right") <= screenWidthPx / densityScale) {
                    currentPage = 1;
                } else if (rectObj.getInt("top") <= activity.getLeftPagesV()) {
                    currentPage--;
                }

            } else {
                double partsV = 1;
                partsV = rectObj.getInt("bottom");
                double pagesV = partsV / (double) (screenHeightDP);
                currentPage = (int) Math.ceil(pagesV);
                // In vertical mode, a top within the first screen height is page 1. A rect whose
                // right edge lies within the activity's horizontal margin is counted one page
                // earlier.
                if (rectObj.getInt("top") == 0 || rectObj.getInt("top") <= screenHeightDP) {
                    currentPage = 1;
                } else if (screenWidthDP - rectObj.getInt("right") <= activity.getLeftPagesH()) {
                    currentPage--;
                }

            }
        } catch (JSONException ex) {
            ex.toString();
        }

        // The computed page replaces the default 1 only when it is nonzero, layout is reflowable,
        // and the view is not on the first spine item of a book with an id.
        if (currentPage != 0 && !fixedLayout) {
            if (!(getCurrentNode() == 0 && activity.getBookId() != null)) {
                result = currentPage;
            }
        }

        return result;
    }

    public int getTotalPages() {
        return this.totalPages;
    }

    public int getScreenWidthInPixel() {
        return this.screenWidthPx;
    }

    public int getScreenHeightDP() {
        return screenHeightDP;
    }

    public int getScreenHeightInPixel() {
        return this.screenHeightPx;
    }

    @Override
    public void onPageEvent(String event) {
    }

    @Override
    public int getContentWidth() {
        return contentWidth;
    }

    /**
     * Dividing by densityScale means setDensityDpi must run first, as setScreenMetrics ensures.
     * For example, 1080 px at 3.0 gives 360 dp.
     */
    public void setScreenWidth(int width) {
        this.screenWidthPx = width;
        this.screenWidthDP = (int) (width / densityScale);
    }

    public void setScreenHeight(int height) {
        this.screenHeightPx = height;
        this.screenHeightDP = (int) (height / densityScale);

    }

    public void setBookSerialId(String bookSerialId) {
        this.bookSerialId = bookSerialId;
    }

    /**
     * With no annotations, selection is enabled at once. Otherwise the list contents are replaced,
     * unless the same list was passed in, and the page is asked for the element rects of all spine
     * ids joined with "=", for example "a=b". A null id is joined as the text null. On that path
     * selection is not enabled here; it is enabled only if the joined ids are blank.
     */
    public void setHighLightRect(List<Annotation> models) {
        if (models == null || models.size() == 0) {
            this.selectionEnabled = true;
            enableSelection();
            return;
        }
        if (highLightList == null) {
            return;
        }
        synchronized (highLightList) {
            if (models != highLightList) {
                highLightList.clear();
                highLightList.addAll(models);
            }
            String serialIDS = "";
            for (int i = 0; i < highLightList.size(); i++) {
                serialIDS += highLightList.get(i).getSpineId();
                if (i < highLightList.size() - 1) {
                    serialIDS += "=";
                }
            }
            if (serialIDS.trim().length() > 0) {
                final String final_ids = serialIDS;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadUrl("javascript:android.selection.elementRectsByIdentifierForAll(" + jsString(final_ids) + ");");
                    }
                });
            } else {
                this.selectionEnabled = true;
                enableSelection();
            }
        }
    }

    public void setMediaOverlay(Map<String, String> map) {
        this.mediaOverlayMap = map;
    }

    private static String jsString(String value) {
        return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
    }

    /**
     * On the UI thread, picks the target page: the last page if requested, otherwise the
     * playbackRate fraction, otherwise the current page. It then scrolls there, refreshes the
     * activity, marks the task done and reports the page as ready. For example, rate 0.25 with 12
     * pages gives round(3.0) = 3.
     */
    public void enableSelection() {
        this.selectionEnabled = true;
        collectBookmarks();

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (lastPageRequested) {
                    currentPage = totalPages - 1;
                    lastPageRequested = false;
                } else if (playbackRate > 0) {
                    currentPage = (int) Math.round(playbackRate * (double) (totalPages));
                    playbackRate = 0;
                }

                // The blank-page state (-1) skips scrolling.
                if (currentPage >= 0)
                    scrollToPageFraction(currentPage);

                activity.refreshWebViews(0, 0);
                taskFinished = true;
                activity.onPageReady(BTWebView.this);
            }
        });
    }

    /**
     * Reuses the same list instance, so existing references to bookmarkList stay valid after a
     * rebuild.
     */
    public final void collectBookmarks() {
        if (bookmarkList == null) {
            bookmarkList = new ArrayList<Annotation>();
        }
        bookmarkList.clear();
        if (highLightList != null) {
            for (Annotation highLightItem : highLightList) {
                if (highLightItem.getType() == Annotation.AnnotationType.Bookmark) {
                    bookmarkList.add(highLightItem);
                }
            }
        }

    }

    public double getFixedLayoutRatio() {
        return fixedLayoutRatio;
    }

    public void setActiveClass(String name) {
        activeClass = name;
    }

    public void setFixedLayout(boolean isFixedLayout) {
        this.fixedLayout = isFixedLayout;

    }

    public void setFixedLayoutRatio(double fixedLayoutRatio) {
        this.fixedLayoutRatio = fixedLayoutRatio;

    }

    /**
     * Stores the argument unchanged as densityScale, the px-per-dp factor used across the class.
     */
    public void setDensityDpi(float densityDpi) {

        this.densityScale = densityDpi;
    }

    public void setRate(double rate) {
        this.playbackRate = rate;
    }

    /**
     * Wires the asset, DRM helper, activity, spine paths, start index and flow mode; no page is
     * loaded here. The fixedLayout value is overwritten on each load by loadCurrentPage and
     * adjustViewport.
     */
    public void initializePages(Asset asset, List<String> spinePages, boolean fixedLayout, EpubReaderActivity activity,
                                int startingNode, int startNodeIndex, boolean continuousFlow, AbstractDRMHelper drmHelper) {
        setAsset(asset, drmHelper);
        setFixedLayout(fixedLayout);
        setActivity(activity);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setWebChromeClient(new WebChromeClient());
        this.spinePages = spinePages;
        this.currentNodeIndex = startNodeIndex;
        this.continuousFlow = continuousFlow;
    }

    /**
     * The asset's serial id replaces any id set earlier through setBookSerialId.
     */
    public void setAsset(Asset asset, AbstractDRMHelper drmHelper) {
        this.asset = asset;
        this.bookSerialId = asset.getSerialId();
        this.drmHelper = drmHelper;

    }

    public void setActivity(EpubReaderActivity activity) {
        this.activity = activity;
    }

    /**
     * The density is set first because the height and width setters divide by it.
     */
    public void setScreenMetrics(final int height, final int width, float densityDpi) {
        setDensityDpi(densityDpi);
        setScreenHeight(height);
        setScreenWidth(width);
    }

    /**
     * indexOf yields -1 for an id not in the spine, which the load code treats like null.
     */
    public void setNodeId(String nodeId) {

        this.nodeId = nodeId;
        if (nodeId != null) {
            this.currentNodeIndex = asset.getOpf().getSpineItems().indexOf(nodeId);
        } else {
            this.currentNodeIndex = -1;
        }
    }

    /**
     * Only stores the page; no scroll happens until goToPage, scrollToPageFraction or
     * enableSelection runs.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        int p = (screenWidthPx) / 2;
    }
}
