package com.nortevik.client.hivecommon;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of Thrift over HTTP.
 */
public class ThriftHTTPSettings
{
    /** The path of the service, e.g. "/cliservice". */
    public String m_httpPath = "/";
    /** Headers that every request carries, from the http.header.NAME settings. */
    public Map<String, String> m_customHeaders = new HashMap<String, String>();
    /** Whether requests carry the session's tag header. */
    public boolean m_enableSessionTag;
    /** Test-only emulated errors, by API name. */
    public Map<String, HttpErrorEmulationSettings> m_httpErrorEmulationSettingsMap =
        new HashMap<String, HttpErrorEmulationSettings>();
}
