/*
 * Holds one connection's OAuth configuration and token state as public mutable fields with no
 * logic of their own. Callers read and assign the fields directly, so any checks on their values
 * happen elsewhere.
 */
package com.nortevik.client.jdbc.common;

import java.util.List;

public class OAuthSettings {
    /**
     * 08006 is the standard SQLSTATE for a connection failure.
     */
    public static final String OAUTH_TOKEN_EXP_SQLSTATE = "08006";
    public enum OAuthSource {
        AWS,
        AZURE
    };
    public OAuthFlow m_authFlow;
    public OAuthSource m_authSource;
    public String m_authorizationUrl;
    public String m_authClientID;
    public String m_authClientSecret;
    public String m_authScope;
    public long m_expiryTime;
    public String m_accessToken;
    public String m_refreshToken;
    /**
     * Defaults to true, unlike the other boolean flags, which start false.
     */
    public boolean m_maskClientInfoAccessToken = true;
    public int m_tokenExpiryBuffer;
    public SSLSettings m_tokenEndpointSSLSettings;
    public String m_code;
    public String m_redirectUri;
    public String m_codeVerifier;

    public boolean m_isUsingCachedAccessToken = false;
    public boolean m_isRefreshTokenExpired = false;

    // Creates a socket timeout exception i.e. test if there is no response from redirected client
    public boolean m_OAuthEmulatePortException;

    // Timeout for the browser to respond with auth code
    public int m_OAuthBrowserSocketTimeout;

	public String m_Oauth2AuthorizeEndpoint;
	public String m_Oauth2TokenEndpoint;
	public String m_OAuth2CodeChallengeMethod;
	/**
	 * Initialised to false so it can be unboxed at once.
	 */
	public Boolean m_OAuthWebServerTimeoutTakesPrecedence = false;
	public int m_OAuthWebServerTimeout;
	public String m_OAuth2KeyID;
	public String m_OAuth2KeyPassphrase;
	public String m_OAuth2KeyFilePath;
	public String m_OAuthClientAssertion;
	/**
	 * This Boolean has no initialiser and stays null until assigned, so unboxing it earlier throws
	 * NullPointerException.
	 */
	public Boolean m_OAuthUseJWTAssertion;
	public String m_OAuthJWTAssertionAlgorithm;
	public String m_OAuthJWTKeyType;
	public boolean m_EnableOIDCDiscovery;
	public String m_OIDCDiscoveryEndpoint;

	/**
	 * Null until assigned; code reading it must handle an unset list.
	 */
	public List<Integer> m_OAuth2RedirectUrlPort;

    // the ip range for the AuthURL SSL certification
    public List<String> m_OAuth2EnableAuthURLIPRange;
     
    public boolean m_Oauth2ConfigValueTest;
}
