package com.nortevik.client.jdbc.common;

/**
 * The product's name and version, and the file and class that name it.
 */
public class ProductInfoHandler {
    public final String m_licenseFileName;
    public final String m_productName;
    public final String m_productVersion;
    public final Class<?> m_driverClass;

    /**
     * @param licenseFileName The name of the product's licence file.
     * @param productName     The product's name.
     * @param productVersion  The product's version.
     * @param driverClass     The driver class of the product.
     */
    public ProductInfoHandler(String licenseFileName, String productName, String productVersion, Class<?> driverClass) {
        m_licenseFileName = licenseFileName;
        m_productName = productName;
        m_productVersion = productVersion;
        m_driverClass = driverClass;
    }
}
