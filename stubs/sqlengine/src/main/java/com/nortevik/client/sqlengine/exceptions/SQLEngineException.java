// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine.exceptions;

import com.nortevik.client.support.exceptions.DiagState;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * An error of the SQL engine; its texts are in the driver's bundle (component 101).
 */
public class SQLEngineException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public SQLEngineException(DiagState diagState, String messageKey, String... messageParams)
    {
        super(diagState, 101, messageKey, messageParams, -1);
    }
}
