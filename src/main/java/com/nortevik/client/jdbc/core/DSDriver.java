package com.nortevik.client.jdbc.core;

import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.support.DSMessageSource;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;
import com.nortevik.client.support.exceptions.ExceptionBuilder;
import com.nortevik.client.support.exceptions.ExceptionUtilities;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The driver: its properties, its message source and its log.
 */
public abstract class DSDriver {
    /** The id of the common JDBC messages' component. */
    public static final int COMMON_COMPONENT_ID = 105;

    /** Builds the errors of the common JDBC layer. */
    public static ExceptionBuilder s_CommonMessages = new ExceptionBuilder(COMMON_COMPONENT_ID);

    /** The texts of the driver's messages. */
    protected DSMessageSource m_msgSrc = new DSMessageSource();

    private final Map<Integer, Variant> m_properties = new HashMap<Integer, Variant>();

    /**
     * @param componentName The name of the driver's component.
     * @throws ErrorException If the driver can't be set up.
     */
    protected DSDriver(String componentName) throws ErrorException {
        m_msgSrc.registerMessages(ExceptionUtilities.getPackageName(DSDriver.class) + ".messages",
            COMMON_COMPONENT_ID, componentName);
    }

    /**
     * @return The driver's log.
     */
    public abstract ILogger getDriverLog();

    public Locale getLocale() {
        return Locale.getDefault();
    }

    public DSMessageSource getMessageSource() {
        return m_msgSrc;
    }

    /**
     * @param key The property's key.
     * @return The property's value, or null when it is not set.
     */
    public Variant getProperty(int key) {
        return m_properties.get(key);
    }

    public void setProperty(int key, Variant value) {
        m_properties.put(key, value);
    }
}
