package com.nortevik.client.spark.jdbc;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HiveExecutionContext;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TRowSet;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkArrowBatch;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkDirectResults;
import com.nortevik.client.spark.arrow.ArrowBuffer;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * Execution context for a result that may arrive as result file links instead of inline rows. It
 * holds the per-operation download state, and it carries out staging (ingestion) operations
 * returned in direct results.
 */
public class DownloadableExecutionContext extends HiveExecutionContext
{

	/**
	 * The number of consecutive failure rounds in fetching result files.
	 */
	public int m_numConsecutiveResultFileDownloadRetries = 0;

	/**
	 * The result file handlers used to download result files
	 */
	public ArrayList<ResultFileDownloadHandler> m_resultFileDownloadHandlers;

	/**
	 * Total size (bytes) of the result files that have been downloaded and
	 * have not been read out
	 */
	public long m_downloadedResultFilesSize;

	/**
	 * Whether the result file download needs to be retried.
	 */
	public boolean m_downloadNeedRetry = false;

	/**
	 * The index of the operation in the staging operation details
	 */
	public static final int STAGING_OPERATION_INDEX = 0;
	
	/**
	 * The staging operation "REMOVE"
	 */
	public static final String STAGING_OPERATION_REMOVE = "REMOVE";
	
	/**
	 * @param settings
	 *            The settings used in this context.
	 */
	public DownloadableExecutionContext(HiveJDBCSettings settings)
	{
		super(settings);
		
		// Set the proxy port as invalid (= -1) if InvalidPortProxyCloudFetch is true.
		if (settings.m_proxySettings.m_InvalidPortProxyCloudFetch)
		{
			// This writes into the shared settings object, so every proxy HttpHost built from
			// these settings later gets port -1. The HTTP client then uses the scheme's default
			// port.
			settings.m_proxySettings.m_proxyPort = -1;
		}
		m_resultFileDownloadHandlers = new ArrayList<ResultFileDownloadHandler>();
	}
	
	@Override
	protected void handleDirectResultsResp(ILogger log, TSparkDirectResults directResults)
			throws ErrorException {
		
		super.handleDirectResultsResp(log,directResults);

		// This runs after the base handling. It applies only when the metadata marks a staging
		// operation and native query is enabled; all other direct results go through the base
		// class alone.
		if (directResults.getResultSetMetadata() != null && directResults.getResultSetMetadata().isIsStagingOperation()
				&& m_settings.m_useNativeQuery) {
			TRowSet tRowSet = directResults.getResultSet().getResults();
			if (tRowSet == null) {
				throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.GENERAL_ERROR_UC_INGESTION.name(),
						" Direct Result returned the null row.");
			}
			// Only the first Arrow batch is read for the staging operation details.
			TSparkArrowBatch arrowBatch = tRowSet.getArrowBatches().get(0);

			ArrowBuffer arrowBuffer = new ArrowBuffer(log, directResults.getResultSetMetadata().getSchema().getColumns(),
					directResults.getResultSetMetadata().isLz4Compressed(), m_settings);

			arrowBuffer.deserializeBatch(arrowBatch);

			// Get the operations details required to initiate the HTTP request
			List<String> ucVolIngestionOpDetails = arrowBuffer.getUCVolIngestionOpDetails();

			// At least three details are required before any request is sent. Index 0 is the
			// operation name.
			if (ucVolIngestionOpDetails.size() < 3) {
				throw HiveJDBCCommonDriver.s_HiveMessages
						.createGeneralException(HiveJDBCMessageKey.GENERAL_ERROR_UC_INGESTION.name(),
								"Staging operation details are not sufficient to send the HTTP request .");
			}

			// Create UC Volume ingestion manager
			UCVolumeIngestionManager ingestionManager = new UCVolumeIngestionManager(log, m_settings);

			String userGivenOperation = ucVolIngestionOpDetails.get(STAGING_OPERATION_INDEX);

			// Check the condition when a user try the Ingestion query wihtout filling the
			// allowed local path
			if ((null == m_settings.m_stagingAllowedLocalPaths
					|| (m_settings.m_stagingAllowedLocalPaths).size() == 0)
					&& !userGivenOperation.equalsIgnoreCase(STAGING_OPERATION_REMOVE)) {
				// REMOVE may proceed with no allowed local paths. Every other operation needs at
				// least one, and a null list counts the same as an empty one.
				throw HiveJDBCCommonDriver.s_HiveMessages
						.createGeneralException(HiveJDBCMessageKey.INVALID_STAGING_ALLOWED_LOCAL_PATHS_UC_INGESTION.name());
			}

			ingestionManager.performOperations(ucVolIngestionOpDetails);
		}
	}
	
}
