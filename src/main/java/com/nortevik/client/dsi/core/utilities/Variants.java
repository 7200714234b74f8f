/*
 * Wraps a Java string as a Variant tagged as a wide string.
 */
package com.nortevik.client.dsi.core.utilities;

/**
 * Makes Variants.
 */
public final class Variants
{
    public static Variant makeWString(String value)
    {
        return new Variant(Variant.TYPE_WSTRING, value);
    }
}
