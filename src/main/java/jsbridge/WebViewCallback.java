package jsbridge;

/**
 * What the reader pages report through JsBridge. A web view overrides the calls its page makes.
 */
public interface WebViewCallback {

    default void onDocumentSize(float width, float height, float scrollWidth, float scrollHeight) {
    }

    default void onMediaElement(String text) {
    }

    default void onHighlightInfo(String infoText) {
    }

    default void onWritingMode(boolean vertical) {
    }

    default void onOrientationChanged(boolean vertical) {
    }

    default void onMediaDataReceived(String data) {
    }

    default void onPageEvent(String event) {
    }

    void tsjiJSError(String message);
}
