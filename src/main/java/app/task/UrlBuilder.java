/*
 * Appends the base URL and a path to the given builder and returns all of its text, including any
 * earlier content.
 */
package app.task;

import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

public final class UrlBuilder {
    public static String buildUrl(StringBuilder sb, String q) {
        String baseUrl=LibraryNavigator.getBaseUrl();
        sb.append(baseUrl).append(q);
        return sb.toString();
    }
}
