/*
 * The update check, against a version list served on this machine: a newer version is told to
 * admins when the check ends and on join, to nobody else; a beta build is told of its release;
 * no newer version tells nobody, and update-check: false makes no request at all.
 */
package me.lex.lexcase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UpdateCheckTest extends PluginHarness {

    /**
     * One entry in the version list shape the check reads; 9.9.9 is above the 1.0.0 in plugin.yml,
     * so it counts as newer.
     */
    private static final String NEWER = "[{\"version_number\":\"9.9.9\",\"date_published\":\"2026-12-01\"}]";

    private HttpServer http;
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the handler reads it on the HTTP server's thread, while a test may swap it
     * between starts.
     */
    private volatile String versions;

    private String serve(String body) throws IOException {
        versions = body;
        // Port 0 lets the system choose a free port, and the URL returned is built from the port
        // actually bound.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/versions", exchange -> {
            // Counted so tests can prove that one start makes exactly one request, however many
            // joins follow.
            requests.incrementAndGet();
            byte[] bytes = versions.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/versions";
    }

    @AfterEach
    void stopHttp() {
        if (http != null) {
            http.stop(0);
        }
    }

    /**
     * Counts the printed lines that begin with the prefix; in the first test, an admin told of a
     * newer version gets two such lines.
     */
    private static int lines(String printed, String start) {
        return (int) printed.lines().filter(line -> line.startsWith(start)).count();
    }

    @Test
    void newerVersionIsToldToAdminsOnly() throws Exception {
        // Swaps the closed-port address written into config.yml for this server's address.
        start(UPDATE_URL, serve(NEWER));
        String told = run("join Ann", "op Ann", "join Bob", "tick");
        assertEquals(2, lines(told, "[to Ann]"), told);
        assertTrue(told.contains("A new version is out: &f9.9.9 &7(you run &f1.0.0&7)"), told);
        assertTrue(told.contains("Download it here"), told);

        // Cid is an admin through the lexcase.admin permission alone, not op, and is told on join;
        // Bob's rejoin still tells him nothing.
        String joins = run("perm Cid lexcase.admin", "join Cid", "quit Bob", "join Bob", "tick");
        assertEquals(2, lines(joins, "[to Cid]"), joins);
        assertEquals(0, lines(printed(), "[to Bob]"), printed());
        // The joins reuse the first result instead of asking again.
        assertEquals(1, requests.get());
    }

    @Test
    void releaseIsToldToABetaBuild() throws Exception {
        pluginFolder = serverFolder.resolve("beta");
        // Files.walk lists each folder before its contents, so the root is copied to beta itself
        // first and every copied file finds its folder already made.
        try (Stream<Path> files = Files.walk(Path.of("target/classes"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, pluginFolder.resolve(Path.of("target/classes").relativize(file).toString()));
            }
        }
        Path yml = pluginFolder.resolve("plugin.yml");
        Files.writeString(yml, Files.readString(yml).replace("version: 1.0.0", "version: 1.0.0-beta2"));
        // Only 1.0.0 is listed, and a 1.0.0-beta2 build counts as older than that release.
        start(UPDATE_URL, serve("[{\"version_number\":\"1.0.0\",\"date_published\":\"2026-12-01\"}]"));
        String told = run("join Ann", "op Ann", "tick");
        assertTrue(told.contains("A new version is out: &f1.0.0 &7(you run &f1.0.0-beta2&7)"), told);
    }

    @Test
    void noNewerVersionOrCheckOffTellsNobody() throws Exception {
        String url = serve("[{\"version_number\":\"1.0.0\",\"date_published\":\"2026-12-01\"},"
                + "{\"version_number\":\"0.9.9\",\"date_published\":\"2026-01-01\"}]");
        start(UPDATE_URL, url);
        String same = run("join Ann", "op Ann", "tick", "quit Ann", "join Ann", "tick");
        // The rejoin made no second request.
        assertEquals(1, requests.get());
        assertFalse(same.contains("[to Ann]"), same);

        server.stop();
        // Served from now on, so a check would find an update if one were made.
        versions = NEWER;
        start(UPDATE_URL, url, "update-check: true", "update-check: false");
        String off = run("join Bob", "op Bob", "tick", "quit Bob", "join Bob");
        // The counter is not reset, so a count still at 1 after the second start means that start
        // made no request.
        assertEquals(1, requests.get());
        assertFalse(off.contains("[to Bob]"), off);
    }
}
