package com.nortevik.client.hivecommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A kind of HTTP answer that is retried: its status codes and how long the driver keeps
 * retrying. Its properties are settings named by the type's name and a postfix.
 */
public class HttpRetryType
{
    private static final String[] KEY_POSTFIXES = {"MaxRetryTime", "MinRetryInterval", "Timeout",
        "IncreaseRetryIntervalAfterEachRetry", "OverrideRetryAfterTime", "CodeRanges"};

    public final String m_name;
    /** Seconds after which the driver stops retrying. */
    public int m_timeout;
    /** Whether the server's Retry-After is ignored. */
    public boolean m_overrideRetryAfterTime;
    public WholeNumberIntervalList m_codeRanges;
    private final List<String> m_disabledProperties = new ArrayList<String>();

    /**
     * Only name, timeout, overrideRetryAfterTime and codeRanges are kept.
     */
    public HttpRetryType(String name, int maxRetryTime, int minRetryInterval, int timeout,
        boolean increaseRetryIntervalAfterEachRetry, boolean overrideRetryAfterTime,
        WholeNumberIntervalList codeRanges, Object description, Object defaults)
    {
        m_name = name;
        m_timeout = timeout;
        m_overrideRetryAfterTime = overrideRetryAfterTime;
        m_codeRanges = codeRanges;
    }

    /**
     * Makes a property not configurable.
     */
    public void disableProperty(String postfix)
    {
        m_disabledProperties.add(postfix);
    }

    /**
     * @return The postfixes of the configurable properties.
     */
    public String[] getAllKeyPostfixes()
    {
        List<String> postfixes = new ArrayList<String>(Arrays.asList(KEY_POSTFIXES));
        postfixes.removeAll(m_disabledProperties);
        return postfixes.toArray(new String[0]);
    }
}
