package com.nortevik.client.hivecommon;

/**
 * The settings of result-file downloads.
 */
public class DownloadableResultSettings
{
    public boolean m_isEnableQueryResultDownload;
    public boolean m_isSslRequiredForQueryResultDownload;
    /** Milliseconds to wait before a download is retried. */
    public int m_downloadRetryWaitTime = 1000;
    /** Seconds that one download may take. */
    public int m_downloadTimeout = 60;
    /** Milliseconds before its expiry at which a result link counts as expired. */
    public int m_resultFileLinkExpiryBuffer;
}
