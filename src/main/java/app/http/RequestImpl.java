package app.http;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RequestImpl implements Request {
    public final String host;
    /** The URL's port, -1 when the URL has none. */
    public final int port;
    public boolean isHttps;
    public String path;
    public byte[] body;
    public final Map<String, String> headers = new HashMap<String, String>();
    public String key = UUID.randomUUID().toString();
    public String bizId;
    public String reportExtra;
    public long startTime;
    public int maxRetry = 2;
    /** Time in ms for the whole request, all attempts included. */
    public long timeLimit = 30000;
    public boolean readBody = true;
    /** A body must be shorter than this to be read. */
    public int bufferSize = 1024 * 1024;
    public boolean followRedirects = true;
    /** The latest attempt's state, set when attempts are reported. */
    public RequestState state;

    public RequestImpl(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public String getKey() {
        return key;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setState(RequestState state) {
        this.state = state;
    }
}
