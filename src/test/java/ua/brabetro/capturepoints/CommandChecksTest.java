/*
 * The permission, sender and argument checks of each /cp subcommand, and how a named player is
 * found.
 */
package ua.brabetro.capturepoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test feeds console lines to a TestServer and compares the replies, each prefixed with its
 * receiver's name or CONSOLE. A line starting "as NAME" runs the command as that player. In the
 * arena Alice can use the admin subcommands and Bob cannot.
 */
class CommandChecksTest {

    /**
     * A fresh directory per test keeps each server's saved files apart.
     */
    @TempDir
    Path dir;

    /**
     * Each line is run on its own and must give exactly that one reply. The line is passed as the
     * failure message, so a failing subcommand is named.
     */
    private static void assertEachReplies(TestServer server, String reply, String... lines) {
        for (String line : lines) {
            assertEquals(List.of(reply), server.run(line), line);
        }
    }

    /**
     * Bob lacks admin rights, so every admin subcommand is refused alike, including joining or
     * removing a player by name.
     */
    @Test
    void adminSubcommandsNeedAdmin() throws Exception {
        assertEachReplies(TestServer.arena(dir), "Bob: &cYou do not have permission to do that.",
                "as Bob cp create X", "as Bob cp delete Hill", "as Bob cp reload", "as Bob cp team create X",
                "as Bob cp team delete Red", "as Bob cp team join Red Alice", "as Bob cp team leave Alice");
    }

    /**
     * Subcommands that act on the sender's own player are refused for the console, whatever
     * arguments follow.
     */
    @Test
    void consoleCannotActAsItself() throws Exception {
        assertEachReplies(TestServer.arena(dir), "CONSOLE: &cOnly a player can do that.",
                "cp create X", "cp team join Red", "cp team leave");
    }

    /**
     * A missing name argument brings the usage line for player and console senders alike.
     */
    @Test
    void missingArgumentsShowUsage() throws Exception {
        TestServer server = TestServer.arena(dir);

        assertEquals(List.of("Alice: &cUsage: /cp create <name>", "CONSOLE: &cUsage: /cp delete <name>",
                        "CONSOLE: &cUsage: /cp team create <name> [color]", "CONSOLE: &cUsage: /cp team delete <name>",
                        "Bob: &cUsage: /cp team join <team> [player]"),
                server.run("as Alice cp create", "cp delete", "cp team create", "cp team delete", "as Bob cp team join"));
    }

    /**
     * Point and team names match without regard to case (HILL, RED, red). A name must be 1-32
     * letters, digits, _ or -. An unknown colour refuses the create, so Green is never stored.
     * Delete and join both report an unknown team, and unknown subcommands share one reply.
     */
    @Test
    void invalidInputIsRefused() throws Exception {
        TestServer server = TestServer.arena(dir);

        assertEquals(List.of("Alice: &cInvalid name &ebad.name&c: use 1-32 letters, digits, _ or -.",
                        "Alice: &cA point named &eHILL &calready exists.",
                        "CONSOLE: &cA team named &eRED &calready exists.",
                        "CONSOLE: &cUnknown color &emauve&c.",
                        "CONSOLE: &cNo team named &eGhost&c.",
                        "CONSOLE: &cNo team named &eGhost&c.",
                        "CONSOLE: &eAlice &7is already in team &cRed&7.",
                        "CONSOLE: &cUnknown subcommand. Type &e/cp help&c.",
                        "CONSOLE: &cUnknown subcommand. Type &e/cp help&c."),
                server.run("as Alice cp create bad.name", "as Alice cp create HILL", "cp team create RED", "cp team create Green mauve",
                        "cp team delete Ghost", "cp team join Ghost Bob", "cp team join red Alice", "cp capture", "cp team kick"));
        assertNull(server.plugin().getDataStore().getTeam("Green"));
    }

    /**
     * A TestServer built directly has no teams, and run with no lines still brings the plug-in up,
     * so top and team list both report the empty store.
     */
    @Test
    void emptyStoreSaysSo() throws Exception {
        TestServer server = new TestServer(dir);
        server.run();

        assertEquals(List.of("CONSOLE: &7There are no teams.", "CONSOLE: &7There are no teams."), server.run("cp top", "cp team list"));
    }

    /**
     * Frank, who joined and quit, is found by name in any case. Dave, first placed in Blue, is
     * found again as dave and moved to Red. bad-name is refused. Erin, never seen, is refused once
     * allow-offline-players is off.
     */
    @Test
    void namedPlayerIsFoundCachedStoredOrByOfflineId() throws Exception {
        TestServer server = TestServer.arena(dir);
        server.run("join Frank", "quit Frank", "cp team join Blue Dave");

        assertEquals(List.of("CONSOLE: &eFrank &ajoined team &cRed&a.", "CONSOLE: &eDave &ajoined team &cRed&a.",
                        "CONSOLE: &cNo player named &ebad-name&c."),
                server.run("cp team join Red frank", "cp team join Red dave", "cp team join Red bad-name"));
        server.configure("allow-offline-players", false);
        assertEquals(List.of("CONSOLE: &cNo player named &eErin&c."), server.run("cp team join Red Erin"));
    }
}
