package com.nortevik.client.dsi.core.utilities;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The connection settings that are still needed, by key, with a label for each.
 */
public class ConnSettingResponseMap
{
    private final Map<String, String> m_settings = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public void setProperty(String key, String label)
    {
        m_settings.put(key, label);
    }

    public Set<String> getKeys()
    {
        return m_settings.keySet();
    }
}
