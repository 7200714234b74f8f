/*
 * Makes sure each HiveServer2 Thrift call goes out with a current OAuth bearer token, and retries
 * a call once when the server reports the token expired. Every send_ override, and OpenSession,
 * calls validateTokens first. Depending on the configured flow (token passthrough, client
 * credentials, or a browser authorization-code flow with a code challenge), validateTokens obtains
 * or refreshes an access token and writes it into an Authorization header on the HTTP transport.
 * The request/response overrides hold the instance lock and catch TETokenExpirationException;
 * handleTokenExpiration then revalidates the tokens and decides whether the call is repeated once.
 * State is shared through m_settings.m_oAuthSettings, which is changed in place, and through
 * m_updateToken, which marks a new token still to be written to the header. For the browser flow,
 * m_codeVerifier links challenge generation to the token exchange, and two host-keyed token caches
 * can be used.
 */
package com.nortevik.client.hivecommon.api;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.hivecommon.exceptions.TETokenExpirationException;
import com.nortevik.client.hivecommon.utils.OAuthTokenCache;
import com.nortevik.client.jdbc.common.OAuthFlow;
import com.nortevik.client.jdbc.oauth.OAuthFactory;
import com.nortevik.client.jdbc.oauth.RefreshTokenExpiredException;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelDelegationTokenReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelDelegationTokenResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelOperationReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseOperationReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseOperationResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseSessionReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseSessionResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCatalogsReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCatalogsResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetColumnsReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetColumnsResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetDelegationTokenReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetDelegationTokenResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetSchemasReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetSchemasResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTableTypesReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTableTypesResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTablesReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTablesResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTypeInfoReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTypeInfoResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TRenewDelegationTokenReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TRenewDelegationTokenResp;
import com.nortevik.client.jdbc42.internal.apache.thrift.TException;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * <p>HiveServer2 client wrapper that handles OAuth authentication.</p>
 *
 */
public class HS2OAuthClientWrapper extends HS2ClientWrapper
{
	//Constants
	public static final String AUTHORIZATION_KEY="Authorization";
	/**
	 * The trailing space belongs to the prefix, so the header value is this string followed
	 * directly by the token; a token abc gives "Bearer abc".
	 */
	public static final String TOKEN_TYPE_BEARER = "Bearer ";
	
	//URL elements for browser based
	private static String OAUTH2_CODE_RESPONSE_TYPE_STR = "response_type=code&";
	private static String HTTP_LOCALHOST_PREFIX = "http://localhost:";
	
	//Query parameter OAuth2 keys
	private static String OAUTH2_CLIENT_ID_STR = "client_id";
	private static String OAUTH2_CLIENT_SECRET_STR = "client_secret";
	private static String OAUTH2_REDIRECTURL_STR = "redirect_uri";
	private static String OAUTH2_CODE_CHALLENGE_STR = "code_challenge";
	private static String OAUTH2_CODE_CHALLENGE_METHOD_STR = "code_challenge_method";
	private static String OAUTH2_SCOPE_STR = "scope";
	private static String OAUTH2_STATE_STR = "state";
	
	/**
	 * Number of random bytes drawn per round in generateCodeChallenge. Non-alphanumeric characters
	 * are stripped afterwards, so each round yields a smaller and varying number of characters.
	 */
	private static int OAUTH2_CODE_VERIFIER_GEN_LENGTH = 200;
	/**
	 * generateCodeChallenge keeps adding rounds until the verifier has at least this many
	 * characters. Each round's whole output is appended, so the final verifier can be longer than
	 * this.
	 */
	private static int OAUTH2_CODE_VERIFIER_MIN_LENGTH = 50;
	
	//OAuth cache keys
	private static String OAUTH2_REFRESH_TOKEN = "refresh";
	/**
	 * Passed to OAuthTokenCache in the constructor for the access-token cache, while the refresh
	 * name above goes to the refresh-token cache.
	 */
	private static String OAUTH2_ACCESS_TOKEN = "access";
	
	//Members
    protected ILogger m_logger;
 	protected HiveJDBCSettings m_settings;
 	/**
 	 * Replaced on every call to getBrowserSSODetails. It supplies the port used in the redirect
 	 * URI, runs the browser exchange, and reports success, whether any response came, and the
 	 * authorization code.
 	 */
 	private WebBrowserOAuthClient m_browserClient=null;
 	/**
 	 * This cache and the one below are created only in the constructor and only for the BROWSER
 	 * flow, so they stay null for other flows. executeBrowserAuthFlow reaches them only when the
 	 * flow is BROWSER.
 	 */
 	private OAuthTokenCache m_refreshTokenCache;
 	private OAuthTokenCache m_accessTokenCache;
 	/**
 	 * Written by generateCodeChallenge, then read by generateBrowserConnectionString for the state
 	 * value and copied into settings by getBrowserSSODetails. It must therefore not be regenerated
 	 * between building the authorize URL and the token exchange.
 	 */
 	private String m_codeVerifier;
 	/**
 	 * Set true by the flow methods once a new access token sits in m_settings. validateTokens
 	 * consumes it by writing the Authorization header and then resetting it to false.
 	 */
 	private boolean m_updateToken=false;
    
    public HS2OAuthClientWrapper(TProtocol in, ILogger logger, HiveJDBCSettings settings) throws ErrorException
    {  
    	super(in, logger, settings);
    	
	 	LogUtilities.logFunctionEntrance(logger, in, logger, settings);
	 	m_logger = logger;
	 	m_settings = settings;
	 	
	 	// Only the browser flow reads the token caches, so they are built only when that flow is
	 	// configured at construction time.
	 	if(OAuthFlow.BROWSER == settings.m_oAuthSettings.m_authFlow)
		{
			//initialize the cache beans
			m_refreshTokenCache = new OAuthTokenCache(logger,settings,OAUTH2_REFRESH_TOKEN);	
			m_accessTokenCache = new OAuthTokenCache(logger,settings,OAUTH2_ACCESS_TOKEN);
		}
    }
    
	/**
	 * Each request/response override follows this pattern. The call runs under the instance lock,
	 * so a token refresh and header change cannot interleave with another call on this client. On
	 * TETokenExpirationException, handleTokenExpiration either rethrows or installs a fresh token,
	 * and the call is then made exactly once more. An expiry or other failure on that second
	 * attempt is not caught and reaches the caller.
	 */
	@Override
    public TCancelDelegationTokenResp CancelDelegationToken(
	    TCancelDelegationTokenReq req) throws TException
    {
 		LogUtilities.logFunctionEntrance(m_logger, req);

    	synchronized(this)
    	{
    		try
    		{
    			return super.CancelDelegationToken(req);
    		}
    		catch(TETokenExpirationException ex)
    		{
    			handleTokenExpiration(ex);

    			//Call the super method again
    			return super.CancelDelegationToken(req);
    		}
    	}
    }
    
    /**
     * Same lock-and-retry-once handling as CancelDelegationToken, applied to closing an operation.
     */
    @Override
    public TCloseOperationResp CloseOperation(
    	    TCloseOperationReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger,req);
        synchronized(this)
        { 
        	try
        	{
        		return super.CloseOperation(req);
        	}
        	catch(TETokenExpirationException ex)
        	{
        		handleTokenExpiration(ex);

    			//Call the super method again
    			return super.CloseOperation(req);
        	}
        }
    }


    /**
     * Closing a session also gets one retry after expiry, so a session can still be closed with a
     * renewed token.
     */
    @Override
    public TCloseSessionResp CloseSession(TCloseSessionReq req)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
    	synchronized(this)
    	{	
    		try
        	{
    			return super.CloseSession(req);
        	}
        	catch(TETokenExpirationException ex)
        	{
        		handleTokenExpiration(ex);

    			//Call the super method again
    			return super.CloseSession(req);
        	}
    	}
    }

    
    /**
     * A statement is resubmitted whole on retry, since super.ExecuteStatement is simply called
     * again with the same request object.
     */
    @Override
    public TExecuteStatementResp ExecuteStatement(
	    TExecuteStatementReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
    	
       	synchronized(this)
    	{
    		try
    		{
    			return super.ExecuteStatement(req);
    		}
    		catch(TETokenExpirationException ex)
    		{
    			handleTokenExpiration(ex);

    			//Call the super method again
    			return super.ExecuteStatement(req);
    		}
    	}
    }

    
    /**
     * Fetch retry reuses the same request, so the fetch is repeated with the same request fields.
     */
    @Override
    public TFetchResultsResp FetchResults(TFetchResultsReq req)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);   
    	synchronized(this)
    	{
    		try
    		{
    			return super.FetchResults(req);
    		}
    		catch(TETokenExpirationException ex)
    		{
    			handleTokenExpiration(ex);

    			//Call the super method again
    			return super.FetchResults(req);
    		}
    	}
    }

    
    /**
     * Metadata calls from here to GetTypeInfo all share the lock-and-retry-once pattern described
     * on CancelDelegationToken.
     */
    @Override
    public TGetCatalogsResp GetCatalogs(TGetCatalogsReq req)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
       	synchronized(this)
    	{
    		try
    		{
    			return super.GetCatalogs(req);
    		}
    		catch(TETokenExpirationException ex)
    		{
    			handleTokenExpiration(ex);

    			//Call the super method again
    			return super.GetCatalogs(req);
    		}
    	}
    }

    
    @Override
    public TGetColumnsResp GetColumns(TGetColumnsReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
       	synchronized(this)
    	{
    		try
    		{
    			return super.GetColumns(req);
    		}
    		catch(TETokenExpirationException ex)
    		{
    			handleTokenExpiration(ex);

    			//Call the super method again
    			return super.GetColumns(req);
    		}
    	}
    }

    
    @Override
    public TGetDelegationTokenResp GetDelegationToken(
	    TGetDelegationTokenReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
    	
       	synchronized(this)
    	{
    		try
    		{
    			return super.GetDelegationToken(req);
    		}
    		catch(TETokenExpirationException ex)
    		{
    			handleTokenExpiration(ex);

    			//Call the super method again
    			return super.GetDelegationToken(req);
    		}
    	}
    }

    
    @Override
    public TGetFunctionsResp GetFunctions(TGetFunctionsReq req)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req); 	
       	synchronized(this)
    	{
    		try
    		{
    			return super.GetFunctions(req);
    		}
    		catch(TETokenExpirationException ex)
    		{
    			handleTokenExpiration(ex);

    			//Call the super method again
    			return super.GetFunctions(req);
    		}
    	}
    }

    
    @Override
    public TGetInfoResp GetInfo(TGetInfoReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
       	synchronized(this)
    	{
    		try
    		{
    			return super.GetInfo(req);
    		}
    		catch(TETokenExpirationException ex)
    		{
    			handleTokenExpiration(ex);

    			//Call the super method again
    			return super.GetInfo(req);
    		}
    	}	
    }

    
    /**
     * Status polling also retries once, so a poll that hits an expired token does not fail at once
     * when a new token can be obtained.
     */
    @Override
    public TGetOperationStatusResp GetOperationStatus(
	    TGetOperationStatusReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
      	synchronized(this)
    	{
    		try
    		{
    			return super.GetOperationStatus(req);
    		}
    		catch(TETokenExpirationException ex)
    		{
    			handleTokenExpiration(ex);

    			//Call the super method again
    			return super.GetOperationStatus(req);
    		}
    	}  
    }

    
    @Override
    public TGetResultSetMetadataResp GetResultSetMetadata(
	    TGetResultSetMetadataReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
     	synchronized(this)
    	{
    		try
    		{
    			return super.GetResultSetMetadata(req);
    		}
    		catch(TETokenExpirationException ex)
    		{
    			handleTokenExpiration(ex);

    			//Call the super method again
    			return super.GetResultSetMetadata(req);
    		}
    	} 
    }

    
    @Override
    public TGetSchemasResp GetSchemas(TGetSchemasReq req)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
     	synchronized(this)
    	{
    		try
    		{
    			return super.GetSchemas(req);
    		}
    		catch(TETokenExpirationException ex)
    		{
    			handleTokenExpiration(ex);

    			//Call the super method again
    			return super.GetSchemas(req);
    		}
    	} 
    }

    
    @Override
    public TGetTableTypesResp GetTableTypes(TGetTableTypesReq req)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
      	synchronized(this)
    	{
    		try
    		{
    			return super.GetTableTypes(req);
    		}
    		catch(TETokenExpirationException ex)
    		{
    			handleTokenExpiration(ex);

    			//Call the super method again
    			return super.GetTableTypes(req);
    		}
    	} 
    }

    
    @Override
    public TGetTablesResp GetTables(TGetTablesReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
      	synchronized(this)
    	{
    		try
    		{
    			return super.GetTables(req);
    		}
    		catch(TETokenExpirationException ex)
    		{
    			handleTokenExpiration(ex);

    			//Call the super method again
    			return super.GetTables(req);
    		}
    	} 
    }

    
    @Override
    public TGetTypeInfoResp GetTypeInfo(TGetTypeInfoReq req)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
      	synchronized(this)
    	{
    		try
    		{
    			return super.GetTypeInfo(req);
    		}
    		catch(TETokenExpirationException ex)
    		{
    			handleTokenExpiration(ex);

    			//Call the super method again
    			return super.GetTypeInfo(req);
    		}
    	} 
    }
    
    /**
     * Unlike the other request/response overrides, this one runs validateTokens before the first
     * attempt, so the session opens with a token already checked. The retry does not call
     * validateTokens again because handleTokenExpiration has just done so.
     */
    @Override
    public TOpenSessionResp OpenSession(TOpenSessionReq req)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
       	synchronized(this)
    	{
    		try
    		{
    			validateTokens();
    			return super.OpenSession(req);
    		}
    		catch(TETokenExpirationException ex)
    		{
    			handleTokenExpiration(ex);

    			//Call the super method again
    			return super.OpenSession(req);
    		}
    	} 
    }

    
    /**
     * Renewal of a delegation token uses the same single retry after an OAuth expiry.
     */
    @Override
    public TRenewDelegationTokenResp RenewDelegationToken(
	    TRenewDelegationTokenReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger, req);
    	synchronized(this)
    	{
    		try
    		{
    			return super.RenewDelegationToken(req);
    		}
    		catch(TETokenExpirationException ex)
    		{
    			handleTokenExpiration(ex);

    			//Call the super method again
    			return super.RenewDelegationToken(req);
    		}
    	} 
    }

    
    
    /**
     * Each send_ override checks the tokens just before the request is written, so the
     * Authorization header carries any token obtained at that moment. These methods take no lock
     * themselves because validateTokens synchronizes on this internally.
     */
    @Override
    public void send_CancelDelegationToken(TCancelDelegationTokenReq params)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger);
       	validateTokens();
		super.send_CancelDelegationToken(params);
    }

    
    @Override
    public void send_CancelOperation(TCancelOperationReq params)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger);
       	validateTokens();
		super.send_CancelOperation(params);
    }

    
    @Override
    public void send_CloseOperation(TCloseOperationReq params)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger);
       	validateTokens();
		super.send_CloseOperation(params);
    }

    
    @Override
    public void send_CloseSession(TCloseSessionReq params) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger);
       	validateTokens();
		super.send_CloseSession(params);
    }

    
    @Override
    public void send_ExecuteStatement(TExecuteStatementReq params)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger);
       	validateTokens();
		super.send_ExecuteStatement(params);
    }

    
    /**
     * Also runs for every fetch, so a long result read refreshes the token between fetches once
     * its expiry time passes.
     */
    @Override
    public void send_FetchResults(TFetchResultsReq params)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger);
       	validateTokens();
		super.send_FetchResults(params);
    }

    
    @Override
    public void send_GetCatalogs(TGetCatalogsReq params)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger);
       	validateTokens();
		super.send_GetCatalogs(params);
    }

    
    @Override
    public void send_GetColumns(TGetColumnsReq params) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger);
       	validateTokens();
		super.send_GetColumns(params);
    }

    
    @Override
    public void send_GetDelegationToken(TGetDelegationTokenReq params)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger);
       	validateTokens();
		super.send_GetDelegationToken(params);
    }

    
    @Override
    public void send_GetFunctions(TGetFunctionsReq params)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger);
       	validateTokens();
		super.send_GetFunctions(params);
    }

    
    @Override
    public void send_GetInfo(TGetInfoReq params)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger);
       	validateTokens();
		super.send_GetInfo(params);
    }

    
    @Override
    public void send_GetOperationStatus(TGetOperationStatusReq params)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger);
       	validateTokens();
		super.send_GetOperationStatus(params);
    }

    
    @Override
    public void send_GetResultSetMetadata(TGetResultSetMetadataReq params)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger);
       	validateTokens();
		super.send_GetResultSetMetadata(params);
    }

    
    @Override
    public void send_GetSchemas(TGetSchemasReq params)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger);
       	validateTokens();
		super.send_GetSchemas(params);
    }

    
    @Override
    public void send_GetTableTypes(TGetTableTypesReq params)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger);
       	validateTokens();
		super.send_GetTableTypes(params);
    }

    
    @Override
    public void send_GetTables(TGetTablesReq params) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger);
       	validateTokens();
		super.send_GetTables(params);
    }

    
    @Override
    public void send_GetTypeInfo(TGetTypeInfoReq params) throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger);
       	validateTokens();
		super.send_GetTypeInfo(params);
    }

    
    /**
     * This send_ path also calls validateTokens, after OpenSession's own call to it. A second
     * check finds the token still valid, or nothing flagged, and leaves the header alone.
     */
    @Override
    public void send_OpenSession(TOpenSessionReq params)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger);
     	validateTokens();
		super.send_OpenSession(params);
    }

    
    @Override
    public void send_RenewDelegationToken(TRenewDelegationTokenReq params)
    throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger);
       	validateTokens();
		super.send_RenewDelegationToken(params);
    }
    
    /**
     * Handles caller-supplied tokens. The checks run in this order: an access token with no
     * refresh token, then an unexpired access token, then a refresh, and failure only when both
     * tokens are null. The outcome is recorded solely in m_updateToken.
     */
    private void AuthenticateTokenPassThroughFlow() throws TException
    {
		//handle token passthrough flow
		if((m_settings.m_oAuthSettings.m_accessToken != null) && (m_settings.m_oAuthSettings.m_refreshToken == null))
		{
			// An access token with no refresh token is used as is, even if expired, because
			// nothing here could renew it.
			m_updateToken = true;
		}
		// tests for access_token and jwt_expiry
		else if((m_settings.m_oAuthSettings.m_accessToken != null) && !OAuthFactory.isAccessTokenExpired(m_settings.m_oAuthSettings.m_accessToken, m_settings.m_oAuthSettings.m_tokenExpiryBuffer))
		{
			// Both tokens are present and the access token is not yet within m_tokenExpiryBuffer
			// of expiry, so no refresh is requested.
			m_updateToken = true;
		}
		// tests for refresh_token
		else if(m_settings.m_oAuthSettings.m_refreshToken != null)
		{
			try
			{
				// Reached when the access token is missing or expired and a refresh token exists.
				// The boolean returned by the refresh becomes m_updateToken directly.
				m_updateToken = OAuthFactory.getAccessTokenFromRefresh(m_settings, m_logger);
			}
			catch(ErrorException e1)
			{
				// The refresh failed but an access token exists, so that token is still sent. The
				// failure is only logged, one line per message parameter.
				if(m_settings.m_oAuthSettings.m_accessToken != null)
				{
					m_updateToken = true;
					LogUtilities.logError("Error occured during access token request using refresh token.", m_logger); 
			        if(e1.getMessageParams() != null && e1.getMessageParams().length > 0)
			        {
			            for(String errorMsg: e1.getMessageParams())
			            {
			            	LogUtilities.logError("Following error occured while getting the new access token. " + errorMsg, m_logger);
			            }
			        }
				}
				else //Throw an exception if access token is not set.
				{
					// No access token to fall back on, so the space-joined message parameters
					// become the TException text and the original cause is kept.
					String ex=getDetailedErrorExceptionMessage(e1);
					throw new TException(ex, e1.getCause());
				}		
			}
			finally //Update if there is a valid access_token present.
			{
				// Runs after both success and failure. If the refresh returned false without
				// throwing while an access token exists, that token is still flagged for the
				// header.
				if(!m_updateToken && m_settings.m_oAuthSettings.m_accessToken!=null)
					m_updateToken=true;
			}
		}
		// tests for access_token flow only
		else if((m_settings.m_oAuthSettings.m_accessToken != null))
		{
			m_updateToken = true;
		}
		else
		{
			// Both tokens null is the only passthrough case that fails without contacting the
			// token service.
			throw new TTransportException("No access token or refresh token provided");
		}
    }
    
	/**
	 * Returns true only when a flow flagged a new token and the transport is a TETHttpClient, so
	 * the header was just rewritten. It returns false when the current token is still within its
	 * expiry time, when nothing was flagged, or when the transport is another type.
	 * handleTokenExpiration relies on this result to decide whether a retry makes sense.
	 */
	private boolean validateTokens() throws TException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        synchronized(this)
		{
        	// Without settings or OAuth settings no flow can run, and the call fails with a
        	// transport exception.
        	if(null!=m_settings && null!=m_settings.m_oAuthSettings)
        	{
        		if(OAuthFlow.TOKEN_PASSTHROUGH == m_settings.m_oAuthSettings.m_authFlow)
        		{
        			AuthenticateTokenPassThroughFlow();
        		}
        		else if(OAuthFlow.CLIENT_CREDENTIALS == m_settings.m_oAuthSettings.m_authFlow) 
				{
        			// m_expiryTime is compared with System.currentTimeMillis, so it is held as
        			// epoch milliseconds. With expiry 1000 and a current time of 1001, a new
        			// client-credentials token is requested; at exactly 1000 the token is still
        			// used.
        			if(null == m_settings.m_oAuthSettings.m_accessToken || System.currentTimeMillis() > m_settings.m_oAuthSettings.m_expiryTime)
					{
						executeClientCredentialAuthFlow();
					}
        			else
        			{
                        LogUtilities.logDebug("The current access token is still valid.", m_logger); 
            			// Returning early skips the header block. A still-valid token is therefore
            			// not re-sent to the transport, and during expiry handling this false
            			// result makes the original exception be rethrown.
            			return false;
        			}
        		}
        		else if (OAuthFlow.BROWSER == m_settings.m_oAuthSettings.m_authFlow) 
        		{
        			// Same expiry test as for client credentials. executeBrowserAuthFlow then
        			// decides between cached tokens, a refresh, and interactive sign-in.
        			if(null == m_settings.m_oAuthSettings.m_accessToken || System.currentTimeMillis() > m_settings.m_oAuthSettings.m_expiryTime)
    				{             				
        				executeBrowserAuthFlow();
    				}      
        			else
        			{
        				LogUtilities.logDebug("The current access token is still valid.", m_logger); 
            			return false;
        			}
        		}
    				
    			//Add the JWT header
    			if(m_updateToken && getOutputProtocol().getTransport() instanceof TETHttpClient)
    			{
    				((TETHttpClient) getOutputProtocol().getTransport()).setCustomHeader(AUTHORIZATION_KEY, TOKEN_TYPE_BEARER + m_settings.m_oAuthSettings.m_accessToken);
    				// Clearing the flag means later calls keep the header already on the transport
    				// until some flow obtains another token.
    				m_updateToken=false;
    				return true;
    			}

        	}
        	else
        	{
        		throw new TTransportException("Failed driver Initialization");	
        	}
		}
        // Reached for flows other than the three above, when no new token was flagged, or when the
        // transport is not a TETHttpClient. In that last case m_updateToken stays true.
        return false;
    }
	
	//handles multiple error messages
	private String getDetailedErrorExceptionMessage (ErrorException e)
	{
		// Joins the message parameters with a space after each; parameters bad and request give
		// "bad request ". With no parameters the result is an empty string.
		StringBuilder sb = new StringBuilder();
		if(e.hasMessageParams() && e.getMessageParams().length > 0)
       	{
           for(String errorMsg: e.getMessageParams())
           {
           	sb.append(errorMsg + " ");
           }
       	}
		
		return sb.toString();
	}
	
	/***
	 * Get SSO information using browser
	 * @throws TTransportException 
	 */
	private void getBrowserSSODetails() throws TTransportException
	{
		// Runs the interactive part of the browser flow. It builds the authorize URL around a
		// fresh local listener, waits for the browser exchange, and stores its results in
		// settings. Every ErrorException and URISyntaxException leaves this method as a
		// TTransportException.
		try {
			LogUtilities.logFunctionEntrance(m_logger);
			
			//Until we get an authorization code
			m_browserClient = new WebBrowserOAuthClient(m_settings,m_logger);
			// SSL to the server is checked only after the listener is created but before the
			// browser is opened. Without SSL, an SSL_NOT_ENABLED error naming the authentication
			// mechanism is raised and wrapped below.
			checkDriverConfigurations();		
			// The listener's port is read once and reused for both the authorize URL and the
			// stored redirect URI, so the two always match.
			String port = String.valueOf(m_browserClient.getPort());		
			String srtConnect = generateBrowserConnectionString(port);	
			// Only spaces are escaped; a scope of openid profile becomes openid%20profile. Any
			// other character that java.net.URI rejects leads to the SSO_INVALID_URL_RECEIVED
			// branch.
			m_browserClient.setSSOUri(new URI(srtConnect.replace(" ", "%20")));
			m_browserClient.doBrowserSSO();
			//check the response and set the details to driver
			
			if(!m_browserClient.isSuccess())
			{
				// Not successful but with a response means the server answered with a failure. No
				// response at all is reported as a timeout.
				if (m_browserClient.hasResponse())
				{
			        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.SSO_BROWSER_AUTH_FAILED_WITH_MSG.name(),"");
				}
			    else
			    {	
			    	throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.SSO_RESPONSE_TIMEOUT.name());
			    }
			}	
			
			//Use the token endpoint unless the test override of the authorization URL is enabled.
			if(!m_settings.m_enableTestOverrideAuthorizationUrl) {
				// m_authorizationUrl is switched to the token endpoint for the steps that follow,
				// unless the test override keeps its configured value.
				m_settings.m_oAuthSettings.m_authorizationUrl = m_settings.m_oAuthSettings.m_Oauth2TokenEndpoint;
			}
			// The code, redirect URI and verifier are stored in settings for
			// browerCredentialOauth, which executeBrowserAuthFlow calls right after this method
			// returns.
			m_settings.m_oAuthSettings.m_code = m_browserClient.getCode();
			m_settings.m_oAuthSettings.m_redirectUri = HTTP_LOCALHOST_PREFIX + port;
			m_settings.m_oAuthSettings.m_codeVerifier = m_codeVerifier;
		}
		catch (ErrorException e) 
		{
			// The localized message text is loaded before wrapping, so the TTransportException
			// carries readable text rather than only a message key.
			e.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(), DSIDriverSingleton.getInstance().getLocale());
			throw new TTransportException(e);
		} catch (URISyntaxException e) {
			// An unparseable authorize URL is reported with a fixed SSO_INVALID_URL_RECEIVED
			// message, built from its parameters, and not with the parser's text.
			String ex=getDetailedErrorExceptionMessage(HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.SSO_INVALID_URL_RECEIVED.name()));
			TException tex = new TException(ex, e.getCause());
			throw new TTransportException(tex);
		}
	}

	/**
	 * Stores whatever OAuthFactory.clientCredentialOAuth returns directly as the access token. If
	 * it throws, the assignment does not happen and the previous token stays in settings.
	 */
	protected void handleClientCredentials() throws ErrorException
	{
		m_settings.m_oAuthSettings.m_accessToken = OAuthFactory.clientCredentialOAuth(m_settings, m_settings.m_oAuthSettings.m_tokenEndpointSSLSettings, m_logger);
	}
	
	/**
	 * Creates a new verifier in m_codeVerifier and returns its SHA-256 digest in URL-safe Base64
	 * without padding. Each call discards the previous verifier.
	 */
	private String generateCodeChallenge() throws ErrorException 
	{
		LogUtilities.logFunctionEntrance(m_logger);
		
	    // The verifier is reset so that this call's rounds start from empty and do not extend a
	    // verifier left by an earlier sign-in.
	    m_codeVerifier = "";
	    String c = "";

	    try 
	    {
	    	// Each round decodes 200 random bytes as UTF-8 and keeps only ASCII letters and
	    	// digits, so a round adds a varying number of characters. Rounds repeat until at least
	    	// 50 characters are collected.
	    	while(OAUTH2_CODE_VERIFIER_MIN_LENGTH > m_codeVerifier.length())
	    	{
	    		byte[] code = new byte[OAUTH2_CODE_VERIFIER_GEN_LENGTH];
	            new SecureRandom().nextBytes(code);
	            String codeStr = new String(code, Charset.forName("UTF-8"));
				
	            //replace all non-numeric and non-alphabetic characters
				codeStr = codeStr.replaceAll("[^a-zA-Z0-9]+","");	
				m_codeVerifier += codeStr;
	    	}

			// SHA-256 gives 32 bytes, which encode to 44 Base64 characters ending in one padding
			// '='. After the substitutions and padding removal, the challenge is therefore 43
			// characters.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(m_codeVerifier.getBytes(Charset.forName("UTF-8")));
			byte[] encode = Base64.getEncoder().encode(digest);
			c = new String(encode);

			// '+' and '/' are replaced with '-' and '_' so the challenge can sit in the authorize
			// URL query without escaping.
			c = c.replaceAll("\\+", "-");
			c = c.replaceAll("/", "_");
			
			//Remove trailing '=' or padding.
			while(Character.compare(c.charAt(c.length() - 1),'=') == 0)
			{
				// Base64 output contains '=' only as padding, so removing every '=' strips just
				// the padding and the loop ends after one pass.
				c = c.replace("=", "");
			}		
			
	    } 
	    catch (Exception e1)
	    {
			// Any failure, such as SHA-256 being unavailable, becomes an
			// OAUTH_FAILED_CODE_CHALLENGE error carrying the original message.
			throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.OAUTH_FAILED_CODE_CHALLENGE.name(), e1.getMessage());
		}
	    return c;

	}
	
	/***
	 * Generate the <HTTPSSOBrowserConnectionString> for browser based authorization
	 */
	private String generateBrowserConnectionString(String port) throws ErrorException
	{
		LogUtilities.logFunctionEntrance(m_logger);
		
		String connStr = "";
		// Must run before state is taken, because it sets the m_codeVerifier read next. state is
		// the second half of the verifier; a 57-character verifier gives substring(28), its last
		// 29 characters.
		String code_challenge = generateCodeChallenge();
		
		//Set state
		String state = m_codeVerifier.substring(m_codeVerifier.length()/2);
		
		connStr = m_settings.m_oAuthSettings.m_Oauth2AuthorizeEndpoint 
				+ "?"+ OAUTH2_CODE_RESPONSE_TYPE_STR		 
				+ OAUTH2_CLIENT_ID_STR + "=" +  m_settings.m_oAuthSettings.m_authClientID + "&"
				+ OAUTH2_CODE_CHALLENGE_STR + "=" + code_challenge + "&"
				+ OAUTH2_REDIRECTURL_STR + "=" + HTTP_LOCALHOST_PREFIX + port + "&"
				+ OAUTH2_SCOPE_STR + "=" + m_settings.m_oAuthSettings.m_authScope + "&" 
				+ OAUTH2_CODE_CHALLENGE_METHOD_STR + "=" + m_settings.m_oAuthSettings.m_OAuth2CodeChallengeMethod + "&" 
				+ OAUTH2_STATE_STR + "=" + state;
		return connStr;
	}
	
	/**
	 * Browser sign-in is refused unless SSL to the server is enabled. The thrown error names the
	 * configured authentication mechanism.
	 */
	private void checkDriverConfigurations() throws ErrorException 
	{
		// check if SSL is enabled
		if(!m_settings.m_serverSSLSettings.m_enableSSL)
		{
	        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.SSL_NOT_ENABLED.name(), m_settings.m_authMech.getDisplayName());
		}
	}
	
	/**
	 * Allows a retry only for the CLIENT_CREDENTIALS and BROWSER flows, and only when
	 * validateTokens then writes a new token to the header. In every other case the original
	 * exception is rethrown, so TOKEN_PASSTHROUGH calls are never retried and a token still within
	 * its local expiry time is not replaced.
	 */
	private void handleTokenExpiration(TETokenExpirationException ex) throws TException
	{	
		LogUtilities.logFunctionEntrance(m_logger);
		
		//This code is only for test purpose. Set back access token and refresh token to empty once code tested.
		//Return original exception is for any other authentication mechanism, when retry happens.
		if(!m_settings.m_expiredCachedAccessTokenTest.isEmpty() || !m_settings.m_expiredCachedRefreshTokenTest.isEmpty())
		{
				// Clearing both test tokens first stops executeBrowserAuthFlow from putting the
				// same expired token back during the revalidation below.
				m_settings.m_expiredCachedAccessTokenTest="";
				m_settings.m_expiredCachedRefreshTokenTest="";
		}
		
		//if access token is expired then, call validate tokens again.
		if((((OAuthFlow.CLIENT_CREDENTIALS == m_settings.m_oAuthSettings.m_authFlow))
			||((OAuthFlow.BROWSER == m_settings.m_oAuthSettings.m_authFlow)))
			&& validateTokens())
		{
			LogUtilities.logInfo("Trying again as previous call failed beacuse access token was expired.", m_logger);
		}
		else
		{
			// Rethrowing the original exception keeps its type, so the caller sees the same
			// TETokenExpirationException the server call produced.
			throw ex;
		}
	}
	
	private void executeClientCredentialAuthFlow() throws TException
	{
		// Unless the test override is on, m_authorizationUrl is pointed at the token endpoint
		// before the client-credentials request.
		if(!m_settings.m_enableTestOverrideAuthorizationUrl) 
			m_settings.m_oAuthSettings.m_authorizationUrl = m_settings.m_oAuthSettings.m_Oauth2TokenEndpoint;

		try
		{
			// The update flag is set only after the token was stored, so a failed request never
			// causes an old token to be rewritten into the header.
			handleClientCredentials();
			m_updateToken=true;		
		}
		catch(ErrorException e)
		{
			// Failures become a TException whose text is the space-joined message parameters,
			// keeping the original cause.
			String ex=getDetailedErrorExceptionMessage(e);
			throw new TException(ex, e.getCause());
		}
	}
	
	/**
	 * Gets a browser-flow token by trying, in order, the current token, a cached access token, and
	 * a refresh with a cached or test refresh token. It falls back to interactive sign-in when no
	 * refresh token exists or the refresh token has expired. Interactive sign-in runs outside the
	 * cache try block, so its errors are not rewrapped there.
	 */
	private void executeBrowserAuthFlow() throws TException 
	{
		boolean b_getAuthorization=false;
		// The cache keys come from the host: host h gives access key h.accesskey and refresh key
		// h.
		String l_accessKey = m_settings.m_host + ".accesskey";
		String l_refreshKey = m_settings.m_host;

		// With the token cache disabled, only the final else-if below applies, and a missing or
		// expired token always leads to interactive sign-in.
		if(m_settings.m_enableTokenCache)
		{
			// Get token either from started driver or start Oauth SSO Oauth flow (Oauth2)
			try 
			{
				String cached_access_token=null;
				String cached_refresh_token=null;
				// Cache read failures are only logged. The cached tokens then stay null and the
				// code continues as if nothing were cached.
				try 
				{
						//Get Tokens from cache
						cached_access_token = m_accessTokenCache.getTokenCache().getValue(l_accessKey);
					    cached_refresh_token = m_refreshTokenCache.getTokenCache().getValue(l_refreshKey);

				} catch (Exception e) {
					LogUtilities.logWarning(String.format("Got an Exception while retrieving Token Cache. Exception: %s", e.getMessage()), m_logger);
				}

				// When the current token exists and has not reached m_expiryTime, nothing is done
				// and m_updateToken keeps its earlier value.
				if(m_settings.m_oAuthSettings.m_accessToken == null || System.currentTimeMillis() >= m_settings.m_oAuthSettings.m_expiryTime) 
				{
							// check if expired cached access tokens is set for testing.
							if(!m_settings.m_expiredCachedAccessTokenTest.isEmpty()) {
								LogUtilities.logDebug("Expired Cached Access Token Test is enabled.This code is for test purpose.", m_logger);
								// The injected test token is flagged for the header even though it
								// is expired, so the next server call hits the expiry path.
								m_settings.m_oAuthSettings.m_accessToken=m_settings.m_expiredCachedAccessTokenTest;
								m_updateToken=true;		
							}
							// if cached access token is present make request using it.
							else if(cached_access_token!=null && !OAuthFactory.isAccessTokenExpired(cached_access_token, m_settings.m_oAuthSettings.m_tokenExpiryBuffer))
							{
								// A cached access token is used only when
								// OAuthFactory.isAccessTokenExpired, given the configured buffer,
								// reports it as not expired.
								LogUtilities.logDebug("Cached access token is still valid. Driver will try to use this access token.", m_logger);
								m_settings.m_oAuthSettings.m_accessToken=cached_access_token;
								m_updateToken=true;		
							}
							// if cached refresh token is present make request using it.
							else 
							{
								// Get the access token using refresh token				
								try 
								{
										// check if expired cached refresh tokens is set for testing.
										if(!m_settings.m_expiredCachedRefreshTokenTest.isEmpty()) 
										{
											LogUtilities.logDebug("Expired Cached Access Token Test is enabled.This code is for test purpose.",m_logger);
											// An injected test refresh token takes precedence over
											// any cached refresh token.
											m_settings.m_oAuthSettings.m_refreshToken = m_settings.m_expiredCachedRefreshTokenTest;
										}
										// Check if refresh token is present in cache.
										else if (cached_refresh_token!=null)
										{
											LogUtilities.logDebug("Setting cached refresh token to get access token.", m_logger);
											m_settings.m_oAuthSettings.m_refreshToken = cached_refresh_token;
										}
										// Call browser based authentication if no refresh token is present.
										else
										{
											// No refresh token is available anywhere, so the
											// refresh step is skipped and interactive sign-in
											// follows.
											b_getAuthorization=true;
										}
									
										if(!b_getAuthorization)
										{
											// With the test override on, the refresh request goes
											// to m_authorizationUrl instead of the configured
											// token endpoint.
											if(m_settings.m_enableTestOverrideAuthorizationUrl) 
												m_settings.m_oAuthSettings.m_Oauth2TokenEndpoint = m_settings.m_oAuthSettings.m_authorizationUrl;

											// The boolean result is ignored here. m_updateToken is
											// set below whenever this call returns without
											// throwing.
											OAuthFactory.getAccessTokenFromRefresh(m_settings, m_logger);
											// After a refresh that did not throw, the tokens are
											// written back to both caches under the host keys.
											OAuthFactory.cacheToken(m_settings.m_oAuthSettings, m_refreshTokenCache, l_refreshKey, m_accessTokenCache, l_accessKey, m_logger);
											m_updateToken=true;
										}
								}
								// Rerun SSO only if Refresh token request fails.
								catch(ErrorException e)
								{									
									//call implicit SSO request only if refresh token is expired.
									if(e instanceof RefreshTokenExpiredException)
									{																
										// Only an expired refresh token leads to interactive
										// sign-in. Any other refresh error is rethrown as a
										// TException.
										b_getAuthorization=true;
										LogUtilities.logError("Error occured during access token request using refresh token.", m_logger); 
								        if(e.getMessageParams() != null && e.getMessageParams().length > 0)
								        {
								            for(String errorMsg: e.getMessageParams())
								            {
								            	LogUtilities.logError("Following error occured while getting the new access token. " + errorMsg, m_logger);
								            }
								        }
								        //Change existing expired refresh token.
								        try
								        {
									        if(m_refreshTokenCache.getTokenCache().getValue(l_refreshKey)!=null)
									        {
									        	// The stale entry is rewritten with its own value
									        	// and 0L as the third argument. Errors here are only
									        	// logged, so interactive sign-in still proceeds.
									        	m_refreshTokenCache.getTokenCache().setValue(l_refreshKey, m_refreshTokenCache.getTokenCache().getValue(l_refreshKey), 0L);			
									        }
								        }
								        catch(Exception ex)
								        {
								        	LogUtilities.logWarning(String.format("Got an Exception while retrieving and setting Token Cache. Exception: %s", ex.getMessage()), m_logger);
								        }
									}
									else
									{														
										String ex=getDetailedErrorExceptionMessage(e);
										throw new TException(ex, e.getCause());
									}	
								}
							}
						}
					}
			    				         
			    catch(Exception e)
				{
					// Catches everything from the cache branch, including the TExceptions thrown
					// above, and throws a new TException with the same message and cause.
					throw new TException(e.getMessage(), e.getCause());
				}
		}
		else if(null == m_settings.m_oAuthSettings.m_accessToken || System.currentTimeMillis() >= m_settings.m_oAuthSettings.m_expiryTime)
		{
		   // Without the cache, an absent token or one at or past m_expiryTime always triggers
		   // interactive sign-in.
		   b_getAuthorization=true;
		}
		
		if(b_getAuthorization)
		{
			try 
			{
				// Sign-in must finish first because it stores the authorization code, redirect URI
				// and verifier that the token request needs. A TTransportException from it is not
				// caught here and reaches the caller unchanged.
				getBrowserSSODetails();
				// Receives both caches and host keys along with the settings. The update flag is
				// set only if this call returns without throwing.
				OAuthFactory.browerCredentialOauth(m_logger,m_settings,m_refreshTokenCache,l_refreshKey,m_accessTokenCache,l_accessKey);
				m_updateToken=true;			
			}
			catch(ErrorException e1)
			{
				// As elsewhere, the space-joined message parameters become the TException text and
				// the cause is kept.
				String ex=getDetailedErrorExceptionMessage(e1);
				throw new TException(ex, e1.getCause());
			}						
		}
	}
}
