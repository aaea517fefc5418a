/*
 * Serves rule and semantic bundles over local HTTP in two steps. A presigned endpoint checks the
 * bearer token and the version suffix, then answers 302 with a Location pointing at a bucket path
 * on the same server. The bucket refuses any request that carries an Authorization header and
 * builds the jar on each request from a classpath resource. Each request is logged with its header
 * so tests can check which calls carried the token and how many bucket calls were made. close
 * stops the server.
 */
package org.talend.tsd;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Stand-in for the rule-bundle and semantic-bundle servers, on 127.0.0.1 with a free port. The
 * presignedUrl endpoints want the bearer token {@value #PAT} and redirect to a bucket URL on this
 * server, which refuses any Authorization header and serves a jar built from the test data:
 * {@code rules.json} for rules version {@value #RULES_VERSION}, {@code categories.json} for
 * semantic bundle version {@value #SEMANTICS_VERSION}. Other versions are not found.
 */
public final class BundleServer implements AutoCloseable {

    /**
     * Expected after "Bearer " in the presigned requests.
     */
    public static final String PAT = "secret";

    /**
     * The only version the rule-bundle endpoint redirects for; any other version gets 404.
     */
    public static final long RULES_VERSION = 7;

    /**
     * The only version the semantic-bundle endpoint redirects for.
     */
    public static final long SEMANTICS_VERSION = 3;

    private final HttpServer server;

    /**
     * The handlers run on the server's own thread while tests read the list, so a copy-on-write
     * list keeps both sides consistent.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public BundleServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Contexts match by prefix, so any path below /api/v1/rule-bundles/ reaches this handler.
        server.createContext("/api/v1/rule-bundles/", ex -> presigned(ex, RULES_VERSION, "rules"));
        server.createContext("/semantic-bundles/", ex -> presigned(ex, SEMANTICS_VERSION, "semantics"));
        server.createContext("/bucket/", this::bucket);
        // start returns at once; requests are handled in the background.
        server.start();
    }

    public String url() {
        // The port is read from the bound address, because it is only known after binding.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Requests seen, as "path auth=header". */
    public List<String> requests() {
        return requests;
    }

    /** Number of jars served. */
    public long downloads() {
        // Counts every /bucket/ request, whatever status it got.
        return requests.stream().filter(r -> r.startsWith("/bucket/")).count();
    }

    private void presigned(HttpExchange exchange, long version, String bundle) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Logging happens before the checks, so refused calls appear too. A missing header is
        // recorded as "auth=null".
        requests.add(path + " auth=" + auth);
        // The token must match exactly, scheme and case included; otherwise the answer is 401.
        if (!("Bearer " + PAT).equals(auth)) {
            send(exchange, 401, new byte[0]);
        } else if (!path.endsWith("/" + version + "/presignedUrl")) {
            send(exchange, 404, new byte[0]);
        } else {
            // The query string is ignored by the bucket handler, since getPath drops it.
            exchange.getResponseHeaders().add("Location", url() + "/bucket/" + bundle + ".jar?sig=x");
            send(exchange, 302, new byte[0]);
        }
    }

    private void bucket(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String auth = exchange.getRequestHeaders().getFirst("Authorization");
        requests.add(path + " auth=" + auth);
        // Any Authorization header, even an empty one, gives 400, so a client must drop the token
        // when following the redirect.
        if (auth != null) {
            send(exchange, 400, new byte[0]);
        } else if (path.equals("/bucket/rules.jar")) {
            send(exchange, 200, jar("rules.json"));
        } else if (path.equals("/bucket/semantics.jar")) {
            send(exchange, 200, jar("categories.json"));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static byte[] jar(String file) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes);
                InputStream in = BundleServer.class.getResourceAsStream("/bundles/" + file)) {
            // The jar holds a single entry at its root, named like the resource.
            out.putNextEntry(new JarEntry(file));
            in.transferTo(out);
            out.closeEntry();
        }
        // The bytes are read only after the try has closed the jar stream, which writes the jar's
        // directory; earlier the archive would be incomplete.
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 tells HttpExchange there is no body; a positive length announces a
        // fixed-size body.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
