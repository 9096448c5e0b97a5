package jsbridge;

/**
 * What the flow page reports through JsBridge: a script error and the scroll position where a
 * scroll came to rest.
 */
public interface JsErrorListener {

    void tsjiJSError(String message);

    void onScrollSettled(float x, float y);
}
