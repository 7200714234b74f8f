package com.nortevik.client.spark.jdbc;

import com.nortevik.client.hivecommon.DownloadableResultSettings;
import com.nortevik.client.hivecommon.HttpErrorEmulationSettings;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc.common.CommonUtils;
import com.nortevik.client.jdbc.common.ProxySettings;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkArrowResultLink;
import com.nortevik.client.jdbc42.internal.apache.http.HttpHost;
import com.nortevik.client.jdbc42.internal.apache.http.HttpStatus;
import com.nortevik.client.jdbc42.internal.apache.http.auth.AuthScope;
import com.nortevik.client.jdbc42.internal.apache.http.auth.UsernamePasswordCredentials;
import com.nortevik.client.jdbc42.internal.apache.http.client.CredentialsProvider;
import com.nortevik.client.jdbc42.internal.apache.http.client.config.RequestConfig;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.CloseableHttpResponse;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpGet;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpUriRequest;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.BasicCredentialsProvider;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.CloseableHttpClient;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.HttpClientBuilder;
import com.nortevik.client.jdbc42.internal.apache.http.util.EntityUtils;
import com.nortevik.client.jdbc42.internal.jpountz.lz4.LZ4FrameInputStream;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This implements the runnable class for downloading cloud result files.
 */
public class ResultFileDownloadHandler implements Runnable
{
	/**
	 * The exception thrown during downloading the result file.
	 */
	public ErrorException m_errorException;

	/**
	 * The downloaded result file.
	 */
	public byte[] m_resultFile;

	/**
	 * The result file link to be downloaded.
	 */
	public TSparkArrowResultLink m_resultLink;

	/**
	 * Whether the result is downloaded.
	 */
	public AtomicBoolean m_isDownloadFinished;

	/**
	 * Whether the cloud download task is scheduled to start
	 */
	public boolean m_isDownloadScheduled = false;
	
	/**
	 * Starts with no permits. The download task releases it once the download
	 * completes (successfully or unsuccessfully), so threads waiting for the
	 * download can continue.
	 */
	public Semaphore m_downloadCompletionSemaphore = new Semaphore(0);
		
	/**
	 * Duration (in seconds) to wait before cancelling the downloading task.
	 */
	public int m_downloadTimeout;

	/**
	 * Whether the result link has expired
	 */
	public boolean m_isLinkExpired;

	/**
	 * Whether waiting for the download timed out
	 */
	public boolean m_isDownloadTimedout = false;

	/**
	 * The http code of the result
	 */
	public int m_httpCode;

	/**
	 * Whether the file is downloaded successfully
	 */
	public AtomicBoolean m_isFileDownloadedSuccessfully = new AtomicBoolean(false);

	/**
	 * The corresponding Execution context
	 */
	DownloadableExecutionContext m_executionContext;

	/**
	 * Duration (in milliseconds) of buffer time to check for expired results
	 */
	int m_resultFileLinkExpiryBuffer;

	/**
	 * Whether to check if the file link has expired before downloading the
	 * result
	 */
	boolean m_checkResultFileLinkExpiry = true;

	/**
	 * The http request
	 */
	HttpUriRequest m_httpRequest;

	/**
	 * Represents the end of stream.
	 */
	private static final int NOTHING_TO_READ_FROM_STREAM = -1;

	/**
	 * Represents the redacted string.
	 */
	private static final String REDACTED_STRING = "***";

	/*
	 * Constructor for ResultFileDownloadHandler
	 */
	public ResultFileDownloadHandler(DownloadableExecutionContext context, TSparkArrowResultLink resultLink)
	{
		LogUtilities.logFunctionEntrance(context.getLogger());

		// initialize member variables
		m_executionContext = context;
		m_resultLink = resultLink;
		// The flag starts false, so waiters block on the semaphore until run() reaches its finally
		// block.
		m_isDownloadFinished = new AtomicBoolean(false);
	}

	/*
	 * Returns true if the result is downloaded successfully.
	 */
	public boolean isFileDownloadSuccessfully()
	{
		// Blocks until the download ends or the wait times out. Any error while waiting is
		// reported as a failed download, not thrown.
		LogUtilities.logFunctionEntrance(m_executionContext.getLogger());
		try
		{
			//Wait until the download completes, either successfully or
			//unsuccessfully(e.g. download timed out)
			waitForDownloadComplete();
		}
		catch (ErrorException e)
		{
			// This also covers the wait timeout and the forced failure used for cloud fetch error
			// testing.
			LogUtilities.logWarning("Got an ErrorException when waiting for download to complete: " + e.getMessage(), m_executionContext.getLogger());
			return false;
		}
		catch (InterruptedException e)
		{
			LogUtilities.logWarning("Got an InterruptedException when waiting for download to complete: " + e.getMessage(), m_executionContext.getLogger());
			return false;
		}
			
		return m_isFileDownloadedSuccessfully.get();
	}

	/**
	 * Return the file link (from the result link) for logging
	 */
	private String getFileLinkUrlForLogging()
	{
		LogUtilities.logFunctionEntrance(m_executionContext.getLogger());

		// The real link is written to logs only when URL logging is enabled; otherwise "***" is
		// logged.
		if (m_executionContext.m_settings.m_enableCloudFetchUrlLogging)
		{
			return m_resultLink.getFileLink();
		}
		else
		{
			return REDACTED_STRING;
		}
	}

	/**
	 * Waits for the download to complete
	 * 
	 * @throws InterruptedException
	 * @throws ErrorException
	 */
	private synchronized void waitForDownloadComplete() throws InterruptedException, ErrorException
	{
		LogUtilities.logFunctionEntrance(m_executionContext.getLogger());
		if (m_executionContext.m_settings.m_enableCloudFetchErrorTesting)
		{
			throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(getFileLinkUrlForLogging());
		}
		// Wait for the download complete.
		else 
		{
			//NOTE that we only wait when m_isDownloadFinished is set false, that is, download
			//is still in progress
			if(!m_isDownloadFinished.get())
			{
				//Wait until the download task releases m_downloadCompletionSemaphore, with a
				//timeout if one is configured.
				DownloadableResultSettings settings = m_executionContext.m_settings.m_downloadableResultSettings;
				// The timeout is in seconds. Zero or a negative value means waiting with no bound.
				if (settings.m_downloadTimeout > 0)
				{
					// On timeout the flag lets callers tell a timeout apart from a failed
					// download. Nothing here stops the download task.
					if (!m_downloadCompletionSemaphore.tryAcquire(settings.m_downloadTimeout, TimeUnit.SECONDS))
					{
						//If this point is reached, it means the download task has not finished yet
						m_isDownloadTimedout = true;
						throw HiveJDBCCommonDriver.s_HiveMessages
								.createGeneralException(
										HiveJDBCMessageKey.FILE_DOWNLOAD_TIEMOUT.name(),
										new String[] { getFileLinkUrlForLogging(),
												String.valueOf(settings.m_downloadTimeout),
												"ResultFileDownloadTimeout" });
					}
				}
				else
				{
					LogUtilities
							.logInfo("Wait the result file to be downloaded without a timeout. Notice: "
									+ "it may wait forever if the download thread hangs. To avoid the risk "
									+ "of hanging, you can set ResultFileDownloadTimeout"
									+ "to a value greater than zero.", m_executionContext.getLogger());
					// This blocks until run() releases the permit.
					m_downloadCompletionSemaphore.acquire();
				}
			}
		}
	}

	@Override
	public void run()
	{
		LogUtilities.logFunctionEntrance(m_executionContext.getLogger());

		// Every run starts as not successful, not expired and not timed out, whatever an earlier
		// run left behind.
		m_isFileDownloadedSuccessfully.set(false);
		m_isLinkExpired = false;
		m_isDownloadTimedout = false;
		if (m_checkResultFileLinkExpiry)
		{
			// Check if the result is expired
			long expirationTime = m_resultLink.getExpiryTime();
			long currentTime = System.currentTimeMillis();
			// A link counts as expired when it is already past, or when it expires within the
			// buffer in milliseconds. For example, with expiry 10000 ms away and a 15000 ms
			// buffer, the link is expired.
			if (expirationTime < currentTime
					|| (expirationTime - currentTime) < (m_executionContext.m_settings.m_downloadableResultSettings.m_resultFileLinkExpiryBuffer))
			{
				m_isLinkExpired = true;
				// This return comes before the try block, so the completion flag and the semaphore
				// are left unchanged.
				return;
			}
		}
		// The download timeout is in seconds; the request config takes
		// milliseconds.
		int timeout = m_executionContext.m_settings.m_downloadableResultSettings.m_downloadTimeout * 1000;
		// Example: a setting of 30 gives 30000 ms for the connect, pool lease and socket timeouts.
		// A setting of 0 gives 0, which Apache HttpClient treats as no timeout.
		RequestConfig.Builder requestConfigBuilder = RequestConfig.custom().setConnectTimeout(timeout)
				.setConnectionRequestTimeout(timeout).setSocketTimeout(timeout);

		HttpClientBuilder clientBuilder = HttpClientBuilder.create();

		m_httpRequest = new HttpGet(m_resultLink.getFileLink());

		// Check if proxy is enabled. Do not use proxy for cloud download, if
		// proxy is disabled for cloud fetch or the host is in the proxy
		// bypass list.
		if (m_executionContext.m_settings.m_proxySettings.m_useProxy
				&& !m_executionContext.m_settings.m_proxySettings.m_disableProxyForCloudFetch
				&& !CommonUtils.isHostInProxyBypassList(m_executionContext.m_settings.m_proxySettings, m_httpRequest))
		{
			ProxySettings proxySettings = m_executionContext.m_settings.m_proxySettings;
			// The port may be -1 when the context was created with InvalidPortProxyCloudFetch set.
			HttpHost proxy = new HttpHost(proxySettings.m_proxyHost, proxySettings.m_proxyPort);

			requestConfigBuilder.setProxy(proxy);

			if (proxySettings.m_proxyAuth == ProxySettings.ProxyAuthentication.BASIC)
			{
				final CredentialsProvider credsProvider = new BasicCredentialsProvider();

				credsProvider.setCredentials(new AuthScope(proxySettings.m_proxyHost, proxySettings.m_proxyPort),
						new UsernamePasswordCredentials(proxySettings.m_proxyUid, proxySettings.m_proxyPwd));

				clientBuilder.setDefaultCredentialsProvider(credsProvider);
			}
		}

		// Build the client with the configured timeouts and proxy
		ResultFileDownloadMonitor.getResultFileDownloadMonitor();
		CloseableHttpClient client = clientBuilder.setDefaultRequestConfig(requestConfigBuilder.build()).build();

		if(m_executionContext.m_settings.m_enableAdditionalHttpHeadersForCloudFetch) {
			if(m_resultLink.getHttpHeadersSize() > 0) {
				LogUtilities.logDebug("The size of additional Http headers for cloud fetch is " + m_resultLink.getHttpHeadersSize(), m_executionContext.getLogger());
				for(Map.Entry<String,String> entry: m_resultLink.getHttpHeaders().entrySet()) {
					m_httpRequest.addHeader(entry.getKey(),entry.getValue());
				}
			}
			else {
				LogUtilities.logDebug("Additional Http headers for cloud fetch not found.", m_executionContext.getLogger());
			}
		}
		// The request is registered with the monitor before execution and removed in finally after
		// the client is closed.
		ResultFileDownloadMonitor.getResultFileDownloadMonitor().addDownloadTask(m_httpRequest);
		try
		{
			// Start downloading
			CloseableHttpResponse response = client.execute(m_httpRequest);
			m_httpCode = response.getStatusLine().getStatusCode();
			
			// Emulation is keyed on "Download". The counter advances once per download attempt,
			// and an emulated code replaces the real status, so the body is then never read.
			HttpErrorEmulationSettings errorEmulationSettings = m_executionContext.m_settings.m_thriftHTTPSettings.m_httpErrorEmulationSettingsMap.get("Download");
			if (null != errorEmulationSettings)
			{
				errorEmulationSettings.m_apiIndex ++;
				if(errorEmulationSettings.shouldEmulateError())
				{
					m_httpCode = errorEmulationSettings.populateEmulatedHttpResponse().getStatusLine().getStatusCode();
					LogUtilities.logDebug("Emulate Http error code " + m_httpCode + " for downloaidng reasult.", m_executionContext.getLogger());
				}
			}
			// For any status other than 200, the body is not read and m_resultFile keeps its
			// previous contents.
			if (HttpStatus.SC_OK != m_httpCode)
			{
				LogUtilities.logWarning("Got Http status code: " + m_httpCode + " when downloading " 
											+ getFileLinkUrlForLogging(), m_executionContext.getLogger());
				m_isFileDownloadedSuccessfully.set(false);
			}
			else
			{
				if (m_executionContext.m_isLz4Compressed)
				{
					byte[] bytes = EntityUtils.toByteArray(response.getEntity());
					
					// Initialize the byte array with the uncompressed size
					m_resultFile = new byte[(int) m_resultLink.getBytesNum()];

					// Initialize the Lz4 input stream
					LZ4FrameInputStream lz4Stream = new LZ4FrameInputStream(new ByteArrayInputStream(bytes));

					// Decompress the stream
					int bytesRead = 0;
					int offset = 0;
					do
					{
						// A read may return fewer bytes than asked for, so reading continues until
						// the buffer is full or the stream ends.
						bytesRead = lz4Stream.read(m_resultFile, offset, (m_resultFile.length-offset)); 
						
						// Exit from the loop if nothing to read from the stream
						if (NOTHING_TO_READ_FROM_STREAM == bytesRead)
						{
							break;
						}

						offset = offset + bytesRead; 
					}
					while (offset < m_resultFile.length); 
										
					// The buffer was filled without reaching the end of the stream
					if(NOTHING_TO_READ_FROM_STREAM != bytesRead)
					{
						//Check if the stream has further bytes to read
						bytesRead = lz4Stream.read(new byte[1],0,1);
						// The buffer is full, so any extra byte means the data is larger than
						// declared and is discarded. For example, 101 bytes against a declared 100
						// fails.
						if(NOTHING_TO_READ_FROM_STREAM != bytesRead)
						{
							LogUtilities.logWarning("The total bytes num in the link should be "
									+ m_resultLink.getBytesNum() + " bytes. The uncompressed bytes is more than that. The downloaded results from " + getFileLinkUrlForLogging()
									+ " will be discarded.", m_executionContext.getLogger());
							m_isFileDownloadedSuccessfully.set(false);
						}
						else
						{
							m_isFileDownloadedSuccessfully.set(true);
						}	
					}
					else
					{
						// The stream ended early. For example, 80 bytes against a declared 100
						// fails.
						if(offset != (int) m_resultLink.getBytesNum())
						{
							//Check if the number of bytes read is different from what we want
							LogUtilities.logWarning("The total bytes num in the link should be "
									+ m_resultLink.getBytesNum() + " bytes. The uncompressed stream only has "+ offset 
									+ "bytes"	+ "The downloaded results from " + getFileLinkUrlForLogging()
									+ " will be discarded.", m_executionContext.getLogger());
							m_isFileDownloadedSuccessfully.set(false);
						}
						else
						{
							m_isFileDownloadedSuccessfully.set(true);
						}
					}
					
					// Close the stream
					lz4Stream.close();
				}
				else
				{
					m_resultFile = EntityUtils.toByteArray(response.getEntity());
					// The raw body must match the declared byte count exactly.
					if(m_resultFile.length != m_resultLink.getBytesNum())
					{
						LogUtilities.logWarning("the total bytes num in the should be "
								+ m_resultLink.getBytesNum() + " bytes. The total bytes downloaded is"+ m_resultFile.length 
								+ "bytes"	+ "The downloaded results from " + getFileLinkUrlForLogging()
								+ " will be discarded.", m_executionContext.getLogger());
						m_isFileDownloadedSuccessfully.set(false);
					}
					else
					{
						m_isFileDownloadedSuccessfully.set(true);
					}
				}
				EntityUtils.consume(response.getEntity());
			}
		}
		catch (IOException e)
		{
			LogUtilities.logWarning("Encountered an IOException during downloading "
										+ getFileLinkUrlForLogging() + ". The exception is " + e.getMessage() 
										+ (null != e.getCause() ? e.getCause().getMessage() : ""),
									 m_executionContext.getLogger());
			// The success flag was reset at the start of run(), so any exception leaves the
			// download marked as failed.
			m_isFileDownloadedSuccessfully.set(false);
		}
		catch (Exception e)
		{
			LogUtilities.logWarning("Encountered an Exception during downloading "
										+ getFileLinkUrlForLogging() + ". The exception is " + e.getMessage(),
										 m_executionContext.getLogger());
			m_isFileDownloadedSuccessfully.set(false);
		}
		finally
		{
			// Close the client
			try
			{
				// The client is closed on every path, including failures.
				client.close();
				ResultFileDownloadMonitor.getResultFileDownloadMonitor().removeDownloadTask(m_httpRequest);
			}
			catch (IOException e)
			{
				LogUtilities.logWarning("Encountered an IOException while closing the HTTP client. Exception detail: " + e.getMessage(), m_executionContext.getLogger());
			}

			// Allows the retrieval thread to know that the
			// executionThread has completed downloading.
			m_isDownloadFinished.set(true);

			//Release the semaphore. This may let a waiting driver thread continue.
			//Important, downloadfinished flag must be set before calling release()
			m_downloadCompletionSemaphore.release();
		}
	}
}
