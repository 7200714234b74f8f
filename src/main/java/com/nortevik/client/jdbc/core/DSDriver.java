package com.nortevik.client.jdbc.core;

import com.nortevik.client.dsi.core.impl.DSIEnvironment;
import com.nortevik.client.dsi.core.utilities.ConnSettingRequestMap;
import com.nortevik.client.dsi.core.utilities.ConnSettingResponseMap;
import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.dsi.core.utilities.Variants;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonConnection;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.DSMessageSource;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;
import com.nortevik.client.support.exceptions.ExceptionBuilder;
import com.nortevik.client.support.exceptions.ExceptionUtilities;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver: its properties, its message source and its log, and the java.sql.Driver that
 * connects URLs of the form jdbc:spark://HOST:PORT/SCHEMA;Key=Value;...
 */
public abstract class DSDriver implements Driver {
    private static final String URL_PREFIX = "jdbc:spark:";

    /** The id of the common JDBC messages' component. */
    public static final int COMMON_COMPONENT_ID = 105;

    /** Builds the errors of the common JDBC layer. */
    public static ExceptionBuilder s_CommonMessages = new ExceptionBuilder(COMMON_COMPONENT_ID);

    protected DSMessageSource m_msgSrc = new DSMessageSource();

    private final Map<Integer, Variant> m_properties = new HashMap<Integer, Variant>();

    protected DSDriver(String componentName) throws ErrorException {
        m_msgSrc.registerMessages(ExceptionUtilities.getPackageName(DSDriver.class) + ".messages",
            COMMON_COMPONENT_ID, componentName);
    }

    public abstract ILogger getDriverLog();

    public Locale getLocale() {
        return Locale.getDefault();
    }

    public DSMessageSource getMessageSource() {
        return m_msgSrc;
    }

    /**
     * @return The property's value, or null when it is not set.
     */
    public Variant getProperty(int key) {
        return m_properties.get(key);
    }

    public void setProperty(int key, Variant value) {
        m_properties.put(key, value);
    }

    /**
     * @return A new environment, in which the driver's connections are made.
     */
    protected abstract DSIEnvironment createEnvironment() throws ErrorException;

    /**
     * Connects through a new environment's connection after checking that no required setting is missing.
     *
     * @return The connection, or null when the URL is not the driver's.
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        LogUtilities.logFunctionEntrance(getDriverLog(), url);
        if (!acceptsURL(url)) {
            return null;
        }
        try {
            ConnSettingRequestMap settings = parseURL(url, info);
            HiveJDBCCommonConnection connection = (HiveJDBCCommonConnection) createEnvironment().createConnection();
            DSConnection result = new DSConnection(connection, url);
            ConnSettingResponseMap missing = connection.updateConnectionSettings(settings);
            if (!missing.getKeys().isEmpty()) {
                throw s_CommonMessages.createGeneralException("CONN_MISSING_SETTING_ERR",
                    String.join(", ", missing.getKeys()));
            }
            connection.establishConnection(settings, DriverManager.getLoginTimeout());
            return result.m_proxy;
        } catch (ErrorException e) {
            throw DSInvocationHandler.toSQLException(e);
        }
    }

    /**
     * Parses a URL: host, port and schema (as Host, Port, ConnSchema), then its Key=Value pairs; the settings in info
     * (may be null; user and password stand for UID and PWD) are added where the URL does not give them.
     */
    static ConnSettingRequestMap parseURL(String url, Properties info) {
        ConnSettingRequestMap settings = new ConnSettingRequestMap();
        String[] parts = url.substring(URL_PREFIX.length()).split(";");
        String address = parts[0].startsWith("//") ? parts[0].substring(2) : parts[0];
        int slash = address.indexOf('/');
        if (0 <= slash) {
            if (slash + 1 < address.length()) {
                settings.setProperty("ConnSchema", Variants.makeWString(address.substring(slash + 1)));
            }
            address = address.substring(0, slash);
        }
        int colon = address.lastIndexOf(':');
        if (colon > address.lastIndexOf(']')) {
            settings.setProperty("Port", Variants.makeWString(address.substring(colon + 1)));
            address = address.substring(0, colon);
        }
        settings.setProperty("Host", Variants.makeWString(address));
        for (int i = 1; i < parts.length; i++) {
            int equals = parts[i].indexOf('=');
            if (0 < equals) {
                settings.setProperty(parts[i].substring(0, equals).trim(),
                    Variants.makeWString(parts[i].substring(equals + 1)));
            }
        }
        if (null != info) {
            for (String key : info.stringPropertyNames()) {
                String name = "user".equalsIgnoreCase(key) ? "UID" : "password".equalsIgnoreCase(key) ? "PWD" : key;
                if (null == settings.getProperty(name)) {
                    settings.setProperty(name, Variants.makeWString(info.getProperty(key)));
                }
            }
        }
        return settings;
    }

    @Override
    public boolean acceptsURL(String url) {
        return null != url && url.regionMatches(true, 0, URL_PREFIX, 0, URL_PREFIX.length());
    }

    /**
     * @return The major version, from the version property (5), e.g. 2 of "02.07.01.1004".
     */
    @Override
    public int getMajorVersion() {
        return Integer.parseInt(getProperty(5).getString().split("\\.")[0]);
    }

    @Override
    public int getMinorVersion() {
        return Integer.parseInt(getProperty(5).getString().split("\\.")[1]);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw DSInvocationHandler.unsupported("getParentLogger");
    }
}
