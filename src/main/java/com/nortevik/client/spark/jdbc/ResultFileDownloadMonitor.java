package com.nortevik.client.spark.jdbc;

import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpUriRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the HTTP requests of the result-file downloads that are running, so that they can
 * be aborted.
 */
public class ResultFileDownloadMonitor
{
    private static final ResultFileDownloadMonitor s_monitor = new ResultFileDownloadMonitor();

    // The running requests.
    private final List<HttpUriRequest> m_requestList = new ArrayList<HttpUriRequest>();

    private ResultFileDownloadMonitor()
    {
    }

    /**
     * @return The one monitor of the process.
     */
    public static ResultFileDownloadMonitor getResultFileDownloadMonitor()
    {
        return s_monitor;
    }

    /**
     * Aborts the running downloads; each of them then ends as a failed download.
     */
    public synchronized void abortDownloadTasks()
    {
        for (HttpUriRequest request : m_requestList)
        {
            request.abort();
        }
    }

    /**
     * @param request The request of a download that starts.
     */
    public synchronized void addDownloadTask(HttpUriRequest request)
    {
        m_requestList.add(request);
    }

    /**
     * @return The number of running downloads.
     */
    public synchronized int getRequestListSize()
    {
        return m_requestList.size();
    }

    /**
     * @param request The request of a download that has ended.
     */
    public synchronized void removeDownloadTask(HttpUriRequest request)
    {
        m_requestList.remove(request);
    }
}
