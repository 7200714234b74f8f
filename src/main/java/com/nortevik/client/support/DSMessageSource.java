package com.nortevik.client.support;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the messages that errors and warnings name by key: one properties bundle per
 * component, registered by its id.
 */
public class DSMessageSource
{
    private final Map<Integer, String[]> m_components = new HashMap<Integer, String[]>();
    private String m_vendorName = "";

    /**
     * @param bundleName    The bundle's base name, e.g. "com.example.messages".
     * @param componentName The component's name, shown in the texts.
     */
    public void registerMessages(String bundleName, int componentId, String componentName)
    {
        m_components.put(componentId, new String[] {bundleName, componentName});
    }

    public void setVendorName(String vendorName)
    {
        m_vendorName = vendorName;
    }

    /**
     * @return The text of the message, or null when the component or key is not known.
     */
    public String loadMessage(Locale locale, int componentId, String key, Object[] params)
    {
        String[] component = m_components.get(componentId);
        if (null == component)
        {
            return null;
        }
        try
        {
            String text = ResourceBundle.getBundle(component[0], locale).getString(key);
            return "[" + m_vendorName + "][" + component[1] + "] "
                + new MessageFormat(text, locale).format(null == params ? new Object[0] : params);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }

    /**
     * @return The text from the message source, or the key and its parameters where there is none.
     */
    public static String format(DSMessageSource msgSrc, Locale locale, int componentId, String key, String[] params)
    {
        String text = (null == msgSrc) ? null : msgSrc.loadMessage(locale, componentId, key, params);
        if (null != text)
        {
            return text;
        }
        return (null == params || 0 == params.length) ? key : key + ": " + String.join(", ", params);
    }
}
