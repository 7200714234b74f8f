/*
 * Answers a key metadata request by calling the server inside the constructor. A primary-key id
 * sends the first three restrictions to GetPrimaryKeys, and any other id sends all six to
 * GetCrossReference. MetadataUtils.fetchRows reads every row and closes the server operation
 * before the superclass receives them. After that, the result set serves the rows from an
 * in-memory metadata source and holds no open server operation.
 */
package com.nortevik.client.hivecommon.dataengine;

import static com.nortevik.client.hivecommon.dataengine.HiveJDBCDataEngine.*;

import com.nortevik.client.dsi.dataengine.impl.DSIInMemoryMetadataSource;
import com.nortevik.client.dsi.dataengine.impl.DSIMetadataResultSet;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceID;
import com.nortevik.client.dsi.dataengine.utilities.OrderType;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HiveExecutionContext;
import com.nortevik.client.hivecommon.api.IHiveClient;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonConnection;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.hivecommon.dataengine.metadata.MetadataUtils;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.ArrayList;

/**
 * The primary keys (getPrimaryKeys) or foreign keys (getImportedKeys, getExportedKeys,
 * getCrossReference) of tables, as the server's GetPrimaryKeys or GetCrossReference answers them.
 */
public class HivePrimaryKeysForeignKeysResult extends DSIMetadataResultSet
{
    /** The restrictions: catalog, schema and table of the primary key table, then of the foreign key one. */
    @SuppressWarnings("unchecked")
    public HivePrimaryKeysForeignKeysResult(HiveExecutionContext context, IHiveClient hiveClient,
        HiveJDBCStatement statement, HiveJDBCCommonConnection connection, ILogger logger, boolean isRowCount,
        boolean queryTranslationFailed, MetadataSourceID id, HiveJDBCSettings settings, ArrayList<String> restrictions)
        throws ErrorException
    {
        // The server call runs while the superclass arguments are built, so every row is fetched
        // before the object exists. A failing call throws ErrorException out of the constructor,
        // and no result is made. When the foreign-key entries are null or absent, as with
        // getExportedKeys, GetCrossReference is restricted only on the parent table.
        super(statement, id, new DSIInMemoryMetadataSource(logger, MetadataUtils.fetchRows(hiveClient,
            (MetadataSourceID.PRIMARY_KEYS == id)
                ? hiveClient.executeGetPrimaryKeys(restriction(restrictions, PK_CAT_RESTRICTIONS_IDX),
                    restriction(restrictions, PK_SCH_RESTRICTIONS_IDX), restriction(restrictions, PK_TAB_RESTRICTIONS_IDX))
                : hiveClient.executeGetCrossReference(restriction(restrictions, PK_CAT_RESTRICTIONS_IDX),
                    restriction(restrictions, PK_SCH_RESTRICTIONS_IDX), restriction(restrictions, PK_TAB_RESTRICTIONS_IDX),
                    restriction(restrictions, FK_CAT_RESTRICTIONS_IDX), restriction(restrictions, FK_SCH_RESTRICTIONS_IDX),
                    restriction(restrictions, FK_TAB_RESTRICTIONS_IDX)))), null, OrderType.NONE, false);
    }

    /**
     * Reads one restriction by position. A null list or an index past the end gives null, so a
     * short list fills the remaining server arguments with null instead of throwing.
     */
    private static String restriction(ArrayList<String> restrictions, int index)
    {
        return MetadataUtils.getRestriction(restrictions, index);
    }
}
