/*
 * Declares a factory that returns a Format for a given name, argument string and locale.
 */
package com.nortevik.client.jdbc42.internal.apache.commons.lang.text;

import java.text.Format;
import java.util.Locale;

public interface FormatFactory {
    public abstract Format getFormat(String name, String arguments, Locale locale);
}
