/*
 * Exposes methods to a WebView page's JavaScript through @JavascriptInterface and passes chapter
 * progress and error strings on to a DaisyCallback. With the one-argument constructor, the
 * listener stays null and every call is dropped. WebView invokes these methods on its own
 * background thread, not the UI thread.
 */
package daisy;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class DaisyJsBridge {
    public final String name = "DaisyJS";
    public Context context;

    public DaisyCallback  listener;

    public static final String INTERFACE_NAME = "DaisyJSInterface";

    public DaisyJsBridge(Context context) {
        super();
        this.context = context;
    }
    public DaisyJsBridge(Context context, DaisyCallback listener) {
        super();
        this.context = context;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    @JavascriptInterface
    public void chapterInfo(String index, String currentTime, String duration){
        if(this.listener != null){
            listener.onChapterInfo(index, currentTime, duration);
        }
    }

    @JavascriptInterface
    public void jsError(String error){
        if(this.listener != null){
            listener.tsjiJSError(error);
        }
    }
}
