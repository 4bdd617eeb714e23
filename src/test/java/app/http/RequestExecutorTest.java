/*
 * Robolectric tests run RequestExecutor end to end against JDK HTTP and HTTPS servers on loopback.
 * serve starts a server that records each request's SDK header and body in seen. request builds a
 * POST of "ping" with a chosen maxRetry. Each test runs execute and checks the code: 0 with the
 * body for 200, the HTTP status for other statuses, and negative numbers for local failures.
 * tearDown stops the latest server and clears SdkInfo, whose static state would otherwise carry
 * the context or app id into the next test.
 */
package app.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric supplies the Application, a shadowed ConnectivityManager and ShadowLog used below.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestExecutorTest {
    /**
     * Holds the key stores made for the HTTPS tests; removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Only the most recently served server; tearDown stops just this one.
     */
    private HttpServer server;
    /** What the server saw: one "Halley-sdk header|body" entry a request. */
    private final List<String> seen = new ArrayList<>();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // An app id left set would turn on reporting in later tests.
        SdkInfo.init(null, null, null);
    }

    /** Answers each request with the status and headers that the handler sets, and the given body. */
    private String serve(HttpServer httpServer, int status, String body, String... headers) throws Exception {
        // Replaces any earlier server in the field; the redirect test stops the first one itself.
        server = httpServer;
        // Cleared at each serve; with two servers both handlers still write here.
        seen.clear();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The whole request body is read before replying, so the recorded body is
                // complete.
                byte[] request = exchange.getRequestBody().readAllBytes();
                // The handler runs on the server's thread while assertions read on the test
                // thread.
                synchronized (seen) {
                    seen.add(exchange.getRequestHeaders().getFirst("Halley-sdk") + "|"
                            + new String(request, StandardCharsets.UTF_8));
                }
                // headers alternates name and value, e.g. "Location", url.
                for (int i = 0; i < headers.length; i += 2) {
                    exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // For 204 the length -1 tells the JDK server to send no body.
                exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        return "localhost:" + server.getAddress().getPort() + "/path";
    }

    private String serve(int status, String body, String... headers) throws Exception {
        // Port 0 picks a free loopback port.
        return "http://" + serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0),
                status, body, headers);
    }

    /**
     * execute makes maxRetry + 1 attempts, as errorCodes checks.
     */
    private static RequestImpl request(String url, int maxRetry) throws RequestException {
        RequestImpl request = (RequestImpl) RequestExecutor.createRequest(url, "ping".getBytes(StandardCharsets.UTF_8));
        request.maxRetry = maxRetry;
        return request;
    }

    @Test
    public void postGivesCodeZeroAndTheBody() throws Exception {
        RequestImpl request = request(serve(200, "pong"), 0);
        // Init runs after createRequest yet the header still carries 2.1, and the null app id
        // keeps reporting off.
        SdkInfo.init(RuntimeEnvironment.getApplication(), null, "2.1");

        Response response = new RequestExecutor().execute(request);

        assertEquals(0, response.getCode());
        assertArrayEquals("pong".getBytes(StandardCharsets.UTF_8), response.getData());
        // Exactly one attempt, whose header ends in the key with suffix -0.
        assertEquals(List.of("sdk:2.1 key:" + request.getKey() + "-0|ping"), seen);
    }

    @Test
    public void errorCodes() throws Exception {
        // A non-200 success such as 204 comes back as its status, not 0.
        assertEquals(204, new RequestExecutor().execute(request(serve(204, ""), 0)).getCode());
        server.stop(0);

        // A 500 is retried: maxRetry 2 yields three requests and the status.
        assertEquals(500, new RequestExecutor().execute(request(serve(500, "no"), 2)).getCode());
        assertEquals("each of the maxRetry + 1 attempts", 3, seen.size());
        server.stop(0);

        // With following off, a redirect gives -7.
        RequestImpl noFollow = request(serve(302, "", "Location", "http://localhost:1/elsewhere"), 0);
        noFollow.followRedirects = false;
        assertEquals(-7, new RequestExecutor().execute(noFollow).getCode());
        server.stop(0);

        // A redirect with no Location gives -6.
        assertEquals(-6, new RequestExecutor().execute(request(serve(302, ""), 0)).getCode());
        server.stop(0);

        // Ten bytes with bufferSize 10 fails, since the body must be shorter.
        RequestImpl small = request(serve(200, "0123456789"), 0);
        small.bufferSize = 10;
        assertEquals("a body not shorter than bufferSize", -1, new RequestExecutor().execute(small).getCode());

        // Binding then closing leaves a port with no listener, so connecting is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        // No context is set here, so the network counts as available and the refused connection
        // gives -15.
        assertEquals(-15, new RequestExecutor().execute(request("http://127.0.0.1:" + closed.getLocalPort(), 0)).getCode());
        // With a context and no active network, execute gives -4.
        SdkInfo.init(RuntimeEnvironment.getApplication(), null, null);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("no network", -4,
                new RequestExecutor().execute(request("http://127.0.0.1:" + closed.getLocalPort(), 0)).getCode());

        try {
            // The non-numeric port makes createRequest throw.
            RequestExecutor.createRequest("http://host:port/", null);
            fail();
        } catch (RequestException expected) {
        }
    }

    @Test
    public void redirectIsFollowedToItsLocation() throws Exception {
        // The target is started first; its URL, scheme included, becomes the Location of the
        // second server.
        String target = serve(200, "moved here");
        HttpServer first = server;
        String start = serve(301, "", "Location", target);

        Response response = new RequestExecutor().execute(request(start, 0));
        // The field now holds the second server, so the first is stopped here.
        first.stop(0);

        assertEquals(0, response.getCode());
        assertArrayEquals("moved here".getBytes(StandardCharsets.UTF_8), response.getData());
        // One hit on each server: the start and the followed location.
        assertEquals(2, seen.size());
    }

    @Test
    public void eachAttemptIsReportedOnceWithAnAppId() throws Exception {
        // An app id turns on reporting.
        SdkInfo.init(RuntimeEnvironment.getApplication(), "app-1", "1.0");
        // maxRetry 1 means two attempts, so two reports.
        RequestImpl request = request(serve(500, ""), 1);

        new RequestExecutor().execute(request);
        // ReportExecutor runs tasks one at a time in order, so this task runs only after the
        // reports queued before it.
        CountDownLatch done = new CountDownLatch(1);
        ReportExecutor.getInstance().submit(done::countDown);
        done.await(5, TimeUnit.SECONDS);

        List<String> reports = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("app.http.report")) {
            // Keeps only the retryKey field of each logged line.
            reports.add(item.msg.replaceAll(".*(retryKey:[^,]*).*", "$1"));
        }
        // One report for each attempt, in attempt order.
        assertEquals(List.of("retryKey:" + request.getKey() + "-0", "retryKey:" + request.getKey() + "-1"), reports);
        // request.state holds the last attempt, here the second 500.
        assertNotNull(request.state);
        assertEquals(500, request.state.resultCode);
    }

    /** A key store with a key pair whose certificate names dnsName, made by the JDK's keytool. */
    private KeyStore keyStore(String dnsName) throws Exception {
        // The store is written to a temporary file by the JDK's keytool, with the name as both CN
        // and DNS subject alternative name.
        File file = new File(folder.getRoot(), dnsName + ".p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=" + dnsName, "-ext", "SAN=dns:" + dnsName,
                "-validity", "2", "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "secret")
                .inheritIO().start();
        // A non-zero exit fails the test before any HTTPS setup.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, "secret".toCharArray());
        }
        return keyStore;
    }

    /** An https POST to localhost, served with a certificate for dnsName that the default SSLContext trusts. */
    private int httpsPost(String dnsName) throws Exception {
        // The server side presents this key store's certificate.
        KeyStore keyStore = keyStore(dnsName);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);
        HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        // The server URL's host is localhost whatever name the certificate carries.
        String url = "https://" + serve(httpsServer, 200, "secure");

        // The client trust store holds only the server's own certificate, so trust succeeds
        // whatever the name.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", keyStore.getCertificate("server"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);
        // HostSslSocketFactory takes its sockets from SSLContext.getDefault(), so the test swaps
        // the default for the call and restores it in finally.
        SSLContext platformDefault = SSLContext.getDefault();
        SSLContext.setDefault(clientContext);
        try {
            return new RequestExecutor().execute(request(url, 0)).getCode();
        } finally {
            SSLContext.setDefault(platformDefault);
        }
    }

    @Test
    public void httpsPostChecksTheCertificateAgainstTheHost() throws Exception {
        // The certificate names localhost, matching the URL host, so the call succeeds.
        assertEquals(0, httpsPost("localhost"));
        server.stop(0);
        // The certificate is trusted but names another host; the host check rejects it with -3.
        assertEquals("a certificate for another host", -3, httpsPost("other.example"));
    }
}
