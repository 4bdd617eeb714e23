/*
 * Apache's connection manager asks this how long an idle connection may stay pooled after a
 * response. The strategy scans the Keep-Alive header elements in order and returns the first
 * usable timeout.
 */
package app.http;

import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Keeps a connection for the timeout the server gives in its Keep-Alive header, else for a default.
 */
public class KeepAliveStrategy implements ConnectionKeepAliveStrategy {
    private static final long DEFAULT_KEEP_ALIVE_MS = 30 * 1000;

    @Override
    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
        // Parses headers such as "Keep-Alive: timeout=5, max=100" into elements timeout=5 and
        // max=100.
        BasicHeaderElementIterator it = new BasicHeaderElementIterator(response.headerIterator(HTTP.CONN_KEEP_ALIVE));
        while (it.hasNext()) {
            HeaderElement element = it.nextElement();
            if ("timeout".equalsIgnoreCase(element.getName()) && element.getValue() != null) {
                try {
                    // Seconds to milliseconds: timeout=5 gives 5000. A non-numeric value is
                    // skipped and the scan goes on to later elements.
                    return Long.parseLong(element.getValue()) * 1000;
                } catch (NumberFormatException ignore) {
                }
            }
        }
        // Reached when no header exists or no timeout element parses.
        return DEFAULT_KEEP_ALIVE_MS;
    }
}
