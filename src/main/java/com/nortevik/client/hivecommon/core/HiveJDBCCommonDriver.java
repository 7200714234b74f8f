package com.nortevik.client.hivecommon.core;

import com.nortevik.client.dsi.core.impl.DSILogger;
import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HiveServer2BaseBuffer;
import com.nortevik.client.hivecommon.api.IHiveClientFactory;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.hivecommon.model.TypeCoercionMap;
import com.nortevik.client.hivecommon.querytranslation.IQueryGenerator;
import com.nortevik.client.hivecommon.querytranslation.IQueryTranslator;
import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.nortevik.client.sqlengine.SQLEngineGenericContext;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;
import com.nortevik.client.support.exceptions.ExceptionBuilder;
import com.nortevik.client.support.exceptions.ExceptionUtilities;

import java.text.MessageFormat;
import java.util.List;

/**
 * This class is responsible to provide core driver version
 * related information and also facility to set up the type
 * coercion map
 */

public abstract class HiveJDBCCommonDriver extends DSDriver
{
    // Driver information
    public final static String DRIVER_NAME = "DatabricksJDBC";
    public final static int DRIVER_MAJOR_VERSION = 2;
    public final static int DRIVER_MINOR_VERSION = 7;
    public final static int DRIVER_HOT_FIX_VERSION = 1;
    /**
     * Parsing at class load keeps this out of compile-time constants, so callers read it instead
     * of inlining it.
     */
    public final static int DRIVER_BUILD_NUMBER = Integer.parseInt("1004");

    // Name of the resource file.
    public final static String RESOURCE_NAME = "messages";

    // Exception Builder.
    public static ExceptionBuilder s_HiveMessages = new ExceptionBuilder(101);

    // Type coercion mapping
    public static TypeCoercionMap s_typeCoercionMapping[];

    // Variables for the class.
    private String m_componentName;
    private String m_catalogName;

    // Log object for the D-Engine functionality.
    private DSILogger m_log;

    /**
     * Setting up system wide error messages information and default
     * driver properties value required for this driver is accomplished
     * @param componentName component name for this driver
     * @param catalogName catalog name for this driver
     * @param logSettings log settings information
     * @exception ErrorException return error to application if any error encountered
     */
    protected HiveJDBCCommonDriver(String componentName, String catalogName, String logSettings)
            throws ErrorException
    {
        super(componentName);
        // Set the component name and catalog name.
        m_componentName = componentName;
        m_catalogName = catalogName;

        // Setup logging so that we can log from this point on.
        m_log = new DSILogger(logSettings);

        // Setup the default properties.
        setDefaultProperties();

        StringBuilder packageName = new StringBuilder(ExceptionUtilities.getPackageName(getHiveCommonDriverClass()));
        packageName.append(".");
        packageName.append(RESOURCE_NAME);
        // The 101 here matches the id passed to the ExceptionBuilder, so errors it creates use
        // these messages.
        m_msgSrc.registerMessages(packageName.toString(), 101, m_componentName);
        m_msgSrc.setVendorName("Databricks");

        // Tell the SQLEngine classes about our message source so they can
        // communicate errors back to the client using JDBC exceptions/errors
        SQLEngineGenericContext.setDefaultMsgSource(m_msgSrc);

        // This is a virtual call made from the constructor, so an override runs before subclass
        // field initializers have run. It writes a static field, so every driver constructed
        // replaces the shared mapping.
        setCustomTypeCoercion();

    }

    /**
     * Creates an apache-arrow specific buffer representation.
     *
     * @param log                 The capture log.
     * @param columnDescriptions  The description of columns.
     * @param useResultDecompression whether to use compression.
     * @param hiveJDBCSettings       Driver settings.
     * @return The buffer.
     * @throws ErrorException if the buffer could not be created.
     */
    public HiveServer2BaseBuffer createArrowBuffer(ILogger log, List<TColumnDesc> columnDescriptions,
        boolean useResultDecompression, HiveJDBCSettings hiveJDBCSettings) throws ErrorException {
        // Always throws here; a subclass that supports Arrow overrides this together with
        // supportsArrowSerialization.
        throw s_HiveMessages.createGeneralException(HiveJDBCMessageKey.ARROW_NOT_SUPPORTED.name());
    }

    public String getCatalogName() {
        return m_catalogName;
    }

    public abstract IHiveClientFactory getClientFactory();

    public String getComponentName() {
        return m_componentName;
    }

    @Override
    public DSILogger getDriverLog() {
        return m_log;
    }

    /*
     * @return A protocol-specific generator for converting IQueryRepresentations into query strings.
     */
    public abstract IQueryGenerator getQueryGenerator();

    /*
     * @return A protocol-specific translator for transforming IApplicationQueries into IQueryRepresentations.
     */
    public abstract IQueryTranslator getQueryTranslator();

    public void setCustomTypeCoercion() {
        // The base driver leaves no coercion mapping.
        s_typeCoercionMapping = null;
    }

    /**
     * Keep this in step with createArrowBuffer.
     */
    public boolean supportsArrowSerialization() {
        return false;
    }

    /**
     * The method will be called whenever the JDBC will be unloaded
     */
    public void unload() {
        // After unload, getDriverLog returns null.
        m_log = null;
    }

    /**
     * This method returns the parent of the implementing classes.
     *
     * @return parent class
     */
    protected Class<?> getHiveCommonDriverClass() {
        // Messages come from the package of the direct superclass of the runtime class, not from
        // this class itself.
        return getClass().getSuperclass();
    }

    /*
     * Method to set the default properties for the driver
     */
    private void setDefaultProperties() throws ErrorException {
        try {
            // Set the name of the driver.
            setProperty(3, new Variant(Variant.TYPE_WSTRING, DRIVER_NAME));

            // Set the driver version.
            String version = MessageFormat.format(
                    "{0,number,00}.{1,number,00}.{2,number,00}.{3,number,0000}",
                    DRIVER_MAJOR_VERSION, DRIVER_MINOR_VERSION, DRIVER_HOT_FIX_VERSION, DRIVER_BUILD_NUMBER);
            // The version reads major.minor.hotfix.build with zero padding, for example 2, 7, 1
            // and 1004 give "02.07.01.1004"; the "0000" pattern has no grouping, so the build
            // number gets no separator.
            setProperty(5, new Variant(Variant.TYPE_WSTRING, version));

            setProperty(10, new Variant(Variant.TYPE_UINT32, Integer.valueOf(1)));

            // Set the driver variant version.
            setProperty(1000,
                    new Variant(5, (short) 0x01));


        } catch (Throwable e) {
            // Any throwable, including Errors, becomes this one general error; the caught
            // throwable is not passed on.
            throw s_HiveMessages.createGeneralException(HiveJDBCMessageKey.DRIVER_DEFAULT_PROP_ERR.name());
        }
    }
}
