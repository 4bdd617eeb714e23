/*
 * Checked exception carrying only a message.
 */
package app.http;

public class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }
}
