/*
 * Exposes one object to page script and relays each call to Java listeners. The object is built
 * either for a WebViewCallback or for a JsErrorListener, and whichever one is unused stays null,
 * so calls meant for it are dropped. The script's thread only posts a Runnable to the main-looper
 * handler, and the listener runs later in posting order. jsError reaches whichever listener is
 * set.
 */
package jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * The JavaScript interface of the reader web views: each call from the page is handed to the
 * view's callback on the main thread.
 */
public class JsBridge {

    /**
     * Returned by getInterfaceName as the name the page uses to reach this object.
     */
    public static final String INTERFACE_NAME = "JsBridge";

    /**
     * Bound to the main looper, so every posted Runnable runs on the UI thread whatever thread the
     * page's call came in on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private WebViewCallback callback;
    private JsErrorListener errorListener;

    public JsBridge(Context context, WebViewCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public JsBridge(JsErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    @JavascriptInterface
    public void documentSize(final float width, final float height, final float scrollWidth, final float scrollHeight) {
        handler.post(new Runnable() {
            public void run() {
                if (callback != null) callback.onDocumentSize(width, height, scrollWidth, scrollHeight);
            }
        });
    }

    @JavascriptInterface
    public void mediaElement(final String text) {
        handler.post(new Runnable() {
            public void run() {
                if (callback != null) callback.onMediaElement(text);
            }
        });
    }

    @JavascriptInterface
    public void highlightInfo(final String infoText) {
        handler.post(new Runnable() {
            public void run() {
                if (callback != null) callback.onHighlightInfo(infoText);
            }
        });
    }

    @JavascriptInterface
    public void writingMode(final boolean vertical) {
        handler.post(new Runnable() {
            public void run() {
                if (callback != null) callback.onWritingMode(vertical);
            }
        });
    }

    @JavascriptInterface
    public void orientationChanged(final boolean vertical) {
        handler.post(new Runnable() {
            public void run() {
                if (callback != null) callback.onOrientationChanged(vertical);
            }
        });
    }

    @JavascriptInterface
    public void mediaDataReceived(final String data) {
        handler.post(new Runnable() {
            public void run() {
                if (callback != null) callback.onMediaDataReceived(data);
            }
        });
    }

    @JavascriptInterface
    public void pageEvent(final String event) {
        handler.post(new Runnable() {
            public void run() {
                if (callback != null) callback.onPageEvent(event);
            }
        });
    }

    @JavascriptInterface
    public void scrollSettled(final float x, final float y) {
        handler.post(new Runnable() {
            public void run() {
                // Goes only to errorListener; a bridge built with the callback constructor ignores
                // it.
                if (errorListener != null) errorListener.onScrollSettled(x, y);
            }
        });
    }

    @JavascriptInterface
    public void jsError(final String message) {
        handler.post(new Runnable() {
            public void run() {
                // Sent to both listeners; with either constructor exactly one of them is non-null.
                if (callback != null) callback.tsjiJSError(message);
                if (errorListener != null) errorListener.tsjiJSError(message);
            }
        });
    }
}
