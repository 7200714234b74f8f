// A stand-in for a Spark SQL warehouse, for the driver's tests and the README: the TCLIService calls.
package com.nortevik.stubs.warehouse;

import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.*;
import com.nortevik.client.jdbc42.internal.apache.thrift.*;
import com.nortevik.stubs.warehouse.RowSets.Result;

import static com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationState.*;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.sql.*;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

/** The TCLIService implementation over one H2 in-memory database. */
final class CliService implements TCLIService.Iface
{
    private static final SecureRandom s_random = new SecureRandom();

    /** The SASL user of the thread's connection. */
    static final ThreadLocal<String> s_saslUser = new ThreadLocal<>();

    private static final Set<TOperationState> DONE = EnumSet.of(FINISHED_STATE, ERROR_STATE, CANCELED_STATE, TIMEDOUT_STATE);

    /** H2's SQL state of a canceled or timed-out statement. */
    private static final String CANCELED = "57014";

    private static final Result NONE = new Result(List.of());

    private record ResultFile(byte[] bytes, long expiry) { }

    /** A client session: its own H2 connection and its configuration. */
    static final class Session
    {
        final THandleIdentifier m_id;
        final Connection m_connection;
        final TProtocolVersion m_protocol;
        final Map<String, String> m_conf = Collections.synchronizedMap(new LinkedHashMap<>());
        final Set<ByteBuffer> m_operations = ConcurrentHashMap.newKeySet();
        final String m_user = s_saslUser.get();

        Session(Connection connection, TProtocolVersion protocol)
        {
            m_id = newId();
            m_connection = connection;
            m_protocol = protocol;
        }

        /** The session time zone (spark.sql.session.timeZone, else the JVM's). */
        ZoneId zone()
        {
            try
            {
                return ZoneId.of(m_conf.getOrDefault("spark.sql.session.timeZone", ZoneId.systemDefault().getId()));
            }
            catch (RuntimeException e)
            {
                return ZoneId.systemDefault();
            }
        }
    }

    /** A statement or a metadata call. */
    static final class Operation
    {
        final THandleIdentifier m_id = newId();
        final TOperationType m_type;
        final Session m_session;
        final TSparkRowSetType m_format;
        final boolean m_lz4;
        final CountDownLatch m_done = new CountDownLatch(1);
        volatile TOperationState m_state = INITIALIZED_STATE;
        volatile boolean m_canceled;
        volatile Statement m_running;
        volatile SQLException m_error;
        volatile Result m_result;
        volatile long m_updateCount = -1;
        volatile boolean m_staging;
        boolean m_download;
        boolean m_guessRows;
        int m_cursor;

        Operation(Session session, TOperationType type, boolean arrow, boolean lz4)
        {
            m_session = session;
            m_type = type;
            m_format = arrow ? TSparkRowSetType.ARROW_BASED_SET
                    : session.m_protocol.getValue() >= TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6.getValue()
                    ? TSparkRowSetType.COLUMN_BASED_SET : TSparkRowSetType.ROW_BASED_SET;
            m_lz4 = lz4;
        }

        boolean done()
        {
            return DONE.contains(m_state);
        }

        Result result()
        {
            return m_result == null ? NONE : m_result;
        }

        /** Moves to a final state unless the operation was canceled. */
        synchronized void finish(TOperationState state, SQLException error)
        {
            if (!m_canceled)
            {
                m_error = error;
                m_state = state;
            }
            m_running = null;
            m_done.countDown();
        }

        TOperationHandle handle()
        {
            boolean finished = FINISHED_STATE == m_state;
            TOperationHandle h = new TOperationHandle(m_id, m_type, finished ? m_result != null : m_guessRows);
            if (finished && m_result == null && m_updateCount >= 0)
            {
                h.setModifiedRowCount(m_updateCount);
            }
            return h;
        }
    }

    private interface Body
    {
        void run() throws Exception;
    }

    private interface MetadataBody
    {
        Result run(DatabaseMetaData md) throws Exception;
    }

    /**
     * Every delegation-token call fails here with SQL state HY000, unlike HiveServer2, which can
     * issue, renew and cancel such tokens when it uses Kerberos authentication.
     */
    private static final Body NO_TOKENS = () -> { throw fail("Delegation tokens are not supported by this warehouse"); };

    private final Warehouse.Options m_options;
    private final String m_url;
    private final Volumes m_volumes;
    private final Map<ByteBuffer, Session> m_sessions = new ConcurrentHashMap<>();
    private final Map<ByteBuffer, Operation> m_operations = new ConcurrentHashMap<>();
    private final ExecutorService m_pool = Executors.newCachedThreadPool(Warehouse.daemon("warehouse-statement"));
    private final Map<String, ResultFile> m_files = new ConcurrentHashMap<>();
    final AtomicInteger m_linked = new AtomicInteger();
    volatile String m_fileBase;

    CliService(Warehouse.Options options, String url) throws java.io.IOException
    {
        m_options = options;
        m_url = url;
        m_volumes = new Volumes();
    }

    void shutdown()
    {
        m_pool.shutdownNow();
        m_volumes.stop();
        for (Session s : m_sessions.values())
        {
            close(s);
        }
    }

    private static THandleIdentifier newId()
    {
        byte[] guid = new byte[16];
        byte[] secret = new byte[16];
        s_random.nextBytes(guid);
        s_random.nextBytes(secret);
        return new THandleIdentifier(ByteBuffer.wrap(guid), ByteBuffer.wrap(secret));
    }

    private static ByteBuffer key(THandleIdentifier id)
    {
        return ByteBuffer.wrap(id.getGuid());
    }

    private static SQLException fail(String message)
    {
        return new SQLException(message, "HY000");
    }

    private static TStatus ok()
    {
        return new TStatus(TStatusCode.SUCCESS_STATUS);
    }

    private static TStatus error(Exception e)
    {
        SQLException q = e instanceof SQLException s ? s : fail(e.toString());
        return new TStatus(TStatusCode.ERROR_STATUS).setSqlState(q.getSQLState() == null ? "HY000" : q.getSQLState())
                .setErrorCode(q.getErrorCode()).setErrorMessage(q.getMessage());
    }

    /** Runs a call's body and sets field 1 (status) of its response: SUCCESS, or the error. */
    private static <T extends TBase<T, F>, F extends TFieldIdEnum> T respond(T resp, Body body)
    {
        try
        {
            body.run();
            resp.setFieldValue(resp.fieldForId(1), ok());
        }
        catch (Exception e)
        {
            resp.setFieldValue(resp.fieldForId(1), error(e));
        }
        return resp;
    }

    private Session session(TSessionHandle handle) throws SQLException
    {
        Session s = handle == null ? null : m_sessions.get(key(handle.getSessionId()));
        if (s == null)
        {
            throw fail("Invalid SessionHandle");
        }
        return s;
    }

    private Operation operation(TOperationHandle handle) throws SQLException
    {
        Operation op = handle == null ? null : m_operations.get(key(handle.getOperationId()));
        if (op == null)
        {
            throw fail("Invalid OperationHandle");
        }
        return op;
    }

    private Operation newOperation(Session s, TOperationType type, boolean arrow, boolean lz4)
    {
        Operation op = new Operation(s, type, arrow, lz4);
        m_operations.put(key(op.m_id), op);
        s.m_operations.add(key(op.m_id));
        return op;
    }

    private void drop(Operation op)
    {
        m_operations.remove(key(op.m_id));
        op.m_session.m_operations.remove(key(op.m_id));
        op.m_canceled |= !op.done();
        Statement running = op.m_running;
        if (running != null)
        {
            try
            {
                running.cancel();
            }
            catch (SQLException ignored)
            {
                // The statement ended meanwhile.
            }
        }
    }

    private void close(Session s)
    {
        m_sessions.remove(key(s.m_id));
        for (ByteBuffer id : s.m_operations)
        {
            Operation op = m_operations.get(id);
            if (op != null)
            {
                drop(op);
            }
        }
        try
        {
            s.m_connection.close();
        }
        catch (SQLException ignored)
        {
            // Closed already.
        }
    }

    @Override
    public TOpenSessionResp OpenSession(TOpenSessionReq req)
    {
        TProtocolVersion own = m_options.m_protocol;
        TProtocolVersion client = req.getClient_protocol();
        TProtocolVersion protocol = client != null && client.getValue() < own.getValue() ? client : own;
        TOpenSessionResp resp = new TOpenSessionResp();
        resp.setServerProtocolVersion(protocol);
        return respond(resp, () -> {
            Connection c = Warehouse.h2(m_url);
            Session s = new Session(c, protocol);
            try
            {
                c.createStatement().execute("SET NON_KEYWORDS DEFAULT, KEY, VALUE, YEAR, MONTH, DAY, HOUR, MINUTE, SECOND");
                if (req.getConfiguration() != null)
                {
                    req.getConfiguration().forEach((k, v) -> s.m_conf.put(k.replaceFirst("^set:(hiveconf|hivevar):", ""), v));
                }
                String schema = "default";
                TNamespace ns = req.getInitialNamespace();
                if (ns != null)
                {
                    Statements.checkCatalog(ns.getCatalogName());
                    schema = ns.isSetSchemaName() && !ns.getSchemaName().isEmpty() ? ns.getSchemaName() : schema;
                }
                c.setSchema(schema.replace("`", "").toLowerCase(Locale.ROOT));
                resp.setInitialNamespace(new TNamespace().setCatalogName(Metadata.CATALOG).setSchemaName(c.getSchema()));
            }
            catch (SQLException e)
            {
                c.close();
                throw e;
            }
            m_sessions.put(key(s.m_id), s);
            resp.setSessionHandle(new TSessionHandle(s.m_id));
            resp.setConfiguration(new HashMap<>(s.m_conf));
        });
    }

    @Override
    public TCloseSessionResp CloseSession(TCloseSessionReq req)
    {
        return respond(new TCloseSessionResp(), () -> close(session(req.getSessionHandle())));
    }

    @Override
    public TGetInfoResp GetInfo(TGetInfoReq req)
    {
        TGetInfoResp resp = new TGetInfoResp();
        resp.setInfoValue(TGetInfoValue.stringValue(""));
        return respond(resp, () -> {
            session(req.getSessionHandle());
            TGetInfoType type = req.getInfoType();
            if (type == null)
            {
                throw fail("Unrecognized GetInfoType");
            }
            // Every info type except CLI_DBMS_VER gets the fixed text "Spark SQL" here, unlike
            // HiveServer2, which gives a value of its own to each type it handles, some of them
            // numeric, and rejects the types it does not handle.
            resp.setInfoValue(TGetInfoValue.stringValue(
                    TGetInfoType.CLI_DBMS_VER == type ? m_options.m_serverVersion : "Spark SQL"));
        });
    }

    @Override
    public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req)
    {
        TExecuteStatementResp resp = new TExecuteStatementResp();
        return respond(resp, () -> {
            Session s = session(req.getSessionHandle());
            if (req.getStatement() == null)
            {
                throw fail("No statement");
            }
            boolean arrow = req.isCanReadArrowResult();
            Operation op = newOperation(s, TOperationType.EXECUTE_STATEMENT, arrow, arrow && req.isCanDecompressLZ4Result());
            op.m_guessRows = Statements.returnsRows(req.getStatement());
            op.m_download = arrow && req.isCanDownloadResult();
            // Staging operations always answer in the direct results.
            if (req.isRunAsync() && !Volumes.STAGING.matcher(req.getStatement()).matches())
            {
                op.m_state = PENDING_STATE;
                m_pool.execute(() -> run(op, req));
                if (req.isSetGetDirectResults())
                {
                    op.m_done.await(1, TimeUnit.SECONDS);
                }
            }
            else
            {
                run(op, req);
                if (op.m_state != FINISHED_STATE)
                {
                    drop(op);
                    throw op.m_error != null ? op.m_error : new SQLException("The operation was canceled", CANCELED);
                }
            }
            answer(resp, op, req.getGetDirectResults());
        });
    }

    /** Runs a statement and records how it ended. */
    private void run(Operation op, TExecuteStatementReq req)
    {
        synchronized (op)
        {
            if (op.m_canceled)
            {
                op.finish(CANCELED_STATE, null);
                return;
            }
            op.m_state = RUNNING_STATE;
        }
        try
        {
            if (!m_volumes.stage(op, req.getStatement()))
            {
                Statements.execute(op, req.getStatement(), req.getParameters(), req.getQueryTimeout());
            }
            op.finish(FINISHED_STATE, null);
        }
        catch (SQLException e)
        {
            boolean timeout = CANCELED.equals(e.getSQLState()) && req.getQueryTimeout() > 0;
            op.finish(timeout ? TIMEDOUT_STATE : ERROR_STATE, e);
        }
        catch (RuntimeException e)
        {
            op.finish(ERROR_STATE, new SQLException(e.toString(), "HY000", e));
        }
    }

    /** Sets an operation's handle (field 2) and, when asked for and ready, its direct results (field 3). */
    private <T extends TBase<T, F>, F extends TFieldIdEnum> void answer(T resp, Operation op,
            TSparkGetDirectResults direct) throws Exception
    {
        resp.setFieldValue(resp.fieldForId(2), op.handle());
        if (direct == null || !op.done())
        {
            return;
        }
        TSparkDirectResults d = new TSparkDirectResults();
        d.setOperationStatus(status(new TGetOperationStatusResp(ok()), op));
        boolean close = true;
        if (FINISHED_STATE == op.m_state)
        {
            d.setResultSetMetadata(metadata(new TGetResultSetMetadataResp(ok()), op));
            TFetchResultsResp page = fetch(new TFetchResultsResp(ok()), op, TFetchOrientation.FETCH_NEXT,
                    direct.getMaxRows());
            d.setResultSet(page);
            close = !page.isHasMoreRows() && !links(op);
        }
        if (close)
        {
            drop(op);
            d.setCloseOperation(new TCloseOperationResp(ok()));
        }
        resp.setFieldValue(resp.fieldForId(3), d);
    }

    /** A metadata call: an operation whose result is read from H2's metadata at once. */
    private <T extends TBase<T, F>, F extends TFieldIdEnum> T metadata(T resp, TSessionHandle handle,
            TOperationType type, TSparkGetDirectResults direct, MetadataBody body)
    {
        return respond(resp, () -> {
            Session s = session(handle);
            Result result = body.run(s.m_connection.getMetaData());
            Operation op = newOperation(s, type, false, false);
            op.m_result = result;
            op.finish(FINISHED_STATE, null);
            answer(resp, op, direct);
        });
    }

    @Override
    public TGetTypeInfoResp GetTypeInfo(TGetTypeInfoReq req)
    {
        return metadata(new TGetTypeInfoResp(), req.getSessionHandle(), TOperationType.GET_TYPE_INFO,
                req.getGetDirectResults(), Metadata::typeInfo);
    }

    @Override
    public TGetCatalogsResp GetCatalogs(TGetCatalogsReq req)
    {
        return metadata(new TGetCatalogsResp(), req.getSessionHandle(), TOperationType.GET_CATALOGS,
                req.getGetDirectResults(), Metadata::catalogs);
    }

    @Override
    public TGetSchemasResp GetSchemas(TGetSchemasReq req)
    {
        return metadata(new TGetSchemasResp(), req.getSessionHandle(), TOperationType.GET_SCHEMAS,
                req.getGetDirectResults(), md -> Metadata.schemas(md, req.getCatalogName(), req.getSchemaName()));
    }

    @Override
    public TGetTablesResp GetTables(TGetTablesReq req)
    {
        return metadata(new TGetTablesResp(), req.getSessionHandle(), TOperationType.GET_TABLES,
                req.getGetDirectResults(), md -> Metadata.tables(md, req.getCatalogName(), req.getSchemaName(),
                        req.getTableName(), req.getTableTypes()));
    }

    @Override
    public TGetTableTypesResp GetTableTypes(TGetTableTypesReq req)
    {
        return metadata(new TGetTableTypesResp(), req.getSessionHandle(), TOperationType.GET_TABLE_TYPES,
                req.getGetDirectResults(), Metadata::tableTypes);
    }

    @Override
    public TGetColumnsResp GetColumns(TGetColumnsReq req)
    {
        return metadata(new TGetColumnsResp(), req.getSessionHandle(), TOperationType.GET_COLUMNS,
                req.getGetDirectResults(), md -> Metadata.columns(md, req.getCatalogName(), req.getSchemaName(),
                        req.getTableName(), req.getColumnName()));
    }

    @Override
    public TGetFunctionsResp GetFunctions(TGetFunctionsReq req)
    {
        return metadata(new TGetFunctionsResp(), req.getSessionHandle(), TOperationType.GET_FUNCTIONS,
                req.getGetDirectResults(), md -> Metadata.functions(md, req.getCatalogName(), req.getSchemaName(),
                        req.getFunctionName()));
    }

    @Override
    public TGetPrimaryKeysResp GetPrimaryKeys(TGetPrimaryKeysReq req)
    {
        return metadata(new TGetPrimaryKeysResp(), req.getSessionHandle(), TOperationType.UNKNOWN,
                req.getGetDirectResults(), md -> Metadata.primaryKeys(md, req.getCatalogName(), req.getSchemaName(),
                        req.getTableName()));
    }

    @Override
    public TGetCrossReferenceResp GetCrossReference(TGetCrossReferenceReq req)
    {
        return metadata(new TGetCrossReferenceResp(), req.getSessionHandle(), TOperationType.UNKNOWN,
                req.getGetDirectResults(), md -> Metadata.crossReference(md, req.getParentCatalogName(),
                        req.getParentSchemaName(), req.getParentTableName(), req.getForeignCatalogName(),
                        req.getForeignSchemaName(), req.getForeignTableName()));
    }

    private static TGetOperationStatusResp status(TGetOperationStatusResp resp, Operation op)
    {
        resp.setOperationState(op.m_state);
        if (op.handle().isSetModifiedRowCount())
        {
            resp.setNumModifiedRows(op.m_updateCount);
        }
        SQLException e = op.m_error;
        if (e != null && (ERROR_STATE == op.m_state || TIMEDOUT_STATE == op.m_state))
        {
            resp.setSqlState(e.getSQLState()).setErrorCode(e.getErrorCode()).setErrorMessage(e.getMessage());
        }
        return resp;
    }

    @Override
    public TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq req)
    {
        TGetOperationStatusResp resp = new TGetOperationStatusResp();
        return respond(resp, () -> status(resp, operation(req.getOperationHandle())));
    }

    @Override
    public TCancelOperationResp CancelOperation(TCancelOperationReq req)
    {
        return respond(new TCancelOperationResp(), () -> {
            Operation op = operation(req.getOperationHandle());
            synchronized (op)
            {
                if (op.done())
                {
                    return;
                }
                op.m_canceled = true;
                op.m_state = CANCELED_STATE;
            }
            Statement running = op.m_running;
            if (running != null)
            {
                running.cancel();
            }
        });
    }

    @Override
    public TCloseOperationResp CloseOperation(TCloseOperationReq req)
    {
        return respond(new TCloseOperationResp(), () -> drop(operation(req.getOperationHandle())));
    }

    /** Waits for an operation to end; fails unless it finished. */
    private Operation finished(TOperationHandle handle) throws Exception
    {
        Operation op = operation(handle);
        op.m_done.await();
        if (FINISHED_STATE != op.m_state)
        {
            throw op.m_error != null ? op.m_error : fail("The operation is " + op.m_state);
        }
        return op;
    }

    private TGetResultSetMetadataResp metadata(TGetResultSetMetadataResp resp, Operation op)
    {
        resp.setSchema(RowSets.schema(op.result().m_cols));
        resp.setResultFormat(links(op) ? TSparkRowSetType.URL_BASED_SET : op.m_format);
        resp.setLz4Compressed(op.m_lz4);
        resp.setIsStagingOperation(op.m_staging);
        return resp;
    }

    @Override
    public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq req)
    {
        TGetResultSetMetadataResp resp = new TGetResultSetMetadataResp();
        return respond(resp, () -> metadata(resp, finished(req.getOperationHandle())));
    }

    /** The next page of up to maxRows rows (FETCH_FIRST starts again at row 0). */
    private TFetchResultsResp fetch(TFetchResultsResp resp, Operation op, TFetchOrientation orientation, long maxRows)
            throws Exception
    {
        if (orientation != null && orientation != TFetchOrientation.FETCH_NEXT
                && orientation != TFetchOrientation.FETCH_FIRST)
        {
            throw fail("The fetch orientation " + orientation + " is not supported");
        }
        Result r = op.result();
        synchronized (op)
        {
            if (TFetchOrientation.FETCH_FIRST == orientation)
            {
                op.m_cursor = 0;
            }
            int from = op.m_cursor;
            int count = (int) Math.max(0, Math.min(maxRows <= 0 ? Integer.MAX_VALUE : maxRows, r.m_rows.size() - from));
            op.m_cursor = from + count;
            resp.setResults(links(op) ? links(op, r, from, count) : RowSets.rowSet(r, from, count, op.m_format,
                    op.m_session.zone(), op.m_lz4, m_options.m_arrowBatchRows));
            resp.setHasMoreRows(op.m_cursor < r.m_rows.size());
        }
        return resp;
    }

    private boolean links(Operation op)
    {
        return op.m_download && m_fileBase != null && m_options.m_resultFileRows > 0
                && op.result().m_rows.size() > m_options.m_resultFileRows;
    }

    /** Rows [from, from + count) as links to new Arrow IPC stream files (LZ4 frames if asked for). */
    private TRowSet links(Operation op, Result r, int from, int count) throws Exception
    {
        TRowSet set = new TRowSet(from, new ArrayList<>()).setResultLinks(new ArrayList<>());
        long expiry = System.currentTimeMillis() + m_options.m_resultLinkSeconds * 1000L;
        m_files.values().removeIf(f -> f.expiry() < System.currentTimeMillis());
        for (int f = from, n; f < from + count; f += n)
        {
            n = Math.min(from + count - f, m_options.m_resultFileRows);
            byte[] bytes = RowSets.arrowBatch(r.m_cols, r.m_rows.subList(f, f + n), op.m_session.zone(), true);
            String id = "" + m_linked.incrementAndGet(), key = HexFormat.of().formatHex(newId().getSecret());
            m_files.put(id + key, new ResultFile(op.m_lz4 ? RowSets.lz4(bytes) : bytes, expiry));
            set.addToResultLinks(new TSparkArrowResultLink(m_fileBase + id, f, n, bytes.length, expiry)
                    .setHttpHeaders(Map.of("X-File-Key", key)));
        }
        return set;
    }

    byte[] file(String id, String key)
    {
        ResultFile f = m_files.get(id + key);
        return f == null || f.expiry() < System.currentTimeMillis() ? new byte[0] : f.bytes();
    }

    @Override
    public TFetchResultsResp FetchResults(TFetchResultsReq req)
    {
        TFetchResultsResp resp = new TFetchResultsResp();
        return respond(resp, () -> {
            Operation op = finished(req.getOperationHandle());
            op.m_cursor = req.isSetStartRowOffset() ? (int) req.getStartRowOffset() : op.m_cursor;
            fetch(resp, op, req.getOrientation(), req.getMaxRows());
        });
    }

    @Override
    public TGetDelegationTokenResp GetDelegationToken(TGetDelegationTokenReq req)
    {
        return respond(new TGetDelegationTokenResp(), NO_TOKENS);
    }

    @Override
    public TCancelDelegationTokenResp CancelDelegationToken(TCancelDelegationTokenReq req)
    {
        return respond(new TCancelDelegationTokenResp(), NO_TOKENS);
    }

    @Override
    public TRenewDelegationTokenResp RenewDelegationToken(TRenewDelegationTokenReq req)
    {
        return respond(new TRenewDelegationTokenResp(), NO_TOKENS);
    }
}
