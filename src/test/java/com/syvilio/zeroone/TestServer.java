package com.syvilio.zeroone;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 for the download tests; counts the requests it gets.
 */
final class TestServer implements AutoCloseable {

    final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port; serve reads the real one back, so tests never
        // collide on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /**
     * Serves the handler at path and gives the URL.
     */
    String serve(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            // Counted before delegating, so a request still counts when the handler throws.
            requests.incrementAndGet();
            handler.handle(exchange);
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Serves one fixed reply at path and gives the URL.
     */
    String serve(String path, int status, String contentType, byte[] body) {
        return serve(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // An empty body passes length 0, which this API sends as chunked.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Override
    public void close() {
        // A delay of 0 does not wait for open exchanges to finish.
        server.stop(0);
    }
}
