package app.http;

/**
 * A POST request made by RequestExecutor.createRequest.
 */
public interface Request {
    String getKey();
}
