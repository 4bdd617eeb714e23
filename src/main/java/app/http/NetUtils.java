/*
 * Small static helpers for URL strings and error text.
 */
package app.http;

import java.net.URL;

public final class NetUtils {

    /**
     * Trims the URL and adds http:// where it has no scheme.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        return url.contains("://") ? url : "http://" + url;
    }

    public static String getHost(String url) {
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getErrorInfo(Throwable e) {
        // Gives class name and message, e.g. "java.io.IOException:refused"; a null message prints
        // as "null".
        return e.getClass().getName() + ":" + e.getMessage();
    }
}
