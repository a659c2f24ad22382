package com.appyet.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * Stand-in for the feeds' web servers: a static HTTP server on 127.0.0.1 serving the files of
 * stubs/data (RSS, Atom and RDF feeds and the podcast's audio). Each file carries its
 * Last-Modified; a request whose If-Modified-Since repeats it gets 304 Not Modified.
 */
public final class FeedServer {
    private FeedServer() {
    }

    /** Starts the server on the port (0: any free one); getAddress().getPort() tells which. */
    public static HttpServer start(int port) throws IOException {
        Path root = Paths.get("stubs", "data").toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(
                        Files.getLastModifiedTime(file).toInstant().truncatedTo(ChronoUnit.SECONDS).atOffset(ZoneOffset.UTC));
                exchange.getResponseHeaders().set("Last-Modified", lastModified);
                // Only the exact Last-Modified string gets 304 here; HTTP servers compare dates,
                // so an If-Modified-Since at or after the file's time would also get 304.
                if (lastModified.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
                    exchange.sendResponseHeaders(304, -1);
                    return;
                }
                String name = file.getFileName().toString();
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".rss") ? "application/rss+xml"
                        : name.endsWith(".atom") ? "application/atom+xml"
                        : name.endsWith(".rdf") ? "application/rdf+xml"
                        : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream");
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
