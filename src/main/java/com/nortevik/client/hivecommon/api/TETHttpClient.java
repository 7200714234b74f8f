/*
 * Carries Thrift calls over HTTP: write() gathers the request bytes in memory, flush() POSTs them
 * and keeps the whole answer body, and read() serves Thrift from that kept copy. The order write,
 * then flush, then read must hold, because read() throws until a flush has succeeded. Headers are
 * built once from the connection settings (Bearer or Basic authorization, then custom headers) and
 * can be replaced later with setCustomHeader(). flush() retries the status codes listed by the
 * settings' retry types inside each type's time budget; close() drops the answer and closes the
 * HTTP client.
 */
package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.AuthMech;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.HttpRetryType;
import com.nortevik.client.hivecommon.exceptions.TETokenExpirationException;
import com.nortevik.client.jdbc.common.CommonUtils;
import com.nortevik.client.jdbc.common.ProxySettings;
import com.nortevik.client.jdbc42.internal.apache.http.Header;
import com.nortevik.client.jdbc42.internal.apache.http.HttpHost;
import com.nortevik.client.jdbc42.internal.apache.http.auth.AuthScope;
import com.nortevik.client.jdbc42.internal.apache.http.auth.UsernamePasswordCredentials;
import com.nortevik.client.jdbc42.internal.apache.http.client.config.RequestConfig;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.CloseableHttpResponse;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpPost;
import com.nortevik.client.jdbc42.internal.apache.http.entity.ByteArrayEntity;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.BasicCredentialsProvider;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.CloseableHttpClient;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.HttpClientBuilder;
import com.nortevik.client.jdbc42.internal.apache.http.util.EntityUtils;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.THttpClient;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thrift over HTTP: each flush POSTs the written request and keeps the answer for reading.
 */
public class TETHttpClient extends THttpClient
{
    /**
     * Used both to set the credentials header and, after a 401, to check whether a Bearer token
     * was sent.
     */
    private static final String AUTHORIZATION = "Authorization";

    // Back-off when the server gives no Retry-After.
    private static final long FIRST_BACKOFF_MS = 500;
    private static final long MAX_BACKOFF_MS = 8000;

    private final String m_url;
    private final HiveJDBCSettings m_settings;
    private final ILogger m_logger;
    private final CloseableHttpClient m_httpClient;

    /**
     * Insertion-ordered; putting a name again replaces its value, and the map is copied into each
     * attempt's request.
     */
    private final Map<String, String> m_headers = new LinkedHashMap<>();

    /**
     * Bytes gather across write() calls and nothing is sent until flush().
     */
    private final ByteArrayOutputStream m_request = new ByteArrayOutputStream();
    /**
     * Null until a flush succeeds, and cleared again at the start of each flush and by close().
     */
    private InputStream m_response;

    public TETHttpClient(String url, HiveJDBCSettings settings, ILogger log) throws TTransportException, ErrorException
    {
        // The HTTP client is built in a static method because it must be passed to the superclass
        // constructor before this instance can be used.
        this(url, settings, log, createHttpClient(url, settings));
    }

    private TETHttpClient(String url, HiveJDBCSettings settings, ILogger log, CloseableHttpClient httpClient)
        throws TTransportException
    {
        super(url, httpClient);
        LogUtilities.logFunctionEntrance(log, url, settings, log);
        m_url = url;
        m_settings = settings;
        m_logger = log;
        m_httpClient = httpClient;
        // A non-null OAuth token takes priority; under OAUTH with a null token the else-branch
        // cannot match, so no Authorization header is built.
        if (AuthMech.OAUTH == settings.m_authMech && null != settings.m_oAuthSettings.m_accessToken)
        {
            m_headers.put(AUTHORIZATION, "Bearer " + settings.m_oAuthSettings.m_accessToken);
        }
        else if ((AuthMech.UIDPWD == settings.m_authMech || AuthMech.SASL_PLAIN_UID == settings.m_authMech)
            && null != settings.m_uid)
        {
            String pair = settings.m_uid + ":" + ((null == settings.m_pwd) ? "" : settings.m_pwd);
            m_headers.put(AUTHORIZATION,
                "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        }
        // Custom headers go in last, so any with the same name as a built header replace it.
        m_headers.putAll(settings.m_thriftHTTPSettings.m_customHeaders);
    }

    private static CloseableHttpClient createHttpClient(String url, HiveJDBCSettings settings) throws ErrorException
    {
        HttpClientBuilder builder = HttpClientBuilder.create();
        if (settings.m_serverSSLSettings.m_enableSSL)
        {
            builder.setSSLSocketFactory(CommonUtils.getSocketFactory(settings.m_host, settings.m_serverSSLSettings));
        }
        ProxySettings proxy = settings.m_proxySettings;
        // The bypass check gets a request for the server URL so it can compare that URL's host
        // against the bypass list.
        if (proxy.m_useProxy && !CommonUtils.isHostInProxyBypassList(proxy, new HttpPost(url)))
        {
            builder.setProxy(new HttpHost(proxy.m_proxyHost, proxy.m_proxyPort));
            if (ProxySettings.ProxyAuthentication.BASIC == proxy.m_proxyAuth)
            {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(new AuthScope(proxy.m_proxyHost, proxy.m_proxyPort),
                    new UsernamePasswordCredentials(proxy.m_proxyUid, proxy.m_proxyPwd));
                builder.setDefaultCredentialsProvider(credentials);
            }
        }
        // Settings are in seconds and the request config takes milliseconds, so 30 becomes 30000;
        // 0 stays 0, which the HTTP client treats as no limit.
        return builder.setDefaultRequestConfig(RequestConfig.custom()
            .setConnectTimeout(settings.m_loginTimeout * 1000)
            .setSocketTimeout(settings.m_socketTimeout * 1000).build()).build();
    }

    /**
     * Sets a header of every following request, e.g. a new Authorization header.
     */
    @Override
    public void setCustomHeader(String name, String value)
    {
        LogUtilities.logFunctionEntrance(m_logger, name);
        // Applies from the next flush on, since headers are copied into each attempt.
        m_headers.put(name, value);
    }

    @Override
    public void write(byte[] buf, int off, int len)
    {
        m_request.write(buf, off, len);
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException
    {
        if (null == m_response)
        {
            throw new TTransportException("Response buffer is empty, no request.");
        }
        try
        {
            int read = m_response.read(buf, off, len);
            // A negative count is the end of the kept answer, reported as END_OF_FILE.
            if (0 > read)
            {
                throw new TTransportException(TTransportException.END_OF_FILE, "No more data available.");
            }
            return read;
        }
        catch (IOException e)
        {
            throw new TTransportException(e);
        }
    }

    /**
     * Retries the status codes that a retry type lists, waiting the server's Retry-After seconds or a growing
     * back-off, until that type's timeout is used up; a refused bearer token throws TETokenExpirationException.
     */
    @Override
    public void flush() throws TTransportException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // The body is captured and the buffer reset before sending, so bytes written for the next
        // call never mix with these, even when this flush throws; clearing m_response keeps an old
        // answer from being read after a failure.
        byte[] body = m_request.toByteArray();
        m_request.reset();
        m_response = null;
        // All attempts share this start time, so the retry type's timeout bounds the whole flush
        // rather than each attempt.
        long start = System.currentTimeMillis();
        for (int attempt = 0; ; attempt++)
        {
            HttpPost post = new HttpPost(m_url);
            post.setHeader("Content-Type", "application/x-thrift");
            post.setHeader("Accept", "application/x-thrift");
            for (Map.Entry<String, String> header : m_headers.entrySet())
            {
                post.setHeader(header.getKey(), header.getValue());
            }
            post.setEntity(new ByteArrayEntity(body));
            int code;
            // Back-off doubles from 500 ms and caps at 8000: attempt 0 waits 500, 3 waits 4000, 5
            // would be 16000 and is capped at 8000. Clamping the shift to 10 keeps it far below
            // where a long shift wraps around.
            long waitMs = Math.min(FIRST_BACKOFF_MS << Math.min(attempt, 10), MAX_BACKOFF_MS);
            HttpRetryType retryType = null;
            try (CloseableHttpResponse response = m_httpClient.execute(post))
            {
                code = response.getStatusLine().getStatusCode();
                if (200 == code)
                {
                    // The body is copied in full because try-with-resources closes the response
                    // when the block ends.
                    m_response = new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
                    return;
                }
                // The unused error body is consumed before the response closes.
                EntityUtils.consumeQuietly(response.getEntity());
                // The first type in list order whose ranges contain the code wins; types without
                // ranges are skipped.
                for (HttpRetryType type : m_settings.m_supportedHttpRetryType)
                {
                    if (null != type.m_codeRanges && type.m_codeRanges.contains(code))
                    {
                        retryType = type;
                        break;
                    }
                }
                Header retryAfter = response.getFirstHeader("Retry-After");
                // Retry-After counts only for a matched type that does not override it, read as
                // whole seconds; a value that is not a number raises NumberFormatException, which
                // fails the flush.
                if (null != retryType && !retryType.m_overrideRetryAfterTime && null != retryAfter)
                {
                    waitMs = Long.parseLong(retryAfter.getValue().trim()) * 1000;
                }
            }
            catch (IOException | NumberFormatException e)
            {
                throw new TTransportException(e);
            }
            String status = "HTTP Response code: " + code;
            // An unlisted status ends the flush at once; only a 401 to a Bearer header is given
            // the separate token-expiry exception.
            if (null == retryType)
            {
                String authorization = m_headers.get(AUTHORIZATION);
                if (401 == code && null != authorization && authorization.startsWith("Bearer "))
                {
                    throw new TETokenExpirationException(status);
                }
                throw new TTransportException(status);
            }
            // Example: a 30 s timeout with 28.5 s already spent leaves 1500 ms, so a planned 4000
            // ms wait shrinks to 1500; with a timeout of 0 the first listed error already fails as
            // TIMED_OUT.
            long remainingMs = retryType.m_timeout * 1000L - (System.currentTimeMillis() - start);
            if (0 >= remainingMs)
            {
                throw new TTransportException(TTransportException.TIMED_OUT,
                    status + ", retried for " + retryType.m_timeout + " seconds (" + retryType.m_name + ")");
            }
            waitMs = Math.min(waitMs, remainingMs);
            LogUtilities.logWarning(status + ": retrying in " + waitMs + " ms", m_logger);
            try
            {
                Thread.sleep(waitMs);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag that catching the exception cleared, so callers can
                // still see it.
                Thread.currentThread().interrupt();
                throw new TTransportException(status, e);
            }
        }
    }

    @Override
    public void close()
    {
        m_response = null;
        try
        {
            m_httpClient.close();
        }
        catch (IOException e)
        {
            LogUtilities.logWarning(e, m_logger);
        }
    }
}
