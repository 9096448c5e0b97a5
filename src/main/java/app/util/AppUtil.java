package app.util;

/**
 * The url builder SearchBook calls; util.AppUtil does the work.
 */
public class AppUtil {

    public static StringBuilder appendCommonParams(String url) {
        return util.AppUtil.newBuilder(url);
    }
}
