package com.nortevik.client.spark.jdbc;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.dsi.exceptions.OperationCanceledException;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HS2Client;
import com.nortevik.client.hivecommon.api.HS2ClientWrapper;
import com.nortevik.client.hivecommon.api.HiveExecutionContext;
import com.nortevik.client.hivecommon.api.HiveOperationContext;
import com.nortevik.client.hivecommon.api.HiveServer2BaseBuffer;
import com.nortevik.client.hivecommon.api.RowsetBuffer;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc.common.CommonTestProperty;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.nortevik.client.spark.api.SparkHS2OAuthClientWrapper;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * HiveServer2 client that accepts either inline row sets or result file links. Links are handed to
 * the driver-wide ResultFileDownloadManager, and rows come from the downloaded files.
 */
public class DownloadableFetchClient extends HS2Client
{

	private ResultFileDownloadManager m_resultFileDownloadManager;

	// Max number of result links to be stored in the array list if the
	// enableTestResultFileListLimit is enabled
	private final int RESULT_SET_TEST_LIMIT = 10;

	/**
	 * @param settings
	 *            The settings used in this client.
	 * @param tProtocol
	 *            The protocol used by this client.
	 * @param log
	 *            The logging for this client.
	 * @param warningListener
	 *            Callback object for warnings
	 */
	public DownloadableFetchClient(HiveJDBCSettings settings, TProtocol tProtocol, ILogger log,
			IWarningListener warningListener) throws ErrorException
	{
		super(settings, tProtocol, log, warningListener);
	}

	@Override
	public void disconnect() throws ErrorException
	{
		LogUtilities.logFunctionEntrance(m_logger);

		try
		{
			super.disconnect();
		}
		finally
		{
			// Unregistering sits in finally so the download manager drops this client even when
			// the base disconnect throws.
			this.unregisterClient();
		}
	}

	/**
	 * Retrieves the next rows from the server
	 *
	 * @param lastHiveOperationContext
	 *            the connection info for this operation
	 * @param lastBuffer
	 *            the fetch buffer
	 * @param maxRows
	 *            the max rows to return
	 * @throws ErrorException
	 *             if something fails
	 * @throws OperationCanceledException
	 */
	@Override
	public void fetchNRows(HiveOperationContext lastHiveOperationContext, RowsetBuffer<HiveServer2BaseBuffer> lastBuffer,
			int maxRows) throws ErrorException, OperationCanceledException
	{

		LogUtilities.logFunctionEntrance(m_logger);

		// This starts as true. The inline fetch and the download loop below may overwrite it.
		lastBuffer.m_bufferHasMoreRows = true;

		// Use inline result retrieval if not using the cloud fetch service
		if (!lastHiveOperationContext.m_isServerReturnedResultLinks)
		{
			// The first fetch shows whether the server answers with inline rows or with result
			// links, so the flag is tested again afterwards.
			fetchFromServer(lastHiveOperationContext, lastBuffer, maxRows);
			// Handle the case when the server still returns inline results
			// instead of result links
			if (!lastHiveOperationContext.m_isServerReturnedResultLinks)
			{
				if (lastBuffer.m_bufferHasMoreRows)
				{
					lastHiveOperationContext.m_hasOpenOperation = true;
				}

				if (!lastHiveOperationContext.m_serverHasMoreRows)
				{
					this.closeOperation(lastHiveOperationContext);
				}
				return;
			}

			// if result file download manager hasn't been initialized. get the
			// manager from singleton
			if (null == m_resultFileDownloadManager)
			{
				// The manager is fetched lazily from the driver singleton on the first link
				// response. The cast requires the driver to be a SparkJDBC42Driver.
				m_resultFileDownloadManager = ((SparkJDBC42Driver) DSIDriverSingleton.getInstance())
						.getResultFileDownloadManager(this);
			}

			// Pass the links to the download manager for downloading
			m_resultFileDownloadManager.addFileLinks((DownloadableExecutionContext) lastHiveOperationContext,
					lastBuffer.getBuffer().m_hiveServer2Buffer.getResults().getResultLinks());

			// Test-only limit on the number of pending result file requests
			if (m_settings.m_commonTestProperty == CommonTestProperty.EnableTestResultFileListLimit)
			{
				int size = ResultFileDownloadMonitor.getResultFileDownloadMonitor().getRequestListSize();

				// Test property only: a pending request list longer than 10 entries (for example
				// 11) fails the fetch.
				if (size > RESULT_SET_TEST_LIMIT)
				{
					throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
							HiveJDBCMessageKey.RESULT_FILE_LIST_TEST.name(), String.valueOf(size));
				}
			}
		}

		if (lastHiveOperationContext.m_settings.m_downloadableResultSettings.m_isSslRequiredForQueryResultDownload)
		{
			// Missing SSL settings count as SSL disabled.
			if ((null == lastHiveOperationContext.m_settings.m_serverSSLSettings)
					|| (!lastHiveOperationContext.m_settings.m_serverSSLSettings.m_enableSSL))
			{
				throw HiveJDBCCommonDriver.s_HiveMessages
						.createGeneralException(HiveJDBCMessageKey.FILE_DOWNLOAD_SSL_NOT_ENABLED.name());
			}
		}

		DownloadableExecutionContext lastExecutionContext = (DownloadableExecutionContext) lastHiveOperationContext; 
		// Loops while the manager returns true. Each pass either closes the operation (no retry
		// pending and no more server rows) or fetches another batch of links and passes them to
		// the manager.
		while (m_resultFileDownloadManager.getNextDownloadedFile(lastExecutionContext, lastBuffer))
		{
			if (!lastExecutionContext.m_downloadNeedRetry && !lastExecutionContext.m_serverHasMoreRows)
			{
				// Server has no more rows, in this case, return with nothing at
				// hand. if lastExecutionContext.m_downloadNeedRetry is true, release the retry thread
				// and get the downloaded results again
				lastBuffer.m_bufferHasMoreRows = false;
				this.closeOperation(lastExecutionContext);
				return;
			}

			// Server has more rows to return. Fetch the next batch of URLs
			// to download. Note, the fetechResults here should not be inline,
			// because inline results return a row set instead of a list of url.
			this.fetchFromServer(lastHiveOperationContext, lastBuffer, maxRows);
			
			// The driver decides which source defines "more rows": the server buffer's hasMoreRows
			// flag, or the buffer flag set by the fetch.
			if(this.correctHasMoreRowsResult())
			{
				lastHiveOperationContext.m_serverHasMoreRows =
					lastBuffer.getBuffer().m_hiveServer2Buffer.isHasMoreRows();
			}
			else
			{
				lastHiveOperationContext.m_serverHasMoreRows = lastBuffer.m_bufferHasMoreRows;
			}
			
			m_resultFileDownloadManager.addFileLinks(lastExecutionContext,
					lastBuffer.getBuffer().m_hiveServer2Buffer.getResults().getResultLinks());
			// If m_downloadNeedRetry is true, sleep for a while as requested
			// before retrying the download
			if(lastExecutionContext.m_downloadNeedRetry)
			{
				// The wait happens only for a positive value. An interrupt ends the wait early and
				// is only logged, and the loop goes on to the next download attempt.
				if(lastHiveOperationContext.m_settings.m_downloadableResultSettings.m_downloadRetryWaitTime > 0){
					try
					{
						Thread.sleep(lastHiveOperationContext.m_settings.m_downloadableResultSettings.m_downloadRetryWaitTime);
					}
					catch (InterruptedException e)
					{
						LogUtilities.logWarning("Got an exception while waiting for retry: " + e.getMessage(), m_logger);
					}
					
				}
			}

		}
		// When Cloudfetch enabled, we do not know if there's no more
		// rows to fetch from server.So, assume that, if we have fetched
		// rows in this call, then there may be more rows remaining to be
		// fetched.
		lastBuffer.m_bufferHasMoreRows =
				(0 < lastBuffer.getNumRows());
	}

	@Override
	/** Report connection as broken when TTransportException has occurred. */
	protected ErrorException handleTTransportException(TTransportException ex, String methodName)
	{
		LogUtilities.logFunctionEntrance(m_logger);

		// Unregistering happens before the error is built, so a client on a broken transport is no
		// longer known to the download manager.
		this.unregisterClient();
		return super.handleTTransportException(ex, methodName);
	}

	@Override
	protected HiveExecutionContext createExecutionContext()
	{
		LogUtilities.logFunctionEntrance(m_logger);
		return new DownloadableExecutionContext(m_settings);
	}

	private void unregisterClient()
	{
		LogUtilities.logFunctionEntrance(m_logger);

		// Other driver types never had a manager. The manager is only used when it already exists,
		// so a disconnect never causes one to be created.
		if (DSIDriverSingleton.getInstance() instanceof SparkJDBC42Driver)
		{
			SparkJDBC42Driver driver = (SparkJDBC42Driver) DSIDriverSingleton.getInstance();
			if (ResultFileDownloadManager.isResultDownloadManagerCreated())
			{
				driver.getResultFileDownloadManager(this).unregisterClient(this);
			}
		}
	}
	
	@Override
	protected HS2ClientWrapper fetchOauthClientWrapper(TProtocol tProtocol, ILogger log) throws ErrorException {
		return new SparkHS2OAuthClientWrapper(tProtocol, log, m_settings);
	}
}
