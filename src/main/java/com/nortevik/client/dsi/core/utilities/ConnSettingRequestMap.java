package com.nortevik.client.dsi.core.utilities;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The connection settings that a user gives, by key; keys are case-insensitive.
 */
public class ConnSettingRequestMap
{
    private final Map<String, Variant> m_settings = new TreeMap<String, Variant>(String.CASE_INSENSITIVE_ORDER);

    /** @return The setting's value, or null when it is not given. */
    public Variant getProperty(String key)
    {
        return m_settings.get(key);
    }

    public void setProperty(String key, Variant value)
    {
        m_settings.put(key, value);
    }

    public Set<String> getKeys()
    {
        return m_settings.keySet();
    }
}
