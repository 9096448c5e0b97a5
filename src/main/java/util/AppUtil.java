package util;

/**
 * String building helpers shared by the screens and tasks.
 */
public class AppUtil {

    /**
     * A builder that starts with the given text, ready for more to be appended.
     */
    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(String.valueOf(text));
    }

    /**
     * A builder that starts with a url, for its query to be appended.
     */
    public static StringBuilder startUrl(String url) {
        return newBuilder(url);
    }
}
