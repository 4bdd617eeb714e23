package app.http;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The addresses of a request's host from the system resolver, IPv4 only, followed by the host
 * name itself.
 */
public class DnsResult {
    public final String host;
    public final String dnsSource = "system";
    public final List<AccessIp> accessIps = new ArrayList<AccessIp>();

    public DnsResult(RequestImpl request) {
        host = request.host;
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address instanceof Inet4Address) {
                    accessIps.add(new AccessIp(address.getHostAddress(), request.port));
                }
            }
        } catch (Exception e) {
            SdkLog.error();
        }
        accessIps.add(new AccessIp(host, request.port));
    }
}
