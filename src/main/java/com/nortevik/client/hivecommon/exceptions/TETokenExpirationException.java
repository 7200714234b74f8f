package com.nortevik.client.hivecommon.exceptions;

import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;

/**
 * The server refused the bearer token of a request: the token has expired.
 */
public class TETokenExpirationException extends TTransportException
{
    private static final long serialVersionUID = 1L;

    public TETokenExpirationException(String message)
    {
        super(message);
    }
}
