// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine;

import com.nortevik.client.support.DSMessageSource;

/**
 * Holds the message source that the SQL engine loads its error texts from.
 */
public final class SQLEngineGenericContext
{
    private static DSMessageSource s_msgSrc;

    public static DSMessageSource getDefaultMsgSource()
    {
        return s_msgSrc;
    }

    public static void setDefaultMsgSource(DSMessageSource msgSrc)
    {
        s_msgSrc = msgSrc;
    }
}
