package com.nortevik.client.spark.jdbc;

import com.nortevik.client.hivecommon.api.HiveServer2BaseBuffer;
import com.nortevik.client.hivecommon.api.RowsetBuffer;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkArrowResultLink;
import com.nortevik.client.spark.arrow.ArrowBuffer;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the result files that the server links to on a small thread pool, handing them over in link order.
 */
public class ResultFileDownloadManager
{
    /** Also the number of downloads that one statement runs at once. */
    private static final int NUM_DOWNLOAD_THREADS = 4;

    /** Bytes of downloaded, unread files of a statement beyond which no download starts. */
    private static final long MAX_DOWNLOADED_SIZE = 128L * 1024 * 1024;

    private static final int MAX_DOWNLOAD_RETRIES = 5;

    private static volatile boolean s_isCreated;

    private final ILogger m_logger;

    private final Set<DownloadableFetchClient> m_clients = ConcurrentHashMap.newKeySet();

    private final ExecutorService m_executor = Executors.newFixedThreadPool(NUM_DOWNLOAD_THREADS, runnable ->
    {
        Thread thread = new Thread(runnable, "ResultFileDownload");
        thread.setDaemon(true);
        return thread;
    });

    public ResultFileDownloadManager(ILogger log)
    {
        m_logger = log;
        s_isCreated = true;
    }

    public static boolean isResultDownloadManagerCreated()
    {
        return s_isCreated;
    }

    public void addFileLinks(DownloadableExecutionContext context, List<TSparkArrowResultLink> links)
    {
        LogUtilities.logFunctionEntrance(m_logger, (null == links) ? 0 : links.size());
        if (null == links)
        {
            return;
        }
        for (TSparkArrowResultLink link : links)
        {
            // A file without rows would read as the end of the results.
            if (0 < link.getRowCount())
            {
                context.m_resultFileDownloadHandlers.add(new ResultFileDownloadHandler(context, link));
            }
        }
        scheduleDownloads(context);
    }

    /**
     * Puts the next downloaded file into the buffer and answers false; true when the client must first fetch more
     * links or, with m_downloadNeedRetry set, wait before the failed download is retried.
     */
    public boolean getNextDownloadedFile(DownloadableExecutionContext context,
        RowsetBuffer<HiveServer2BaseBuffer> buffer) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        List<ResultFileDownloadHandler> handlers = context.m_resultFileDownloadHandlers;
        if (context.m_downloadNeedRetry)
        {
            // The client has waited: download the failed file again.
            handlers.set(0, new ResultFileDownloadHandler(context, handlers.get(0).m_resultLink));
            context.m_downloadNeedRetry = false;
        }
        if (handlers.isEmpty())
        {
            // The file read last is not read again.
            buffer.getBuffer().close();
            buffer.setBuffer(null);
            return true;
        }
        scheduleDownloads(context);
        ResultFileDownloadHandler handler = handlers.get(0);
        if (!handler.isFileDownloadSuccessfully())
        {
            if (handler.m_isDownloadTimedout && null != handler.m_httpRequest)
            {
                handler.m_httpRequest.abort();
            }
            if (MAX_DOWNLOAD_RETRIES < ++context.m_numConsecutiveResultFileDownloadRetries)
            {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.FILE_DOWNLOAD_EXCEED_MAX_RETRY_LIMIT.name(),
                    String.valueOf(MAX_DOWNLOAD_RETRIES));
            }
            if (handler.m_isLinkExpired)
            {
                // The next fetch asks for fresh links from this file on.
                context.m_fetchStartRowOffset = handler.m_resultLink.getStartRowOffset();
                context.m_serverHasMoreRows = true;
                handlers.clear();
                return true;
            }
            context.m_downloadNeedRetry = true;
            return true;
        }
        context.m_numConsecutiveResultFileDownloadRetries = 0;
        handlers.remove(0);

        if (!(buffer.getBuffer() instanceof ArrowBuffer))
        {
            // The file is already decompressed.
            buffer.setBuffer(new ArrowBuffer(context.getLogger(), context.m_schema.getColumns(), false,
                context.m_settings));
        }
        ArrowBuffer arrowBuffer = (ArrowBuffer) buffer.getBuffer();
        arrowBuffer.m_resultFile = handler.m_resultFile;
        arrowBuffer.m_totalRowsNeeded = handler.m_resultLink.getRowCount();
        arrowBuffer.initializeBuffer(arrowBuffer.m_hiveServer2Buffer);
        scheduleDownloads(context);
        return false;
    }

    public void registerClient(DownloadableFetchClient client)
    {
        m_clients.add(client);
    }

    /**
     * When no client is left, the running downloads are aborted.
     */
    public void unregisterClient(DownloadableFetchClient client)
    {
        LogUtilities.logFunctionEntrance(m_logger);
        if (m_clients.remove(client) && m_clients.isEmpty())
        {
            ResultFileDownloadMonitor.getResultFileDownloadMonitor().abortDownloadTasks();
        }
    }

    /**
     * Always signals the download's end, also when the handler returns early (expired link) or fails.
     */
    private void download(ResultFileDownloadHandler handler)
    {
        try
        {
            // Downloads queued before the last client left are not started.
            if (!m_clients.isEmpty())
            {
                handler.run();
            }
        }
        catch (RuntimeException e)
        {
            LogUtilities.logWarning(e, m_logger);
        }
        finally
        {
            if (!handler.m_isDownloadFinished.getAndSet(true))
            {
                handler.m_downloadCompletionSemaphore.release();
            }
        }
    }

    /**
     * Starts the next downloads while fewer than NUM_DOWNLOAD_THREADS run and unread files stay under
     * MAX_DOWNLOADED_SIZE.
     */
    private void scheduleDownloads(DownloadableExecutionContext context)
    {
        long downloadedSize = 0;
        int running = 0;
        for (ResultFileDownloadHandler handler : context.m_resultFileDownloadHandlers)
        {
            if (!handler.m_isDownloadScheduled)
            {
                if (NUM_DOWNLOAD_THREADS <= running || MAX_DOWNLOADED_SIZE <= downloadedSize)
                {
                    break;
                }
                handler.m_isDownloadScheduled = true;
                m_executor.execute(() -> download(handler));
                running++;
            }
            else if (!handler.m_isDownloadFinished.get())
            {
                running++;
            }
            else if (handler.m_isFileDownloadedSuccessfully.get())
            {
                downloadedSize += handler.m_resultFile.length;
            }
        }
        context.m_downloadedResultFilesSize = downloadedSize;
    }
}
