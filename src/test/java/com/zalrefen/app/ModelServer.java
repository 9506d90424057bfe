package com.zalrefen.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves the wake-word model on 127.0.0.1 in place of its https host: https URLs of this JVM are
 * opened on the local server instead, so VoskWake keeps its own MODEL_URL.
 */
final class ModelServer implements AutoCloseable {
    final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    ModelServer(byte[] zip) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.incrementAndGet();
            ex.sendResponseHeaders(zip == null ? 404 : 200, zip == null ? -1 : zip.length);
            if (zip != null) ex.getResponseBody().write(zip);
            ex.close();
        });
        server.start();
        System.setProperty("zalrefen.modelPort", String.valueOf(server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http://127.0.0.1:" + System.getProperty("zalrefen.modelPort") + u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // An earlier test set it; it reads the port afresh.
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
