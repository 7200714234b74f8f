package com.nortevik.client.jdbc.utils;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.Warning;

import java.util.Locale;

/**
 * Hands warnings to the user or to the log.
 */
public final class WarningsUtils {
    /**
     * Posts a warning to a listener, or its text to the debug log when asDebugLog or when there is no listener.
     */
    public static void postWarning(Warning warning, IWarningListener listener, ILogger log, boolean asDebugLog) {
        if (asDebugLog || null == listener) {
            // A warning that goes to the listener is not also logged.
            DSDriver driver = DSIDriverSingleton.getInstance();
            // Without a driver instance, the message gets no message source and the JVM's default
            // locale.
            LogUtilities.logDebug(warning.getMessage((null == driver) ? null : driver.getMessageSource(),
                (null == driver) ? Locale.getDefault() : driver.getLocale()), log);
        } else {
            listener.postWarning(warning);
        }
    }
}
