/*
 * Turns DSI warnings posted by a connection or statement into a chain of SQLWarnings, which
 * getWarnings returns and clear drops.
 */
package com.nortevik.client.jdbc.core;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.Warning;

import java.sql.SQLWarning;
import java.util.Locale;

/**
 * Collects the warnings of a connection or statement as a chain of SQLWarnings.
 */
final class DSWarningListener implements IWarningListener {
    private SQLWarning m_warnings;

    @Override
    public Locale getLocale() {
        return DSIDriverSingleton.getInstance().getLocale();
    }

    @Override
    public synchronized void postWarning(Warning warning) {
        // The message text is localized with the driver singleton's message source and locale; the
        // SQLState comes from the warning's code.
        SQLWarning next = new SQLWarning(warning.getMessage(DSIDriverSingleton.getInstance().getMessageSource(),
            getLocale()), warning.getCode().getSqlState());
        if (null == m_warnings) {
            m_warnings = next;
        } else {
            // setNextWarning adds to the end of the chain, keeping posting order.
            m_warnings.setNextWarning(next);
        }
    }

    synchronized SQLWarning getWarnings() {
        return m_warnings;
    }

    synchronized void clear() {
        m_warnings = null;
    }
}
