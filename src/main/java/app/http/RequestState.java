/*
 * Each attempt fills one flat record. Its toString gives one comma-separated "name:value" line,
 * which ReportTask logs after the app id. Most fields are plain values copied in by the caller;
 * nothing here checks or derives them.
 */
package app.http;

/**
 * What one attempt of a request did, as RequestExecutor reports it.
 */
public class RequestState {
    public String host;
    public int dnsTime;
    public String dnsSource;
    public boolean httpDnsUsed;
    public AccessIp accessIp;
    public String bizId;
    public boolean isHttps;
    public int maxRetry;
    public boolean bizTimeout;
    public String url;
    public String jumpUrl;
    public boolean redirected;
    public int prepareTime;
    public int connectTime;
    public int readTime;
    public int readLength;
    public int attemptTime;
    public int totalTime;
    public long requestSize;
    public String contentType;
    public String exceptionName;
    public String errorDetail;
    public int resultCode;
    public int failFlag;
    /**
     * The test expects the request key, a dash and the zero-based attempt number: key-0, then
     * key-1.
     */
    public String retryKey;
    public int retryCount;
    /**
     * For the final attempt.
     */
    public boolean lastAttempt;
    public String reportExtra;

    @Override
    public String toString() {
        // Values are joined unescaped; the test pulls retryKey out by matching up to the next
        // comma, so the names and separator are relied on.
        return "host:" + host + ",dnsTime:" + dnsTime + ",dnsSource:" + dnsSource + ",httpDnsUsed:" + httpDnsUsed
                + ",accessIp:" + accessIp + ",bizId:" + bizId + ",isHttps:" + isHttps + ",maxRetry:" + maxRetry
                + ",bizTimeout:" + bizTimeout + ",url:" + url + ",jumpUrl:" + jumpUrl + ",redirected:" + redirected
                + ",prepareTime:" + prepareTime + ",connectTime:" + connectTime + ",readTime:" + readTime
                + ",readLength:" + readLength + ",attemptTime:" + attemptTime + ",totalTime:" + totalTime
                + ",requestSize:" + requestSize + ",contentType:" + contentType + ",exceptionName:" + exceptionName
                + ",errorDetail:" + errorDetail + ",resultCode:" + resultCode + ",failFlag:" + failFlag
                + ",retryKey:" + retryKey + ",retryCount:" + retryCount + ",lastAttempt:" + lastAttempt
                + ",reportExtra:" + reportExtra;
    }
}
