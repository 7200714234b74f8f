// Stand-in for the SQL engine that the driver's data engine extends (not the real engine): see README.
package com.nortevik.client.sqlengine.dsiext.dataengine;

import com.nortevik.client.dsi.core.impl.DSIStatement;
import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.dsi.dataengine.filters.IFilter;
import com.nortevik.client.dsi.dataengine.impl.DSIEmptyResultSet;
import com.nortevik.client.dsi.dataengine.interfaces.IMetadataFilterFactory;
import com.nortevik.client.dsi.dataengine.interfaces.IMetadataSource;
import com.nortevik.client.dsi.dataengine.interfaces.IQueryExecutor;
import com.nortevik.client.dsi.dataengine.interfaces.IResultSet;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceID;
import com.nortevik.client.dsi.dataengine.utilities.OrderType;
import com.nortevik.client.dsi.exceptions.ParsingException;
import com.nortevik.client.dsi.utilities.DSIMessageKey;
import com.nortevik.client.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.nortevik.client.sqlengine.parser.IPTLimitChecker;
import com.nortevik.client.sqlengine.parser.PTParser;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data engine of a statement: it prepares queries and makes metadata results through the
 * hooks that a driver's data engine implements.
 */
public abstract class SqlDataEngine
{
    private final DSIStatement m_statement;
    private final SqlQueryExecutorContext m_context = new SqlQueryExecutorContext();

    public SqlDataEngine(DSIStatement statement) throws ErrorException
    {
        m_statement = statement;
    }

    public void setProperty(int key, Variant value) throws ErrorException
    {
    }

    public ILogger getLog()
    {
        return m_statement.getParentConnection().getConnectionLog();
    }

    public SqlQueryExecutorContext getContext() throws ErrorException
    {
        return m_context;
    }

    public DSIStatement getParentStatement()
    {
        return m_statement;
    }

    public boolean getIsODBC2()
    {
        return false;
    }

    public IWarningListener getWarningListener()
    {
        return m_statement.getWarningListener();
    }

    /** The driver's source of the metadata rows, filtered by the restrictions. */
    public IResultSet makeNewMetadataResult(MetadataSourceID id, ArrayList<String> restrictionPatterns,
        String catalog, String schema, boolean isODBC2, OrderType orderType) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getLog(), id, catalog, schema, orderType);
        Map<MetadataSourceColumnTag, String> map = new HashMap<MetadataSourceColumnTag, String>();
        IMetadataSource source = makeNewMetadataSource(id, map, catalog, schema, isODBC2);
        ArrayList<IFilter> filters = new ArrayList<IFilter>();
        if (null != getMetadataFilterFactory())
        {
            getMetadataFilterFactory().createFilters(id, restrictionPatterns, catalog, schema, isODBC2,
                m_statement.getParentConnection().getParentEnvironment(), filters, map);
        }
        return getMetadataResultImplementation(id, map, source, filters, orderType);
    }

    /** Parses the query; translating it is not supported. */
    public IQueryExecutor prepare(String query) throws ParsingException, ErrorException
    {
        LogUtilities.logFunctionEntrance(getLog(), query);
        PTParser.parse(query, getLimitChecker());
        throw new ParsingException(101, DSIMessageKey.NOT_IMPLEMENTED.name(), "SQL translation");
    }

    public void close()
    {
        LogUtilities.logFunctionEntrance(getLog());
    }

    public abstract ICoercionHandler createCoercionHandler();

    public abstract StoredProcedure openProcedure(String catalog, String schema, String name) throws ErrorException;

    public abstract CustomScalarFunction openScalarFunction(String name, int arguments) throws ErrorException;

    public abstract DSIExtJResultSet openTable(String catalog, String schema, String table, OpenTableType type)
        throws ErrorException;

    public abstract IQueryExecutor prepareBatch(List<String> queries) throws ParsingException, ErrorException;

    public abstract void setDirectExecute();

    public abstract IMetadataFilterFactory getMetadataFilterFactory();

    protected abstract IMetadataSource makeNewMetadataSource(MetadataSourceID id,
        Map<MetadataSourceColumnTag, String> map, String catalog, String schema, boolean isODBC2) throws ErrorException;

    protected abstract SqlQueryExecutor createQueryExecutor(AEStatements statements) throws ErrorException;

    protected abstract IPTLimitChecker getLimitChecker() throws ErrorException;

    /** The engine's own metadata result is empty. */
    protected IResultSet getMetadataResultImplementation(MetadataSourceID id, Map<MetadataSourceColumnTag, String> map,
        IMetadataSource source, List<IFilter> filters, OrderType orderType) throws ErrorException
    {
        return new DSIEmptyResultSet();
    }
}
