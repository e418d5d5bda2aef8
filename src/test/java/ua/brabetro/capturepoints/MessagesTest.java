/*
 * How MessageUtil fills placeholders and applies colours in replies, broadcasts and bar titles.
 */
package ua.brabetro.capturepoints;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Both tests set templates through configure on the arena and compare the & codes in the output.
 */
class MessagesTest {

    @TempDir
    Path dir;

    /**
     * {color} is a parsed value, so it colours the team name after it. {unknown} has no value and
     * stays as typed. <gold> becomes &6, and &l bolds the point name. The bar title gets the same
     * filling, with progress 7.
     */
    @Test
    void replyBroadcastAndTitleFillPlaceholdersAndColours() throws Exception {
        TestServer server = TestServer.arena(dir);
        server.configure("messages.team-joined", "<gold>Welcome to {color}{team}&7, {unknown}!");
        server.configure("messages.capture-started", "{color}{team} <gray>takes &l{point}");
        server.configure("bossbar.title-capturing", "{color}{point}: {team} {progress}%");

        assertEquals(List.of("Bob: &6Welcome to &cRed&7, {unknown}!"), server.run("as Bob cp team join Red"));
        assertEquals("CONSOLE: &cRed &7takes &lHill", server.seconds(1).get(2));
        assertEquals(List.of("bar \"&cHill: Red 7%\" RED 0.07 seen by [Alice]"), server.run("bars"));
    }

    /**
     * A player name holding a tag and braces comes back literally. With messages.no-points
     * removed, the second line of output is the bare key.
     */
    @Test
    void valuesStayLiteralAndMissingKeysShowTheKey() throws Exception {
        TestServer server = TestServer.arena(dir);

        assertEquals(List.of("CONSOLE: &cNo player named &e<red>x&{point}&c."), server.run("cp team join Red <red>x&{point}"));
        server.configure("messages.no-points", null);
        assertEquals(List.of("CONSOLE: no-points"), server.run("cp delete Hill", "cp list").subList(1, 2));
    }
}
