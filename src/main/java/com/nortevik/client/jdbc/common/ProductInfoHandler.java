package com.nortevik.client.jdbc.common;

/**
 * The product's name and version, and the file and class that name it; nothing reads them.
 */
public class ProductInfoHandler {
    public ProductInfoHandler(String licenseFileName, String productName, String productVersion, Class<?> driverClass) {
    }
}
