/*
 * Runs the browser step of an OAuth authorization code login. The constructor binds a loopback
 * listener. The caller reads getPort() to build the redirect, passes the authorization URI to
 * setSSOUri(), then calls doBrowserSSO(). That method launches the browser and serves incoming
 * HTTP requests one at a time until one carries a code or an error, or the time runs out. answer()
 * records the outcome in m_hasResponse, m_isSuccess and m_code, which the getters read afterwards.
 * The listener is closed when doBrowserSSO() returns, so one client serves one login.
 */
package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc.common.OAuthSettings;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The browser half of the OAuth authorization code flow: opens the browser at the authorization URI and receives
 * the redirect on a local port (the first free one of m_OAuth2RedirectUrlPort, else any).
 */
public class WebBrowserOAuthClient
{
    /**
     * Body of the page sent back to the browser; %s takes the success or failure sentence.
     */
    private static final String PAGE = "<html><body><p>%s You can close this window.</p></body></html>";

    private final ILogger m_logger;
    private final OAuthSettings m_oAuthSettings;
    private final ServerSocket m_server;
    private URI m_ssoUri;
    private boolean m_hasResponse;
    private boolean m_isSuccess;
    private String m_code;

    public WebBrowserOAuthClient(HiveJDBCSettings settings, ILogger logger) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger, settings);
        m_logger = logger;
        m_oAuthSettings = settings.m_oAuthSettings;
        List<Integer> ports = m_oAuthSettings.m_OAuth2RedirectUrlPort;
        boolean hasPorts = null != ports && !ports.isEmpty();
        ServerSocket server = null;
        // Tries the configured ports in order and keeps the first that binds; with no ports, port
        // 0 lets the system pick a free one. Example: [8020, 8021] with 8020 taken binds 8021.
        // Binding to the loopback address keeps the listener off other interfaces, and 50 is the
        // queue length for pending connections.
        for (int port : hasPorts ? ports : List.of(0))
        {
            try
            {
                server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
                break;
            }
            catch (IOException e)
            {
                LogUtilities.logDebug("Can't listen on port " + port + ": " + e.getMessage(), logger);
            }
        }
        if (null == server)
        {
            // Every port failed; the message lists the configured ports when there were some.
            throw hasPorts
                ? HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.SSO_SERVER_PORT_BIND_ERR_WITH_PORT_SET.name(), ports.toString())
                : HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.SSO_SERVER_PORT_BIND_ERR.name());
        }
        m_server = server;
    }

    public int getPort()
    {
        // The bound port, for the redirect URI that the caller builds before doBrowserSSO().
        return m_server.getLocalPort();
    }

    public void setSSOUri(URI uri)
    {
        m_ssoUri = uri;
    }

    /**
     * Opens the browser and waits for the redirect (0 seconds: without limit), then closes the listener.
     */
    public void doBrowserSSO() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, m_ssoUri);
        // try-with-resources closes the listener when the wait ends, whatever the outcome.
        try (ServerSocket server = m_server)
        {
            openBrowser();
            // The timeout is in seconds: OAuthWebServerTimeout when the settings say it takes
            // precedence, else the browser socket timeout.
            int timeout = Boolean.TRUE.equals(m_oAuthSettings.m_OAuthWebServerTimeoutTakesPrecedence)
                ? m_oAuthSettings.m_OAuthWebServerTimeout : m_oAuthSettings.m_OAuthBrowserSocketTimeout;
            // Example: 120 gives a deadline 120000 ms from now; 0 or less leaves no deadline.
            long deadline = (0 < timeout) ? System.currentTimeMillis() + 1000L * timeout : Long.MAX_VALUE;
            while (!m_hasResponse && System.currentTimeMillis() < deadline)
            {
                // Remaining milliseconds, capped to fit an int; with no deadline this is
                // Integer.MAX_VALUE, so each accept waits about 24 days and the loop then tries
                // again.
                int wait = (int) Math.min(deadline - System.currentTimeMillis(), Integer.MAX_VALUE);
                // At least 1 ms, because a timeout of 0 would make accept() wait forever once the
                // deadline is nearly reached.
                server.setSoTimeout(Math.max(wait, 1));
                try (Socket socket = server.accept())
                {
                    // A browser may open a connection that sends nothing: wait a second at most on it.
                    socket.setSoTimeout(Math.max(Math.min(wait, 1000), 1));
                    // answer() sets m_hasResponse only for a request carrying code or error, so
                    // other requests, such as a favicon fetch, keep the loop going.
                    answer(socket);
                }
                catch (SocketTimeoutException e)
                {
                    // Either accept() reached its timeout or a connection sent nothing within its
                    // read timeout; the loop condition decides whether to keep waiting.
                    LogUtilities.logDebug("No redirect in time.", m_logger);
                }
                catch (IOException e)
                {
                    LogUtilities.logWarning("Failed to answer a browser request: " + e.getMessage(), m_logger);
                }
            }
        }
        catch (IOException e)
        {
            LogUtilities.logWarning(e, m_logger);
        }
    }

    public boolean isSuccess()
    {
        return m_isSuccess;
    }

    /**
     * True if the redirect came, with a code or an error.
     */
    public boolean hasResponse()
    {
        return m_hasResponse;
    }

    public String getCode()
    {
        return m_code;
    }

    private void openBrowser() throws ErrorException
    {
        try
        {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            {
                Desktop.getDesktop().browse(m_ssoUri);
            }
            else
            {
                new ProcessBuilder("xdg-open", m_ssoUri.toString()).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            }
        }
        catch (Exception e)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.SSO_OPEN_BROWSER_ERR.name(), String.valueOf(e.getMessage()), e);
        }
    }

    /**
     * A redirect with a code (and the authorization URI's state) is a success, one with an error a failure;
     * anything else is answered 404.
     */
    private void answer(Socket socket) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        // String.valueOf turns a closed stream's null into "null", a one-element split that yields
        // an empty target below. Example: "GET /?code=abc&state=xyz HTTP/1.1" splits into three
        // parts.
        String[] requestLine = String.valueOf(in.readLine()).split(" ");
        for (String line = in.readLine(); null != line && !line.isEmpty(); line = in.readLine())
        {
            // skip the headers
        }
        String target = (1 < requestLine.length) ? requestLine[1] : "";
        // Without '?', indexOf gives -1, so the whole target is parsed; "/favicon.ico" has no '='
        // and yields an empty map, hence a 404.
        Map<String, String> params = parseQuery(target.substring(target.indexOf('?') + 1));
        String page = null;
        if (null != params.get("code") || null != params.get("error"))
        {
            // The state that went out in the authorization URI; when it has none, any returned
            // state is accepted.
            String state = parseQuery(m_ssoUri.getRawQuery()).get("state");
            m_hasResponse = true;
            // Example: code=abc&state=xyz succeeds only if the URI's state is xyz or absent;
            // error=access_denied fails even with a code.
            m_isSuccess = null != params.get("code") && null == params.get("error")
                && (null == state || state.equals(params.get("state")));
            m_code = m_isSuccess ? params.get("code") : null;
            if (!m_isSuccess)
            {
                LogUtilities.logError("The authorization failed: " + ((null == params.get("error"))
                    ? "the state does not match" : params.get("error") + " " + params.get("error_description")), m_logger);
            }
            page = String.format(PAGE, m_isSuccess ? "Authentication succeeded." : "Authentication failed.");
        }
        // Content-Length counts the UTF-8 bytes of the body, not its characters.
        byte[] body = ((null == page) ? "Not found" : page).getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(((null == page) ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
            .concat("\r\nContent-Type: text/html; charset=utf-8\r\nConnection: close\r\nContent-Length: ")
            .concat(body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private static Map<String, String> parseQuery(String query)
    {
        Map<String, String> params = new HashMap<>();
        // A null query gives an empty map. Pairs with no '=' or an empty name are skipped, and a
        // repeated name keeps its last value. Names and values are URL-decoded, with '+' becoming
        // a space.
        for (String pair : (null == query) ? new String[0] : query.split("&"))
        {
            int eq = pair.indexOf('=');
            if (0 < eq)
            {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
