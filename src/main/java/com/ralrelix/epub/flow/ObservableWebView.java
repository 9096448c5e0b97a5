/*
 * Shows one book page in a WebView and turns swipes made at a scroll edge into page-change
 * callbacks. setup must run before loadPage, since it stores the host activity, asset and DRM
 * helper, enables JavaScript and registers the bridge. loadPage reads the page through the DRM
 * helper, splices the flow.js script in before the closing head tag, and loads the result against
 * a file base URL. About 200 ms after that load finishes, injectScripts runs page functions.
 * onScrollChanged keeps the hasCover and atBottom edge flags current, onScrollSettled records the
 * scroll range, and onTouch reads all three to decide when to call the PageEdgeListener.
 */
package com.ralrelix.epub.flow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrelix.domain.AbstractDRMHelper;
import com.ralrelix.domain.Asset;
import jsbridge.JsBridge;
import jsbridge.JsErrorListener;
import app.pagecache.PageCache;
import codec.ByteTransform;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * WebView for displaying an epub page
 */
public class ObservableWebView extends WebView implements JsErrorListener, View.OnLongClickListener, View.OnTouchListener {

    public ReaderFlowActivity host;
    public JsBridge jsBridge;
    public StringBuffer jsBuffer;
    public Asset asset;
    public String opfPath;
    public AbstractDRMHelper drmHelper;
    /**
     * Edge flag set in onScrollChanged: true at the top in vertical mode, or at the right end in
     * horizontal mode. onTouch fires onNextPage only while it holds.
     */
    public boolean hasCover = true;
    /**
     * Edge flag paired with hasCover: true at the bottom in vertical mode, or at the left end in
     * horizontal mode. It gates onPreviousPage, and onScrollSettled also forces it true for page 0
     * when coverFlag is set.
     */
    public boolean atBottom = false;
    public int currentIndex;
    /**
     * Set in setup from host.isVertical(), not from the layout.
     */
    public boolean horizontal;
    public float touchStartY, touchStartX;

    public final String jsFileName = "flow.js";

    /**
     * True when the OPF's getModifiedDate() is non-null. Together with currentIndex 0, it selects
     * the cover image rule in injectScripts.
     */
    public boolean coverFlag = false;
    public String coverPath;
    /**
     * Stays 0 until onScrollSettled runs, so before then the content-fits checks in onTouch
     * compare the view size against 0.
     */
    public int scrollRange;

    public PageEdgeListener edgeCallback;

    public ObservableWebView(Context ctx) {
        super(ctx);
    }

    public ObservableWebView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public ObservableWebView(Context ctx, AttributeSet attrs, int style) {
        super(ctx, attrs, style);
    }

    /**
     * Gets JavaScript wrapped with <script></script>
     */
    private String getJsCode() {
        // Built once per view and reused on every later loadPage.
        if(this.jsBuffer != null) {
            return jsBuffer.toString();
        }
        // Created before appendScript, which appends into this buffer and needs it non-null.
        this.jsBuffer = new StringBuffer();

        appendScript("<script>\n", "\n</script>", jsFileName, false);

        return jsBuffer.toString();
    }


    @Override
    public void onScrollSettled(float x, float y) {
        // Example: a range of 3000 with a width of 1000 puts the far horizontal end at x 2000.
        scrollRange = horizontal ? computeHorizontalScrollRange() : computeVerticalScrollRange();

        if(horizontal) {
            // Posted through runOnUiThread so the scroll runs on the UI thread, whatever thread
            // delivers this callback.
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Pages before the host's current node start at x 0, while the current page
                    // and later ones start at their far end.
                    final int x = currentIndex < host.getCurrentNode() ? 0 : scrollRange - getWidth();
                    scrollTo(x, 0);
                }
            });
        } else {
            // In vertical mode only pages before the current node move, jumping to the bottom; the
            // others keep their position.
            if(currentIndex < host.getCurrentNode()) {
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int y = scrollRange - getHeight();
                        scrollTo(0, y);
                    }
                });
            }
        }
        if(currentIndex == 0 && coverFlag) {
            atBottom = true;
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // In horizontal mode the y coordinate of down, move and up events is flattened to 0, so
        // the WebView sees only sideways motion. Other actions pass through unchanged.
        if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
            if(horizontal) {
                ev.setLocation(ev.getX(), 0);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Setup webview
     */
    public void setup(ReaderFlowActivity activity, Asset asset, String opfPath, AbstractDRMHelper helper) {
        this.host = activity;
        this.horizontal = host.isVertical();
        this.asset = asset;
        this.opfPath = opfPath;
        this.drmHelper = helper;

        this.coverPath = asset.getOpf().getModifiedDate();
        if(coverPath != null) coverFlag = true;

        setOnLongClickListener(this);
        setOnTouchListener(this);

        // JavaScript is needed both for the spliced flow.js and for the javascript: URLs run by
        // injectScripts.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        this.jsBridge = new JsBridge(this);
        // Exposed to page scripts under the name the bridge itself reports.
        addJavascriptInterface(jsBridge, jsBridge.getInterfaceName());

        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
    }

    /**
     * Loads a page
     * @param index of the page
     */
    public void loadPage(int index) {
        this.currentIndex = index;
        // The guide entry is a URL-encoded path relative to the OPF root; an index out of range
        // throws from get.
        String path = asset.getOpf().getGuideItems().get(index);
        try {
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.toString();
        }
        // Directory of the page with its trailing slash: "Text/ch1.xhtml" gives "Text/" and
        // "ch1.xhtml" gives "". It ends the base URL so relative links resolve next to the page.
        final String root = (path.lastIndexOf("/") > -1)?path.substring(0, path.lastIndexOf("/") + 1):"";

        // The bytes come through the DRM helper and become text in the platform default charset.
        String html = new String(drmHelper.convertFile(PageCache.tag, host.getOpfRoot()+path).getData());
        // An HTML parser treats <title/> as an opening tag and would take the rest of the document
        // as title text, so it is expanded into a tag pair.
        html = html.replace("<title/>", "<title></title>");

        int start = 0;
        int end = 0;

        int head = 0;
        String headHtml = "";
        // parsed html sometimes contains junk following </html>
        if(html.contains("</html>")) {
            int realEnd = html.indexOf("</html>")+"</html>".length();
            html = html.substring(0, realEnd);

            int realHead = html.indexOf("<head>");
            head = html.indexOf("</head>");
            // The upper-case closing tag is tried next; if neither exists, head becomes 0.
            if(head < 0) head = Math.max(0, html.indexOf("</HEAD>"));
            // headHtml is everything before the closing head tag. When there is no </html>, head
            // stays 0 and headHtml stays empty, so the script lands at the very start.
            headHtml = html.substring(0, head);
        }

        if(html.contains("<head>")) {
            start = html.indexOf("<head>");
        } else if(html.contains("<HEAD>")) {
            start = html.indexOf("<HEAD>");
        } else {
            start = -1;
        }

        end = html.indexOf("<body");
        end = html.indexOf("</body>");
        // Without </body> the split point is the full length and the tail appended below is empty.
        if(end < 0) end = html.length();

        // the script is placed just before </head>; without a head nothing is loaded
        StringBuffer result = new StringBuffer();
        // Joins headHtml, the wrapped script, and the rest of the document from the closing head
        // tag onward. That rest is split at </body> but appended whole.
        if(start > -1) {
            result.append(headHtml);
            result.append(getJsCode());
            result.append(html.substring(head, end));
            result.append("");
            result.append(html.substring(end));
        }
        html = result.toString();

        // Every occurrence of the user id inside the OPF root is URL-encoded so it stays valid in
        // a file URL, and the page directory is then appended.
        String baseUrl = "file://"+host.getOpfRoot().replace(asset.getUserId(), URLEncoder.encode(asset.getUserId())) + root;
        loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8",  null);

        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, baseUrl);
                // Only the load of this page's base URL or of about:blank starts script injection.
                if(baseUrl.equals(url) || url.equals("about:blank")) {
                    new Thread() {
                        public void run() {
                            try {
                                // The 200 ms wait happens on a background thread, leaving the UI
                                // thread free; injectScripts hops back to the UI thread itself.
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            injectScripts();
                        };
                    }.start();

                }
            }

        });
    }

    /**
     * Appends the prefix, the asset file's text, then the postfix to jsBuffer, which must already
     * exist. With encrypt set, the text passes through ByteTransform.transform first. Any failure
     * is printed and swallowed, leaving whatever was appended so far. The stream is closed
     * afterwards either way.
     */
    public final void appendScript(String prefix, String postfix, String filename, boolean encrypt) {
        InputStream in = null;
        try {
            jsBuffer.append(prefix);
            in = this.getResources().getAssets().open(filename);
            StringBuilder sb = new StringBuilder();
            int size = -1;
            // Reads in 10000-byte chunks while the stream reports bytes available, turning each
            // chunk into text in the default charset.
            while(in.available() > 0) {
                byte[] buffer = new byte[10000];
                size = in.read(buffer);
                if(size == -1) break;
                sb.append(new String(buffer, 0, size));
            }
            if(encrypt) {
                String js = new String(ByteTransform.transform(sb.toString().getBytes()));
                jsBuffer.append(js);
            } else {
                jsBuffer.append(sb.toString());
            }
            jsBuffer.append(postfix);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Execute current javascript
     */
    public final void injectScripts() {
        // WebView calls such as loadUrl belong on the UI thread, and this method is reached from
        // the delayed background thread.
        host.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Runs page functions by name in a fixed order: hyperlink removal, an image rule,
                // then a content-height request. The cover variant of the image rule applies only
                // to index 0 when coverFlag is set.
                loadUrl("javascript:removeHyperLink();");
                if(coverFlag && currentIndex == 0) {
                    loadUrl("javascript:addImgRuleForCover();");
                } else {
                    loadUrl("javascript:addImgRule();");
                }

                loadUrl("javascript:getContentHeight();");
            }

        });
    }

    @Override
    public void tsjiJSError(String message) {
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long click, so the WebView's default long-press handling
        // does not run.
        return true;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Vertical example: with a range of 3000 and a height of 1000, scrollY 2000 makes atBottom
        // true and scrollY 0 makes hasCover true.
        atBottom = (computeVerticalScrollRange()-getScrollY() == getHeight());
        hasCover = (getScrollY() == 0);

        // Horizontal mode overwrites both flags from the x axis, replacing the vertical values
        // just computed.
        if(horizontal) {
            // has more pages
            hasCover = (computeHorizontalScrollRange()-getScrollX() == getWidth());
            // has prev pages
            atBottom = (getScrollX() == 0);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // ACTION_DOWN records the start point and ACTION_UP compares against it; a move over 30 px
        // counts as a swipe. For example, a start x of 400 and an end x of 350 is a 50 px leftward
        // swipe.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = event.getY();
                touchStartX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                if(horizontal) {
                    // A leftward swipe at the right end, or with content exactly as wide as the
                    // view, asks for the next page. The start is reset, so a repeat needs a fresh
                    // touch-down.
                    if(touchStartX-event.getX() > 30.0F) {
                        if(hasCover || getWidth() == scrollRange) {
                            if(edgeCallback != null) {
                                touchStartX = 0;
                                edgeCallback.onNextPage(currentIndex);
                                return false;
                            }
                        }
                    }
                    // A rightward swipe at the left end, or with content that fits, asks for the
                    // previous page.
                    if(event.getX()-touchStartX > 30.0F) {
                        if(atBottom || getWidth() == scrollRange) {
                            if(edgeCallback != null) {
                                touchStartX = 0;
                                edgeCallback.onPreviousPage(currentIndex);
                            }
                        }
                    }
                } else {
                    // In vertical mode an upward swipe at the bottom asks for the previous page,
                    // and a downward swipe at the top asks for the next one.
                    if(touchStartY-event.getY() > 30.0F) {
                        if(atBottom || getHeight() == scrollRange) {
                            if(edgeCallback != null) {
                                touchStartY = 0;
                                edgeCallback.onPreviousPage(currentIndex);
                                return false;
                            }
                        }
                    }
                    if(event.getY()-touchStartY > 30.0F) {
                        if(hasCover || getHeight() == scrollRange) {
                            if(edgeCallback != null) {
                                touchStartY = 0;
                                edgeCallback.onNextPage(currentIndex);
                            }
                        }
                    }
                }
                break;
        }
        // Returns false so the WebView still receives the event and scrolls normally.
        return false;
    }

    public void setOnEdgeCallback(PageEdgeListener callback) {
        this.edgeCallback = callback;
    }

    /**
     * Both methods receive the page index of the view where the swipe ended.
     */
    public static interface PageEdgeListener {

        public void onNextPage(int index);

        public void onPreviousPage(int index);

    }

}
