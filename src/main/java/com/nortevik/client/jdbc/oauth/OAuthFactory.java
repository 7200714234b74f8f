package com.nortevik.client.jdbc.oauth;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.utils.OAuthTokenCache;
import com.nortevik.client.jdbc.common.CommonUtils;
import com.nortevik.client.jdbc.common.OAuthSettings;
import com.nortevik.client.jdbc.common.SSLSettings;
import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.jdbc42.internal.apache.http.NameValuePair;
import com.nortevik.client.jdbc42.internal.apache.http.client.entity.UrlEncodedFormEntity;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.CloseableHttpResponse;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpPost;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.CloseableHttpClient;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.HttpClientBuilder;
import com.nortevik.client.jdbc42.internal.apache.http.message.BasicNameValuePair;
import com.nortevik.client.jdbc42.internal.apache.http.util.EntityUtils;
import com.nortevik.client.jdbc42.internal.fasterxml.jackson.databind.JsonNode;
import com.nortevik.client.jdbc42.internal.fasterxml.jackson.databind.ObjectMapper;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The OAuth 2.0 requests of a connection: the grants posted to the token endpoint (client
 * credentials, refresh token, authorization code with PKCE), the expiry of JWT access tokens and
 * the token cache.
 * <p>
 * The endpoints, as HS2OAuthClientWrapper uses them: {@code m_Oauth2AuthorizeEndpoint} is the
 * authorization endpoint that the browser opens; {@code m_Oauth2TokenEndpointKey} is the token
 * endpoint that the user set; {@code m_authorizationUrl} is the URL that a grant is posted to.
 * The wrapper copies the token endpoint into {@code m_authorizationUrl} before the client
 * credentials and the authorization code grants, and copies {@code m_authorizationUrl} into
 * {@code m_Oauth2TokenEndpointKey} before a refresh when a test overrides the URL. So those two
 * grants post to {@code m_authorizationUrl}, and the refresh grant posts to
 * {@code m_Oauth2TokenEndpointKey} (to {@code m_authorizationUrl} when no token endpoint is set,
 * as in the token pass-through flow).
 * <p>
 * The client authenticates with {@code client_id} and, when set, {@code client_secret} in the
 * form. An https endpoint is reached over TLS with the given SSL settings (the platform's
 * defaults when there are none). {@code m_expiryTime} is in milliseconds since the epoch and
 * already less the token expiry buffer.
 */
public class OAuthFactory {
    private static final ObjectMapper s_mapper = new ObjectMapper();

    /**
     * @param token      the access token
     * @param bufferSecs the seconds before its expiry that a token counts as expired
     * @return true if the token is a JWT whose {@code exp} is at most bufferSecs away; a token
     *         that is not a JWT, or has no {@code exp}, counts as not expired
     */
    public static boolean isAccessTokenExpired(String token, int bufferSecs) {
        Long exp = getJwtExpiry(token);
        return null != exp && exp - System.currentTimeMillis() / 1000 <= bufferSecs;
    }

    /**
     * Gets a new access token with the refresh token of the settings, into the settings.
     *
     * @param settings the settings of the connection
     * @param logger   the logger to use for logging
     * @return true, the access token has been replaced
     * @throws RefreshTokenExpiredException if the server refuses the refresh token
     * @throws ErrorException               if the request fails otherwise
     */
    public static boolean getAccessTokenFromRefresh(HiveJDBCSettings settings, ILogger logger) throws ErrorException {
        LogUtilities.logFunctionEntrance(logger);
        OAuthSettings oauth = settings.m_oAuthSettings;
        List<NameValuePair> form = createForm(oauth, "refresh_token");
        form.add(new BasicNameValuePair("refresh_token", oauth.m_refreshToken));
        String endpoint = (null == oauth.m_Oauth2TokenEndpointKey || oauth.m_Oauth2TokenEndpointKey.isEmpty())
            ? oauth.m_authorizationUrl : oauth.m_Oauth2TokenEndpointKey;
        setTokens(oauth, requestToken(endpoint, form, oauth.m_tokenEndpointSSLSettings, true, logger));
        return true;
    }

    /**
     * Gets an access token with the client credentials grant (client id, secret and scope).
     *
     * @param settings    the settings of the connection
     * @param sslSettings the TLS settings of the token endpoint, may be null
     * @param logger      the logger to use for logging
     * @return the access token
     * @throws ErrorException if the request fails
     */
    public static String clientCredentialOAuth(HiveJDBCSettings settings, SSLSettings sslSettings, ILogger logger)
        throws ErrorException {
        LogUtilities.logFunctionEntrance(logger);
        OAuthSettings oauth = settings.m_oAuthSettings;
        List<NameValuePair> form = createForm(oauth, "client_credentials");
        if (null != oauth.m_authScope && !oauth.m_authScope.isEmpty()) {
            form.add(new BasicNameValuePair("scope", oauth.m_authScope));
        }
        setTokens(oauth, requestToken(oauth.m_authorizationUrl, form, sslSettings, false, logger));
        return oauth.m_accessToken;
    }

    /**
     * Exchanges the authorization code that the browser flow got (with its PKCE code verifier
     * and redirect URI) for tokens, into the settings, and caches them when the token cache is
     * enabled.
     *
     * @param logger       the logger to use for logging
     * @param settings     the settings of the connection
     * @param refreshCache the cache of refresh tokens
     * @param refreshKey   the key of the refresh token in its cache
     * @param accessCache  the cache of access tokens
     * @param accessKey    the key of the access token in its cache
     * @throws ErrorException if the request fails
     */
    public static void browerCredentialOauth(ILogger logger, HiveJDBCSettings settings, OAuthTokenCache refreshCache,
        String refreshKey, OAuthTokenCache accessCache, String accessKey) throws ErrorException {
        LogUtilities.logFunctionEntrance(logger, refreshKey, accessKey);
        OAuthSettings oauth = settings.m_oAuthSettings;
        List<NameValuePair> form = createForm(oauth, "authorization_code");
        form.add(new BasicNameValuePair("code", oauth.m_code));
        form.add(new BasicNameValuePair("redirect_uri", oauth.m_redirectUri));
        form.add(new BasicNameValuePair("code_verifier", oauth.m_codeVerifier));
        setTokens(oauth, requestToken(oauth.m_authorizationUrl, form, oauth.m_tokenEndpointSSLSettings, false, logger));
        if (settings.m_enableTokenCache) {
            cacheToken(oauth, refreshCache, refreshKey, accessCache, accessKey, logger);
        }
    }

    /**
     * Stores the tokens of the settings in the caches: the access token until its expiry, the
     * refresh token without expiry. A missing token or cache is skipped.
     *
     * @param oauth        the OAuth settings holding the tokens
     * @param refreshCache the cache of refresh tokens
     * @param refreshKey   the key of the refresh token in its cache
     * @param accessCache  the cache of access tokens
     * @param accessKey    the key of the access token in its cache
     * @param logger       the logger to use for logging
     * @throws ErrorException if the cache can't be written
     */
    public static void cacheToken(OAuthSettings oauth, OAuthTokenCache refreshCache, String refreshKey,
        OAuthTokenCache accessCache, String accessKey, ILogger logger) throws ErrorException {
        LogUtilities.logFunctionEntrance(logger, refreshKey, accessKey);
        if (null != oauth.m_accessToken && null != accessCache) {
            accessCache.getTokenCache().setValue(accessKey, oauth.m_accessToken,
                (Long.MAX_VALUE == oauth.m_expiryTime) ? 0 : oauth.m_expiryTime);
        }
        if (null != oauth.m_refreshToken && null != refreshCache) {
            refreshCache.getTokenCache().setValue(refreshKey, oauth.m_refreshToken, 0);
        }
    }

    private static List<NameValuePair> createForm(OAuthSettings oauth, String grantType) {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("grant_type", grantType));
        form.add(new BasicNameValuePair("client_id", oauth.m_authClientID));
        if (null != oauth.m_authClientSecret) {
            form.add(new BasicNameValuePair("client_secret", oauth.m_authClientSecret));
        }
        return form;
    }

    /**
     * Posts a grant to the token endpoint.
     *
     * @return the answer, which holds an access token
     */
    private static JsonNode requestToken(String endpoint, List<NameValuePair> form, SSLSettings sslSettings,
        boolean isRefresh, ILogger logger) throws ErrorException {
        LogUtilities.logFunctionEntrance(logger, endpoint, isRefresh);
        URI uri;
        try {
            uri = new URI(endpoint);
        } catch (Exception e) {
            uri = null;
        }
        if (null == uri || null == uri.getHost()) {
            throw DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.AUTHORIZATIONN_URL_ERROR.name(), String.valueOf(endpoint));
        }
        HttpClientBuilder builder = HttpClientBuilder.create();
        if ("https".equalsIgnoreCase(uri.getScheme()) && null != sslSettings) {
            builder.setSSLSocketFactory(CommonUtils.getSocketFactory(uri.getHost(), sslSettings));
        }
        int status;
        String body;
        HttpPost post = new HttpPost(uri);
        post.setHeader("Accept", "application/json");
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        try (CloseableHttpClient client = builder.build(); CloseableHttpResponse response = client.execute(post)) {
            status = response.getStatusLine().getStatusCode();
            body = (null == response.getEntity()) ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(), String.valueOf(e.getMessage()), e);
        }
        JsonNode answer = null;
        try {
            answer = s_mapper.readTree(body);
        } catch (IOException e) {
            LogUtilities.logDebug("The token endpoint's answer is not JSON: " + e.getMessage(), logger);
        }
        if (2 == status / 100 && null != getText(answer, "access_token")) {
            return answer;
        }
        String error = getText(answer, "error");
        String detail = "HTTP " + status + ": " + ((null == error) ? "no access token in the answer" : error)
            + ((null == getText(answer, "error_description")) ? "" : " (" + getText(answer, "error_description") + ")");
        // RFC 6749 5.2: an invalid, expired or revoked refresh token is an invalid_grant
        if (isRefresh && "invalid_grant".equals(error)) {
            throw new RefreshTokenExpiredException(CommonJDBCMessageKey.CONN_OAUTH_TOKEN_EXP.name(), detail);
        }
        throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(), detail);
    }

    /**
     * Takes the tokens and the expiry (from {@code expires_in}, else from the JWT's {@code exp},
     * else none) of a token endpoint's answer into the settings.
     */
    private static void setTokens(OAuthSettings oauth, JsonNode answer) {
        oauth.m_accessToken = getText(answer, "access_token");
        if (null != getText(answer, "refresh_token")) {
            oauth.m_refreshToken = getText(answer, "refresh_token");
        }
        JsonNode expiresIn = answer.get("expires_in");
        Long exp = getJwtExpiry(oauth.m_accessToken);
        if (null != expiresIn && expiresIn.canConvertToLong()) {
            oauth.m_expiryTime = System.currentTimeMillis() + 1000 * (expiresIn.asLong() - oauth.m_tokenExpiryBuffer);
        } else {
            oauth.m_expiryTime = (null == exp) ? Long.MAX_VALUE : 1000 * (exp - oauth.m_tokenExpiryBuffer);
        }
    }

    /**
     * @return the {@code exp} claim (seconds since the epoch) of a JWT, or null when the token is
     *         not a JWT or has none
     */
    private static Long getJwtExpiry(String token) {
        String[] parts = (null == token) ? new String[0] : token.split("\\.");
        if (3 != parts.length) {
            return null;
        }
        try {
            JsonNode exp = s_mapper.readTree(Base64.getUrlDecoder().decode(parts[1])).get("exp");
            return (null != exp && exp.canConvertToLong()) ? exp.asLong() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String getText(JsonNode node, String field) {
        JsonNode value = (null == node) ? null : node.get(field);
        return (null != value && value.isTextual()) ? value.asText() : null;
    }
}
