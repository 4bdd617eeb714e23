/*
 * Sends a POST request through Apache HttpClient and tries a list of resolved addresses in turn
 * until one succeeds, the retries run out or a time limit is reached. The result is a response
 * that carries either the body or a negative error code. createRequest parses a URL into a
 * RequestImpl. execute stamps the request's start time and passes it to sendWithRetries. Each
 * attempt in sendWithRetries builds a URL from the current address or a pending redirect, gets a
 * client from createClient, reads the body into a fixed buffer and turns failures into codes. When
 * an app id is set, a RequestState is handed to ReportExecutor after every attempt that is not
 * mid-redirect.
 */
package app.http;

import android.text.TextUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;

/**
 * A single instance keeps one client in httpClient and reuses it across calls and attempts.
 */
public final class RequestExecutor {

    /**
     * Built lazily by the first createClient call and reused afterwards, so the HTTPS scheme setup
     * depends on the request that first created it.
     */
    private DefaultHttpClient httpClient = null;

    /**
     * Any Throwable, including a ClassCastException from a Request that is not a RequestImpl,
     * becomes a fresh ResponseImpl with code -19. The start time set here is the base for dnsTime,
     * the business time limit and totalTime.
     */
    public final Response execute(Request httpRequest) {
        ResponseImpl httpResponse = null;
        try {
            RequestImpl httpReq = (RequestImpl) httpRequest;
            httpReq.startTime = System.currentTimeMillis();
            SdkLog.debug();
            httpResponse = sendWithRetries(httpReq);
            SdkLog.debug();
        } catch (Throwable e) {
            httpResponse = new ResponseImpl();
            httpResponse.code = -19;
        }
        return httpResponse;
    }

    /**
     * Host and port come from the normalized URL, and the port is -1 when the URL names none. The
     * https check runs on the raw dnsUrl. A malformed URL is rethrown as RequestException with the
     * URL text.
     */
    public static Request createRequest(String dnsUrl, byte[] reqData) throws RequestException {
        try {
            URL url = new URL(NetUtils.normalizeUrl(dnsUrl));
            RequestImpl requestImpl = new RequestImpl(url.getHost(), url.getPort());
            if (!TextUtils.isEmpty(dnsUrl) && dnsUrl.toLowerCase().startsWith("https://")) {
                requestImpl.isHttps = true;
            }
            requestImpl.path = url.getFile();
            requestImpl.body = reqData;
            return requestImpl;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new RequestException("url format error:" + dnsUrl);
        }
    }

    private DefaultHttpClient createClient(RequestImpl request) {
        if (httpClient == null) {
            BasicHttpParams httpParams = new BasicHttpParams();
            // Automatic redirects are off, so 3xx responses reach sendWithRetries, which follows
            // and counts them itself.
            HttpClientParams.setRedirecting(httpParams, false);
            httpClient = new DefaultHttpClient(httpParams);
            if (request.isHttps) {
                try {
                    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // An empty keystore of the default type is loaded from a null stream and given
                    // to HostSslSocketFactory together with the request host.
                    trustStore.load(null, null);
                    SSLSocketFactory sf = new HostSslSocketFactory(trustStore, request.host);
                    sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

                    SchemeRegistry registry = new SchemeRegistry();
                    // Scheme defaults map https to port 443 and http to port 80.
                    registry.register(new Scheme("https", sf, 443));
                    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

                    ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
                    httpClient = new DefaultHttpClient(ccm, httpParams);
                } catch (Exception e) {
                    e.printStackTrace();
                    httpClient = null;
                }
            } else {
                httpClient = new DefaultHttpClient(httpParams);
            }
        }
        // Proxy, timeouts and handlers below are applied on every call, not only at creation, so
        // each attempt uses the network state current at that moment.
        NetworkState.applyProxy(httpClient);

        // 超时时间（秒）随网络类型而定
        int connectTimeout = 15;
        // The starting values of 15 and 20 are always overwritten by one of the branches. For
        // example, a fast network gives 5 s for both the connect and the socket timeout, while the
        // final else branch gives 10 s and 20 s.
        int socketTimeout = 20;
        if (NetworkState.isFastNetwork()) {
            connectTimeout = 5;
            socketTimeout = 5;
        } else if (NetworkState.isSlowNetwork()) {
            connectTimeout = 15;
            socketTimeout = 15;
        } else if (NetworkState.isMediumNetwork()) {
            connectTimeout = 15;
            socketTimeout = 10;
        } else {
            connectTimeout = 10;
            socketTimeout = 20;
        }
        // Seconds are converted to milliseconds here, so 5 becomes 5000.
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeout * 1000);
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, socketTimeout * 1000);
        // Zero retries means the client never retries on its own, and every retry comes from the
        // loop in sendWithRetries.
        httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));

        // Any failure to set the keep-alive strategy is swallowed, and the client is used without
        // it.
        try {
            httpClient.setKeepAliveStrategy(new KeepAliveStrategy());
        } catch (Throwable e) {
        }

        return httpClient;
    }

    /**
     * Runs up to maxRetry + 1 attempts and picks the address with retryCount modulo the list size.
     * For example, 3 addresses and maxRetry 4 try the indexes 0, 1, 2, 0, 1. An empty address list
     * throws ArithmeticException at that modulo, so every attempt fails with state 2.
     */
    private ResponseImpl sendWithRetries(RequestImpl request) {
        HttpResponse response = null;
        boolean isJump = false;
        boolean isRequestSuccess = false;
        ResponseImpl httpResponse = new ResponseImpl();
        int retryCount = 0;
        int jumpCount = 0;
        String jumpUrl = "";
        RequestState requestState = null;
        long requestStartTime = 0;
        // Progress marker prefixed to errorDetail, so a failure records how far the attempt got.
        // For example, "5 ..." means httpClient.execute threw.
        int state = 0;
        int connectTime = 0;
        String content_type = "";
        DnsResult httpDns = new DnsResult(request);
        List<AccessIp> ips = httpDns.accessIps;
        String host = httpDns.host;
        int lastIndex = ips.size() - 1;
        int all_hosts_count = ips.size();
        // Measured from the start time set in execute, so it covers building DnsResult and
        // anything else done before this point.
        int dnsTime = (int) (System.currentTimeMillis() - request.startTime);
        // Success returns from inside the loop, so isRequestSuccess ends the loop only after a
        // business-time-limit attempt.
        while (retryCount <= request.maxRetry && !isRequestSuccess) {
            requestStartTime = System.currentTimeMillis();
            httpResponse = new ResponseImpl();
            requestState = new RequestState();
            requestState.host = host;
            requestState.dnsTime = dnsTime;
            requestState.dnsSource = httpDns.dnsSource;
            boolean lastone = false;
            // lastone marks the final attempt for reporting. An HTTP 200 also sets it.
            if (retryCount == request.maxRetry) {
                lastone = true;
            }
            state = 2;
            try {
                // The headers live in request.headers and persist between attempts, so each
                // attempt either adds or removes them. With 3 addresses, retryCount 4 gives index
                // 1, which gets the Host headers, and retryCount 5 gives index 2, which does not.
                int index = retryCount % all_hosts_count;
                if (index < lastIndex) {
                    // 非最后一个地址时，补上原始域名的Host头
                    requestState.httpDnsUsed = true;
                    request.addHeader("Host", request.host);
                    request.addHeader("x-tx-host", request.host);
                } else {
                    // An earlier attempt's Host headers are not sent to the last address.
                    request.headers.remove("Host");
                    request.headers.remove("x-tx-host");
                }
                AccessIp currentTry = ips.get(index);
                requestState.accessIp = currentTry;
                requestState.bizId = request.bizId;
                requestState.isHttps = request.isHttps;
                requestState.maxRetry = request.maxRetry;
                // For example, with timeLimit 8000 and 9000 ms elapsed, this attempt switches to
                // the last address and the loop stops after it.
                long biz_used_time = System.currentTimeMillis() - request.startTime;
                /**
                 * 本次业务请求耗时超过上限时，改用最后一个地址，并在本次尝试后停止
                 */
                if (biz_used_time > request.timeLimit) {
                    currentTry = ips.get(ips.size() - 1);
                    isRequestSuccess = true;
                    requestState.bizTimeout = true;
                }
                /**
                 * 组装url
                 */
                String url = null;
                // A pending redirect Location is used as is in place of an address-based URL. It
                // is cleared so that the next attempt builds from an address again unless a new
                // redirect sets it.
                if (!TextUtils.isEmpty(jumpUrl)) {
                    url = jumpUrl;
                    requestState.jumpUrl = jumpUrl;
                    jumpUrl = null;
                } else {
                    if (request.isHttps) {
                        if (currentTry.port == -1) {
                            url = "https://" + currentTry.ip;
                        } else {
                            url = "https://" + currentTry.ip + ":" + currentTry.port;
                        }
                    } else {
                        if (currentTry.port != -1) {
                            url = "http://" + currentTry.ip + ":" + currentTry.port;
                        } else {
                            url = "http://" + currentTry.ip;
                        }
                    }
                    String path = request.path;
                    // The path is joined with exactly one slash, so "q" and "/q" both give url +
                    // "/q".
                    if (!TextUtils.isEmpty(path)) {
                        if (path.startsWith("/")) {
                            url = url + path;
                        } else {
                            url = url + "/" + path;
                        }
                    }
                    requestState.url = url;
                }
                state = 3;
                SdkLog.trace();
                HttpPost httpMethod = new HttpPost(url);

                // Copied so that later changes to request.headers do not affect this attempt's
                // header loop.
                Map<String, String> headers = new HashMap<String, String>();
                headers.putAll(request.headers);
                // Normal attempts send the stored headers, and under WAP X-Online-Host carries the
                // original host. Redirect attempts further down use the host of the redirect URL
                // instead.
                if (headers.size() > 0 && !isJump) {
                    for (String key : headers.keySet()) {
                        httpMethod.setHeader(key, headers.get(key));
                    }
                    if (NetworkState.isWap) {
                        httpMethod.setHeader("X-Online-Host", request.host);
                    }
                }
                // Carries the request key and retryCount, for example "key:k-2" on the third
                // attempt, which matches retryKey set in finally.
                httpMethod.setHeader("Halley-sdk", "sdk:" + SdkInfo.getSdkVersion() + " key:" + request.key + "-" + retryCount);
                if (isJump) {
                    for (String key : headers.keySet()) {
                        httpMethod.setHeader(key, headers.get(key));
                    }
                    if (NetworkState.isWap) {
                        httpMethod.setHeader("X-Online-Host", NetUtils.getHost(url));
                    }
                }
                byte[] body = request.body;
                // A null or empty body sends a POST without an entity.
                if (body != null && body.length > 0) {
                    httpMethod.setEntity(new ByteArrayEntity(body));
                }
                state = 4;
                DefaultHttpClient httpClient = createClient(request);
                state = 5;
                // prepareTime covers building the URL and the client. connectTime spans the whole
                // execute call, up to the moment the response headers arrive.
                requestState.prepareTime = (int) (System.currentTimeMillis() - requestStartTime);
                long conn_start_time = System.currentTimeMillis();
                response = httpClient.execute(httpMethod);
                connectTime = (int) (System.currentTimeMillis() - conn_start_time);
                httpResponse.connectTime = connectTime;
                state = 6;
                SdkLog.trace();
                int statusCode = response.getStatusLine().getStatusCode();
                httpResponse.httpResponse = response;

                // content_type is declared outside the loop, so it keeps the value from an earlier
                // attempt when this response has no Content-Type.
                if (response != null) {
                    if (response.getFirstHeader("Content-Type") != null) {
                        content_type = response.getFirstHeader("Content-Type").getValue();
                    }
                }
                requestState.connectTime = connectTime;
                state = 7;
                // Only 200 counts as success, and lastone is set so that a failure to read the
                // body is reported as the final attempt.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = response.getEntity().getContent();
                    state = 8;
                    lastone = true;
                    if (request.readBody) {
                        /**
                         * 读取响应体
                         */
                        int buffSize = request.bufferSize;
                        byte[] data = null;
                        try {
                            data = new byte[buffSize];
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            try {
                                inputStream.close();
                            } catch (Exception closeError) {
                                closeError.printStackTrace();
                            }
                            httpResponse.code = -8;
                            requestState.errorDetail = "OutOfMemory buffSize:" + buffSize;
                            requestState.readLength = buffSize;
                            return httpResponse;
                        }

                        long contentReadStart = System.currentTimeMillis();
                        int readLength;
                        int readbyte;
                        // Reads until the buffer is full or the stream ends. With bufferSize 1024,
                        // a 500-byte body gives readLength 500, while a body of 1024 bytes or more
                        // stops at 1024.
                        for (readLength = 0; readLength < buffSize; readLength += readbyte) {
                            readbyte = inputStream.read(data, readLength, buffSize - readLength);
                            if (readbyte == -1) {
                                break;
                            }
                        }
                        long contentReadStop = System.currentTimeMillis();
                        state = 9;
                        httpResponse.readTime = (int) (contentReadStop - contentReadStart);
                        requestState.readTime = httpResponse.readTime;
                        requestState.readLength = readLength;
                        // A readLength equal to buffSize cannot be told apart from a longer body,
                        // so it takes the -1 branch.
                        if (readLength < buffSize) {
                            try {
                                httpResponse.data = new byte[readLength];
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                                try {
                                    inputStream.close();
                                } catch (Exception closeError) {
                                    closeError.printStackTrace();
                                }
                                httpResponse.code = -8;
                                requestState.errorDetail = "OutOfMemory buffSize:" + buffSize;
                                return httpResponse;
                            }
                            System.arraycopy(data, 0, httpResponse.data, 0, readLength);
                            httpResponse.code = 0;
                        } else {
                            requestState.errorDetail = "Response data too long,size:" + readLength;
                            httpResponse.code = -1;
                        }
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        SdkLog.debug();
                        httpResponse.code = 0;
                    }
                    if (httpResponse.code == 0) {
                        requestState.failFlag = 0;
                        // This return still runs the finally block, which reports the success and
                        // may return itself.
                        return httpResponse;
                    }
                } else {
                    // The body is not read, so it is consumed here to free the connection for the
                    // next attempt.
                    if (response.getEntity() != null) {
                        response.getEntity().consumeContent();
                    }
                    // 204 and any other non-200 status keep the positive status as the code, and
                    // the loop goes on to the next attempt.
                    if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                        httpResponse.code = statusCode;
                    } else if (statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || statusCode == HttpURLConnection.HTTP_SEE_OTHER || statusCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
                        // -21 marks a redirect that is being followed. The finally block skips
                        // reporting for it, and retryCount does not advance while jumpUrl is set.
                        httpResponse.code = -21;
                        state = 10;
                        // Apache header lookup ignores case, so "location" matches "Location".
                        Header locationHeader = response.getFirstHeader("location");
                        if (locationHeader != null) {
                            jumpUrl = locationHeader.getValue();
                            SdkLog.debug();
                        }
                        requestState.redirected = true;
                        if (!TextUtils.isEmpty(jumpUrl)) {
                            // When redirects are not allowed the method returns -7, and the
                            // finally block still reports that code.
                            if (!request.followRedirects) {
                                SdkLog.debug();
                                httpResponse.code = -7;
                                return httpResponse;
                            }
                        } else {
                            // A redirect without a Location header gives -6 and clears jumpUrl, so
                            // the finally block advances retryCount.
                            httpResponse.code = -6;
                            jumpUrl = null;
                        }
                        // isJump stays true for every later attempt of this call, so X-Online-Host
                        // keeps coming from the redirect URL's host.
                        isJump = true;
                    } else {
                        httpResponse.code = statusCode;
                    }
                }
            } catch (Exception e) {
                SdkLog.error();
                requestState.exceptionName = e.getClass().getSimpleName();
                requestState.errorDetail = state + " " + NetUtils.getErrorInfo(e);
                // When no network is available the code is -4 whatever the exception, and the
                // finally block then returns at once.
                if (NetworkState.isAvailable()) {

                    // The order matters: HttpHostConnectException is a ConnectException and
                    // therefore a SocketException, so it must be tested before SocketException to
                    // get -15 instead of -12.
                    if (e instanceof ConnectTimeoutException) {
                        httpResponse.code = -10;
                    } else if (e instanceof SocketTimeoutException) {
                        httpResponse.code = -11;
                    } else if (e instanceof NoHttpResponseException) {
                        httpResponse.code = -13;
                    } else if (e instanceof UnknownHostException) {
                        httpResponse.code = -14;
                    } else if (e instanceof HttpHostConnectException) {
                        httpResponse.code = -15;
                    } else if (e instanceof IllegalArgumentException) {
                        httpResponse.code = -16;
                    } else if (e instanceof IllegalStateException) {
                        httpResponse.code = -22;
                    } else if (e instanceof SocketException) {
                        httpResponse.code = -12;
                    } else if (e instanceof SSLHandshakeException) {
                        httpResponse.code = -24;
                    } else {
                        httpResponse.code = -3;
                    }
                } else {
                    httpResponse.code = -4;
                }

                // An error text that contains "Permission", such as a SecurityException message,
                // overrides any earlier code with -18.
                if (requestState.errorDetail.contains("Permission")) {
                    httpResponse.code = -18;
                }
            } finally {
                // Runs after every attempt, including the early returns above.
                requestState.retryKey = request.key + "-" + retryCount;
                requestState.retryCount = retryCount;
                // 连续跳转超过6次时计为一次重试
                if (TextUtils.isEmpty(jumpUrl)) {
                    retryCount++;
                    jumpCount = 0;
                } else if (++jumpCount > 6) {
                    retryCount++;
                    httpResponse.code = -5;
                    jumpCount = 0;
                }
                // Reporting happens only when an app id is set and the attempt did not end
                // mid-redirect.
                if (!TextUtils.isEmpty(SdkInfo.getAppId())) {
                    if (httpResponse.code != -21) {
                        httpResponse.totalTime = (int) (System.currentTimeMillis() - request.startTime);
                        requestState.resultCode = httpResponse.code;
                        requestState.contentType = content_type;
                        requestState.totalTime = httpResponse.totalTime;
                        requestState.attemptTime = (int) (System.currentTimeMillis() - requestStartTime);
                        requestState.jumpUrl = jumpUrl;
                        requestState.requestSize = request.body != null ? request.body.length : 0L;
                        requestState.lastAttempt = lastone;
                        // The success path has already set failFlag to 0, so only a failed final
                        // attempt is marked 1.
                        if (lastone && requestState.resultCode != 0) {
                            requestState.failFlag = 1;
                        }
                        requestState.reportExtra = request.reportExtra;
                        try {
                            // Failures while submitting the report are printed and swallowed, so
                            // they never change the response.
                            ReportExecutor.getInstance().submit(new ReportTask(requestState));
                            request.setState(requestState);
                            SdkLog.debug();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Stops early on -4 or -17, or when this attempt took longer than the isTimeOut
                // threshold. The same httpResponse is returned whatever return was pending.
                if (httpResponse.code == -4 || httpResponse.code == -17 || isTimeOut(requestStartTime)) {
                    return httpResponse;
                }
            }
        }
        // Reached when the retries are used up or after a business-time-limit attempt, and it
        // returns the last attempt's response.
        return httpResponse;
    }

    /**
     * Measured from the start of one attempt. The threshold is 6 s on a fast network and 10 s
     * otherwise, so an attempt that started 7 s ago returns true only on a fast network.
     */
    private static boolean isTimeOut(long startTime) {
        if (NetworkState.isFastNetwork()) {
            if (System.currentTimeMillis() - startTime > 6000) {
                return true;
            } else {
                return false;
            }
        } else if (NetworkState.isSlowNetwork()) {
            if (System.currentTimeMillis() - startTime > 10000) {
                return true;
            } else {
                return false;
            }
        } else {
            if (System.currentTimeMillis() - startTime > 10000) {
                return true;
            } else {
                return false;
            }
        }
    }

}
