/*
 * Test base: starts the built plugin (target/classes unless a test copies it) on the server stand-in in a temporary server
 * folder, as the README's start command does with the jar, and runs console lines against it. The
 * update check is pointed at a closed port on this machine unless a test points it elsewhere.
 */
package me.lex.lexcase;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

public abstract class PluginHarness {

    protected static final String UPDATE_URL = "http://127.0.0.1:1/versions";

    protected Path pluginFolder = Path.of("target/classes");

    @TempDir
    protected Path serverFolder;
    protected StandInServer server;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Writes the bundled config.yml with each (text, replacement) pair applied, then starts.
     */
    protected void start(String... replacements) throws IOException {
        String config = Files.readString(Path.of("target/classes/config.yml"))
                .replace("https://api.modrinth.com/v2/project/lexcase/version", UPDATE_URL);
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            String changed = config.replace(replacements[i], replacements[i + 1]);
            assertNotEquals(config, changed, "config.yml has no " + replacements[i]);
            config = changed;
        }
        Files.createDirectories(data(""));
        Files.writeString(data("config.yml"), config);
        server = StandInServer.start(pluginFolder, serverFolder, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /**
     * Runs the lines in order and returns what they printed.
     */
    protected String run(String... lines) {
        StringBuilder printed = new StringBuilder();
        for (String line : lines) {
            printed.append(server.run(line));
        }
        return printed.toString();
    }

    /**
     * Everything printed since the start, the plugin's log included.
     */
    protected String printed() {
        return output.toString(StandardCharsets.UTF_8);
    }

    protected Path data(String name) {
        return serverFolder.resolve("plugins").resolve("LexCase").resolve(name);
    }

    protected String read(String name) throws IOException {
        return Files.readString(data(name));
    }

    protected LexCasePlugin plugin() {
        return (LexCasePlugin) server.plugin();
    }

    /**
     * Ann, an op, stands at 10.5 64 10.5 looking west and creates a case there.
     */
    protected String adminWithCase() {
        return run("join Ann", "op Ann", "tp Ann 10.5 64 10.5 90", "cmd Ann lexcase set");
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
