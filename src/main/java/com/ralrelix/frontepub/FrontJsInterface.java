/*
 * Bridge object whose @JavascriptInterface methods let page JavaScript call into the app; each one
 * forwards its string argument, or nothing, to the matching FrontJSListener method. Every method
 * first checks that a listener is set, so with none the call is silently dropped. WebView runs
 * these methods on its own background thread rather than the UI thread, so listener code that
 * touches views has to hand that work to the main thread.
 */
package com.ralrelix.frontepub;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class FrontJsInterface {

    public Context context;
    public static final String INTERFACE_NAME = "FrontJS";
    /**
     * Public and mutable, and may be null, in which case every bridge method does nothing;
     * assigning it after construction takes effect on the next script call.
     */
    public FrontJSListener listener;
    public final String interfaceName = "FrontJS";

    /**
     * Returns the static constant, not the instance field; without the annotation it is callable
     * from Java but not exposed to page scripts on current API levels.
     */
    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    /**
     * Leaves listener null, so the bridge ignores all script calls until a listener is assigned.
     */
    public FrontJsInterface(Context context) {
        this.context = context;
    }

    public FrontJsInterface(Context context, FrontJSListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Script values arrive as Java strings; none of these methods parse or validate them, which is
     * left to the listener.
     */
    @JavascriptInterface
    public void toggleMenuButton(String data){
        if(listener != null){
            listener.toggleMenuButton(data);
        }
    }

    /**
     * Forwards to tsjiJSError, the one bridge method whose listener counterpart has a different
     * name.
     */
    @JavascriptInterface
    public void jsError(String data){
        if(listener != null){
            listener.tsjiJSError(data);
        }
    }

    @JavascriptInterface
    public void updateVilibBookmarks(String data){
        if(listener != null){
            listener.updateVilibBookmarks(data);
        }
    }

    @JavascriptInterface
    public void updateBookmarks(String data){
        if(listener != null){
            listener.updateBookmarks(data);
        }
    }

    @JavascriptInterface
    public void finishInitialization(String data){
        if(listener != null){
            listener.finishInitialization(data);
        }
    }

    @JavascriptInterface
    public void fontSizeEvent(String data){
        if(listener != null){
            listener.fontSizeEvent(data);
        }
    }

    @JavascriptInterface
    public void settingChanged(String data){
        if(listener != null){
            listener.settingChanged(data);
        }
    }

    /**
     * The only bridge method taking two arguments; both strings are passed through in the same
     * order.
     */
    @JavascriptInterface
    public void removeBookmark(String data, String extra){
        if(listener != null){
            listener.removeBookmark(data, extra);
        }
    }

    @JavascriptInterface
    public void readTTS(String data){
        if(listener != null){
            listener.readTTS(data);
        }
    }

    @JavascriptInterface
    public void startTTS(String data){
        if(listener != null){
            listener.startTTS(data);
        }
    }

    @JavascriptInterface
    public void stopTTS(String data){
        if(listener != null){
            listener.stopTTS(data);
        }
    }

    /**
     * Takes no argument from the page, and like closeBook calls its listener method with none.
     */
    @JavascriptInterface
    public void readerInitReady(){
        if(listener != null){
            listener.readerInitReady();
        }
    }

    @JavascriptInterface
    public void setTtsConfig(String data){
        if(listener != null){
            listener.setTtsConfig(data);
        }
    }


    @JavascriptInterface
    public void openTtsMore(String data){
        if(listener != null){
            listener.openTtsMore(data);
        }
    }

    @JavascriptInterface
    public void closeTTS(String data){
        if(listener != null){
            listener.closeTTS(data);
        }
    }

    @JavascriptInterface
    public void closeBook(){
        if(listener != null){
            listener.closeBook();
        }
    }

    @JavascriptInterface
    public void flipToItem(String data){
        if(listener != null){
            listener.flipToItem(data);
        }
    }

    @JavascriptInterface
    public void broadcastVideo(String data){
        if(listener != null){
            listener.broadcastVideo(data);
        }
    }

    @JavascriptInterface
    public void iFrameLoad(String data){
        if(listener != null){
            listener.iFrameLoad(data);
        }
    }

    @JavascriptInterface
    public void pagination(String data){
        if(listener != null){
            listener.pagination(data);
        }
    }

    @JavascriptInterface
    public void addBookmark(String data){
        if(listener != null){
            listener.addBookmark(data);
        }
    }

    @JavascriptInterface
    public void startHejTTS(String data){
        if(listener != null){
            listener.startHejTTS(data);
        }
    }

    @JavascriptInterface
    public void stopHejTTS(String data){
        if(listener != null){
            listener.stopHejTTS(data);
        }
    }

}
