package app.http;

/**
 * One address that a request may be sent to.
 */
public class AccessIp {
    public final String ip;
    public final int port;

    public AccessIp(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public String toString() {
        return port == -1 ? ip : ip + ":" + port;
    }
}
