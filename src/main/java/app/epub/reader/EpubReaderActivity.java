/*
 * Shows an EPUB book as one or two paginated pages. onCreate loads the OPF metadata, requests
 * display content through the DRM helper and reads the rendition properties (layout, direction,
 * spread, orientation). It then calls initViews, which builds a fixed-layout or reflowable screen
 * with two visible content web views and three hidden helper web views for pagination, annotation
 * serialization and search. After a 600 ms delay, applyLayoutMetrics sizes every view and
 * updateWebViews assigns spine nodes and pages to the left and right sides; onPageReady then hides
 * the loading cover, refreshes the toolbar and starts pagination when needed. Page turns, the seek
 * bar, search jumps and media overlay playback all share progressRatio, twoPageSpread and the
 * per-spine page counts held by the pagination view.
 */
package app.epub.reader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.ralrelix.assetreader.R;
import com.ralrelix.domain.AbstractDRMHelper;
import com.ralrelix.domain.AppStorage;
import com.ralrelix.domain.Asset;
import com.ralrelix.domain.CategoryNode;
import com.ralrelix.domain.OpfMetadata;
import com.ralrelix.epub.domain.EpubMedia;
import com.ralrelix.epub.flow.ReaderFlowActivity;
import com.ralrelix.epub.ui.com.brandontate.androidwebviewselection.AnnoSerializerWebView;
import com.ralrelix.epub.ui.com.brandontate.androidwebviewselection.BTWebView;
import com.ralrelix.epub.ui.com.brandontate.androidwebviewselection.EpubAnnoSerialView;
import com.ralrelix.epub.ui.com.brandontate.androidwebviewselection.EpubPagenationView;
import com.ralrelix.epub.ui.com.brandontate.androidwebviewselection.EpubSearchView;
import com.ralrelix.epub.ui.com.brandontate.androidwebviewselection.EpubView;
import com.ralrelix.epub.ui.com.brandontate.androidwebviewselection.PagenationWebView;
import com.ralrelix.epub.ui.com.brandontate.androidwebviewselection.SearchingWebView;
import com.ralrelix.epub.ui.slidedrawer.MemoSlideDrawerLayout;
import com.ralrelix.epub.ui.slidedrawer.RightSlideDrawerLayout;
import com.ralrelix.newepub.MediaOverlayCallback;
import com.jaltetix.drm.agent.domain.DRMActions;
import com.radaee.pdf.Global;

import app.reader2.BookLoader;
import app.reader2.TocParser;
import app.search.HighlightListener;
import app.search.ReaderDrawerView;
import app.pagecache.PageCache;
import pagination.PagenationListener;
import app.reader.popup.MusicPlayerBar;
import app.reader.popup.ReadingControlPopup;
import drm.rights.ReaderInitializer;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EPUB 閱讀器主 Activity（容器版）。
 *
 * <p>本類別負責管理 EPUB 閱讀器的整體生命週期，包括：</p>
 * <ul>
 *   <li>書籍資源的載入與解析（OPF、ToC、SMIL）</li>
 *   <li>頁面排版與單頁 / 雙頁翻頁模式</li>
 *   <li>目錄抽屜、搜索抽屜、筆記抽屜</li>
 *   <li>多媒體 SMIL 播放</li>
 *   <li>繁簡轉換</li>
 * </ul>
 *
 * <p>繼承 {@link Activity}，實現 {@link MediaOverlayCallback} 介面，
 * 實際內容渲染由 {@link BTWebView} 系列元件執行。</p>
 *
 * @see BTWebView
 * @see MemoSlideDrawerLayout
 * @see MusicPlayerBar
 */
public class EpubReaderActivity extends Activity implements MediaOverlayCallback
 {

	// 左右內容網頁視圖，用於單頁/雙頁翻頁模式
	public BTWebView leftWebView, rightWebView;
	// 左右網頁視圖包裹層
	public EpubView leftEpubView, rightEpubView;
	/**
	 * Page totals for each side. setVertical sums the V pair into totalPages when vertical is true
	 * and the H pair otherwise.
	 */
	public int leftPagesV = 0;
	public int rightPagesV = 0;
	public int leftPagesH = 0;
	public int rightPagesH = 0;
	public int totalPages = 0 + 0;

	/**
	 * Position inside the current node as a page-to-page-count ratio. It is saved before a
	 * re-layout, used as the rate or target page by updateWebViews, and reset to 0 after each load
	 * there.
	 */
	public double progressRatio = 0;
	// 為 true 時，下一次翻回上一頁只隱藏覆蓋視圖
	public boolean skipNextTurn = false;
	// 分頁統計用網頁視圖，用於排版分頁統計測量
	public PagenationWebView pagenationWebView;
	// 註釋序列化用網頁視圖
	public AnnoSerializerWebView annoSerializerWebView;
	// 搜尋網頁視圖
	public SearchingWebView searchingWebView;
	/**
	 * Current theme name. setBackground maps "old" to paperColor, "black" to black and any other
	 * value to white.
	 */
	public String backgroundTheme = "old";
	/**
	 * Named theme and text-colour values that match the literals setBackground compares against.
	 */
	public final String oldTheme = "old", whiteTheme = "white", blackTheme = "black", defaultTheme = "old", grayTextColor = "#CCCCCC", noneValue = "none";
	// 載入期間覆蓋閱讀內容的視圖
	public ImageView fakeView;

	/**
	 * DRM helper taken from the launching intent. It is used to fetch display content, parse the
	 * ToC and initialise every web view, and releaseResources clears the license through it.
	 */
	public AbstractDRMHelper drmHelper;
	/**
	 * Root drawer container; the ToC, search and memo drawers are opened and closed through it.
	 */
	public DrawerLayout drawer;
	public MemoSlideDrawerLayout memoDrawer;
	public RightSlideDrawerLayout searchDrawer;
	/**
	 * Indeterminate dialog created by showLoading and set back to null by hideLoading, so a null
	 * value means no dialog is owned.
	 */
	public ProgressDialog loadingDialog;
	public RelativeLayout readerLayout;
	public RelativeLayout topBar, bottomBar;
	public LinearLayout centerLine, seekLayout;
	public ImageButton mediaButton, bookmarkButton;
	public ReadingControlPopup controlPopup;
	public SeekBar progressSeekBar;
	public ReaderDrawerView tocDrawer;
	/**
	 * Media overlay player popup. It is created on the first media button click, reused
	 * afterwards, and released at the start of updateWebViews.
	 */
	public MusicPlayerBar mediaPopup;
	public TextView seekTitleText, seekPageText;

	/**
	 * Parsed OPF metadata. Its spine item list maps the node indices used by the web views to
	 * spine ids.
	 */
	public OpfMetadata book;
	public Asset asset;
	/**
	 * ToC tree built by TocParser and searched recursively by findChapterTitle; releaseResources
	 * clears it and sets the field to null.
	 */
	public List<CategoryNode> tocEntries;
	/**
	 * Book directory from the intent extras. opfRoot below is the OPF file's directory, kept with
	 * its trailing slash.
	 */
	public String bookRoot;
	public String opfRoot;
	public String bookId;
	/**
	 * Spine ids taken from the book's guide items. An empty list stops onCreate before any view is
	 * built, and fixed-layout pairing uses the list's size to find the last node.
	 */
	public List<String> spineIds;
	/**
	 * SMIL path per spine id, taken from the OPF meta properties. A null map keeps the media
	 * button hidden in updateToolbar.
	 */
	public Map<String, String> mediaSmilMap;
	/**
	 * Media item that updateToolbar picked for the shown page. onClickMediaBtn passes it to the
	 * player when nothing is playing.
	 */
	public EpubMedia currentMedia;

	public String activeClass;
	/**
	 * Spread mode parsed from rendition:spread, with NONE for empty or unknown values.
	 * updateSpreadMode combines it with portraitMode.
	 */
	public OpfMetadata.Spread orientationMode;
	public String pendingPath;
	/**
	 * Display density read in applyLayoutMetrics; it scales the media popup size.
	 */
	public float density = 1;
	// 最後一次設定的媒體按鈕圖示
	public int lastSoundIcon;

	/**
	 * Wall-clock time of the last page turn, compared with turnDelay by the page-turn and drawer
	 * button handlers.
	 */
	public long lastTurnTime = 0L;
	public final long turnDelay = -1L;
	/**
	 * Warm paper colour used by the "old" theme and as the background of the layout and the cover
	 * view.
	 */
	public int paperColor = Color.rgb(244, 239, 219);
	/**
	 * Set for pre-paginated books. It selects the FXL layouts and pairs whole spine nodes in
	 * spread mode.
	 */
	public boolean fixedLayout = false;
	/**
	 * Right-to-left progression. It selects the RTL layouts and swaps which tap button moves
	 * forward.
	 */
	public boolean rtl = false;
	/**
	 * Whether the text is currently converted to simplified script; setSimplified changes it.
	 */
	public boolean simplified = false;
	public boolean pageTurnEnabled = true;
	// 文字縮放百分比
	public int textZoom = 100;
	/**
	 * Gate for setSimplified; while false, conversion requests are ignored.
	 */
	public boolean translationEnabled = true;
	/**
	 * Computed by updateSpreadMode from orientationMode and portraitMode; it controls the left
	 * view's visibility and the page-pairing logic.
	 */
	public boolean twoPageSpread = false;
	/**
	 * True unless the display width is greater than its height, so a square screen counts as
	 * portrait.
	 */
	public boolean portraitMode = false;
	/**
	 * Chooses whether media page math uses top offsets and height (true) or left offsets and width
	 * (false).
	 */
	public boolean vertical;
	/**
	 * Set when bookId is non-null. It shifts spread pairing so that node 0 (fixed layout) or the
	 * first page (reflowable) stands alone.
	 */
	public boolean hasNavigation = false;
	/**
	 * When true, pagination, toolbar updates and annotation loading are skipped, and the
	 * navigation widgets are hidden in initViews.
	 */
	public boolean readOnlyMode = false;
	/**
	 * Net turn count: incremented by turnToNextPage before its idle check and decremented by
	 * turnToPreviousPage.
	 */
	public int pageTurnCount = 0;

	// --- Lifecycle -----------------------------------------------------------

	/**
	 * Activity 初始化入口：解析書籍資訊與 DRM，載入 OPF metadata，
	 * 設定版面模式（fixed layout / reflowable）、閱讀方向、媒體活躍類別，
	 * 接著呼叫 {@link #initViews()} 完成畫面初始化。
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Window features must be requested before setContentView, which runs later in initViews.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		// Storage, the Global class and rights support are initialised before any book data is
		// read.
		AppStorage.init(this);
		Global.Init(this);
		ReaderInitializer.initialize(this);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The launching intent must carry bookRoot, asset and drmHelper extras; with no extras at
		// all, getExtras returns null and these reads throw.
		bookRoot = (String)extras.get("bookRoot");
		asset = (Asset)extras.get("asset");
		drmHelper = (AbstractDRMHelper)getIntent().getExtras().get("drmHelper");

		// A null result means the OPF could not be loaded. A toast showing bookRoot appears and
		// onCreate returns without building any views.
		book = BookLoader.load(bookRoot);
		if (book == null) {
			Toast.makeText(this, "\u627e\u4e0d\u5230\u66f8\u7c4d! " + bookRoot, Toast.LENGTH_LONG).show();
			return;
		}
		opfRoot = BookLoader.getOpfPath(bookRoot);
		// Keeps only the directory part with its trailing slash. For example "OEBPS/content.opf"
		// becomes "OEBPS/"; a path without a slash becomes empty.
		opfRoot = opfRoot.substring(0, opfRoot.lastIndexOf("/") + 1);

		Objects.toString(book);
		// Attaches the metadata to the asset; initViews reads the nav path back through
		// asset.getOpf().
		asset.setOpf(book);
		asset.getSerialId();
		spineIds = book.getGuideItems();
		mediaSmilMap = book.getMetaProperties();
		// bookId takes the OPF modified date; a non-null value turns on hasNavigation below.
		bookId = book.getModifiedDate();

		// When getBookType returns null, onCreate stops here and no views are created.
		String drmType = Asset.getBookType(asset);
		if (drmType == null) {
			return;
		}
		try {
			// The returned display tag is stored in PageCache.tag and set to null if the fetch
			// throws. releaseResources later clears the license with this tag.
			PageCache.tag = drmHelper.fetchContent(bookRoot, DRMActions.DISPLAY.getValue(), drmType);
		} catch (Exception e2) {
			e2.printStackTrace();
			PageCache.tag = null;
		}
		// An empty spine leaves nothing to show, so onCreate returns before initViews.
		int iTotal = spineIds.size();
		if (iTotal == 0) {
			return;
		}

		if (bookId != null) {
			hasNavigation = true;
		}
		// "pre-paginated" selects fixed layout; any other value, or none, keeps the reflowable
		// layout.
		String layout = book.getRenditionProperties().get("rendition:layout");
		// reflow (default)
		if (layout != null && layout.equals("pre-paginated")) {
			fixedLayout = true;
		}
		// rtl is false (default)
		String direction = book.getRenditionProperties().get("page-progression-direction");
		if (direction != null && direction.equals("rtl")) {
			rtl = true;
		}
		String spread = book.getRenditionProperties().get("rendition:spread");

		// A missing value becomes the empty string because a Java switch on a null String throws;
		// parseSpreadMode maps it to NONE.
		if (spread == null) {
			spread = "";
		}
		// portraitMode is still false at this point, so updateSpreadMode treats the screen as
		// landscape until detectOrientation runs in applyLayoutMetrics.
		parseSpreadMode(spread);

		String orientation = book.getRenditionProperties().get("rendition:orientation");
		if (orientation != null) {
			// An orientation is requested only when it differs from the one already requested.
			if (orientation.equals("landscape") && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else if (orientation.equals("portrait") && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		// The active class is handed to both content web views in initViews for media overlay
		// highlighting.
		activeClass = book.getRenditionProperties().get("media:active-class");
		initViews();
	}

	/**
	 * 載入目錄，建立版面、各 WebView、抽屜與工具列，並在延遲後套用排版。
	 */
	public final void initViews() {
		TocParser tocParser = new TocParser();
		// The navigation document named in the OPF is parsed through the DRM helper into
		// tocEntries.
		tocParser.parseToc(drmHelper, opfRoot, asset.getOpf().getNavPath());
		tocEntries = tocParser.getEntries();

		boolean isRtl = rtl;
		if (fixedLayout) {
			// Fixed-layout screens place the web views directly in the view tree; the RTL variant
			// is chosen when rtl is set.
			setContentView(isRtl ? R.layout.epub_reader_beta_three_for_fxl_rtl : R.layout.epub_reader_beta_three_for_fxl);
			leftWebView = (BTWebView)findViewById(R.id.webViewLeft);
			rightWebView = (BTWebView)findViewById(R.id.webViewRight);
			pagenationWebView = (PagenationWebView)findViewById(R.id.pagenationWebView);
			annoSerializerWebView = (AnnoSerializerWebView)findViewById(R.id.annoSerializerWebView);
			searchingWebView = (SearchingWebView)findViewById(R.id.searchingWebView);
		}
		else {
			setContentView(isRtl ? R.layout.epub_reader_beta_three_rtl : R.layout.epub_reader_beta_three);
			// In reflowable layouts each web view sits in a wrapper view, which must be inflated
			// before its inner webView child can be found.
			leftEpubView = (EpubView)findViewById(R.id.webViewLeft);
			leftEpubView.inflateView(this);
			leftWebView = (BTWebView)leftEpubView.findViewById(R.id.webView);
			rightEpubView = (EpubView)findViewById(R.id.webViewRight);
			rightEpubView.inflateView(this);
			rightWebView = (BTWebView)rightEpubView.findViewById(R.id.webView);
			EpubPagenationView pagenationView = (EpubPagenationView)findViewById(R.id.pagenationWebView);
			pagenationView.inflateView(this);
			pagenationWebView = (PagenationWebView)pagenationView.findViewById(R.id.webView);
			EpubAnnoSerialView annoSerialView = (EpubAnnoSerialView)findViewById(R.id.annoSerializerWebView);
			annoSerialView.inflateView(this);
			annoSerializerWebView = (AnnoSerializerWebView)annoSerialView.findViewById(R.id.webView);
			EpubSearchView searchView = (EpubSearchView)findViewById(R.id.searchingWebView);
			searchView.inflateView(this);
			searchingWebView = (SearchingWebView)searchView.findViewById(R.id.webView);
		}
		readerLayout = (RelativeLayout)findViewById(R.id.epubReaderLayout);
		readerLayout.setBackgroundColor(paperColor);
		topBar = (RelativeLayout)findViewById(R.id.topBar);
		bottomBar = (RelativeLayout)findViewById(R.id.bottomBar);

		int zoom = 0;
		// The three helper web views get the same asset, spine, layout mode and colour as the
		// visible pages, with the last boolean set to false.
		pagenationWebView.initializePages(asset, spineIds, fixedLayout, this, paperColor, zoom, false, drmHelper);
		annoSerializerWebView.initializePages(asset, spineIds, fixedLayout, this, paperColor, zoom, false, drmHelper);
		searchingWebView.initializePages(asset, spineIds, fixedLayout, this, paperColor, zoom, false, drmHelper);
		pagenationWebView.setOnPagenationListener(new PagenationListener() {
			@Override
			public void onPagenationFinished() {
				// When pagination ends while the toolbar is visible, the toolbar is refreshed so
				// the page labels and seek bar use the new counts.
				if (topBar.getVisibility() == View.VISIBLE) {
					updateToolbar();
				}
			}

			@Override
			public void onPagenationProgress(int startPage, int endPage) {}
		});

		// initSeekBar assigns progressSeekBar, which the read-only branch below relies on.
		initSeekBar();

		fakeView = (ImageView)findViewById(R.id.fakeView);
		fakeView.setBackgroundColor(paperColor);

		// The cover starts hidden; showLoading makes it visible a few steps later.
		fakeView.setVisibility(View.GONE);

		boolean loadRight = true;
		// The left view is initialised with loadRight true and the right view with false. Both
		// then receive the SMIL map and the active class.
		leftWebView.initializePages(asset, spineIds, fixedLayout, this, paperColor, zoom, loadRight, drmHelper);
		leftWebView.setMediaOverlay(mediaSmilMap);
		leftWebView.setActiveClass(activeClass);
		loadRight = false;
		rightWebView.initializePages(asset, spineIds, fixedLayout, this, paperColor, zoom, loadRight, drmHelper);
		rightWebView.setMediaOverlay(mediaSmilMap);
		rightWebView.setActiveClass(activeClass);

		centerLine = (LinearLayout)findViewById(R.id.centerLine);
		mediaButton = (ImageButton)findViewById(R.id.mediaBtn);
		bookmarkButton = (ImageButton)findViewById(R.id.bookmarkBtn);

		drawer = (DrawerLayout)findViewById(R.id.drawer);
		memoDrawer = (MemoSlideDrawerLayout)findViewById(R.id.memoSlideDrawerView);
		// The memo drawer is bound to the asset's serial id.
		memoDrawer.initView(this, drawer, asset.getSerialId());
		// Locked closed, so this drawer cannot be swiped open and opens only from code.
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, memoDrawer);
		searchDrawer = (RightSlideDrawerLayout)findViewById(R.id.rightSlideDrawerView);
		searchDrawer.initView(this, asset, bookRoot);
		// Search result taps are routed to searchResultListener, which jumps to the hit.
		searchDrawer.setClickListener(searchResultListener);
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, searchDrawer);
		// The cover and dialog stay up until onPageReady calls hideLoading.
		showLoading();
		leftWebView.setVisibility(View.VISIBLE);
		rightWebView.setVisibility(View.VISIBLE);
		leftWebView.loadUrl("");
		rightWebView.loadUrl("");
		leftWebView.invalidate();
		rightWebView.invalidate();

		seekLayout = (LinearLayout)findViewById(R.id.seekTv);
		seekTitleText = (TextView)findViewById(R.id.seekTitleTv);
		seekPageText = (TextView)findViewById(R.id.seekPageTv);

		// Read-only mode hides the seek label, search and ToC drawers, the bookmark and media
		// buttons, the seek bar and, in reflowable layouts, both page-number labels.
		if (readOnlyMode) {
			seekLayout.setVisibility(View.INVISIBLE);
			searchDrawer.setVisibility(View.INVISIBLE);
			tocDrawer.setVisibility(View.INVISIBLE);
			bookmarkButton.setVisibility(View.INVISIBLE);
			mediaButton.setVisibility(View.INVISIBLE);
			progressSeekBar.setVisibility(View.INVISIBLE);
			if (leftEpubView != null) {
				rightEpubView.findViewById(R.id.epubPageNo).setVisibility(View.INVISIBLE);
				leftEpubView.findViewById(R.id.epubPageNo).setVisibility(View.INVISIBLE);
			}
		}

		onPostLayout();

		// The delay lets the first layout pass finish, because applyLayoutMetrics reads measured
		// view sizes that are 0 before layout.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				applyLayoutMetrics();
				updateWebViews();
				onLoadFinished(true);
			}
		}, 600L);
	}

	/** 佈局前鉤子（目前為空）。 */
	public final void onPrepareLayout() {
	}

	/** 佈局後鉤子（目前為空）。 */
	public final void onPostLayout() {
	}

	/**
	 * 开启分页统计线程。
	 */
	public final void startPagination(final int startNode) {
		// Read-only mode never starts pagination.
		if (readOnlyMode) {
			return;
		}

		// Each call starts a new thread that runs pagination from the given spine node, off the UI
		// thread.
		Thread thread = new Thread() {
			public void run() {
				pagenationWebView.startPagenation(startNode);
			}
		};
		thread.start();
	}

	/** 內容載入完成後的鉤子（目前為空）。 */
	public final void onLoadFinished(boolean success) {
	}

	/** 依螢幕尺寸與方向設定各 WebView 的版面尺寸、單/雙頁模式與抽屜寬度。 */
	public final void applyLayoutMetrics() {
		// detectOrientation refreshes portraitMode and twoPageSpread first, because the width
		// split below depends on twoPageSpread.
		detectOrientation();

		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		density = metrics.density;
		int sw = metrics.widthPixels;
		int sh = metrics.heightPixels;
		// In spread mode each page gets half the screen width; for example a 1920-pixel-wide
		// screen gives 960 per page.
		if (twoPageSpread == true) {
			sw = sw / 2;
		}

		if (fixedLayout == false) {
			// Reflowable pages take the measured height of rightWebView instead of the screen
			// height.
			sh = rightWebView.getHeight();
		}

		int padding = 0;
		// The padding view's width is counted for both sides. Fixed layout has no wrapper view, so
		// padding stays 0. For example, 960 wide with a 20-pixel padding view leaves 920.
		if (rightEpubView != null) {
			padding = rightEpubView.findViewById(R.id.rightPaddingView).getWidth();
		}
		padding = padding * 2;

		leftWebView.setScreenMetrics(sh, sw - padding, density);
		rightWebView.setScreenMetrics(sh, sw - padding, density);
		leftWebView.setSpread(twoPageSpread);
		rightWebView.setSpread(twoPageSpread);

		// Search highlights are cleared on both sides (node -1) before the layout changes.
		rightWebView.setSearchRects(-1, null);
		leftWebView.setSearchRects(-1, null);
		// The helper views get the same zoom, metrics and spread flag as the visible pages, then
		// initPagenation and loadAnnotations are called under the new size.
		if (pagenationWebView != null) {
			pagenationWebView.getSettings().setTextZoom(textZoom);
			pagenationWebView.setScreenMetrics(sh, sw - padding, density);
			pagenationWebView.setSpread(twoPageSpread);
			pagenationWebView.initPagenation();
		}
		if (annoSerializerWebView != null) {
			annoSerializerWebView.getSettings().setTextZoom(textZoom);
			annoSerializerWebView.setScreenMetrics(sh, sw - padding, density);
			annoSerializerWebView.setSpread(twoPageSpread);
			annoSerializerWebView.loadAnnotations();
		}
		if (searchingWebView != null) {
			searchingWebView.getSettings().setTextZoom(textZoom);
			searchingWebView.setScreenMetrics(sh, sw - padding, density);
			searchingWebView.setSpread(twoPageSpread);
		}
		tocDrawer.setPageLayout(vertical, sh, sw - padding);

		searchDrawer.initAdapter(vertical, sh, sw - padding);

		int drawerWidth = 0;
		// Drawers take 60% of the width in landscape and 80% otherwise; for example 1920 wide
		// gives 1152, and 1080 wide in portrait gives 864.
		if (metrics.widthPixels > metrics.heightPixels) {
			drawerWidth = (int)(0.60 * metrics.widthPixels);
		}
		else {
			drawerWidth = (int)(0.80 * metrics.widthPixels);
		}
		tocDrawer.getLayoutParams().width = drawerWidth;
		searchDrawer.getLayoutParams().width = drawerWidth;
		memoDrawer.getLayoutParams().width = drawerWidth;
	}

	/**
	 * Discards the stored pagination results; onConfigurationChanged calls this before re-laying
	 * out.
	 */
	public void refreshPagination() {
		if (pagenationWebView != null) {
			pagenationWebView.clearResults();
		}
	}

	/**
	 * Stores the direction and sums the matching page pair; for example vertical with leftPagesV 3
	 * and rightPagesV 4 gives totalPages 7.
	 */
	public void setVertical(boolean vertical) {
		this.vertical = vertical;
		if (vertical) {
			totalPages = leftPagesV + rightPagesV;
		}
		else {
			totalPages = leftPagesH + rightPagesH;
		}
	}

	/**
	 * 当旋转屏幕时，重新排版分页
	 * this method will be called when user is rotating mobile phone or tablet.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		// stop old pagination progress
		refreshPagination();
		dismissPopups();
		// re-layout all views and save scrolling progress roughly
		if (fakeView.getVisibility() == View.GONE) {
			int currentPage = rightWebView.getCurrentPage();
			int totalPages = rightWebView.getTotalPages();
			BTWebView webView = rightWebView;

			// If the right side has no pages, such as an empty right half of a spread, the left
			// view is measured instead. For example, page 3 of 10 saves 0.3.
			if (webView.getTotalPages() <= 0) {
				currentPage = leftWebView.getCurrentPage();
				totalPages = leftWebView.getTotalPages();
			}
			progressRatio = 1.0 * currentPage / totalPages;
		}
		super.onConfigurationChanged(config);
		leftWebView.setVisibility(View.VISIBLE);
		rightWebView.setVisibility(View.VISIBLE);
		leftWebView.loadUrl("");
		rightWebView.loadUrl("");
		tocDrawer.resetTocAdapter();
		// The same cover check runs again, so while an earlier load still shows the cover, no
		// second delayed re-layout is scheduled.
		if (fakeView.getVisibility() == View.GONE) {
			showLoading();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					applyLayoutMetrics();
					updateWebViews();
				}
			}, 600L);
		}
	}

	/**
	 * show the cover view and a progress dialog while the pages are loading.
	 */
	public void showLoading() {
		if (fakeView != null) {
			fakeView.setVisibility(View.VISIBLE);
		}

		// only open a new dialog when none is showing.
		if (loadingDialog == null || loadingDialog.isShowing() == false) {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setIndeterminate(true);
			loadingDialog.setTitle(R.string.epub_wait);
			loadingDialog.setMessage(getString(R.string.epub_loading));
			loadingDialog.show();
		}
	}

	/**
	 * hide the cover view and dismiss the progress dialog.
	 */
	public final void hideLoading() {
		fakeView.setVisibility(View.GONE);
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		// Setting the dialog to null lets the next showLoading create a new one.
		loadingDialog = null;
	}

	/**
	 * dismiss the two pop windows.
	 */
	public final void dismissPopups() {
		// The media popup is only dismissed and is kept for reuse. The control popup is dropped,
		// so onClickControlBtn builds a new one with the current settings.
		if (mediaPopup != null) {
			mediaPopup.dismiss();
		}

		if (controlPopup != null) {
			controlPopup.dismiss();
			controlPopup = null;
		}
	}

	public void closeTocDrawer() {
		drawer.closeDrawer(tocDrawer);
	}

	/**
	 * Blocks the calling thread; an interrupt is printed and otherwise ignored.
	 */
	public final void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// --- Public API -----------------------------------------------------------

	/** 停止分頁與註釋載入、釋放授權，並清空目錄與 spine 列表。 */
	public void releaseResources() {
		// Called by the back key and the back button before leaving. The player, pagination and
		// annotation work are stopped first, then the DRM license is cleared by its tag.
		if (mediaPopup != null) {
			mediaPopup.release();
		}
		if (pagenationWebView != null) {
			pagenationWebView.stopPagenation();
		}
		if (annoSerializerWebView != null) {
			annoSerializerWebView.stopLoading();
		}

		drmHelper.clearLicense(PageCache.tag);
		PageCache.tag = "-1";

		// The lists are cleared in place and the fields set to null, so any other holder of the
		// same list instances sees them empty.
		if (tocEntries != null) {
			tocEntries.clear();
		}
		tocEntries = null;
		if (spineIds != null) {
			spineIds.clear();
		}
		spineIds = null;
	}

	/** 左右頁都可操作（或未顯示）時才允許翻頁。 */
	public final boolean isPageIdle() {
		// A side blocks turning only when it is visible and canSelect is false. In single-page
		// mode the left view is GONE, so only the right view matters.
		if (!leftWebView.canSelect() && leftWebView.getVisibility() == View.VISIBLE) {
			return false;
		}
		return rightWebView.canSelect() || rightWebView.getVisibility() != View.VISIBLE;
	}

	/**
	 * Called when a content WebView finished loading: syncs the left page in spread mode,
	 * updates the toolbar and starts pagination and annotation loading when needed.
	 */
	public synchronized void onPageReady(final BTWebView webView) {
		// The work runs on the UI thread because it touches views; runOnUiThread runs it at once
		// when already on that thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Keeps the left page in step for reflowable continuous spreads once the right
				// view has a node. The left view moves only while it shares the right view's node.
				if (webView.isContinuousFlow() && twoPageSpread && fixedLayout == false && rightWebView.getCurrentNode() != -1) {
					// Right on page 0 of node 4 makes the left view load node 3 at rate 1.0, and
					// right on page 5 of node 4 moves the left view to page 4. Right on page 0 of
					// node 0 leaves the left side empty.
					if (rightWebView.getTotalPages() <= 0 || rightWebView.getCurrentPage() == 0) {
						if (rightWebView.getTotalPages() <= 0 || rightWebView.getCurrentPage() != 0 || rightWebView.getCurrentNode() - 1 < 0) {
							if (rightWebView.getCurrentPage() == 0 && rightWebView.getCurrentNode() == 0) {
								leftWebView.setNodeId(null);
								leftWebView.loadCurrentPage();
								// The cover is hidden 300 ms after the empty left page is loaded.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										hideLoading();
									}
								}, 300L);
							}
						}
						else if (leftWebView.getCurrentNode() == rightWebView.getCurrentNode()) {
							leftWebView.setRate(1.0);
							leftWebView.loadSpineItem(rightWebView.getCurrentNode() - 1);
						}
					}
					else if (leftWebView.getCurrentNode() == rightWebView.getCurrentNode()) {
						leftWebView.goToPage(rightWebView.getCurrentPage() - 1);
					}
				}

				// In spread mode the cover stays until both views report their tasks finished; in
				// single-page mode any ready page hides it.
				if ((twoPageSpread == true && rightWebView.isTaskFinished() && leftWebView.isTaskFinished()) || twoPageSpread == false) {
					hideLoading();
				}
				updateToolbar();

				// Pagination starts from the loaded node when the counts are missing or do not
				// cover every spine item.
				if (getPageCounts() == null || getPageCounts().size() != book.getSpineItems().size()) {
					startPagination(webView.getCurrentNode());
				}

				// Annotation loading runs on a worker thread while pending nodes remain, except in
				// read-only mode.
				if (readOnlyMode == false && annoSerializerWebView.hasPendingNodes()) {
					Thread thread = new Thread() {
						public void run() {
							annoSerializerWebView.startLoading();
						}
					};
					thread.start();
				}
			}
		});
	}

	/** updateToolbar — 工具列更新邏輯 */
	public void updateToolbar() {
		if (readOnlyMode) {
			return;
		}

		// Runs 300 ms later on the UI thread and reads each view's node and page at that moment.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						// The button tag "1" records that a shown page has a bookmark;
						// onClickBookmarkBtn reads it to choose between removing and adding.
						bookmarkButton.setBackgroundResource(R.drawable.icon_epub_toolbar_bookmark);
						bookmarkButton.setTag("0");
						if ((isTwoPageSpread() == false && rightWebView.hasBookmarkOnPage())
								|| (isTwoPageSpread() == true && (leftWebView.hasBookmarkOnPage() || rightWebView.hasBookmarkOnPage()))) {
							bookmarkButton.setBackgroundResource(R.drawable.icon_epub_toolbar_bookmark2);
							bookmarkButton.setTag("1");
						}

						// Each label is "page / total" for the whole book, or null until every
						// spine item has a page count.
						String rightPageLabel = formatPageLabel(rightWebView.getCurrentNode(), rightWebView.getCurrentPage());
						String leftPageLabel = formatPageLabel(leftWebView.getCurrentNode(), leftWebView.getCurrentPage());

						if (leftEpubView != null) {
							TextView rightTextView = (TextView)rightEpubView.findViewById(R.id.epubPageNo);
							TextView leftTextView = (TextView)leftEpubView.findViewById(R.id.epubPageNo);
							// Labels update only while the right label is not GONE. The left label
							// text is set only in spread mode when the left view can select, and a
							// side with node -1 hides its label.
							if (rightTextView.getVisibility() != View.GONE) {
								rightTextView.setText(rightPageLabel);
								if (isTwoPageSpread() && leftWebView.canSelect()) {
									leftTextView.setText(leftPageLabel);
								}
								int leftVisibility = View.VISIBLE;
								int rightVisibility = View.VISIBLE;
								if (leftWebView.getCurrentNode() == -1) {
									leftVisibility = View.INVISIBLE;
								}
								if (rightWebView.getCurrentNode() == -1) {
									rightVisibility = View.INVISIBLE;
								}
								leftTextView.setVisibility(leftVisibility);
								rightTextView.setVisibility(rightVisibility);
							}
						}

						// The seek bar follows the right label unless the right side is empty. It
						// parses the label back into numbers; for example "12 / 240" sets max 240
						// and progress 12.
						String totalPageLabel = rightWebView.getCurrentNode() == -1 ? leftPageLabel : rightPageLabel;
						if (getPageCounts().size() != book.getSpineItems().size()) {
							progressSeekBar.setVisibility(View.INVISIBLE);
						}
						else {
							progressSeekBar.setVisibility(View.VISIBLE);
							if (totalPageLabel != null) {
								String[] pageLabelArray = totalPageLabel.split("/");
								int pageNoInt = Integer.parseInt(pageLabelArray[0].trim());
								int totalPagesInt = Integer.parseInt(pageLabelArray[1].trim());
								progressSeekBar.setMax(totalPagesInt);
								progressSeekBar.setProgress(pageNoInt);
								progressSeekBar.invalidate();
							}
						}

						// The button starts hidden and is shown again only when a media item is
						// found on a shown page.
						mediaButton.setVisibility(View.GONE);
						if (mediaSmilMap != null) {
							if (isTwoPageSpread()) {
								// As written, rightMedia is filled from the left view's page and
								// leftMedia from the right view's page.
								EpubMedia leftMedia = null;
								EpubMedia rightMedia = null;
								if (leftWebView.getCurrentNode() >= 0) {
									String smi = mediaSmilMap.get(book.getSpineItems().get(
											leftWebView.getCurrentNode()));
									if (smi != null) {
										rightMedia = findMediaOnPage(
												leftWebView.getMediaDataList(),
												leftWebView.getCurrentPage(),
												leftWebView.getScreenHeightDP(),
												leftWebView.getScreenWidthDP());
										if (rightMedia != null) {
											rightMedia.setMediaSmile(smi);
											rightMedia.setNodeIndex(leftWebView.getCurrentNode());
										}
									}
								}

								if (rightWebView.getCurrentNode() >= 0) {
									String smi = mediaSmilMap.get(book.getSpineItems().get(
											rightWebView.getCurrentNode()));
									if (smi != null) {
										leftMedia = findMediaOnPage(rightWebView.getMediaDataList(),
												rightWebView.getCurrentPage(),
												rightWebView.getScreenHeightDP(),
												rightWebView.getScreenWidthDP());
										if (leftMedia != null) {
											leftMedia.setMediaSmile(smi);
											leftMedia.setNodeIndex(rightWebView.getCurrentNode());
										}
									}
								}

								// When both sides have media, the one on the earlier page wins:
								// pages are compared within one node, nodes otherwise. For
								// example, left view page 2 and right view page 3 of one node
								// picks the left view's item.
								if (leftMedia != null && rightMedia != null) {
									if (leftWebView.getCurrentNode() == rightWebView.getCurrentNode()) {
										currentMedia = rightWebView.getCurrentPage() < leftWebView.getCurrentPage()
												? leftMedia : rightMedia;
									}
									else {
										currentMedia = rightWebView.getCurrentNode() < leftWebView.getCurrentNode()
												? leftMedia : rightMedia;
									}
									mediaButton.setVisibility(View.VISIBLE);
								}
								else if (leftMedia == null && rightMedia != null) {
									currentMedia = rightMedia;
									mediaButton.setVisibility(View.VISIBLE);
								}
								else if (leftMedia != null && rightMedia == null) {
									currentMedia = leftMedia;
									mediaButton.setVisibility(View.VISIBLE);
								}
							}
							else {
								// Single-page mode looks only at the right view's node and page.
								String smi = mediaSmilMap.get(book.getSpineItems().get(
										rightWebView.getCurrentNode()));
								if (smi != null) {
									List<EpubMedia> media = rightWebView.getMediaDataList();
									EpubMedia targetMedia = findMediaOnPage(media,
											rightWebView.getCurrentPage(),
											rightWebView.getScreenHeightDP(),
											rightWebView.getScreenWidthDP());
									// With no media on this page, the button stays hidden and the
									// update ends here.
									if (targetMedia == null) {
										return;
									}

									targetMedia.getId();
									targetMedia.getRect();
									targetMedia.setMediaSmile(smi);
									targetMedia.setNodeIndex(rightWebView.getCurrentNode());
									currentMedia = targetMedia;
									mediaButton.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				});
			}
		}, 300L);
	}

	/** 在媒體列表中找出位於指定頁面、且最靠上（直排）或最靠左（橫排）的媒體。 */
	public EpubMedia findMediaOnPage(List<EpubMedia> mediaList, int page, int screenHeight, int screenWidth) {
		// Each rect string holds ';'-separated JSON parts, and only the first part's top or left
		// is read. The page is that offset divided by the screen height or width; for example left
		// 2500 with width 1000 is page 2.
		EpubMedia target = null;

		if (mediaList == null) {
			return target;
		}

		for (EpubMedia media : mediaList) {
			String[] strArr = media.getRect().split(";");

			try {
				JSONObject jsonData = new JSONObject(strArr[0]);
				int mPage = 0;
				if (vertical) {
					mPage = jsonData.getInt("top") / screenHeight;
				} else {
					mPage = jsonData.getInt("left") / screenWidth;
				}

				if (page == mPage) {
					if (target != null) {
						String[] nArr = target.getRect().split(";");
						JSONObject nJsonData = new JSONObject(nArr[0]);
						// keep the media nearest to the top (vertical) or left (horizontal)
						if (vertical && !(jsonData.getInt("top") < nJsonData.getInt("top"))) {
							continue;
						} else if (!vertical && !(jsonData.getInt("left") < nJsonData.getInt("left"))) {
							continue;
						}
					}
					target = media;
				}

			} catch (JSONException e) {
				// A rect that fails to parse is skipped and the loop moves on.
				e.printStackTrace();
			}
		}

		return target;
	}

	/** 依全書頁碼（從 1 起算）跳至對應節點與頁面。 */
	public final void seekToPage(int pageNo) {
		// Runs only when every spine item has a count, and walks the nodes until pageNo falls
		// inside one. For counts 10, 8, 12 and pageNo 15, node 0 is passed (pagesBefore 10), then
		// node 1 holds it at zero-based page 4.
		if (getPageCounts() != null && getPageCounts().size() == book.getSpineItems().size()) {
			int page = 0;
			int nodeIndex = 0;
			int pagesBefore = 0;
			while (nodeIndex < getPageCounts().size()) {
				if (pageNo > getPageCounts().get(book.getSpineItems().get(nodeIndex)) + pagesBefore) {
					pagesBefore += getPageCounts().get(book.getSpineItems().get(nodeIndex));
					nodeIndex++;
					continue;
				}
				String nodeId = book.getSpineItems().get(nodeIndex);
				int pageInNode = pageNo - pagesBefore - 1;
				// pageNo 0 (seek bar at its start) gives -1, which is kept at page 0. A pageNo
				// past the book's total leaves the loop with no jump.
				if (pageInNode >= 0) {
					page = pageInNode;
				}
				rightWebView.setNodeId(nodeId);
				rightWebView.setCurrentPage(page);
				pagenationWebView.initPagenation();
				Integer pageCount = getPageCounts().get(nodeId);
				if (pageCount != null) {
					// progressRatio records the page's place in the node for updateWebViews; for
					// example page 4 of 8 gives 0.5.
					progressRatio = 1.0 * page / pageCount;
				}
				updateWebViews();
				return;
			}
		}
	}

	/** formatPageLabel — 頁碼/章節標籤格式化 */
	public String formatPageLabel(int nodeIndex, int pageIndex) {
		// The page number is the counts of earlier nodes plus pageIndex+1. For counts 10, 8, 12,
		// node 2 and page 3, this gives 10+8+4 = 22, so the label is "22 / 30".
		List<String> nodes = book.getSpineItems();
		if (getPageCounts().size() != nodes.size()) {
			return null;
		}

		int totalPages = 0;
		int pageNo = 0;
		int totalpage = countAllPages();
		int i = 0;
		for (; i < getPageCounts().size(); ++i) {
			if (i < nodeIndex) {
				// a missing page count gives page 0
				if (getPageCounts().get(nodes.get(i)) == null) {
					break;
				}
				totalPages += getPageCounts().get(nodes.get(i));
			}
			else {
				pageNo = pageIndex + 1 + totalPages;
				break;
			}
		}
		// A nodeIndex at or beyond the spine size runs the loop to its end, so the label shows the
		// summed count, such as "30 / 30".
		if (i >= getPageCounts().size()) {
			pageNo = totalPages;
		}
		return String.valueOf(pageNo) + " / " + String.valueOf(totalpage);
	}

	/** 取得各 spine 項目的分頁數。 */
	public Map<String, Integer> getPageCounts() {
		// Page counts per spine id from the pagination view. Callers compare the map's size with
		// the spine size to tell whether pagination is complete.
		return pagenationWebView.getPagenationResult();
	}

	// --- Reading State Accessors ---------------------------------------------

	public int getLeftCurrentNode() {
		return leftWebView.getCurrentNode();
	}

	public int getLeftTotalPages() {
		return leftWebView.getTotalPages();
	}

	public int getLeftCurrentPage() {
		return leftWebView.getCurrentPage();
	}

	public String getOpfRoot() {
		return opfRoot;
	}

	/** getReadingProgress — 以節點序號加上頁內比例表示的閱讀位置 */
	public double getReadingProgress() {
		// Node index plus the fraction of that node read; for example node 3, page 5 of 20 gives
		// 3.25. The right view is used unless its node is -1.
		if (rightWebView.getCurrentNode() > -1) {
			return 1.0 * rightWebView.getCurrentPage() / rightWebView.getTotalPages() + rightWebView.getCurrentNode();
		}
		else {
			return 1.0 * leftWebView.getCurrentPage() / leftWebView.getTotalPages() + leftWebView.getCurrentNode();
		}
	}

	public int getRightCurrentNode() {
		return rightWebView.getCurrentNode();
	}

	public int getRightTotalPages() {
		return rightWebView.getTotalPages();
	}

	public int getRightCurrentPage() {
		return rightWebView.getCurrentPage();
	}

	public int getTextZoom() {
		return textZoom;
	}

	public BTWebView getWebViewForNode(int index) {
		// Returns the visible view showing the given spine node, checking the right view first, or
		// null when neither shows it.
		if (rightWebView.getCurrentNode() == index) {
			return rightWebView;
		}
		else if (leftWebView.getCurrentNode() == index) {
			return leftWebView;
		}
		else {
			return null;
		}
	}

	@Override
	public boolean canPlaySpreadAnotherPage(int nodeIndex) {
		// In spread mode, true when the next spine node is shown on either side.
		if (isTwoPageSpread()) {
			if (getWebViewForNode(nodeIndex + 1) != null) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void cancelMediaOverlay() {
		if (isTwoPageSpread()) {
			leftWebView.removeMediaOverlayHighlight();
		}
		rightWebView.removeMediaOverlayHighlight();
	}

	@Override
	public void updateMediaBtn() {
		int soundIcon = R.drawable.icon_epub_toolbar_sound_button;
		if (mediaPopup != null && mediaPopup.isPlaying()) {
			soundIcon = R.drawable.icon_epub_toolbar_sound_selected;
		}

		// The image is set only when the icon changes. lastSoundIcon starts at 0, which no
		// resource id equals, so the first call sets it.
		if (lastSoundIcon != soundIcon) {
			lastSoundIcon = soundIcon;
			mediaButton.setImageResource(lastSoundIcon);
		}

	}

	public void refreshWebViews(int i, int j) {
		// Invalidates both content views 100 ms later; setBackground and setSimplified call this
		// after their script calls.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				leftWebView.invalidate();
				rightWebView.invalidate();
			}
		}, 100L);
	}

	/**
	 * This search result listener will be called when user selects search result to jump to a selected highlight text
	 * area in some page.
	 * 1. locate the left or webview to show the search result area
	 * 2. show the webview and highlight result rectangles
	 */
	public HighlightListener searchResultListener = new HighlightListener() {
		@Override
		public void onHighlight(String nodeId, int pageNo, List<Rect> rects) {
			// Both drawers are closed before the jump.
			drawer.closeDrawer(searchDrawer);
			drawer.closeDrawer(tocDrawer);

			// set search result rectangles
			if (rects != null) {
				// The highlight rects are tagged with nodeId's spine index on both views; indexOf
				// gives -1 for an id not in the spine.
				rightWebView.setSearchRects(book.getSpineItems().indexOf(nodeId), rects);
				leftWebView.setSearchRects(book.getSpineItems().indexOf(nodeId), rects);
			}

			// Points the right view at the hit and stores the page's fraction of its node for
			// updateWebViews; for example page 3 of 12 gives 0.25.
			rightWebView.setNodeId(nodeId);
			rightWebView.setCurrentPage(pageNo);
			pagenationWebView.initPagenation();
			Integer pageCounts = getPageCounts().get(nodeId);
			if (pageCounts != null) {
				progressRatio = 1.0 * pageNo / pageCounts;
			}

			updateWebViews();
		}
	};

	public void showSearchResult(final String queryKeyword) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Opens the search drawer through the click handler, then sets the query 300 ms
				// later.
				onClickSearchBtn(null);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						searchDrawer.setSearchQuery(queryKeyword);
					}
				}, 300L);
			}
		});
	}

	public int getLeftPagesV() {
		return leftPagesV;
	}

	public int getRightPagesV() {
		return rightPagesV;
	}

	public int getLeftPagesH() {
		return leftPagesH;
	}

	public int getRightPagesH() {
		return rightPagesH;
	}

	public int getTotalPageCount() {
		return totalPages;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back releases resources before the default handling. Menu is ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			releaseResources();

			return super.onKeyDown(keyCode, event);
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
			return false;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// --- Animation ------------------------------------------------------------

	/** toggleToolbars — 顯示/隱藏工具列 */
	public void toggleToolbars() {
		// Both bars fade over 500 ms. Visibility changes only when the animation ends, so a second
		// call during a fade still sees the earlier state.
		dismissPopups();
		Animation animation = null;
		if (topBar.getVisibility() == View.VISIBLE) {
			animation = new AlphaAnimation(1.0F, 0.0F);
			animation.setDuration(500L);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation anim) {
					topBar.setVisibility(View.INVISIBLE);
					bottomBar.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation anim) {
				}

				@Override
				public void onAnimationStart(Animation anim) {
				}
			});
		}
		else {
			animation = new AlphaAnimation(0.0F, 1.0F);
			animation.setDuration(500L);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation anim) {
					topBar.setVisibility(View.VISIBLE);
					bottomBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation anim) {
				}

				@Override
				public void onAnimationStart(Animation anim) {
				}
			});
		}
		topBar.startAnimation(animation);
		bottomBar.startAnimation(animation);
	}

	@Override
	public void onStop() {
		super.onStop();	}

	/** 初始化進度滑桿：拖曳時顯示章節與頁碼，放開後跳至該頁。 */
	public final void initSeekBar() {
		progressSeekBar = (SeekBar)findViewById(R.id.progressSeekBar);
		progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// While dragging, the ToC adapter supplies a title for the progress value and
					// the page text shows "progress / max".
					String title = tocDrawer.getNcxAdapter().getTitleAt(progress);
					seekLayout.setVisibility(View.VISIBLE);
					seekTitleText.setText(title);
					seekPageText.setText(String.valueOf(progress) + " / " + String.valueOf(seekBar.getMax()));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekLayout.setVisibility(View.GONE);
				// On release the seek label hides and the reader jumps to that book-wide page.
				seekToPage(seekBar.getProgress());
			}
		});
	}

	// --- Click Handlers ------------------------------------------------------

	public void onClickBackBtn(View view) {
		// Resources, including the DRM license, are released before the activity finishes.
		releaseResources();
		finish();
	}

	public void onClickBookmarkBtn(View view) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With a bookmark shown, it is removed from the right side, and from the left side
				// too in spread mode. Otherwise a bookmark is added to the first side that can
				// select, right first.
				if ("1".equals((String)bookmarkButton.getTag())) {
					if (isTwoPageSpread()) {
						leftWebView.removeBookmark();
					}
					rightWebView.removeBookmark();
				}
				else if (rightWebView.canSelect()) {
					rightWebView.addBookmark();
				}
				else if (leftWebView.canSelect()) {
					leftWebView.addBookmark();
				}
			}
		});
	}

	public void onClickControlBtn(View view) {
		if (System.currentTimeMillis() - lastTurnTime < turnDelay) {
			return;
		}
		dismissPopups();
		// dismissPopups has just set controlPopup to null, so a new popup is built with the
		// current zoom, theme and conversion state.
		if (controlPopup == null) {
			controlPopup = new ReadingControlPopup(this);
			controlPopup.setTextSize(textZoom);
			controlPopup.setBgColor(backgroundTheme);
			controlPopup.highlightTransMode(simplified);
			controlPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			controlPopup.setOutsideTouchable(true);
			controlPopup.showAsDropDown(view);
		}
	}

	public void onClickFlowBtn(View view) {
		Intent intent = new Intent();
		intent.setClass(this, ReaderFlowActivity.class);
		intent.putExtra("bookRoot", bookRoot);
		intent.putExtra("asset", asset);
		intent.putExtra("opfRoot", opfRoot);
		// The right view's node is passed when it can select, otherwise the left view's node,
		// along with the book data.
		intent.putExtra("currentNode", (rightWebView.canSelect() ? rightWebView : leftWebView).getCurrentNode());
		intent.putExtra("drmHelper", drmHelper);
		startActivity(intent);
	}

	public void onClickLeftPageBtn(View view) {
		// In right-to-left books the left button moves forward.
		if (rtl) {
			turnToNextPage();
		}
		else {
			turnToPreviousPage();
		}
	}

	public void onClickMediaBtn(View view) {
		dismissPopups();
		if (mediaPopup == null) {
			mediaPopup = new MusicPlayerBar(this, asset, mediaSmilMap, opfRoot, this);
			mediaPopup.setFocusable(true);
			mediaPopup.setWindowLayoutMode(0, 0);
			// The popup is 230×50 dp scaled by density; for example density 3 gives 690×150
			// pixels.
			mediaPopup.setWidth((int)(density * 230.0F));
			mediaPopup.setHeight((int)(density * 50.0F));
			mediaPopup.setOutsideTouchable(true);
			mediaPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
				}
			});
		}
		// A new item is selected only while nothing is playing, so an ongoing track continues.
		if (!mediaPopup.isPlaying()) {
			mediaPopup.selectMedia(currentMedia);
		}
		mediaPopup.showAsDropDown(view);
	}

	public void onClickRightPageBtn(View view) {
		if (rtl) {
			turnToPreviousPage();
		}
		else {
			turnToNextPage();
		}
	}

	public void onClickSearchBtn(View view) {
		if (System.currentTimeMillis() - lastTurnTime < turnDelay) {
			return;
		}
		drawer.openDrawer(searchDrawer);
	}

	public void onClickTocBtn(View view) {
		if (System.currentTimeMillis() - lastTurnTime < turnDelay) {
			return;
		}
		tocDrawer.openToc();
		drawer.openDrawer(tocDrawer);
	}

	// --- MediaOverlayCallback ------------------------------------------------

	/**
	 * isMediaOnPage — 判斷媒體元素是否在該 WebView 目前的頁面上
	 */
	public final boolean isMediaOnPage(BTWebView webView, String mediaId) {
		// An item is on the current page when its smallest top (vertical) or left (horizontal)
		// paint offset, divided by the screen size in pixels, equals the current page. For example
		// minLeft 3100 with width 1080 gives page 2.
		List<EpubMedia> mediaData = webView.getMediaDataList();
		if (mediaData != null) {
			for (EpubMedia epubMedia : mediaData) {
				if (epubMedia.getId().equals(mediaId) && epubMedia.getPaintRect() != null && epubMedia.getPaintRect().get(0) != null) {
					int pageNo = 0;
					if (vertical == true) {
						pageNo = webView.minTop(epubMedia.getPaintRect()) / webView.getScreenHeightInPixel();
					}
					else {
						pageNo = webView.minLeft(epubMedia.getPaintRect()) / webView.getScreenWidthInPixel();
					}

					if (pageNo == webView.getCurrentPage()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void showMediaOverlay(String smilPath) {
		// Highlights the SMIL item on the shown pages and turns the page when the item is not on
		// screen.
		rightWebView.highlightMediaOverlay(smilPath);
		if (isTwoPageSpread()) {
			leftWebView.highlightMediaOverlay(smilPath);
			boolean leftMediaExist = isMediaOnPage(leftWebView, smilPath);
			boolean rightMediaExist = isMediaOnPage(rightWebView, smilPath);
			// In spread mode, if neither shown page contains the item, the reader turns forward
			// once.
			if (leftMediaExist == false && rightMediaExist == false) {
				turnToNextPage();
			}
		}
		else {
			try {
				for (EpubMedia epubMedia : rightWebView.getMediaDataList()) {
					if (epubMedia.getId().equals(smilPath)) {
						if (epubMedia.getPaintRect() != null && epubMedia.getPaintRect().get(0) != null) {
							int targetPageNo = 0;
							if (vertical == true) {
								targetPageNo = rightWebView.minTop(epubMedia.getPaintRect()) / rightWebView.getScreenHeightInPixel();
							}
							else {
								targetPageNo = rightWebView.minLeft(epubMedia.getPaintRect()) / rightWebView.getScreenWidthInPixel();
							}

							int currentPageNo = rightWebView.getCurrentPage();
							// In single-page mode, an item on a later page turns forward one page,
							// while an item on an earlier page is scrolled to directly.
							if (targetPageNo != currentPageNo) {
								if (targetPageNo > currentPageNo) {
									turnToNextPage();
								}
								else if (targetPageNo < currentPageNo) {
									rightWebView.scrollToPageFraction(targetPageNo);
								}
							}

							rightWebView.invalidate();
							// The method returns after the first matching item that has paint
							// rects.
							return;
						}
					}
				}
			}
			catch (Exception e) {
				// Failures, such as a missing media list, are printed and the method ends.
				e.printStackTrace();
			}
		}
	}

	/** 依目前的單/雙頁模式與閱讀比例，設定左右頁的節點與頁碼並重新載入。 */
	public final void updateWebViews() {
		// The media player is released before the shown pages change.
		if (mediaPopup != null) {
			mediaPopup.release();
		}

		try {
			// The left view, its wrapper and the centre line show only in spread mode.
			if (leftEpubView != null) {
				leftEpubView.setVisibility(isTwoPageSpread() ? View.VISIBLE : View.GONE);
			}
			leftWebView.setVisibility(isTwoPageSpread() ? View.VISIBLE : View.GONE);
			centerLine.setVisibility(isTwoPageSpread() ? View.VISIBLE : View.GONE);

			int currentNode = rightWebView.getCurrentNode();
			// Single page: the right view takes its own node, or the left view's node when the
			// right side is empty, plus progressRatio as its rate.
			if (twoPageSpread == false) {
				rightWebView.setRate(progressRatio);
				int nodeIndex = currentNode == -1 ? leftWebView.getCurrentNode() : currentNode;
				rightWebView.setNodeId(book.getSpineItems().get(nodeIndex));
			}
			else if (fixedLayout) {
				// With navigation, node 0 stands alone on the right and the last node alone on the
				// left. Other nodes pair as (odd, odd+1), so node 4 shows nodes 3 and 4.
				if (hasNavigation) {
					if (currentNode == 0) {
						leftWebView.setNodeId(null);
						rightWebView.setNodeId(book.getSpineItems().get(currentNode));
					}
					else if (currentNode == spineIds.size() - 1) {
						leftWebView.setNodeId(book.getSpineItems().get(currentNode));
						rightWebView.setNodeId(null);
					}
					else {
						if (currentNode % 2 == 0) {
							currentNode--;
						}
						leftWebView.setNodeId(book.getSpineItems().get(currentNode));
						rightWebView.setNodeId(book.getSpineItems().get(currentNode + 1));
					}
				}
				else {
					// Without a navigation item, pages pair as (even, even+1). For example, node 5
					// shows nodes 4 and 5. A last node with no partner leaves the right side empty.
					if (currentNode % 2 != 0) {
						currentNode--;
					}
					leftWebView.setNodeId(book.getSpineItems().get(currentNode));
					rightWebView.setNodeId(currentNode + 1 < book.getSpineItems().size() ? book.getSpineItems().get(currentNode + 1) : null);
				}
			}
			else if (getPageCounts() != null) {
				// Reflowable spread: the book-wide page number decides which side the current page
				// goes on.
				Integer targetOffset = getPageCounts().get(book.getSpineItems().get(currentNode));
				// pages before the current node; -1 when a page count is missing
				int leftOffset = 0;
				for (int nodeIndex = 0; nodeIndex < currentNode; nodeIndex++) {
					Integer pageCount = getPageCounts().get(book.getSpineItems().get(nodeIndex));
					if (pageCount == null) {
						leftOffset = -1;
						break;
					}
					leftOffset += pageCount;
				}
				// Without counts for every earlier node or for the current one, both sides start
				// on the current node and the right side takes progressRatio as its rate.
				if (leftOffset < 0 || targetOffset == null) {
					rightWebView.setNodeId(book.getSpineItems().get(currentNode));
					rightWebView.setRate(progressRatio);
					leftWebView.setNodeId(book.getSpineItems().get(currentNode));
				}
				else {
					int shouldPageCurrent = 0;
					if (progressRatio == 0.0) {
						shouldPageCurrent = 0;
					}
					else {
						// The ratio is rounded to a page within the node; for example 0.5 of 9
						// pages gives Math.round(4.5) = 5.
						shouldPageCurrent = (int)Math.round(progressRatio * targetOffset);
					}

					// A 1-based book-wide page, one higher with navigation. Odd pages go left with
					// the next page on the right, even pages go right with the previous one on the
					// left. For example 10 earlier pages and page 4, without navigation, give 15,
					// so left shows page 4 and right page 5.
					int baseCoordinate = (hasNavigation ? 1 : 0) + leftOffset + shouldPageCurrent + 1;
					boolean isOdd = baseCoordinate % 2 != 0;
					if (isOdd) {
						leftWebView.setNodeId(book.getSpineItems().get(currentNode));
						leftWebView.setCurrentPage(shouldPageCurrent);
						if (shouldPageCurrent + 1 < targetOffset) {
							rightWebView.setNodeId(book.getSpineItems().get(currentNode));
							rightWebView.setCurrentPage(shouldPageCurrent + 1);
						}
						else {
							// When the left page is the node's last, the right side takes page 0
							// of the next node, or stays empty at the end of the spine.
							rightWebView.setNodeId(book.getSpineItems().size() != currentNode + 1 ? book.getSpineItems().get(currentNode + 1) : null);
							rightWebView.setCurrentPage(0);
						}
					}
					else {
						rightWebView.setNodeId(book.getSpineItems().get(currentNode));
						rightWebView.setCurrentPage(shouldPageCurrent);
						if (shouldPageCurrent > 0) {
							leftWebView.setNodeId(book.getSpineItems().get(currentNode));
							leftWebView.setCurrentPage(shouldPageCurrent - 1);
						}
						else {
							// Page 0 of node 0 leaves the left side empty; otherwise the left side
							// shows the last page of the previous node.
							if (currentNode == 0 && shouldPageCurrent == 0) {
								leftWebView.setNodeId(null);
							}
							else {
								leftWebView.setNodeId(book.getSpineItems().get(currentNode - 1));
								leftWebView.setCurrentPage(getPageCounts().get(book.getSpineItems().get(currentNode - 1)) - 1);
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			// A failure while assigning nodes ends the method without loading either side.
			e.printStackTrace();
			return;
		}

		try {
			rightWebView.loadCurrentPage();
			leftWebView.loadCurrentPage();
			// progressRatio is reset to 0 once both loads have been issued.
			progressRatio = 0;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setBackground(String color) {
		backgroundTheme = color;

		rightWebView.setBackgroundColor(backgroundTheme);
		leftWebView.setBackgroundColor(backgroundTheme);
		annoSerializerWebView.setBackgroundColor(backgroundTheme);
		pagenationWebView.setBackgroundColor(backgroundTheme);
		searchingWebView.setBackgroundColor(backgroundTheme);

		// Theme to colour: "old" gives paperColor, "black" gives black, and any other value gives
		// white.
		int backgroundColor = backgroundTheme.equals("old") ? this.paperColor : (backgroundTheme.equals("black") ? Color.BLACK : Color.WHITE);
		findViewById(R.id.epubReaderLayout).setBackgroundColor(backgroundColor);

		if (leftEpubView != null) {
			leftEpubView.findViewById(R.id.epubViewLayout).setBackgroundColor(backgroundColor);
			rightEpubView.findViewById(R.id.epubViewLayout).setBackgroundColor(backgroundColor);
		}

		// Light themes get black text and the black theme gets #CCCCCC; fixed-layout books get
		// "none".
		String colorStr = backgroundTheme.equals("old") || backgroundTheme.equals("white") ? "black" : "#CCCCCC";

		if (fixedLayout) {
			colorStr = "none";
		}

		// The colour is applied by a script function called inside each content page.
		leftWebView.loadUrl("javascript:addCSSTextColorRule('" + colorStr + "');");
		rightWebView.loadUrl("javascript:addCSSTextColorRule('" + colorStr + "');");

		refreshWebViews(0, 0);
	}

	public String getBookId() {
		return bookId;
	}

	/** 翻到上一頁；已在第一頁時以 Toast 提醒。 */
	public void turnToPreviousPage() {
		if (System.currentTimeMillis() - lastTurnTime < turnDelay) {
			return;
		}

		if (isPageIdle()) {
			// While skipNextTurn is set, the first backward turn only hides the cover view, clears
			// the flag and returns.
			if (skipNextTurn) {
				fakeView.setBackgroundDrawable(null);
				fakeView.setVisibility(View.GONE);
				skipNextTurn = false;
				return;
			}
			pageTurnCount -= 1;
			lastTurnTime = System.currentTimeMillis();
			leftWebView.hasPreviousPage();

			// In spread mode both views step back when the left view has a previous page, and in
			// single-page mode the right view steps back. Otherwise a toast reports there is no
			// previous page.
			if (twoPageSpread && leftWebView.hasPreviousPage()) {
				rightWebView.navigatePrevious();
				leftWebView.navigatePrevious();
			}
			else if (!twoPageSpread && rightWebView.hasPreviousPage()) {
				rightWebView.navigatePrevious();
			}
			else {
				Toast.makeText(EpubReaderActivity.this, R.string.epub_message_no_previous_page, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** 翻到下一頁；已在最後一頁時以 Toast 提醒。 */
	@Override
	public void turnToNextPage() {
		// pageTurnCount rises before the idle check, so a blocked turn is still counted.
		if ((System.currentTimeMillis() - lastTurnTime < turnDelay))
			return;
		else pageTurnCount += 1;

		if (isPageIdle()) {
			lastTurnTime = System.currentTimeMillis();

			// In spread mode both views advance together when the right view has a next page;
			// otherwise a toast reports there is no next page.
			if (twoPageSpread && rightWebView.hasNextPage()) {
				leftWebView.navigateNext();
				rightWebView.navigateNext();
			}
			else if (!twoPageSpread && rightWebView.hasNextPage()) {
				rightWebView.navigateNext();
			}
			else {
				Toast.makeText(EpubReaderActivity.this, R.string.epub_message_no_next_page, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public float getDensity() {
		return density;
	}

	/**
	 * 依螢幕寬高判斷是否為直向，並更新單/雙頁模式。
	 */
	public final void detectOrientation() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		portraitMode = true;

		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Width equal to height counts as portrait.
		if (width > height) {
			portraitMode = false;
		}

		// twoPageSpread is recomputed from the new portraitMode.
		updateSpreadMode();
	}

	// --- Settings ------------------------------------------------------------

	public SearchingWebView getSearchWebView() {
		return searchingWebView;
	}

	/** 依 rendition:spread 的值設定雙頁模式。 */
	public final void parseSpreadMode(String spread) {
		// Empty or unknown values stay NONE, which gives single pages in both orientations.
		orientationMode = OpfMetadata.Spread.NONE;
		switch (spread) {
			case "auto":
				orientationMode = OpfMetadata.Spread.AUTO;
				break;
			case "both":
				orientationMode = OpfMetadata.Spread.BOTH;
				break;
			case "portrait":
				orientationMode = OpfMetadata.Spread.PORTRAIT;
				break;
			case "landscape":
				orientationMode = OpfMetadata.Spread.LANDSCAPE;
				break;
			default:
				break;
		}
		updateSpreadMode();
	}

	public final void updateSpreadMode() {
		// Portrait spreads need BOTH or PORTRAIT, while landscape spreads accept BOTH, LANDSCAPE
		// or AUTO, so AUTO gives a single page in portrait.
		twoPageSpread = false;
		if (portraitMode) {
			if (orientationMode == OpfMetadata.Spread.BOTH || orientationMode == OpfMetadata.Spread.PORTRAIT) {
				twoPageSpread = true;
			}
		}
		else {
			if (orientationMode == OpfMetadata.Spread.BOTH || orientationMode == OpfMetadata.Spread.LANDSCAPE || orientationMode == OpfMetadata.Spread.AUTO) {
				twoPageSpread = true;
			}
		}
	}

	// --- Page Navigation -----------------------------------------------------

	public boolean allowsPageTurn() {
		return true;
	}

	public boolean isFixedLayoutMode() {
		return fixedLayout;
	}

	public boolean isReadOnlyMode() {
		return readOnlyMode;
	}

	public boolean isPageTurnEnabled() {
		return pageTurnEnabled;
	}

	public boolean hasNavigation() {
		return hasNavigation;
	}

	/**
	 * spine 項目數。
	 */
	public int getSpineCount() {
		return spineIds.size();
	}

	/**
	 * Sums the page counts of the first getPageCounts().size() spine items; for counts 10, 8 and
	 * 12 it returns 30.
	 */
	public int countAllPages() {
		List<String> nodes = book.getSpineItems();
		int totalpage = 0;
		for (int i = 0; i < getPageCounts().size(); ++i) {
			totalpage += getPageCounts().get(nodes.get(i));
		}
		return totalpage;
	}

	public boolean isTranslationEnabled() {
		return translationEnabled;
	}

	public boolean isTwoPageSpread() {
		return twoPageSpread;
	}

	public boolean isSimplified() {
		return simplified;
	}

	/** 延遲重繪 WebView，再依位移量捲動。 */
	public void scrollWebView(final BTWebView webView, final int scrollX, final int scrollY) {
		// Invalidates at 100 ms and scrolls at 300 ms. A non-zero scrollX wins, scrollY is used
		// only when scrollX is 0, and both at zero do nothing.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				webView.invalidate();
			}
		}, 100L);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (scrollX != 0) {
					webView.scrollTo(scrollX, 0);
				}
				else if (scrollY != 0) {
					webView.scrollTo(0, scrollY);
				}
			}
		}, 300L);
	}

	/** 設定文字百分比大小並重新排版。 */
	public void setTextZoom(int level) {
		// The position is saved as a ratio before zooming, from the left view if the right has no
		// pages. For example, page 6 of 24 saves 0.25 for updateWebViews.
		textZoom = level;
		int currentPage = rightWebView.getCurrentPage();
		int totalPages = rightWebView.getTotalPages();
		BTWebView webView = rightWebView;

		if (rightWebView.getTotalPages() <= 0) {
			webView = leftWebView;
		}
		currentPage = webView.getCurrentPage();
		totalPages = webView.getTotalPages();

		double ratio = 1.0 * currentPage / totalPages;
		progressRatio = ratio;

		// All five web views get the same zoom, so the helper views lay text out at the zoom the
		// reader shows.
		leftWebView.getSettings().setTextZoom(level);
		rightWebView.getSettings().setTextZoom(level);
		pagenationWebView.getSettings().setTextZoom(level);
		annoSerializerWebView.getSettings().setTextZoom(level);
		searchingWebView.getSettings().setTextZoom(level);

		applyLayoutMetrics();
		updateWebViews();
	}

	public boolean isPortrait() {
		return portraitMode;
	}

	public void setSimplified(boolean simplified) {
		// Ignored while translation is disabled; otherwise the script-side conversion runs in both
		// pages and they are repainted.
		if (!translationEnabled) {
			return;
		}
		this.simplified = simplified;
		if (simplified) {
			leftWebView.loadUrl("javascript:TongWen.trans2Simp(null);");
			rightWebView.loadUrl("javascript:TongWen.trans2Simp(null);");
		}
		else {
			leftWebView.loadUrl("javascript:TongWen.trans2Trad(null);");
			rightWebView.loadUrl("javascript:TongWen.trans2Trad(null);");
		}
		refreshWebViews(0, 0);
	}

	public String getChapterTitle(String nodeId) {
		return findChapterTitle(tocEntries, nodeId);
	}

	/**
	 * findChapterTitle — 尋找章節標題（遍歷 ToC 目錄樹），找不到時使用書名
	 */
	public final String findChapterTitle(List<CategoryNode> entries, String nodeId) {
		// Depth-first search of the ToC tree that returns getUrl() of the entry whose id matches.
		// In a branch, a child result that differs from the fallback counts as a match found
		// below.
		String content = "";

		String result = "";
		for (int i = 0; entries != null && i < entries.size(); ++i) {
			CategoryNode item = entries.get(i);
			if (item.getId().equals(nodeId)) {
				result = item.getUrl();
				break;
			}
			if (item.getChildren() == null || item.getChildren().size() == 0)
				continue;
			String found = findChapterTitle(item.getChildren(), nodeId);
			// The fallback is the asset title when it is present, otherwise content. A child
			// search that returns exactly the fallback is treated as no match, and the loop
			// continues.
			String fallback = asset.getTitle() != null && asset.getTitle().length() != 0 ? asset.getTitle() : content;
			if (!found.equals(fallback)) {
				result = found;
				break;
			}
		}

		// With no match, the result falls back to the asset title, or to content when the title is
		// null or empty.
		if (result == null || result.length() == 0) {
			result = asset.getTitle() != null && asset.getTitle().length() != 0 ? asset.getTitle() : content;
		}
		return result;
	}
}
