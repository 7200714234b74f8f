// A stand-in for a Spark SQL warehouse's volumes: staging PUT, GET and REMOVE, a temporary folder on localhost HTTP.
package com.nortevik.stubs.warehouse;

import com.nortevik.stubs.warehouse.RowSets.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.sql.SQLException;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;

final class Volumes
{
    static final Pattern STAGING = Pattern.compile(
            "(?is)\\s*(put|get|remove)\\s+'([^']*)'(?:\\s+(?:into|to)\\s+'([^']*)')?(\\s+overwrite)?[;\\s]*");

    private final Path m_store = Files.createTempDirectory("volumes");
    /** Whether a "token method path" handed out may overwrite. */
    private final Map<String, Boolean> m_grants = new ConcurrentHashMap<>();
    private final HttpServer m_http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);

    Volumes() throws IOException
    {
        m_http.createContext("/", this::serve);
        m_http.start();
    }

    void stop()
    {
        m_http.stop(0);
        try (var files = Files.walk(m_store))
        {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        catch (IOException ignored)
        {
        }
    }

    /** Answers a staging statement with its operation, URL, headers and local file; false for others. */
    boolean stage(CliService.Operation op, String text) throws SQLException
    {
        Matcher m = STAGING.matcher(text);
        if (!m.matches())
        {
            return false;
        }
        String verb = m.group(1).toUpperCase();
        boolean put = "PUT".equals(verb);
        String volume = String.valueOf(put ? m.group(3) : m.group(2));
        Path file = m_store.resolve(volume.substring(1)).normalize();
        // In this stub any /Volumes path of four or more segments is accepted without its catalog,
        // schema or volume having to exist, unlike a warehouse with real volumes.
        if (!volume.matches("/Volumes(/[^/]+){4,}") || !file.startsWith(m_store) || !put && !Files.isRegularFile(file)
                || (m.group(3) == null) != "REMOVE".equals(verb))
        {
            throw new SQLException("No such volume file, or bad syntax: " + text, "42000");
        }
        String token = UUID.randomUUID().toString();
        // Grants are never removed, so a URL and its token header keep working for any number of
        // requests, unlike presigned cloud-storage URLs, which expire.
        m_grants.put(token + ("REMOVE".equals(verb) ? " DELETE " : " " + verb + " ") + volume, m.group(4) != null);
        op.m_result = new Result(List.of(new Col("operation"), new Col("presignedUrl"), new Col("headers"),
                new Col("localFile")));
        op.m_result.m_rows.add(new Object[] { verb, "http://localhost:" + m_http.getAddress().getPort() + volume,
                "{\"x-volume-token\":\"" + token + "\"}", put ? m.group(2) : m.group(3) });
        op.m_staging = true;
        return true;
    }

    /** 403 without the token handed out, 409 for a PUT over a file without OVERWRITE. */
    private void serve(HttpExchange exchange) throws IOException
    {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Boolean overwrite = m_grants.get(exchange.getRequestHeaders().getFirst("x-volume-token") + " " + method + " "
                + path);
        Path file = m_store.resolve(path.substring(1));
        int status = overwrite == null ? 403 : "PUT".equals(method) ? !overwrite && Files.exists(file) ? 409 : 201
                : !Files.isRegularFile(file) ? 404 : "GET".equals(method) ? 200 : 204;
        if (status == 201)
        {
            Files.createDirectories(file.getParent());
            Files.copy(exchange.getRequestBody(), file, StandardCopyOption.REPLACE_EXISTING);
        }
        else if (status == 204)
        {
            Files.delete(file);
        }
        exchange.sendResponseHeaders(status, status == 200 ? Files.size(file) : -1);
        if (status == 200)
        {
            Files.copy(file, exchange.getResponseBody());
        }
        exchange.close();
    }
}
