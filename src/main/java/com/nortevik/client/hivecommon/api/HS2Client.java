/*
 * Runs one HiveServer2 session over Thrift: createTransport opens the socket or HTTP link and its
 * authentication, the constructor opens the session and stores its handle in the shared settings,
 * and disconnect closes both. Statements and metadata calls are all sent asynchronously and go
 * through handleOperationResponse, which polls the operation until it ends and then reads its row
 * count, schema and any direct results into an execution context. fetchFromServer then turns each
 * page of rows into a buffer that fits the result format and protocol version, and fetchNRows
 * closes the operation after the last page. Every Thrift request goes through call, which
 * serializes access to the one client and turns Thrift failures into ErrorExceptions. A cancel
 * from another thread sets a flag on the context that both polling and fetching check.
 */
package com.nortevik.client.hivecommon.api;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.dsi.dataengine.interfaces.IQueryExecutor;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortevik.client.dsi.exceptions.OperationCanceledException;
import com.nortevik.client.dsi.utilities.DSIMessageKey;
import com.nortevik.client.hivecommon.AuthMech;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.TransportMode;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.hivecommon.dataengine.metadata.HiveCommonSchemasMetadataSourceRow;
import com.nortevik.client.hivecommon.dataengine.metadata.MetadataUtils;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc.common.CommonUtils;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.*;
import com.nortevik.client.jdbc42.internal.apache.http.protocol.HttpContext;
import com.nortevik.client.jdbc42.internal.apache.thrift.TBase;
import com.nortevik.client.jdbc42.internal.apache.thrift.TException;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TSaslClientTransport;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TSocket;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransport;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.nortevik.client.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.DiagState;
import com.nortevik.client.support.exceptions.ErrorException;
import com.sun.security.auth.module.Krb5LoginModule;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * The client of one HiveServer2 session: runs statements asynchronously, polling their status.
 */
public class HS2Client implements IHiveClient<HiveServer2BaseBuffer>
{
    /**
     * The pause between two GetOperationStatus polls while an operation is still initialized,
     * pending or running.
     */
    private static final long POLL_INTERVAL_MS = 100;

    protected ILogger m_logger;
    protected HiveJDBCSettings m_settings;
    /**
     * The one Thrift client of the session; call locks on it, so requests from different threads
     * never overlap on the wire.
     */
    protected HS2ClientWrapper m_client;
    protected IWarningListener m_warningListener;

    // As the server answered when the session opened.
    private String m_sessionCatalog;
    /**
     * Stays null when the server's open-session answer carries no initial namespace.
     */
    private String m_sessionSchema;

    /**
     * Filled by the first getDatabaseMetadataInfo call and reused afterwards, so the two GetInfo
     * requests are sent once per client.
     */
    private DatabaseMetadataInfo m_databaseMetadataInfo;

    /**
     * Lets call wrap any Thrift request as a lambda and handle its TException in one place.
     */
    protected interface ThriftCall<R>
    {
        R call() throws TException;
    }

    /**
     * A client always comes out of the constructor with an open session; if opening it fails, the
     * ErrorException leaves the constructor and no client exists.
     */
    public HS2Client(HiveJDBCSettings settings, TProtocol tProtocol, ILogger log, IWarningListener warningListener)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(log, settings, tProtocol, log, warningListener);
        // The settings are assigned before the client wrapper is built, because
        // fetchOauthClientWrapper reads m_settings.
        m_settings = settings;
        m_logger = log;
        m_warningListener = warningListener;
        // OAuth uses its own wrapper; every other mechanism shares the plain HS2ClientWrapper.
        m_client = (AuthMech.OAUTH == settings.m_authMech)
            ? fetchOauthClientWrapper(tProtocol, log)
            : new HS2ClientWrapper(tProtocol, log, settings);
        // openSession writes the protocol version and session handle back into m_settings, which
        // later requests read.
        openSession();
    }

    /**
     * Opens Thrift over HTTP(S), or a socket (TLS when SSL is on) with SASL PLAIN, or GSSAPI for Kerberos.
     */
    public static TTransport createTransport(HiveJDBCSettings settings, ILogger log) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(log, settings, log);
        // Declared outside the try so the catch can close a socket that connected before a later
        // step failed.
        Socket socket = null;
        try
        {
            TTransport transport;
            if (TransportMode.HTTP == settings.m_transportMode)
            {
                String path = settings.m_thriftHTTPSettings.m_httpPath;
                transport = new TETHttpClient((settings.m_serverSSLSettings.m_enableSSL ? "https://" : "http://")
                    + settings.m_host + ":" + settings.m_port + (path.startsWith("/") ? "" : "/") + path, settings, log);
            }
            else
            {
                socket = new Socket();
                // Settings are in seconds and Socket takes milliseconds, so a login timeout of 30
                // becomes 30000; 0 means no limit for both connect and setSoTimeout.
                socket.connect(new InetSocketAddress(settings.m_host, settings.m_port), settings.m_loginTimeout * 1000);
                socket.setSoTimeout(settings.m_socketTimeout * 1000);
                if (settings.m_serverSSLSettings.m_enableSSL)
                {
                    // Layers TLS over the socket that is already connected, so the timeouts set
                    // above also cover the TLS socket.
                    socket = CommonUtils.getSocketFactory(settings.m_host, settings.m_serverSSLSettings)
                        .createLayeredSocket(socket, settings.m_host, settings.m_port,
                            (HttpContext) null);
                }
                transport = new TSocket(socket);
                if (AuthMech.SASL_KERBEROS == settings.m_authMech)
                {
                    // Kerberos returns at once: openKerberos opens its SASL transport itself and
                    // closes the socket when it fails.
                    return openKerberos(settings, transport);
                }
                if (AuthMech.SASL_PLAIN_UID == settings.m_authMech || AuthMech.UIDPWD == settings.m_authMech)
                {
                    // With no user name set, PLAIN sends "anonymous"; the password is sent only
                    // for UIDPWD, otherwise it is empty.
                    String user = (null == settings.m_uid) ? "anonymous" : settings.m_uid;
                    String password = (AuthMech.UIDPWD == settings.m_authMech && null != settings.m_pwd)
                        ? settings.m_pwd : "";
                    transport = new TSaslClientTransport("PLAIN", null, "hive", settings.m_host, null,
                        callbacks -> answerPlainCallbacks(callbacks, user, password), transport);
                }
            }
            // Only a transport that isn't open yet is opened, such as the SASL wrapper, whose open
            // runs the PLAIN handshake over the socket.
            if (!transport.isOpen())
            {
                transport.open();
            }
            return transport;
        }
        catch (IOException | TTransportException e)
        {
            // Closes the raw socket so that a failed handshake or connect leaves no open
            // connection behind.
            if (null != socket)
            {
                try
                {
                    socket.close();
                }
                catch (IOException ignored)
                {
                }
            }
            // Both I/O and Thrift transport failures come out as the same could-not-connect error,
            // naming host, port and the cause's message.
            ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_THRIFT_COULD_NOT_CONNECT.name(),
                settings.m_host, String.valueOf(settings.m_port), String.valueOf(e.getMessage()));
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Opens SASL GSSAPI on the socket as the subject of krbAuthType: 0 the JAAS entry Client if any, else the
     * ticket cache; 1 JAAS; 2 the ticket cache.
     */
    private static TTransport openKerberos(HiveJDBCSettings settings, TTransport socket) throws ErrorException
    {
        Subject subject = new Subject();
        // Holds the message key for the step that is running, so an error raised in the catch
        // names the step that failed.
        HiveJDBCMessageKey failure = HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_ERROR_GET_JAASCONFIGURE;
        try
        {
            // Type 1 always uses the JAAS entry Client; type 0 uses it only when the JAAS
            // configuration defines that entry; any other value, such as 2, goes to the ticket
            // cache.
            if (1 == settings.m_krbAuthType || (0 == settings.m_krbAuthType
                && null != Configuration.getConfiguration().getAppConfigurationEntry("Client")))
            {
                new LoginContext("Client", subject).login();
            }
            else
            {
                failure = HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_ERROR_GET_TICKETCACHE;
                Krb5LoginModule cache = new Krb5LoginModule();
                // No callback handler and doNotPrompt mean the login takes credentials only from
                // the ticket cache and never asks for a password.
                cache.initialize(subject, null, Map.of(), Map.of("useTicketCache", "true", "doNotPrompt", "true"));
                cache.login();
                // commit puts the principal and the credentials from the cache into the subject,
                // which doAs below depends on.
                cache.commit();
            }
            failure = HiveJDBCMessageKey.CONN_KERBEROS_PRIVILEGED_ACTION;
            // Runs the handshake as the subject, so GSSAPI finds the Kerberos credentials from the
            // login above.
            return Subject.doAs(subject, (PrivilegedExceptionAction<TTransport>) () ->
            {
                // Without a realm the standard GSSAPI client names the service by service name and
                // host; with a realm the principal is built as service/host@REALM, e.g.
                // hive/h.example@R.
                TTransport sasl = (null == settings.m_krbRealm) ? new TSaslClientTransport(
                    "GSSAPI", null, settings.m_krbServiceName, settings.m_krbHostFQDN, null, null, socket)
                    : new TSaslClientTransport(new RealmGssapiClient(settings.m_krbServiceName + "/"
                        + settings.m_krbHostFQDN + "@" + settings.m_krbRealm), socket);
                sasl.open();
                return sasl;
            });
        }
        catch (Exception e)
        {
            socket.close();
            // doAs wraps a checked exception from the action in PrivilegedActionException, so its
            // cause is unwrapped to report the real error.
            Throwable cause = (e instanceof PrivilegedActionException) ? e.getCause() : e;
            // A TTransportException means the SASL exchange itself failed and gets the general
            // authentication-failed key; anything else keeps the key of the step that was running.
            ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException((cause instanceof
                TTransportException ? HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_FAILED : failure).name(),
                String.valueOf(cause.getMessage()));
            error.initCause(cause);
            throw error;
        }
    }

    /**
     * SASL GSSAPI (RFC 4752) to a service principal in a given realm, which Java's own GSSAPI client, naming
     * the service by host, takes from the Kerberos configuration instead. No security layer.
     */
    private static final class RealmGssapiClient implements SaslClient
    {
        /**
         * The GSS context of the whole exchange; it is established over one or more
         * evaluateChallenge calls.
         */
        private final GSSContext m_context;

        /**
         * Becomes true only after the security-layer offer is answered, which ends the SASL
         * exchange.
         */
        private boolean m_complete;

        RealmGssapiClient(String principal) throws GSSException
        {
            // The well-known object identifier of the Kerberos 5 GSS mechanism, used both for the
            // name and for the context.
            Oid krb5 = new Oid("1.2.840.113554.1.2.2");
            GSSManager manager = GSSManager.getInstance();
            m_context = manager.createContext(
                manager.createName(principal, null, krb5), krb5, null, GSSContext.DEFAULT_LIFETIME);
            // Asks the server to prove its identity too, so the context completes only after the
            // server's reply token is checked.
            m_context.requestMutualAuth(true);
        }

        @Override
        public byte[] evaluateChallenge(byte[] challenge) throws SaslException
        {
            try
            {
                // Until the context is established, each server token goes to initSecContext; the
                // first call gets an empty challenge because hasInitialResponse is true.
                if (!m_context.isEstablished())
                {
                    byte[] token = m_context.initSecContext(challenge, 0, challenge.length);
                    // initSecContext returns null when there is nothing to send, and SASL needs an
                    // empty answer instead.
                    return (null == token) ? new byte[0] : token;
                }
                // The server's offer of security layers; the answer takes none.
                m_context.unwrap(challenge, 0, challenge.length, new MessageProp(0, false));
                m_complete = true;
                // The answer is wrapped with QOP 0 and no confidentiality, as the offer was
                // unwrapped.
                return m_context.wrap(new byte[] {1, 0, 0, 0}, 0, 4, new MessageProp(0, false));
            }
            catch (GSSException e)
            {
                throw new SaslException(e.getMessage(), e);
            }
        }

        @Override
        public String getMechanismName()
        {
            return "GSSAPI";
        }

        @Override
        public boolean hasInitialResponse()
        {
            // The client speaks first: the transport asks for the initial response before any
            // challenge from the server arrives.
            return true;
        }

        @Override
        public boolean isComplete()
        {
            return m_complete;
        }

        /**
         * No security layer is chosen, so traffic after the handshake is never wrapped; a call
         * here throws.
         */
        @Override
        public byte[] unwrap(byte[] incoming, int offset, int length)
        {
            throw new IllegalStateException("No security layer");
        }

        @Override
        public byte[] wrap(byte[] outgoing, int offset, int length)
        {
            throw new IllegalStateException("No security layer");
        }

        @Override
        public Object getNegotiatedProperty(String name)
        {
            // No negotiated properties, such as a QOP, are reported.
            return null;
        }

        @Override
        public void dispose() throws SaslException
        {
            try
            {
                m_context.dispose();
            }
            catch (GSSException e)
            {
                throw new SaslException(e.getMessage(), e);
            }
        }
    }

    /**
     * Answers the PLAIN handshake's questions for name and password; any other callback type fails
     * the handshake.
     */
    private static void answerPlainCallbacks(Callback[] callbacks, String user, String password)
        throws UnsupportedCallbackException
    {
        for (Callback callback : callbacks)
        {
            if (callback instanceof NameCallback)
            {
                ((NameCallback) callback).setName(user);
            }
            else if (callback instanceof PasswordCallback)
            {
                ((PasswordCallback) callback).setPassword(password.toCharArray());
            }
            else
            {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    /**
     * Stores the server's protocol version and the session's handle in the settings.
     */
    protected void openSession() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Asks for Spark protocol V8; the server answers with its own version, which may be lower
        // and is what the client uses afterwards.
        TOpenSessionReq req = new TOpenSessionReq(TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V8);
        // Credentials go in the request only for the PLAIN mechanisms, matching the SASL PLAIN
        // handshake that createTransport ran.
        if (AuthMech.SASL_PLAIN_UID == m_settings.m_authMech || AuthMech.UIDPWD == m_settings.m_authMech)
        {
            req.setUsername(m_settings.m_uid);
            if (AuthMech.UIDPWD == m_settings.m_authMech)
            {
                req.setPassword(m_settings.m_pwd);
            }
        }
        // The namespace is sent when either name is set; the one that is not set stays null in it.
        if (null != m_settings.m_catalog || null != m_settings.m_Schema)
        {
            req.setInitialNamespace(
                new TNamespace().setCatalogName(m_settings.m_catalog).setSchemaName(m_settings.m_Schema));
        }
        TOpenSessionResp resp = call("OpenSession", () -> m_client.OpenSession(req));
        // The status is checked before the version and handle are read, so a refused session never
        // stores a handle.
        checkStatus(resp.getStatus(), HiveJDBCMessageKey.CONN_SESSION_ERR);
        m_settings.m_protocolVersion = resp.getServerProtocolVersion();
        m_settings.m_sessionHandle = resp.getSessionHandle();
        // The session's own catalog and schema are kept only when the server reports them;
        // getCurrentCatalog and getCurrentSchema fall back to them.
        if (resp.isSetInitialNamespace())
        {
            m_sessionCatalog = resp.getInitialNamespace().getCatalogName();
            m_sessionSchema = resp.getInitialNamespace().getSchemaName();
        }
    }

    @Override
    public IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    @Override
    public DatabaseMetadataInfo getDatabaseMetadataInfo() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Not yet asked: two GetInfo requests, for the server's name and version, fill the cache.
        if (null == m_databaseMetadataInfo)
        {
            m_databaseMetadataInfo =
                new DatabaseMetadataInfo(getInfo(TGetInfoType.CLI_DBMS_NAME), getInfo(TGetInfoType.CLI_DBMS_VER));
        }
        return m_databaseMetadataInfo;
    }

    private String getInfo(TGetInfoType type) throws ErrorException
    {
        TGetInfoResp resp = call("GetInfo", () -> m_client.GetInfo(new TGetInfoReq(m_settings.m_sessionHandle, type)));
        checkStatus(resp.getStatus(), HiveJDBCMessageKey.CONN_GET_SERVER_VERSION_ERROR);
        // Only the string variant of the answer is read.
        return resp.getInfoValue().getStringValue();
    }

    @Override
    public String getCurrentCatalog()
    {
        // A catalog given in the settings wins over the one the server reported for the session.
        return (null != m_settings.m_catalog) ? m_settings.m_catalog : m_sessionCatalog;
    }

    @Override
    public String getCurrentSchema()
    {
        return (null != m_settings.m_Schema) ? m_settings.m_Schema : m_sessionSchema;
    }

    @Override
    public HiveExecutionContext executeStatement(String query, IExecutorUtility executor, HiveJDBCStatement statement)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, query, executor, statement);
        TExecuteStatementReq req = new TExecuteStatementReq(m_settings.m_sessionHandle, query);
        // Async mode lets ExecuteStatement return as soon as the operation starts;
        // handleOperationResponse then polls for its end.
        req.setRunAsync(true);
        req.setGetDirectResults(getDirectResults());
        // Arrow results are asked for only when the setting is on and the process driver is a
        // HiveJDBCCommonDriver that supports Arrow; a null driver fails the instanceof test.
        req.setCanReadArrowResult(m_settings.m_enableArrow
            && DSIDriverSingleton.getInstance() instanceof HiveJDBCCommonDriver
            && ((HiveJDBCCommonDriver) DSIDriverSingleton.getInstance()).supportsArrowSerialization());
        req.setCanDownloadResult(m_settings.m_downloadableResultSettings.m_isEnableQueryResultDownload);
        req.setCanDecompressLZ4Result(m_settings.m_isEnableQueryResultLZ4Compression);
        if (null != executor)
        {
            List<TSparkParameter> parameters = executor.getParameterList();
            // The parameters field is left unset when there are none.
            if (null != parameters && !parameters.isEmpty())
            {
                req.setParameters(parameters);
            }
            try
            {
                // Treats the executor's timeout as milliseconds and rounds up to whole seconds:
                // 1500 gives 2, 1000 gives 1 and 0 stays 0.
                req.setQueryTimeout((executor.getQueryTimeout() + 999) / 1000);
            }
            catch (Exception e)
            {
                // A timeout that can't be read is only logged, and the request goes out without
                // one.
                LogUtilities.logWarning(e, m_logger);
            }
        }
        TExecuteStatementResp resp = call("ExecuteStatement", () -> m_client.ExecuteStatement(req));
        return handleOperationResponse(resp, executor);
    }

    /**
     * Waits until the started operation ends (unless canceled manually), then reads its row count, metadata and
     * direct results.
     */
    protected HiveExecutionContext handleOperationResponse(TExecuteStatementResp resp, IExecutorUtility executor)
        throws ErrorException
    {
        // A refused start throws here, before any context is made.
        checkStatus(resp.getStatus(), HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_FROM_SERVER);
        HiveExecutionContext context = createExecutionContext();
        context.m_logger = m_logger;
        context.m_executeResponse = resp;
        context.m_operationHandle = resp.getOperationHandle();
        // Marks the operation as open on the server, so closeOperation and cancelOperation know
        // there is something to end.
        context.m_hasOpenOperation = true;
        if (null != executor)
        {
            // The executor gets the context before polling starts, so a cancel can reach this
            // operation while it still runs.
            executor.setExeContext(context);
            if (null != executor.getStatement() && executor instanceof IQueryExecutor)
            {
                // A cancel from another thread finds the operation through the statement.
                executor.getStatement().setCurrentExecutor((IQueryExecutor) executor);
            }
        }
        TSparkDirectResults direct = resp.getDirectResults();
        // A status that came with the direct results can end the operation with no poll at all;
        // without one, the loop polls at once.
        TGetOperationStatusResp status = (null == direct) ? null : direct.getOperationStatus();
        while (null == status || TOperationState.INITIALIZED_STATE == status.getOperationState()
            || TOperationState.PENDING_STATE == status.getOperationState()
            || TOperationState.RUNNING_STATE == status.getOperationState())
        {
            // A manual cancel from another thread stops the wait at the next check; the context is
            // returned without reading its results.
            if (context.m_isManualCanceled.get())
            {
                return context;
            }
            // The first poll goes out with no sleep; each later one waits POLL_INTERVAL_MS, so a
            // query of about 350 ms takes roughly four polls.
            if (null != status)
            {
                try
                {
                    Thread.sleep(POLL_INTERVAL_MS);
                }
                catch (InterruptedException e)
                {
                    // The interrupt flag is restored before the statement is reported as canceled,
                    // so callers can still see the interrupt.
                    Thread.currentThread().interrupt();
                    throw canceled();
                }
            }
            status = call("GetOperationStatus",
                () -> m_client.GetOperationStatus(new TGetOperationStatusReq(context.m_operationHandle)));
            // A server error or an invalid handle during polling ends the wait with an error.
            checkStatus(status.getStatus(), HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_FROM_SERVER);
        }
        switch (status.getOperationState())
        {
            case FINISHED_STATE:
                break;
            // A cancel the user asked for returns the context quietly; a cancel from elsewhere is
            // reported as an error.
            case CANCELED_STATE:
                if (context.m_isManualCanceled.get())
                {
                    return context;
                }
                throw canceled();
            case TIMEDOUT_STATE:
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.QUERY_TIMEOUT_ERR.name(), String.valueOf(status.getErrorMessage()));
            default:
                // Any other end state, e.g. an error or a closed operation, is reported with the
                // server's message, or with the state's name when the server gives no message.
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_FROM_SERVER.name(), (null != status.getErrorMessage())
                        ? status.getErrorMessage() : status.getOperationState().name());
        }
        // The row count is taken only when the server set it, so the context keeps its own default
        // for statements that report none.
        if (status.isSetNumModifiedRows())
        {
            context.m_rowCount = status.getNumModifiedRows();
        }
        // Only operations with a result set have a schema; the metadata that came with the direct
        // results is used when present, which saves a request.
        if (context.m_operationHandle.isHasResultSet())
        {
            readResultSetMetadata(context, (null == direct) ? null : direct.getResultSetMetadata());
        }
        if (null != direct)
        {
            // Done last, after the schema is known, so the direct rows can be read as that schema.
            context.handleDirectResultsResp(m_logger, direct);
        }
        return context;
    }

    private void readResultSetMetadata(HiveOperationContext context, TGetResultSetMetadataResp metadata)
        throws ErrorException
    {
        if (null == metadata)
        {
            // No metadata came with the answer, so it is fetched with its own request.
            metadata = call("GetResultSetMetadata",
                () -> m_client.GetResultSetMetadata(new TGetResultSetMetadataReq(context.m_operationHandle)));
            checkStatus(metadata.getStatus(), HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_FROM_SERVER);
        }
        context.m_schema = metadata.getSchema();
        // URL-based results also count as Arrow, so the Arrow buffer reads them as well as inline
        // Arrow batches.
        context.m_isArrowResult = TSparkRowSetType.ARROW_BASED_SET == metadata.getResultFormat()
            || TSparkRowSetType.URL_BASED_SET == metadata.getResultFormat();
        context.m_isLz4Compressed = metadata.isLz4Compressed();
        List<TColumnDesc> columns = context.m_schema.getColumns();
        context.m_columnTypes = new int[columns.size()];
        for (int i = 0; i < columns.size(); i++)
        {
            // One JDBC type per column, in the schema's order, so column i of a row matches
            // m_columnTypes[i].
            context.m_columnTypes[i] = toJdbcType(columns.get(i));
        }
    }

    private static int toJdbcType(TColumnDesc column)
    {
        // Only the first type entry's primitive type is looked at; types not listed, such as
        // STRING or VARCHAR, become VARCHAR, and FLOAT becomes REAL.
        switch (column.getTypeDesc().getTypes().get(0).getPrimitiveEntry().getType())
        {
            case BOOLEAN_TYPE: return Types.BOOLEAN;
            case TINYINT_TYPE: return Types.TINYINT;
            case SMALLINT_TYPE: return Types.SMALLINT;
            case INT_TYPE: return Types.INTEGER;
            case BIGINT_TYPE: return Types.BIGINT;
            case FLOAT_TYPE: return Types.REAL;
            case DOUBLE_TYPE: return Types.DOUBLE;
            case TIMESTAMP_TYPE: return Types.TIMESTAMP;
            case DATE_TYPE: return Types.DATE;
            case DECIMAL_TYPE: return Types.DECIMAL;
            case BINARY_TYPE: return Types.BINARY;
            case CHAR_TYPE: return Types.CHAR;
            case NULL_TYPE: return Types.NULL;
            default: return Types.VARCHAR;
        }
    }

    @Override
    public void cancelOperation(HiveExecutionContext context) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, context);
        // The flag is set before the request, so a thread polling in handleOperationResponse stops
        // even if the server call fails.
        context.m_isManualCanceled.set(true);
        // The server is asked to cancel only while it still holds the operation.
        if (null != context.m_operationHandle && context.m_hasOpenOperation)
        {
            checkStatus(call("CancelOperation",
                () -> m_client.CancelOperation(new TCancelOperationReq(context.m_operationHandle))).getStatus(),
                HiveJDBCMessageKey.HIVE_OPERATION_CANCELLATION_ERR);
        }
    }

    @Override
    public void closeOperation(HiveOperationContext context) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, context);
        if (null != context.m_operationHandle && context.m_hasOpenOperation)
        {
            // Cleared before the request, so a failed close is not sent again by a later
            // closeOperation.
            context.m_hasOpenOperation = false;
            checkStatus(call("CloseOperation",
                () -> m_client.CloseOperation(new TCloseOperationReq(context.m_operationHandle))).getStatus(),
                HiveJDBCMessageKey.HIVE_OPERATION_CLOSING_ERR);
        }
        // A statement canceled by the user ends with the cancel, whatever its kind
        if (context instanceof HiveExecutionContext && ((HiveExecutionContext) context).m_isManualCanceled.getAndSet(false))
        {
            // getAndSet clears the flag, so a canceled statement reports the cancel once and a
            // later close stays quiet.
            throw canceled();
        }
    }

    @Override
    public void fetchNRows(HiveOperationContext context, RowsetBuffer<HiveServer2BaseBuffer> rowset, int maxRows)
        throws ErrorException, OperationCanceledException
    {
        LogUtilities.logFunctionEntrance(m_logger, context, rowset, maxRows);
        fetchFromServer(context, rowset, maxRows);
        // After the last page the operation is closed so the server frees it; more rows mean it
        // stays open for the next call.
        if (!context.m_serverHasMoreRows)
        {
            closeOperation(context);
        }
    }

    /**
     * Puts the page that came with the execution's answer, else the server's next page, into the row set.
     */
    public void fetchFromServer(HiveOperationContext context, RowsetBuffer<HiveServer2BaseBuffer> rowset, int maxRows)
        throws ErrorException, OperationCanceledException
    {
        LogUtilities.logFunctionEntrance(m_logger, context, rowset, maxRows);
        HiveExecutionContext exeContext =
            (context instanceof HiveExecutionContext) ? (HiveExecutionContext) context : null;
        // Fetching a manually canceled statement fails at once rather than reading further rows.
        if (null != exeContext && exeContext.m_isManualCanceled.get())
        {
            throw canceled();
        }
        TFetchResultsResp resp = (null == exeContext) ? null : exeContext.m_directFetchResponse;
        // The page that came with the execution's answer is used once and then dropped, so the
        // next call goes to the server.
        if (null != resp)
        {
            exeContext.m_directFetchResponse = null;
        }
        else if (context.m_hasOpenOperation)
        {
            TFetchResultsReq req = new TFetchResultsReq(context.m_operationHandle, TFetchOrientation.FETCH_NEXT, maxRows);
            // A start offset applies to one fetch only; -1 means none, and it is reset after use.
            if (0 <= context.m_fetchStartRowOffset)
            {
                req.setStartRowOffset(context.m_fetchStartRowOffset);
                context.m_fetchStartRowOffset = -1;
            }
            resp = call("FetchResults", () -> m_client.FetchResults(req));
            checkStatus(resp.getStatus(), HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR);
        }
        // The previous page's buffer is closed first, whatever happens next, so no more than one
        // buffer per row set stays open.
        if (null != rowset.getBuffer())
        {
            rowset.getBuffer().close();
            rowset.setBuffer(null);
        }
        // No answer, e.g. an operation already closed, or an answer without rows ends the result
        // for both the buffer and the server.
        if (null == resp || !resp.isSetResults())
        {
            rowset.m_bufferHasMoreRows = false;
            context.m_serverHasMoreRows = false;
            return;
        }
        HiveServer2BaseBuffer buffer;
        // Arrow or URL-based results use the driver's Arrow buffer; otherwise protocol V6 and
        // later use the column-based buffer and older versions the row-based one.
        if (context.m_isArrowResult)
        {
            buffer = ((HiveJDBCCommonDriver) DSIDriverSingleton.getInstance()).createArrowBuffer(
                m_logger, context.m_schema.getColumns(), context.m_isLz4Compressed, m_settings);
        }
        else if (m_settings.m_protocolVersion.getValue() >= TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6.getValue())
        {
            buffer = new HS2v6Buffer(m_logger, m_settings, context);
        }
        else
        {
            buffer = new HS2Buffer(m_logger, m_settings);
        }
        buffer.initializeBuffer(resp);
        rowset.setBuffer(buffer);
        context.m_isServerReturnedResultLinks = resp.getResults().isSetResultLinks();
        // A Spark server's hasMoreRows is taken as it is; otherwise a page with rows means more
        // may follow and an empty page ends the result.
        rowset.m_bufferHasMoreRows = correctHasMoreRowsResult() ? resp.isHasMoreRows() : (0 < rowset.getNumRows());
        context.m_serverHasMoreRows = rowset.m_bufferHasMoreRows;
    }

    /**
     * The protocol has no call for an operation's log.
     */
    @Override
    public List<String> getQueryLog(HiveExecutionContext context, boolean retrieveLatestLog, int maxRows)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, context, retrieveLatestLog, maxRows);
        // An empty list, so callers that show the log find nothing to show.
        return new ArrayList<>();
    }

    @Override
    public boolean hasMoreLogs(HiveExecutionContext context)
    {
        return false;
    }

    /**
     * Not implemented: queries are sent natively, not translated by the engine.
     */
    @Override
    public DSIExtJResultSet getTable(String catalog, String schema, String table, HiveJDBCStatement statement)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schema, table, statement);
        // Always throws; callers must not rely on this path.
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    /**
     * Whether the server's hasMoreRows can be trusted: Spark servers fill it, older HiveServer2 servers may not.
     */
    public boolean correctHasMoreRowsResult()
    {
        // True only when the server's protocol version is a Spark one.
        return isSparkProtocol();
    }

    @Override
    public HiveExecutionContext executeGetCatalogs() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Like every metadata call here, it starts a server operation that is polled and fetched
        // like a query's.
        return executeMetadataOperation("GetCatalogs", () -> m_client.GetCatalogs(
            new TGetCatalogsReq(m_settings.m_sessionHandle).setGetDirectResults(getDirectResults())));
    }

    @Override
    public HiveExecutionContext executeGetSchemas(String catalog, String schemaPattern) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern);
        return executeMetadataOperation("GetSchemas", () -> m_client.GetSchemas(
            new TGetSchemasReq(m_settings.m_sessionHandle).setCatalogName(catalog).setSchemaName(schemaPattern)
                .setGetDirectResults(getDirectResults())));
    }

    @Override
    public HiveExecutionContext executeGetTables(String catalog, String schemaPattern, String tablePattern,
        List<String> tableTypes) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, tablePattern, tableTypes);
        return executeMetadataOperation("GetTables", () -> m_client.GetTables(
            new TGetTablesReq(m_settings.m_sessionHandle).setCatalogName(catalog).setSchemaName(schemaPattern)
                .setTableName(tablePattern).setTableTypes(tableTypes).setGetDirectResults(getDirectResults())));
    }

    @Override
    public HiveExecutionContext executeGetColumns(String catalog, String schemaPattern, String tablePattern,
        String columnPattern) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, tablePattern, columnPattern);
        return executeMetadataOperation("GetColumns", () -> m_client.GetColumns(
            new TGetColumnsReq(m_settings.m_sessionHandle).setCatalogName(catalog).setSchemaName(schemaPattern)
                .setTableName(tablePattern).setColumnName(columnPattern).setGetDirectResults(getDirectResults())));
    }

    @Override
    public HiveExecutionContext executeGetFunctions(String catalog, String schemaPattern, String functionPattern)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, functionPattern);
        // A missing function pattern becomes "%", which matches every function, because the
        // request needs a name.
        return executeMetadataOperation("GetFunctions", () -> m_client.GetFunctions(
            new TGetFunctionsReq(m_settings.m_sessionHandle, (null == functionPattern) ? "%" : functionPattern)
                .setCatalogName(catalog).setSchemaName(schemaPattern).setGetDirectResults(getDirectResults())));
    }

    @Override
    public HiveExecutionContext executeGetPrimaryKeys(String catalog, String schema, String table)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schema, table);
        return executeMetadataOperation("GetPrimaryKeys", () -> m_client.GetPrimaryKeys(
            new TGetPrimaryKeysReq(m_settings.m_sessionHandle).setCatalogName(catalog).setSchemaName(schema)
                .setTableName(table).setGetDirectResults(getDirectResults())));
    }

    @Override
    public HiveExecutionContext executeGetCrossReference(String parentCatalog, String parentSchema,
        String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, parentCatalog, parentSchema, parentTable, foreignCatalog,
            foreignSchema, foreignTable);
        return executeMetadataOperation("GetCrossReference", () -> m_client.GetCrossReference(
            new TGetCrossReferenceReq(m_settings.m_sessionHandle).setParentCatalogName(parentCatalog)
                .setParentSchemaName(parentSchema).setParentTableName(parentTable)
                .setForeignCatalogName(foreignCatalog).setForeignSchemaName(foreignSchema)
                .setForeignTableName(foreignTable).setGetDirectResults(getDirectResults())));
    }

    @Override
    public ArrayList<HiveCommonSchemasMetadataSourceRow> getSchemas(
        Map<MetadataSourceColumnTag, String> literalRestrictions, ArrayList<String> restrictionPatterns,
        HiveJDBCStatement statement) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, literalRestrictions, restrictionPatterns, statement);
        ArrayList<HiveCommonSchemasMetadataSourceRow> schemas = new ArrayList<>();
        // The catalog comes from the literal restrictions and the schema pattern from the
        // restriction list; the rows are fetched through this client and reduced to the two name
        // columns.
        for (Map<MetadataSourceColumnTag, String> row : MetadataUtils.fetchRows(this, executeGetSchemas(
            literalRestrictions.get(MetadataSourceColumnTag.CATALOG_NAME),
            MetadataUtils.getRestriction(restrictionPatterns, MetadataUtils.SCHEMA_PATTERN_IDX))))
        {
            schemas.add(new HiveCommonSchemasMetadataSourceRow(
                row.get(MetadataSourceColumnTag.CATALOG_NAME), row.get(MetadataSourceColumnTag.SCHEMA_NAME)));
        }
        return schemas;
    }

    @Override
    public boolean isSwitchRestrict()
    {
        return false;
    }

    /**
     * Spark protocols have GetPrimaryKeys and GetCrossReference.
     */
    public boolean IsSupportPrimaryKeysForeignKeys()
    {
        return isSparkProtocol();
    }

    private boolean isSparkProtocol()
    {
        // Needs the protocol version that openSession stored; before that it answers false.
        return null != m_settings.m_protocolVersion
            && m_settings.m_protocolVersion.getValue() >= TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V1.getValue();
    }

    /**
     * Takes in a metadata call's answer as an execution's: fields 1 to 3 (status, operation handle, direct results)
     * are the same in every answer.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private HiveExecutionContext executeMetadataOperation(String api, ThriftCall<? extends TBase> metadataCall)
        throws ErrorException
    {
        // Every metadata request goes through call, so it is serialized and its Thrift errors are
        // converted like the others.
        TBase resp = call(api, metadataCall);
        TExecuteStatementResp executeResp = new TExecuteStatementResp();
        // Copies status, operation handle and direct results by their Thrift field ids, so every
        // metadata answer is handled by the same code as an execution.
        for (int id = 1; id <= 3; id++)
        {
            executeResp.setFieldValue(executeResp.fieldForId(id), resp.getFieldValue(resp.fieldForId(id)));
        }
        // No executor is passed, so a metadata operation is not registered for cancel and has no
        // timeout.
        return handleOperationResponse(executeResp, null);
    }

    private TSparkGetDirectResults getDirectResults()
    {
        // Null leaves the field unset, and the server then sends no rows with its answer;
        // otherwise the first page holds up to m_rowsFetchedPerBlock rows.
        return m_settings.m_enableDirectResults ? new TSparkGetDirectResults(m_settings.m_rowsFetchedPerBlock) : null;
    }

    @Override
    public void disconnect() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        try
        {
            // Sends CloseSession only once: the handle is cleared after a successful close.
            if (null != m_settings.m_sessionHandle)
            {
                checkStatus(call("CloseSession",
                    () -> m_client.CloseSession(new TCloseSessionReq(m_settings.m_sessionHandle))).getStatus(),
                    HiveJDBCMessageKey.CONN_DICONNECT_ERR);
                m_settings.m_sessionHandle = null;
            }
        }
        finally
        {
            // The transport is closed even when CloseSession fails, so the connection is always
            // released.
            m_client.getOutputProtocol().getTransport().close();
        }
    }

    /**
     * Makes one call at a time, turning Thrift errors into ErrorExceptions.
     */
    protected <R> R call(String api, ThriftCall<R> call) throws ErrorException
    {
        // Locking on the client lets a cancel from another thread go out between two polls of a
        // running statement, but never in the middle of another request.
        synchronized (m_client)
        {
            try
            {
                return call.call();
            }
            catch (TTransportException e)
            {
                // Transport failures become communication-link errors; any other Thrift error
                // names the API and the message.
                throw handleTTransportException(e, api);
            }
            catch (TException e)
            {
                ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.API_CALL_ERR.name(), api, String.valueOf(e.getMessage()));
                error.initCause(e);
                throw error;
            }
        }
    }

    private static OperationCanceledException canceled()
    {
        return new OperationCanceledException(101, HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
    }

    private static void checkStatus(TStatus status, HiveJDBCMessageKey key) throws ErrorException
    {
        // Only error and invalid-handle codes throw; success with info and still-executing pass.
        if (TStatusCode.ERROR_STATUS == status.getStatusCode()
            || TStatusCode.INVALID_HANDLE_STATUS == status.getStatusCode())
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(key.name(),
                (null != status.getErrorMessage()) ? status.getErrorMessage() : status.getStatusCode().name());
        }
    }

    /**
     * A communication link failure, naming the API call when the settings ask.
     */
    protected ErrorException handleTTransportException(TTransportException ex, String methodName)
    {
        LogUtilities.logFunctionEntrance(m_logger, ex, methodName);
        String reason = String.valueOf(ex.getMessage());
        boolean withApi = m_settings.m_addApiCallToTTransportExceptionMessage;
        // Names the API next to the reason only when the setting asks; otherwise the message
        // carries the reason alone.
        ErrorException error = new ErrorException(DiagState.DIAG_COMM_LINK_FAILURE, 101,
            (withApi ? HiveJDBCMessageKey.API_CALL_ERR : HiveJDBCMessageKey.COMM_LINK_FAILURE).name(),
            withApi ? new String[] {methodName, reason} : new String[] {reason}, -1);
        error.initCause(ex);
        return error;
    }

    protected HiveExecutionContext createExecutionContext()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Protected, so a subclass can return its own context type, which handleOperationResponse
        // then fills.
        return new HiveExecutionContext(m_settings);
    }

    protected HS2ClientWrapper fetchOauthClientWrapper(TProtocol tProtocol, ILogger log) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(log, tProtocol, log);
        // Called from the constructor after m_settings is assigned, which this method reads.
        return new HS2OAuthClientWrapper(tProtocol, log, m_settings);
    }
}
