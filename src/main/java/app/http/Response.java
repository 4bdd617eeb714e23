package app.http;

/**
 * The result of RequestExecutor.execute: code 0 with the body, an HTTP status, or a negative error code.
 */
public interface Response {
    int getCode();

    byte[] getData();
}
