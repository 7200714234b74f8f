// A stand-in for a Spark SQL warehouse (HiveServer2/TCLIService server, SQL on H2) and its OAuth sign-in service
// (not a real one), for the driver's tests and the README: options, start, stop, main and the transports. Also a
// stand-in AOSS status endpoint (GET /aoss/status): a plain JSON format of its own, {"up":..,"host":..,"port":..}
// of the TCP transport.
package com.nortevik.stubs.warehouse;

import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.*;
import com.nortevik.client.jdbc42.internal.apache.thrift.TProcessor;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TBinaryProtocol;
import com.nortevik.client.jdbc42.internal.apache.thrift.server.*;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.*;
import com.sun.net.httpserver.*;
import com.sun.security.auth.module.Krb5LoginModule;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.*;
import javax.security.auth.Subject;
import javax.security.sasl.AuthorizeCallback;

/** The stand-in warehouse: {@link #start} and {@link #stop} in a test, {@link #main} from a shell. */
public final class Warehouse
{
    /** What to start. Ports: 0 picks a free port, -1 leaves that transport off. */
    public static final class Options
    {
        public int m_httpPort = 0;
        public String m_httpPath = "/cliservice";
        /** A key store (JKS or PKCS12): the HTTP port then speaks HTTPS. */
        public String m_keyStore;
        public String m_keyStorePassword = "";
        public int m_tcpPort = -1;
        /** Accepted personal access tokens (Bearer, or Basic with user "token"). */
        public Set<String> m_tokens = new LinkedHashSet<>();
        /** Accepted users and passwords. With neither tokens nor users, nobody authenticates. */
        public Map<String, String> m_users = new HashMap<>();
        /** The highest protocol version spoken. */
        public TProtocolVersion m_protocol = TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V8;
        /** What GetInfo(CLI_DBMS_VER) answers. */
        public String m_serverVersion = "3.5.0";
        public int m_arrowBatchRows = 1000;
        public String m_keytab;
        public String m_principal;
        /** The sign-in service's client "ID:SECRET" (off without) and token lifetime (s). */
        public String m_oauthClient;
        public int m_tokenLifetime = 3600;
        public int m_resultFileRows;
        public int m_resultLinkSeconds = 300;

        public Options user(String name, String password)
        {
            m_users.put(name, password);
            return this;
        }

        public Options token(String token)
        {
            m_tokens.add(token);
            return this;
        }
    }

    private final Options m_options;
    private final CliService m_service;
    private final Connection m_keeper;
    /** Sign-in: "access " + token -> its exp, "refresh " + token, "code " + code -> its PKCE challenge. */
    private final Map<String, Object> m_issued = new ConcurrentHashMap<>();
    private HttpServer m_http;
    private TServer m_tcp;
    private final AtomicInteger m_failNext = new AtomicInteger();
    private volatile String[] m_fail;
    private volatile ServerSocket m_tcpSocket;

    private Warehouse(Options options, CliService service, Connection keeper)
    {
        m_options = options;
        m_service = service;
        m_keeper = keeper;
    }

    /** Starts a warehouse with its own, empty H2 database; its only schema is {@code default}. */
    public static Warehouse start(Options options) throws IOException, SQLException
    {
        String url = "jdbc:h2:mem:warehouse_" + UUID.randomUUID().toString().replace("-", "")
                + ";DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
        Connection keeper = h2(url);
        keeper.createStatement().execute("CREATE SCHEMA IF NOT EXISTS \"default\"");
        Warehouse w = new Warehouse(options, new CliService(options, url), keeper);
        try
        {
            TProcessor processor = new TCLIService.Processor<>(w.m_service);
            if (options.m_httpPort >= 0)
            {
                w.startHttp(processor);
            }
            if (options.m_tcpPort >= 0)
            {
                w.startTcp(processor);
            }
        }
        catch (IOException | RuntimeException e)
        {
            w.stop();
            throw e;
        }
        return w;
    }

    /** N:STATUS:S: the next N HTTP requests get STATUS and Retry-After S. */
    public void failNext(String spec)
    {
        m_fail = spec.split(":");
        m_failNext.set(Integer.parseInt(m_fail[0]));
    }

    public int httpPort()
    {
        return m_http == null ? -1 : m_http.getAddress().getPort();
    }

    public int resultFiles()
    {
        return m_service.m_linked.get();
    }

    public int tcpPort()
    {
        return m_tcpSocket == null ? -1 : m_tcpSocket.getLocalPort();
    }

    /** How many access tokens ("access") or codes ("code") were issued. */
    public long issued(String kind)
    {
        return m_issued.keySet().stream().filter(key -> key.startsWith(kind + " ")).count();
    }

    /** Stops the transports, closes the sessions and drops the database. */
    public void stop()
    {
        if (m_http != null)
        {
            m_http.stop(0);
            ((ExecutorService) m_http.getExecutor()).shutdownNow();
        }
        if (m_tcp != null)
        {
            m_tcp.stop();
        }
        m_service.shutdown();
        try (Connection c = m_keeper)
        {
            c.createStatement().execute("SHUTDOWN");
        }
        catch (SQLException ignored)
        {
            // Gone already.
        }
    }

    /** A connection to H2, not through DriverManager, where the driver under test may sit. */
    static Connection h2(String url) throws SQLException
    {
        Properties p = new Properties();
        p.setProperty("user", "sa");
        p.setProperty("password", "");
        return new org.h2.Driver().connect(url, p);
    }

    static ThreadFactory daemon(String name)
    {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    private boolean open()
    {
        return m_options.m_tokens.isEmpty() && m_options.m_users.isEmpty() && m_options.m_oauthClient == null;
    }

    private boolean accepts(String user, String password)
    {
        return (password != null && password.equals(m_options.m_users.get(user)))
                || ("token".equals(user) && m_options.m_tokens.contains(password));
    }

    private boolean authorized(String header)
    {
        if (open())
        {
            return true;
        }
        if (header == null)
        {
            return false;
        }
        if (header.regionMatches(true, 0, "Bearer ", 0, 7))
        {
            String token = header.substring(7).trim();
            return m_options.m_tokens.contains(token)
                    || System.currentTimeMillis() / 1000 < (Long) m_issued.getOrDefault("access " + token, 0L);
        }
        if (header.regionMatches(true, 0, "Basic ", 0, 6))
        {
            try
            {
                String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                return colon > 0 && accepts(pair.substring(0, colon), pair.substring(colon + 1));
            }
            catch (IllegalArgumentException e)
            {
                return false;
            }
        }
        return false;
    }

    private void startHttp(TProcessor processor) throws IOException
    {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), m_options.m_httpPort);
        if (m_options.m_keyStore != null)
        {
            HttpsServer https = HttpsServer.create(address, 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            m_http = https;
        }
        else
        {
            m_http = HttpServer.create(address, 50);
        }
        m_http.createContext(m_options.m_httpPath, exchange -> {
            try
            {
                serve(processor, exchange);
            }
            finally
            {
                exchange.close();
            }
        });
        m_http.createContext("/aoss/status", exchange -> {
            try (exchange)
            {
                if (!authorized(exchange.getRequestHeaders().getFirst("Authorization")))
                {
                    exchange.sendResponseHeaders(401, -1);
                    return;
                }
                byte[] json = String.format("{\"up\":%b,\"host\":\"localhost\",\"port\":%d}", tcpPort() >= 0,
                        tcpPort()).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, json.length);
                exchange.getResponseBody().write(json);
            }
        });
        if (m_options.m_oauthClient != null)
        {
            m_http.createContext("/oidc/v1/", this::signIn);
        }
        m_http.setExecutor(Executors.newCachedThreadPool(daemon("warehouse-http")));
        m_http.start();
        m_service.m_fileBase = (m_options.m_keyStore != null ? "https" : "http") + "://localhost:" + httpPort()
                + m_options.m_httpPath + "?";
    }

    private SSLContext sslContext() throws IOException
    {
        try (InputStream in = new FileInputStream(m_options.m_keyStore))
        {
            char[] password = m_options.m_keyStorePassword.toCharArray();
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        }
        catch (java.security.GeneralSecurityException e)
        {
            throw new IOException("Cannot use the key store " + m_options.m_keyStore + ": " + e.getMessage(), e);
        }
    }

    /** One Thrift call: 401 without accepted credentials, else the binary-protocol answer; GET: a result file. */
    private void serve(TProcessor processor, HttpExchange exchange) throws IOException
    {
        if (!"POST".equals(exchange.getRequestMethod()))
        {
            byte[] file = m_service.file(exchange.getRequestURI().getQuery(),
                    exchange.getRequestHeaders().getFirst("X-File-Key"));
            exchange.sendResponseHeaders(file.length > 0 ? 200 : 404, file.length);
            exchange.getResponseBody().write(file);
            return;
        }
        if (m_failNext.getAndUpdate(n -> Math.max(0, n - 1)) > 0)
        {
            exchange.getResponseHeaders().set("Retry-After", m_fail[2]);
            exchange.sendResponseHeaders(Integer.parseInt(m_fail[1]), -1);
            return;
        }
        if (!authorized(exchange.getRequestHeaders().getFirst("Authorization")))
        {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"warehouse\"");
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try
        {
            processor.process(new TBinaryProtocol(new TMemoryInputTransport(body)),
                    new TBinaryProtocol(new TIOStreamTransport(answer)));
        }
        catch (Exception e)
        {
            byte[] text = e.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, text.length);
            exchange.getResponseBody().write(text);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-thrift");
        exchange.sendResponseHeaders(200, answer.size());
        try (OutputStream out = exchange.getResponseBody())
        {
            answer.writeTo(out);
        }
    }

    private void signIn(HttpExchange exchange) throws IOException
    {
        try (exchange)
        {
            URI uri = exchange.getRequestURI();
            boolean authorize = uri.getPath().endsWith("/authorize");
            Map<String, String> f = new HashMap<>();
            for (String pair : String.valueOf(authorize ? uri.getRawQuery()
                    : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).split("&"))
            {
                f.put(pair.replaceAll("=.*", ""), URLDecoder.decode(pair.replaceAll("^[^=]*=", ""), StandardCharsets.UTF_8));
            }
            String grant = f.get("grant_type") + "", id = f.get("client_id") + ":", secret = f.get("client_secret");
            String refresh = f.get("refresh_token"), code = UUID.randomUUID() + "", client = m_options.m_oauthClient;
            boolean known = client.startsWith(id) && (secret == null ? !grant.equals("client_credentials") : client.equals(id + secret));
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            // This authorize endpoint hands out a code at once without signing any user in, unlike
            // an OAuth authorization server, which authenticates the resource owner before issuing
            // a code.
            if (known && authorize)
            {
                m_issued.put("code " + code, f.get("code_challenge") + "");
                exchange.getResponseHeaders().set("Location", f.get("redirect_uri") + "?code=" + code + "&state="
                        + URLEncoder.encode(f.get("state") + "", StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(302, -1);
                return;
            }
            String json = "{\"error\":\"" + (known ? "invalid_grant" : "invalid_client") + "\"}";
            // An authorization_code grant passes only when the Base64url SHA-256 of code_verifier
            // equals the stored challenge, so code_challenge_method is ignored, whereas OAuth PKCE
            // treats a missing method as plain; the token request's redirect_uri is not compared
            // with the one sent to authorize, which OAuth requires when one was sent there.
            if (known && (grant.equals("client_credentials")
                    || grant.equals("refresh_token") && m_issued.containsKey("refresh " + refresh)
                    || grant.equals("authorization_code") && base64.encodeToString(java.security.MessageDigest
                            .getInstance("SHA-256").digest((f.get("code_verifier") + "").getBytes(StandardCharsets.UTF_8)))
                            .equals(m_issued.replace("code " + f.get("code"), ""))))
            {
                if (grant.equals("authorization_code"))
                {
                    refresh = code;
                    m_issued.put("refresh " + refresh, "");
                }
                long exp = System.currentTimeMillis() / 1000 + m_options.m_tokenLifetime;
                String token = "eyJhbGciOiJub25lIn0." + base64.encodeToString(("{\"exp\":" + exp + "}").getBytes())
                        + "." + UUID.randomUUID();
                m_issued.put("access " + token, exp);
                json = "{\"token_type\":\"Bearer\",\"access_token\":\"" + token
                        + (refresh == null ? "\"}" : "\",\"refresh_token\":\"" + refresh + "\"}");
            }
            exchange.sendResponseHeaders(json.contains("error") ? 400 : 200, json.length());
            exchange.getResponseBody().write(json.getBytes());
        }
        catch (java.security.GeneralSecurityException e)
        {
            throw new IOException(e);
        }
    }

    private void startTcp(TProcessor processor) throws IOException
    {
        m_tcpSocket = new ServerSocket();
        m_tcpSocket.setReuseAddress(true);
        m_tcpSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), m_options.m_tcpPort), 50);
        Subject service = null;
        try
        {
            TThreadPoolServer.Args args = new TThreadPoolServer.Args(new TServerSocket(m_tcpSocket))
                    .executorService(Executors.newCachedThreadPool(daemon("warehouse-tcp")));
            args.protocolFactory(new TBinaryProtocol.Factory());
            TSaslServerTransport.Factory sasl = new TSaslServerTransport.Factory();
            // With no tokens, users or OAuth client, the socket speaks raw Thrift without SASL, as
            // HiveServer2 does only in its NOSASL mode; its NONE mode still expects a SASL PLAIN
            // handshake.
            if (!open())
            {
                PlainSasl.install();
                sasl.addServerDefinition("PLAIN", "hive", "localhost", new HashMap<>(),
                        PlainSasl.handler(this::accepts));
                args.transportFactory(sasl);
            }
            if (m_options.m_keytab != null)
            {
                String[] name = m_options.m_principal.split("[/@]");
                sasl.addServerDefinition("GSSAPI", name[0], name[1], Map.of(), callbacks -> {
                    AuthorizeCallback a = (AuthorizeCallback) callbacks[0];
                    a.setAuthorized(a.getAuthenticationID().equals(a.getAuthorizationID()));
                });
                service = new Subject();
                Krb5LoginModule login = new Krb5LoginModule();
                login.initialize(service, null, Map.of(), Map.of("useKeyTab", "true", "keyTab", m_options.m_keytab,
                        "principal", m_options.m_principal, "storeKey", "true"));
                login.login();
                login.commit();
                args.transportFactory(sasl);
            }
            args.processor((in, out) -> {
                CliService.s_saslUser.set(in.getTransport() instanceof TSaslServerTransport t
                        ? t.getSaslServer().getAuthorizationID() : null);
                processor.process(in, out);
            });
            m_tcp = new TThreadPoolServer(args);
        }
        catch (Exception e)
        {
            m_tcpSocket.close();
            throw new IOException(e);
        }
        // Its threads inherit the service's subject, whose keys GSSAPI needs.
        Subject.doAs(service, (PrivilegedAction<Thread>) () -> daemon("warehouse-tcp-accept").newThread(m_tcp::serve))
                .start();
    }

    private static String usage()
    {
        return String.join("\n",
                "usage: java --add-opens=java.base/java.nio=ALL-UNNAMED -cp <jar>:<lib>/* "
                        + Warehouse.class.getName() + " [options]",
                "  --http-port N            HTTP(S) port, 0 = free port, -1 = off (default 0)",
                "  --http-path P            path of the Thrift endpoint (default /cliservice)",
                "  --keystore FILE          key store (JKS/PKCS12): the HTTP port speaks HTTPS",
                "  --keystore-password PW   its password",
                "  --tcp-port N             plain Thrift socket, 0 = free port (default off)",
                "  --token T                accepted personal access token (repeatable)",
                "  --user NAME:PASSWORD     accepted user and password (repeatable)",
                "  --protocol NAME          highest TProtocolVersion (default SPARK_CLI_SERVICE_PROTOCOL_V8)",
                "  --server-version V       version GetInfo reports (default 3.5.0)",
                "  --arrow-batch-rows N     most rows per Arrow batch (default 1000)",
                "  --fail-next N:STATUS:S   the next N requests get STATUS and Retry-After S",
                "  --keytab FILE            keytab of --principal SERVICE/HOST@REALM: TCP takes SASL GSSAPI",
                "  --oauth-client ID:SECRET the client of a sign-in service at /oidc/v1/",
                "  --token-lifetime S       seconds its tokens live (default 3600)",
                "  --result-file-rows N     rows per result file; larger results go as links (default off)",
                "  --result-link-seconds S  lifetime of a result link (default 300)");
    }

    private static void exit(String message)
    {
        System.err.println(message + "\n" + usage());
        System.exit(2);
    }

    /** Starts a warehouse from command-line flags (see {@link #usage()}) and runs until killed. */
    public static void main(String[] args) throws Exception
    {
        Options o = new Options();
        String failNext = "0:0:0";
        for (int i = 0; i < args.length; i++)
        {
            String flag = args[i];
            if ("--help".equals(flag) || "-h".equals(flag))
            {
                System.out.println(usage());
                return;
            }
            if (i + 1 >= args.length)
            {
                exit("missing value for " + flag);
            }
            String v = args[++i];
            int colon = v.indexOf(':');
            switch (flag)
            {
                case "--http-port" -> o.m_httpPort = Integer.parseInt(v);
                case "--http-path" -> o.m_httpPath = v.startsWith("/") ? v : "/" + v;
                case "--keystore" -> o.m_keyStore = v;
                case "--keystore-password" -> o.m_keyStorePassword = v;
                case "--tcp-port" -> o.m_tcpPort = Integer.parseInt(v);
                case "--token" -> o.token(v);
                case "--user" -> o.user(colon < 0 ? v : v.substring(0, colon), colon < 0 ? "" : v.substring(colon + 1));
                case "--protocol" -> o.m_protocol = TProtocolVersion.valueOf(v);
                case "--server-version" -> o.m_serverVersion = v;
                case "--arrow-batch-rows" -> o.m_arrowBatchRows = Math.max(1, Integer.parseInt(v));
                case "--fail-next" -> failNext = v;
                case "--keytab" -> o.m_keytab = v;
                case "--principal" -> o.m_principal = v;
                case "--oauth-client" -> o.m_oauthClient = v;
                case "--token-lifetime" -> o.m_tokenLifetime = Integer.parseInt(v);
                case "--result-file-rows" -> o.m_resultFileRows = Integer.parseInt(v);
                case "--result-link-seconds" -> o.m_resultLinkSeconds = Integer.parseInt(v);
                default -> exit("unknown option " + flag);
            }
        }
        Warehouse w = start(o);
        w.failNext(failNext);
        Runtime.getRuntime().addShutdownHook(new Thread(w::stop));
        if (w.httpPort() >= 0)
        {
            System.out.println("warehouse: " + (o.m_keyStore != null ? "https" : "http") + "://localhost:"
                    + w.httpPort() + o.m_httpPath);
        }
        if (w.tcpPort() >= 0)
        {
            System.out.println("warehouse: tcp localhost:" + w.tcpPort() + (o.m_keytab != null ? " (SASL GSSAPI)"
                    : w.open() ? " (no SASL)" : " (SASL PLAIN)"));
        }
        System.out.println("protocol " + o.m_protocol + ", authentication "
                + (w.open() ? (o.m_keytab == null ? "none" : "Kerberos") : o.m_users.size() + " user(s), " + o.m_tokens.size() + " token(s)"));
        Thread.currentThread().join();
    }
}
