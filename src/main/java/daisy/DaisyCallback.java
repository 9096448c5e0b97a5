/*
 * Receives chapter position reports and script error text forwarded by DaisyJsBridge.
 */
package daisy;

public interface DaisyCallback {
    void onChapterInfo(String index, String currentTime, String duration);
    void tsjiJSError(String error);
}
