/*
 * Test helper: starts the stand-in server in a temporary folder and enables the plug-in from the
 * test class path, as the server enables the jar, then runs console lines and ticks, and returns
 * what was printed.
 */
package ua.brabetro.capturepoints;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

final class TestServer {

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final StandInServer server;
    private final Path dataFolder;

    TestServer(Path dir) throws Exception {
        dataFolder = dir.resolve("plugins/CapturePoints");
        server = new StandInServer(dir.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.enable(TestServer.class.getClassLoader());
    }

    /**
     * Teams Red (Alice, an op, at 0 64 0) and Blue (Bob, at 100 64 0, out of reach), and the
     * point Hill made by Alice where she stands: radius 8, capture time 15 seconds.
     */
    static TestServer arena(Path dir) throws Exception {
        TestServer server = new TestServer(dir);
        server.run("cp team create Red RED", "cp team create Blue BLUE", "join Alice", "join Bob", "tp Bob 100 64 0",
                "op Alice", "as Alice cp team join Red", "as Bob cp team join Blue", "as Alice cp create Hill");
        return server;
    }

    /**
     * Writes a file into the plug-in's data folder, for a server started after it.
     */
    static void write(Path dir, String name, String text) throws IOException {
        Path folder = Files.createDirectories(dir.resolve("plugins/CapturePoints"));
        Files.writeString(folder.resolve(name), text);
    }

    /**
     * Runs the console lines and returns all printed since the last call, start-up included.
     */
    List<String> run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
        return printed();
    }

    List<String> seconds(int seconds) {
        server.tick(20 * seconds);
        return printed();
    }

    /**
     * Sets one key in config.yml and runs /cp reload; returns what the reload printed.
     */
    List<String> configure(String key, Object value) throws IOException {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFolder.resolve("config.yml").toFile());
        config.set(key, value);
        config.save(dataFolder.resolve("config.yml").toFile());
        return run("cp reload");
    }

    String file(String name) throws IOException {
        return Files.readString(dataFolder.resolve(name));
    }

    CapturePointsPlugin plugin() {
        return (CapturePointsPlugin) server.getPlugin();
    }

    private List<String> printed() {
        String text = output.toString(StandardCharsets.UTF_8);
        output.reset();
        return text.isEmpty() ? List.of() : List.of(text.split(System.lineSeparator()));
    }
}
