/*
 * Builds its base data engine from only the statement and the connection-setting request map. The
 * translated statements, the executor context and the direct-execute flag are logged but not kept.
 * The client, settings and connection arguments are not used.
 */
package com.nortevik.client.hivecommon.dataengine;

import com.nortevik.client.dsi.core.utilities.ConnSettingRequestMap;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.IHiveClient;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonConnection;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.nortevik.client.sqlengine.dsiext.dataengine.SqlQueryExecutorContext;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * The data engine that prepares the LIMIT 0 form of a translated query, like the statement's own engine.
 */
public class HiveJDBCDataEngineWithLimitZeroPreparedStatementMetadata extends HiveJDBCDataEngine
{
    public HiveJDBCDataEngineWithLimitZeroPreparedStatementMetadata(HiveJDBCStatement statement,
        AEStatements statements, SqlQueryExecutorContext context, IHiveClient client, HiveJDBCSettings settings,
        HiveJDBCCommonConnection connection, boolean isDirectExecute, ConnSettingRequestMap requestMap)
        throws ErrorException
    {
        // The parent constructor has to run first, because getLog on the next line relies on what
        // it sets up.
        super(statement, requestMap);
        LogUtilities.logFunctionEntrance(getLog(), statements, context, isDirectExecute);
    }
}
