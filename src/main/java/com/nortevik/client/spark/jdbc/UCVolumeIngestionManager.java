/*
 * Runs one staging operation (GET download, PUT upload or REMOVE delete) described by a list of
 * strings against an HTTP endpoint. performOperations parses the JSON header object and, for GET
 * and PUT, requires the local file's parent directory to match an allowed path from settings
 * before dispatching to a per-verb method. Each per-verb method builds its request, copies the
 * headers onto it and passes it to executeReqWithRetry. executeReqWithRetry builds the shared HTTP
 * client on first use and loops until it gets a success code, a non-retriable code or the retry
 * timeout. performOperations closes the client in its finally block.
 */
package com.nortevik.client.spark.jdbc;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc.common.CommonUtils;
import com.nortevik.client.jdbc.common.ProxySettings;
import com.nortevik.client.jdbc42.internal.apache.http.Header;
import com.nortevik.client.jdbc42.internal.apache.http.HttpEntity;
import com.nortevik.client.jdbc42.internal.apache.http.HttpHost;
import com.nortevik.client.jdbc42.internal.apache.http.HttpResponse;
import com.nortevik.client.jdbc42.internal.apache.http.HttpVersion;
import com.nortevik.client.jdbc42.internal.apache.http.auth.AuthScope;
import com.nortevik.client.jdbc42.internal.apache.http.auth.UsernamePasswordCredentials;
import com.nortevik.client.jdbc42.internal.apache.http.client.CredentialsProvider;
import com.nortevik.client.jdbc42.internal.apache.http.client.config.RequestConfig;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpDelete;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpGet;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpPut;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpUriRequest;
import com.nortevik.client.jdbc42.internal.apache.http.entity.FileEntity;
import com.nortevik.client.jdbc42.internal.apache.http.impl.DefaultHttpResponseFactory;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.BasicCredentialsProvider;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.CloseableHttpClient;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.HttpClientBuilder;
import com.nortevik.client.jdbc42.internal.apache.http.message.BasicStatusLine;
import com.nortevik.client.jdbc42.internal.apache.http.util.EntityUtils;
import com.nortevik.client.jdbc42.internal.fasterxml.jackson.core.JsonProcessingException;
import com.nortevik.client.jdbc42.internal.fasterxml.jackson.databind.ObjectMapper;
import com.nortevik.client.jdbc42.internal.fasterxml.jackson.databind.ObjectReader;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Holds one lazily built HTTP client and the settings that drive retry, proxy and timeout
 * behaviour; performOperations is the only public entry point.
 */
public class UCVolumeIngestionManager {

    /**
     * Name of the response header whose value is parsed as a whole number of seconds to wait
     * before the next attempt.
     */
    private static final String RETRY_AFTER_HEADER = "Retry-After";

    /**
     * Positions in the operation list: 0 is the verb, 1 the URL, 2 the JSON header object and 3
     * the local file path, which is read only for GET and PUT.
     */
    private static final int STAGING_OPERAION_METHOD_INDEX = 0;
    private static final int STAGING_URL_INDEX = 1;
    private static final int STAGING_OPERAION_HEADERS_INDEX = 2;
    private static final int STAGING_OPERAION_LOCAL_PATH_INDEX = 3;
    private static final String STAGING_OPERAION_GET = "GET";
    private static final String STAGING_OPERAION_PUT = "PUT";
    private static final String STAGING_OPERAION_REMOVE = "REMOVE";
    /**
     * Built by createHttpClient on the first request and closed in the finally block of
     * performOperations.
     */
    private CloseableHttpClient m_httpClient;
    private ILogger m_logger;
    private HiveJDBCSettings m_settings;

    /**
     * Starting wait in seconds when a retriable response has no Retry-After header;
     * executeReqWithRetry doubles a local copy, so each call starts again from this value.
     */
    private int m_retryAfterTime = 30;
    /**
     * Used to turn the retry timeout in minutes into milliseconds for the client, and waits in
     * seconds into milliseconds for Thread.sleep.
     */
    private static final int SECONDS_PER_MINUTE = 60;
    private static final int MILLIS_PER_SECOND = 1000;

    public UCVolumeIngestionManager(ILogger logger, HiveJDBCSettings settings) {
        m_logger = logger;
        m_settings = settings;
    }

    /**
     * The list needs at least three entries, and four for GET or PUT. The verb is matched ignoring
     * case, and any other verb is rejected with GENERAL_ERROR_UC_INGESTION.
     */
    public void performOperations(final List<String> op) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        try {
            final String operation = op.get(STAGING_OPERAION_METHOD_INDEX);
            String URL = op.get(STAGING_URL_INDEX);
            String headerString = op.get(STAGING_OPERAION_HEADERS_INDEX);
            // Only the literal "{}" means no headers; headersMap then stays null and the per-verb
            // methods add none. Any other text, including "{ }", goes to the JSON parser.
            final String NULL_HEADERSTRING = "{}";
            Map<String, String> headersMap = null;
            if (headerString.equalsIgnoreCase(NULL_HEADERSTRING)) {
                LogUtilities.logWarning("No HTTP header found for UC volume ingestion operation. ", m_logger);
            } else {
                // Parses the JSON object into a map of header names to values; a parse failure is
                // reported as HEADERS_PARSING_ERROR_UC_INGESTION.
                ObjectReader objectReader = new ObjectMapper().readerFor(Map.class);
                try {
                    headersMap = objectReader.readValue(headerString);
                } catch (JsonProcessingException exception) {
                    throw HiveJDBCCommonDriver.s_HiveMessages
                            .createGeneralException(HiveJDBCMessageKey.HEADERS_PARSING_ERROR_UC_INGESTION.name(), exception.getMessage());
                }
            }
            List<String> allowedPaths = m_settings.m_stagingAllowedLocalPaths;
            if (operation.equalsIgnoreCase(STAGING_OPERAION_GET) || operation.equalsIgnoreCase(STAGING_OPERAION_PUT)) {

                // Resolving to an absolute, normalized path removes "." and ".." segments before
                // the comparison. For example, "out/./x/../f.csv" becomes "<working
                // dir>/out/f.csv", whose parent is "<working dir>/out".
                Path path = Paths.get(op.get(STAGING_OPERAION_LOCAL_PATH_INDEX)).toAbsolutePath().normalize();
                String parentPath = path.getParent().toString();
                boolean isLocalFilePathInAllowedList = false;
                // The parent directory must equal an allowed path exactly, after the same
                // normalization, so subdirectories do not match. With "/data" allowed,
                // "/data/f.csv" passes but "/data/x/f.csv" fails. An empty list rejects every GET
                // and PUT.
                for (String allowedPath : allowedPaths) {
                    String normalizedPath = Paths.get(allowedPath).toAbsolutePath().normalize().toString();
                    if (parentPath.equals(normalizedPath)) {
                        isLocalFilePathInAllowedList = true;
                        break;
                    }
                }
                if (isLocalFilePathInAllowedList && operation.equalsIgnoreCase(STAGING_OPERAION_GET)) {
                    processGetRequest(URL, headersMap, path.toString());
                } else if (isLocalFilePathInAllowedList && operation.equalsIgnoreCase(STAGING_OPERAION_PUT)) {
                    processPutRequest(URL, headersMap, path.toString());
                } else {
                    // Reached for GET or PUT when no allowed path matched the file's parent
                    // directory.
                    throw HiveJDBCCommonDriver.s_HiveMessages
                            .createGeneralException(HiveJDBCMessageKey.LOCAL_FILE_PATH_OUTSIDE_STAGING_ALLOWED_PATHS_UC_INGESTION.name());
                }

            } else if (operation.equalsIgnoreCase(STAGING_OPERAION_REMOVE)) {
                // REMOVE reads no local path, so the allowed-path check does not apply to it.
                processRemoveRequest(URL, headersMap);
            } else {
                throw HiveJDBCCommonDriver.s_HiveMessages
                        .createGeneralException(HiveJDBCMessageKey.GENERAL_ERROR_UC_INGESTION.name(), "following staging query operation is not supported. " + operation);
            }

        } finally {
            // Runs after success and after any exception, so the client is closed once the single
            // operation ends either way.
            try {
                if (m_httpClient != null) {
                    m_httpClient.close();
                }
            } catch (IOException exception) {
                LogUtilities.logWarning("Got an error  while closing the httpClient object. ", m_logger);
            }
        }

    }

    /**
     * Downloads the response body into localPath, creating the file or overwriting it.
     */
    private void processGetRequest(final String url, Map<String, String> headers, String localPath) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        HttpUriRequest httpUriRequest = new HttpGet(url);
        HttpResponse httpResponse = null;
        if (headers != null) {
            for (final Map.Entry<String, String> entry : headers.entrySet()) {
                httpUriRequest.addHeader(entry.getKey(), entry.getValue());
            }
            LogUtilities.logDebug(" Number of HTTP headers added to the GET request are" + httpUriRequest.getAllHeaders().length, m_logger);
        }

        try {
            httpResponse = executeReqWithRetry(httpUriRequest);
            // executeReqWithRetry returns only a response with status 200, 201, 202 or 204; in
            // every other case it throws.
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (httpResponse != null && (statusCode == 200 || statusCode == 201 || statusCode == 202 || statusCode == 204)) {
                HttpEntity entity = httpResponse.getEntity();
                // Try-with-resources closes the input and the file stream even if a read or write
                // fails partway.
                try (InputStream input = entity.getContent();
                     FileOutputStream writeFile = new FileOutputStream(new File(localPath))) {
                    int read = 0;
                    // Copies in 4 KiB chunks until read returns -1 at end of stream.
                    byte[] bytes = new byte[1024 * 4];

                    while ((read = input.read(bytes)) > 0) {
                        writeFile.write(bytes, 0, read);
                    }
                }
                LogUtilities.logDebug(" Download complete!!", m_logger);
            } else {
                // With the HTTP error testing setting on, a 500 becomes an error instead of a
                // warning.
                if (m_settings.m_enableUCIngestionHTTPErrorTesting && statusCode == 500) {
                    throw HiveJDBCCommonDriver.s_HiveMessages
                               .createGeneralException(HiveJDBCMessageKey.GENERAL_ERROR_UC_INGESTION.name(), "This HTTP request did not complete successfully.");
                }
                LogUtilities.logWarning("This HTTP request did not complete successfully. ", m_logger);
            }
        } catch (IOException exception) {
            // Failures while reading the body or writing the local file are reported as
            // LOCAL_FILE_WRITE_ERROR_UC_INGESTION.
            throw HiveJDBCCommonDriver.s_HiveMessages
                    .createGeneralException(HiveJDBCMessageKey.LOCAL_FILE_WRITE_ERROR_UC_INGESTION.name(), exception.getMessage());
        }

    }

    /**
     * Uploads the file at localPath as the request body of a PUT.
     */
    private void processPutRequest(final String url, Map<String, String> headers, String localPath) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        HttpUriRequest httpUriRequest = new HttpPut(url);
        HttpResponse httpResponse = null;
        if (headers != null) {
            for (final Map.Entry<String, String> entry : headers.entrySet()) {
                httpUriRequest.addHeader(entry.getKey(), entry.getValue());
            }
            LogUtilities.logDebug(" Number of HTTP headers added to the PUT request are" + httpUriRequest.getAllHeaders().length, m_logger);
        }
        // The file is read when the request is sent. A read failure therefore appears as an
        // IOException inside executeReqWithRetry and is reported as GENERAL_ERROR_UC_INGESTION.
        FileEntity reqEntity = new FileEntity(new File(localPath));
        // Every upload is sent with this content type, whatever the file holds.
        reqEntity.setContentType("binary/octet-stream");
        ((HttpPut) httpUriRequest).setEntity(reqEntity);
        httpResponse = executeReqWithRetry(httpUriRequest);

        int statusCode = httpResponse.getStatusLine().getStatusCode();
        if (httpResponse != null && (statusCode == 200 || statusCode == 201 || statusCode == 202 || statusCode == 204)) {
            LogUtilities.logDebug(" The file is uploaded successfully to the server!", m_logger);
        } else {
            LogUtilities.logDebug(" The file is Not uploaded to the server!", m_logger);
        }
    }


    /**
     * Sends a DELETE to the URL with the given headers; no local file is involved.
     */
    private void processRemoveRequest(final String url, Map<String, String> headers) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        HttpDelete httpDelete = new HttpDelete(url);

        if (headers != null) {
            for (final Map.Entry<String, String> entry : headers.entrySet()) {
                httpDelete.addHeader(entry.getKey(), entry.getValue());
            }
            LogUtilities.logDebug(" Number of HTTP headers added to the REMOVE request are" + httpDelete.getAllHeaders().length, m_logger);
        }
        HttpResponse httpResponse = null;
        httpResponse = executeReqWithRetry(httpDelete);

        int statusCode = httpResponse.getStatusLine().getStatusCode();
        if (httpResponse != null && (statusCode == 200 || statusCode == 201 || statusCode == 202 || statusCode == 204)) {
            LogUtilities.logDebug(" The file is removed successfully from the server!", m_logger);
        } else {
            LogUtilities.logDebug(" The file is Not removed from the server!", m_logger);
        }
    }

    /**
     * Returns the first response with status 200, 201, 202 or 204. Retriable codes wait and try
     * again, while IOExceptions and codes outside the retriable setting end in an ErrorException.
     */
    private HttpResponse executeReqWithRetry(HttpUriRequest httpUriRequest) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // The client is built once, from the first request it sees; the proxy-bypass decision uses
        // that request's host.
        if (m_httpClient == null) {
            createHttpClient(httpUriRequest);
        }
        // A local copy, so doubling affects only this call. With no Retry-After headers the waits
        // are 30, 60 and then 120 seconds.
        int retryIntervalInSeconds = m_retryAfterTime;
        HttpResponse response = null;

        // Start of the attempts; the loop condition measures elapsed minutes from here.
        Instant timeStamp = Instant.now();
        do {
            try {
                // In test mode no network call is made and every attempt gets a synthetic 502.
                // That code is retried only if "502" is in the retriable-code setting; otherwise
                // the request fails at once.
                if (m_settings.m_enableUCIngestionHTTPErrorTesting) {
                    LogUtilities.logWarning("EnableUCIngestionHTTPErrorTesting is enabled. Dummy HTTP response for testing purposes.", m_logger);
                    DefaultHttpResponseFactory factory = new DefaultHttpResponseFactory();
                    response = factory.newHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, 502, null), null);
                } else {
                    LogUtilities.logDebug("Sending HTTP request to the server.", m_logger);
                    response = m_httpClient.execute(httpUriRequest);
                }
            } catch (IOException exception) {
                 // A transport failure stops the loop at once, with no retry.
                 throw HiveJDBCCommonDriver.s_HiveMessages
                         .createGeneralException(HiveJDBCMessageKey.GENERAL_ERROR_UC_INGESTION.name(), exception.getMessage());
            }
            if (response != null) {
                int statusCode = response.getStatusLine().getStatusCode();
                LogUtilities.logWarning("Got response code " + statusCode, m_logger);
                if (statusCode == 200 || statusCode == 201 || statusCode == 202 || statusCode == 204) {
                    return response;
                } else if (m_settings.m_ucIngestionRetriableHttpCode.contains(String.valueOf(statusCode))) {
                    LogUtilities.logWarning("Staging operation over HTTP was unsuccessful. Received HTTP status code " + statusCode
                            +  " Retrying HTTP request.", m_logger);
                    LogUtilities.logWarning("Retrying HTTP request. Received HTTP status code " + statusCode, m_logger);
                } else {
                    LogUtilities.logWarning("Staging operation over HTTP was unsuccessful. Received HTTP status code " + statusCode, m_logger);
                    LogUtilities.logWarning("This HTTP status code is not listed in triable HTTP code setting. This request will not be retried", m_logger);
                    if (m_settings.m_enableUCIngestionHTTPErrorTesting) {
                        throw HiveJDBCCommonDriver.s_HiveMessages
                                .createGeneralException(HiveJDBCMessageKey.GENERAL_ERROR_UC_INGESTION.name(),
                                "This HTTP status code is not listed in triable HTTP code setting. This request will not be retried");
                    }
                    // Leaving the loop here skips the wait and goes straight to the final
                    // exception below.
                    break;
                }

                // Drains the unused body so the connection can be reused for the next attempt.
                EntityUtils.consumeQuietly(response.getEntity());
                Header retryAfterHeader = response.getFirstHeader(RETRY_AFTER_HEADER);
                try {

                    if (retryAfterHeader == null) {
                        LogUtilities.logWarning("Got Http Retry-After header null when executing Get request for UC Volume Ingestion. ", m_logger);
                        LogUtilities.logWarning("Retrying HTTP request after " + retryIntervalInSeconds + " seconds for UC Volume Ingestion ", m_logger);
                        // Waits the current interval and then doubles it for the next retry that
                        // lacks the header.
                        Thread.sleep(retryIntervalInSeconds * MILLIS_PER_SECOND);
                        retryIntervalInSeconds = retryIntervalInSeconds * 2;

                    } else {
                        LogUtilities.logWarning("Received succesfully Http Retry-After header  when executing Get request for UC Volume Ingestion. ",
                                m_logger);
                        // The header value is taken as whole seconds, for example "5" waits 5000
                        // ms. This path leaves the doubling interval unchanged.
                        int retryAfter = Integer.valueOf(retryAfterHeader.getValue());
                        LogUtilities.logWarning("Retrying HTTP request after " + retryAfter + " seconds for UC Volume Ingestion ", m_logger);
                        Thread.sleep(retryAfter * MILLIS_PER_SECOND);

                    }

                } catch (InterruptedException exception) {
                    // An interrupt only cuts the wait short; the loop still checks the timeout and
                    // may send again.
                    LogUtilities.logWarning("Thread interrupted while waiting for http retry: " + exception.getMessage(), m_logger);
                }
            }
            // A retry timeout of 0 means the request is retried without a time limit.
        } while (m_settings.m_ucIngestionRetryTimeout == 0 || ((m_settings.m_ucIngestionRetryTimeout != 0 && (timeLapsed(timeStamp) <= m_settings.m_ucIngestionRetryTimeout))));

        // Reached when the timeout has passed or a non-retriable code broke the loop. The message
        // reports the status of the last response.
        LogUtilities.logWarning("HTTP request retried for MAX time " + m_settings.m_ucIngestionRetryTimeout + " minutes.", m_logger);
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.GENERAL_ERROR_UC_INGESTION.name(),
                "Received HTTP status code " + response.getStatusLine().getStatusCode());
    }


    /**
     * Truncates to whole minutes, so 4 min 59 s counts as 4. Because the loop goes on while this
     * is at most the timeout, a timeout of 2 keeps retrying until 3 full minutes have passed.
     */
    private int timeLapsed(Instant startTime) {
        Instant endTime = Instant.now();
        Duration duration = Duration.between(startTime, endTime);
        int timeLapsedMinutes = (int)duration.toMinutes();
        LogUtilities.logWarning("Time lapsed for this http request is " + timeLapsedMinutes + " minutes.", m_logger);
        return timeLapsedMinutes;
    }

    private void createHttpClient(HttpUriRequest httpUriRequest) {
        LogUtilities.logFunctionEntrance(m_logger);
        // Minutes to milliseconds, for example 2 becomes 120000. A setting of 0 gives 0, which the
        // HTTP client treats as no timeout, matching the unlimited retries in executeReqWithRetry.
        int timeout = m_settings.m_ucIngestionRetryTimeout * SECONDS_PER_MINUTE * MILLIS_PER_SECOND;
        LogUtilities.logDebug("Timeout for UCIngestion HTTP request is " + timeout + " minutes.", m_logger);
        RequestConfig.Builder requestConfig = RequestConfig.custom().setConnectTimeout(timeout).setConnectionRequestTimeout(timeout).setSocketTimeout(timeout);
        HttpClientBuilder builder = HttpClientBuilder.create();
        // The proxy is used only when it is enabled, not disabled for cloud fetch, and the
        // request's host is not on the bypass list.
        if (m_settings.m_proxySettings.m_useProxy && !m_settings.m_proxySettings.m_disableProxyForCloudFetch &&
            !CommonUtils.isHostInProxyBypassList(m_settings.m_proxySettings,httpUriRequest)) {
            LogUtilities.logDebug("Proxy is enabled for UCIngestion HTTP request.", m_logger);
            ProxySettings proxySettings = m_settings.m_proxySettings;
            HttpHost proxy = new HttpHost(proxySettings.m_proxyHost, proxySettings.m_proxyPort);

            // Basic proxy credentials are scoped to the proxy's host and port only.
            if (m_settings.m_proxySettings.m_proxyAuth == ProxySettings.ProxyAuthentication.BASIC) {
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(
                        new AuthScope(m_settings.m_proxySettings.m_proxyHost, m_settings.m_proxySettings.m_proxyPort),
                        new UsernamePasswordCredentials(m_settings.m_proxySettings.m_proxyUid,
                                m_settings.m_proxySettings.m_proxyPwd));
                builder.setDefaultCredentialsProvider(credsProvider);
            }
            requestConfig.setProxy(proxy);
        }

        // The timeouts, and the proxy when set, become the defaults for every request this client
        // sends.
        m_httpClient = builder.setDefaultRequestConfig(requestConfig.build()).build();
    }


}
