/*
 * Posts OAuth 2.0 token requests as URL-encoded forms and stores what comes back in the shared
 * OAuthSettings. Each public grant method builds its form with createForm, adds its grant's
 * fields, sends it through requestToken and passes the JSON answer to setTokens. setTokens fills
 * m_accessToken, m_refreshToken and m_expiryTime, which cacheToken and the refresh grant then
 * read. Expiry is taken from expires_in when the answer has it, otherwise from the exp claim of a
 * JWT access token.
 */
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
 * The OAuth 2.0 grants posted to the token endpoint, JWT expiry and the token cache. The refresh grant posts to
 * m_Oauth2TokenEndpoint (m_authorizationUrl when unset), the others to m_authorizationUrl; m_expiryTime is in
 * milliseconds since the epoch, less the token expiry buffer.
 */
public class OAuthFactory {
    /**
     * One mapper parses both the token endpoint's answers and the decoded JWT payloads.
     */
    private static final ObjectMapper s_mapper = new ObjectMapper();

    /**
     * True if the token is a JWT whose exp is at most bufferSecs away; other tokens count as not expired.
     */
    public static boolean isAccessTokenExpired(String token, int bufferSecs) {
        Long exp = getJwtExpiry(token);
        // Compares in seconds, since exp is in seconds: with a buffer of 60 and an exp 30 seconds
        // from now, 30 <= 60 gives true. An exp already past gives a negative difference, which
        // also counts as expired.
        return null != exp && exp - System.currentTimeMillis() / 1000 <= bufferSecs;
    }

    /**
     * Refreshes the access token of the settings; RefreshTokenExpiredException if the server refuses the refresh token.
     */
    public static boolean getAccessTokenFromRefresh(HiveJDBCSettings settings, ILogger logger) throws ErrorException {
        LogUtilities.logFunctionEntrance(logger);
        OAuthSettings oauth = settings.m_oAuthSettings;
        List<NameValuePair> form = createForm(oauth, "refresh_token");
        form.add(new BasicNameValuePair("refresh_token", oauth.m_refreshToken));
        // An empty endpoint counts as unset, just as null does.
        String endpoint = (null == oauth.m_Oauth2TokenEndpoint || oauth.m_Oauth2TokenEndpoint.isEmpty())
            ? oauth.m_authorizationUrl : oauth.m_Oauth2TokenEndpoint;
        // isRefresh true lets an invalid_grant answer come out as RefreshTokenExpiredException.
        // When no exception is thrown the method returns true.
        setTokens(oauth, requestToken(endpoint, form, oauth.m_tokenEndpointSSLSettings, true, logger));
        return true;
    }

    public static String clientCredentialOAuth(HiveJDBCSettings settings, SSLSettings sslSettings, ILogger logger)
        throws ErrorException {
        LogUtilities.logFunctionEntrance(logger);
        OAuthSettings oauth = settings.m_oAuthSettings;
        // scope is sent only when it is set and not empty.
        List<NameValuePair> form = createForm(oauth, "client_credentials");
        if (null != oauth.m_authScope && !oauth.m_authScope.isEmpty()) {
            form.add(new BasicNameValuePair("scope", oauth.m_authScope));
        }
        // The SSL settings come from the caller here, not from m_tokenEndpointSSLSettings as in
        // the other two grants.
        setTokens(oauth, requestToken(oauth.m_authorizationUrl, form, sslSettings, false, logger));
        return oauth.m_accessToken;
    }

    /**
     * Exchanges the browser flow's authorization code (with PKCE) for tokens, cached when the token cache is enabled.
     */
    public static void browerCredentialOauth(ILogger logger, HiveJDBCSettings settings, OAuthTokenCache refreshCache,
        String refreshKey, OAuthTokenCache accessCache, String accessKey) throws ErrorException {
        LogUtilities.logFunctionEntrance(logger, refreshKey, accessKey);
        OAuthSettings oauth = settings.m_oAuthSettings;
        // code_verifier is the PKCE secret that matches the challenge sent when the code was
        // requested.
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
     * Caches the access token until its expiry, the refresh token without expiry; a missing token or cache is skipped.
     */
    public static void cacheToken(OAuthSettings oauth, OAuthTokenCache refreshCache, String refreshKey,
        OAuthTokenCache accessCache, String accessKey, ILogger logger) throws ErrorException {
        LogUtilities.logFunctionEntrance(logger, refreshKey, accessKey);
        if (null != oauth.m_accessToken && null != accessCache) {
            // Long.MAX_VALUE is the value setTokens stores when it finds no expiry, so it is
            // stored here as 0, the same value used for the refresh token.
            accessCache.getTokenCache().setValue(accessKey, oauth.m_accessToken,
                (Long.MAX_VALUE == oauth.m_expiryTime) ? 0 : oauth.m_expiryTime);
        }
        if (null != oauth.m_refreshToken && null != refreshCache) {
            refreshCache.getTokenCache().setValue(refreshKey, oauth.m_refreshToken, 0);
        }
    }

    private static List<NameValuePair> createForm(OAuthSettings oauth, String grantType) {
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("grant_type", grantType));
        form.add(new BasicNameValuePair("client_id", oauth.m_authClientID));
        // A null secret leaves the field out, while an empty secret is still sent.
        if (null != oauth.m_authClientSecret) {
            form.add(new BasicNameValuePair("client_secret", oauth.m_authClientSecret));
        }
        return form;
    }

    /**
     * Posts a grant; the answer holds an access token.
     */
    private static JsonNode requestToken(String endpoint, List<NameValuePair> form, SSLSettings sslSettings,
        boolean isRefresh, ILogger logger) throws ErrorException {
        LogUtilities.logFunctionEntrance(logger, endpoint, isRefresh);
        URI uri;
        try {
            // A malformed URI, or one without a scheme such as a bare path, has no host, and both
            // cases give the same URL error.
            uri = new URI(endpoint);
        } catch (Exception e) {
            uri = null;
        }
        if (null == uri || null == uri.getHost()) {
            throw DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.AUTHORIZATIONN_URL_ERROR.name(), String.valueOf(endpoint));
        }
        HttpClientBuilder builder = HttpClientBuilder.create();
        // Only an https endpoint with SSL settings gets its own socket factory; any other endpoint
        // uses the builder's default.
        if ("https".equalsIgnoreCase(uri.getScheme()) && null != sslSettings) {
            builder.setSSLSocketFactory(CommonUtils.getSocketFactory(uri.getHost(), sslSettings));
        }
        int status;
        String body;
        HttpPost post = new HttpPost(uri);
        post.setHeader("Accept", "application/json");
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        // The body is read inside the try, before the response and client are closed. A response
        // with no entity is read as an empty body.
        try (CloseableHttpClient client = builder.build(); CloseableHttpResponse response = client.execute(post)) {
            status = response.getStatusLine().getStatusCode();
            body = (null == response.getEntity()) ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(), String.valueOf(e.getMessage()), e);
        }
        JsonNode answer = null;
        try {
            // When the body is not JSON, answer stays null. getText then gives null, so the
            // request is reported as having no access token.
            answer = s_mapper.readTree(body);
        } catch (IOException e) {
            LogUtilities.logDebug("The token endpoint's answer is not JSON: " + e.getMessage(), logger);
        }
        // Any 2xx status counts as success (for example 201 / 100 is 2), but only when the access
        // token is given as a string.
        if (2 == status / 100 && null != getText(answer, "access_token")) {
            return answer;
        }
        String error = getText(answer, "error");
        String description = getText(answer, "error_description");
        // With status 400, error invalid_request and description "bad" the detail reads "HTTP 400:
        // invalid_request (bad)". Without an error field it reads "HTTP 400: no access token in
        // the answer".
        String detail = "HTTP " + status + ": " + ((null == error) ? "no access token in the answer" : error)
            + ((null == description) ? "" : " (" + description + ")");
        // RFC 6749 5.2: an invalid, expired or revoked refresh token is an invalid_grant
        if (isRefresh && "invalid_grant".equals(error)) {
            throw new RefreshTokenExpiredException(CommonJDBCMessageKey.CONN_OAUTH_TOKEN_EXP.name(), detail);
        }
        throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(), detail);
    }

    /**
     * The expiry comes from expires_in, else from the JWT's exp, else there is none.
     */
    private static void setTokens(OAuthSettings oauth, JsonNode answer) {
        // answer is never null here, because requestToken returns only an answer that holds an
        // access token.
        oauth.m_accessToken = getText(answer, "access_token");
        String refreshToken = getText(answer, "refresh_token");
        // When the answer has no new refresh token, the existing one is kept.
        if (null != refreshToken) {
            oauth.m_refreshToken = refreshToken;
        }
        JsonNode expiresIn = answer.get("expires_in");
        Long exp = getJwtExpiry(oauth.m_accessToken);
        if (null != expiresIn && expiresIn.canConvertToLong()) {
            // The result is in milliseconds: with expires_in 3600 and a buffer of 60 it is now +
            // 3,540,000 ms.
            oauth.m_expiryTime = System.currentTimeMillis() + 1000 * (expiresIn.asLong() - oauth.m_tokenExpiryBuffer);
        } else {
            // A JWT exp in seconds becomes milliseconds after the buffer is subtracted. With no
            // source of expiry, Long.MAX_VALUE marks the token as never expiring.
            oauth.m_expiryTime = (null == exp) ? Long.MAX_VALUE : 1000 * (exp - oauth.m_tokenExpiryBuffer);
        }
    }

    /**
     * The exp claim (seconds since the epoch) of a JWT, or null.
     */
    private static Long getJwtExpiry(String token) {
        // split drops trailing empty strings, so a token ending in "." has fewer than three parts
        // and returns null.
        String[] parts = (null == token) ? new String[0] : token.split("\\.");
        if (3 != parts.length) {
            return null;
        }
        try {
            // The payload is base64url-encoded JSON. Any decoding or parsing failure is caught
            // below and returns null.
            JsonNode exp = s_mapper.readTree(Base64.getUrlDecoder().decode(parts[1])).get("exp");
            return (null != exp && exp.canConvertToLong()) ? exp.asLong() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String getText(JsonNode node, String field) {
        JsonNode value = (null == node) ? null : node.get(field);
        // Only a string value counts, so a numeric or object field gives null.
        return (null != value && value.isTextual()) ? value.asText() : null;
    }
}
