package com.nortevik.client.spark.jdbc;

import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpUriRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the HTTP requests of the running result-file downloads, so that they can be aborted.
 */
public class ResultFileDownloadMonitor
{
    private static final ResultFileDownloadMonitor s_monitor = new ResultFileDownloadMonitor();

    private final List<HttpUriRequest> m_requestList = new ArrayList<>();

    private ResultFileDownloadMonitor()
    {
    }

    public static ResultFileDownloadMonitor getResultFileDownloadMonitor()
    {
        return s_monitor;
    }

    /**
     * Each aborted download then ends as a failed one.
     */
    public synchronized void abortDownloadTasks()
    {
        for (HttpUriRequest request : m_requestList)
        {
            request.abort();
        }
    }

    public synchronized void addDownloadTask(HttpUriRequest request)
    {
        m_requestList.add(request);
    }

    public synchronized int getRequestListSize()
    {
        return m_requestList.size();
    }

    public synchronized void removeDownloadTask(HttpUriRequest request)
    {
        m_requestList.remove(request);
    }
}
