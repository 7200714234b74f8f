/*
 * Runs the Thrift HTTP transport built by HS2Client.createTransport against a loopback JDK
 * HttpServer. The handler records each request body and Authorization header, then answers with
 * the next queued status code, adding a Retry-After header when one is given. Once the queue is
 * empty, it decodes the Thrift call and writes a successful GetInfo reply. start() points the
 * settings at this server over HTTP with user and password credentials and two retry types, 503
 * and 429. The tests show that listed codes are retried with identical bodies, that unlisted codes
 * and 401 fail at once, and that retrying stops with TIMED_OUT once the type's timeout is passed.
 */
package com.nortevik.client.hivecommon.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.hivecommon.AuthMech;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.HttpRetryType;
import com.nortevik.client.hivecommon.TransportMode;
import com.nortevik.client.hivecommon.WholeNumberIntervalList;
import com.nortevik.client.hivecommon.exceptions.TETokenExpirationException;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCLIService;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoType;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoValue;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.THandleIdentifier;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSessionHandle;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TStatus;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TStatusCode;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TBinaryProtocol;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TMessage;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TMessageType;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TIOStreamTransport;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TMemoryInputTransport;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The retry rule of Thrift over HTTP, against a local server that answers the status codes
 * it is told ("503", "429:1" = 429 with Retry-After: 1) and then a valid GetInfo answer.
 */
class TETHttpClientTest
{
    /**
     * A new server for each test, stopped in stop(), so queued answers and recorded requests never
     * cross tests.
     */
    private HttpServer m_server;
    /**
     * A concurrent queue, because the handler runs on the server's threads while the test thread
     * fills it.
     */
    private final Queue<String> m_answers = new ConcurrentLinkedQueue<String>();
    /**
     * Bodies and headers are added together under the lock on m_bodies, so index i of both lists
     * describes the same request.
     */
    private final List<byte[]> m_bodies = new ArrayList<byte[]>();
    private final List<String> m_authorizations = new ArrayList<String>();
    private final HiveJDBCSettings m_settings = new HiveJDBCSettings();

    @BeforeEach
    void start() throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back for the settings below.
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.createContext("/cliservice", exchange -> {
            // The body is read in full before answering, so that a retried request can be compared
            // byte for byte.
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (m_bodies)
            {
                m_bodies.add(body);
                m_authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            }
            String answer = m_answers.poll();
            if (null != answer)
            {
                // "429:1" splits into status 429 and a Retry-After of 1; "503" has one part, so no
                // header is sent.
                String[] codeAndWait = answer.split(":");
                if (2 == codeAndWait.length)
                {
                    exchange.getResponseHeaders().set("Retry-After", codeAndWait[1]);
                }
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(Integer.parseInt(codeAndWait[0]), -1);
                exchange.close();
                return;
            }
            try
            {
                // The incoming call is decoded so the reply can carry the call's own name and
                // sequence id.
                TMessage call = new TBinaryProtocol(new TMemoryInputTransport(body)).readMessageBegin();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                TBinaryProtocol out = new TBinaryProtocol(new TIOStreamTransport(reply));
                out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
                new TCLIService.GetInfo_result().setSuccess(new TGetInfoResp(new TStatus(TStatusCode.SUCCESS_STATUS),
                    TGetInfoValue.stringValue("Spark SQL"))).write(out);
                out.writeMessageEnd();
                exchange.sendResponseHeaders(200, reply.size());
                exchange.getResponseBody().write(reply.toByteArray());
            }
            catch (Exception e)
            {
                // A body that is not a valid Thrift call gets 400.
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.close();
        });
        m_server.start();

        m_settings.m_host = "localhost";
        // The client is pointed at the port chosen when the server was created.
        m_settings.m_port = m_server.getAddress().getPort();
        m_settings.m_transportMode = TransportMode.HTTP;
        // Matches the "/cliservice" context created above.
        m_settings.m_thriftHTTPSettings.m_httpPath = "cliservice";
        m_settings.m_authMech = AuthMech.UIDPWD;
        m_settings.m_uid = "token";
        m_settings.m_pwd = "dapi-secret";
        // A retry timeout of 15 * 60 = 900 for 503 and 2 * 60 = 120 for 429, both far above what
        // the tests wait.
        m_settings.m_supportedHttpRetryType.add(retryType("TemporarilyUnavailableRetry", 503, 15 * 60));
        m_settings.m_supportedHttpRetryType.add(retryType("RateLimitRetry", 429, 2 * 60));
    }

    @AfterEach
    void stop()
    {
        m_server.stop(0);
    }

    private static HttpRetryType retryType(String name, int code, int timeout)
    {
        WholeNumberIntervalList codes = new WholeNumberIntervalList();
        codes.AddInterval(code, code);
        // Each retry type covers one status code, given as the interval [code, code].
        return new HttpRetryType(name, -1, -1, timeout, false, false, codes, null, null);
    }

    /** One GetInfo call through the transport. */
    private String getInfo() throws Exception
    {
        // A new transport is built on each call, so settings changed between calls, such as the
        // switch to OAuth, take effect.
        TCLIService.Client client =
            new TCLIService.Client(new TBinaryProtocol(HS2Client.createTransport(m_settings, null)));
        // Two 16-byte zero identifiers; the local server answers without looking at the session.
        TSessionHandle session = new TSessionHandle(
            new THandleIdentifier(ByteBuffer.wrap(new byte[16]), ByteBuffer.wrap(new byte[16])));
        return client.GetInfo(new TGetInfoReq(session, TGetInfoType.CLI_DBMS_NAME)).getInfoValue().getStringValue();
    }

    @Test
    void listedCodesAreRetriedWithTheSameRequestUntilTheServerRecovers() throws Exception
    {
        // The first request gets 503, the second 429 with Retry-After 1, and the third the real
        // reply, so three bodies are expected.
        m_answers.add("503");
        m_answers.add("429:1");
        long start = System.currentTimeMillis();
        assertEquals("Spark SQL", getInfo());
        long elapsed = System.currentTimeMillis() - start;
        assertEquals(3, m_bodies.size());
        // Every retry resends exactly the bytes of the first request.
        assertArrayEquals(m_bodies.get(0), m_bodies.get(1));
        assertArrayEquals(m_bodies.get(0), m_bodies.get(2));
        // A short back-off after the 503, the server's Retry-After second after the 429.
        assertTrue(elapsed >= 1000 && elapsed < 15000, "elapsed " + elapsed);
        // The third, successful request still carries the Basic header built from the user and
        // password in the settings.
        String basic = "Basic " + Base64.getEncoder().encodeToString("token:dapi-secret".getBytes("UTF-8"));
        assertEquals(basic, m_authorizations.get(2));
    }

    @Test
    void codesNotListedAreNotRetried() throws Exception
    {
        // 500 is not in either retry type.
        m_answers.add("500");
        TTransportException e = assertThrows(TTransportException.class, this::getInfo);
        assertFalse(e instanceof TETokenExpirationException);
        assertTrue(e.getMessage().contains("500"), e.getMessage());
        // A single recorded body shows that the 500 was not retried.
        assertEquals(1, m_bodies.size());

        // A refused bearer token means the token expired.
        m_settings.m_authMech = AuthMech.OAUTH;
        // With OAuth the client sends this access token as a bearer token.
        m_settings.m_oAuthSettings.m_accessToken = "expired";
        m_answers.add("401");
        assertThrows(TETokenExpirationException.class, this::getInfo);
        // Index 1 is the first request of this second call, since the 500 call made one request.
        assertEquals("Bearer expired", m_authorizations.get(1));
        // The 401 was not retried either: one more body only.
        assertEquals(2, m_bodies.size());
    }

    @Test
    void retryingEndsWithTheTimeout() throws Exception
    {
        // The 503 type is replaced with one whose timeout is 1.
        m_settings.m_supportedHttpRetryType.set(0, retryType("TemporarilyUnavailableRetry", 503, 1));
        // Ten 503 answers, each asking for one second, which is more than the client can use
        // before its timeout.
        for (int i = 0; i < 10; i++)
        {
            m_answers.add("503:1");
        }
        long start = System.currentTimeMillis();
        TTransportException e = assertThrows(TTransportException.class, this::getInfo);
        long elapsed = System.currentTimeMillis() - start;
        assertEquals(TTransportException.TIMED_OUT, e.getType());
        // The test expects two requests: after the second 503, another one-second wait would pass
        // the timeout of 1, so the client gives up with TIMED_OUT.
        assertEquals(2, m_bodies.size());
        assertTrue(elapsed >= 1000 && elapsed < 8000, "elapsed " + elapsed);
    }
}
