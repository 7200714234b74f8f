package com.nortevik.client.hivecommon;

import com.nortevik.client.jdbc42.internal.apache.http.HttpResponse;
import com.nortevik.client.jdbc42.internal.apache.http.HttpVersion;
import com.nortevik.client.jdbc42.internal.apache.http.message.BasicHttpResponse;

/**
 * Test-only: answers chosen calls of an API with an emulated HTTP error.
 */
public class HttpErrorEmulationSettings
{
    /** The number of the current call of the API. */
    public int m_apiIndex;
    /** The call that gets the error. */
    public int m_errorIndex;
    /** The status code of the error. */
    public int m_statusCode;

    public boolean shouldEmulateError()
    {
        return m_apiIndex == m_errorIndex;
    }

    public HttpResponse populateEmulatedHttpResponse()
    {
        return new BasicHttpResponse(HttpVersion.HTTP_1_1, m_statusCode, "Emulated error");
    }
}
