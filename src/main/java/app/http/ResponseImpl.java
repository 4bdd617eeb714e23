/*
 * Package-private fields let code in app.http fill a response in; callers see only code and data
 * through Response.
 */
package app.http;

import org.apache.http.HttpResponse;

public class ResponseImpl implements Response {
    int code;
    byte[] data;
    int connectTime;
    int readTime;
    int totalTime;
    HttpResponse httpResponse;

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public byte[] getData() {
        return data;
    }
}
