package com.nortevik.client.hivecommon;

import com.nortevik.client.support.exceptions.ErrorException;

/**
 * What a kind of server supports, by its version.
 */
public interface IServerVersionUtils
{
    /** @return The prefix of the driver's name in the files it writes. */
    String getDriverNamePrefix() throws ErrorException;

    /** @return true when the server has trouble with columns of the NULL type. */
    boolean hasIssueWithNullTypeData(IServerVersion version) throws ErrorException;

    /** @return true when simple queries get no LIMIT 0 metadata query. */
    boolean isDisableLimitZeroForSimpleQuery() throws ErrorException;

    /** @return true when INSERT statements with parameters are sent as one statement. */
    boolean needsInsertOptimization(IServerVersion version) throws ErrorException;

    /** @return true when the server answers SMALLINT values as 16-bit values. */
    boolean supportI16BufferForSmallInt(IServerVersion version) throws ErrorException;

    /** @return true when the server takes query parameters apart from the query text. */
    boolean supportsNativeModeParameterizedQuery(HiveJDBCSettings settings) throws ErrorException;

    /** @return true when the server supports ARRAY, MAP and STRUCT types. */
    boolean supportsNestedDataTypes(IServerVersion version) throws ErrorException;
}
