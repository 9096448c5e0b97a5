package daisy;

/**
 * Receives calls that DaisyJsBridge forwards from the page's JavaScript.
 */
public interface DaisyCallback {
    void onChapterInfo(String nccpath, String mp3path, String chapter);
    void tsjiJSError(String error);
}
