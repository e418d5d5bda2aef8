/*
 * One test for each feature the plug-in offers, run as its users run it: console
 * lines typed into the stand-in server that enabled the plug-in, and time passing in ticks.
 */
package ua.brabetro.capturepoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ua.brabetro.capturepoints.model.CapturePoint;

/**
 * Most tests start from TestServer.arena: Hill at world 0, 64, 0 with radius 8, Alice in Red
 * standing on it, and Bob in Blue away from it. Replies come back as lines prefixed by their
 * receiver, with colours written as & codes. The bars command lists each boss bar's title, colour,
 * progress and viewers. file reads a saved plug-in file as text, and configure changes one config
 * value.
 */
class FeaturesTest {

    @TempDir
    Path dir;

    /**
     * The first run shows the enable log line, and the saved config.yml matches the bundled
     * resource byte for byte. A player without admin rights is offered only help, list, team and
     * top.
     */
    @Test
    void enableWritesConfigAndRegistersTheCommand() throws Exception {
        TestServer server = new TestServer(dir);

        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8),
                server.file("config.yml"));
        assertEquals(List.of("[INFO] [CapturePoints] Enabling CapturePoints v1.0.0", "CONSOLE: &7There are no capture points."),
                server.run("cp list"));
        assertEquals(List.of("Alice joined the game", "Alice tab: [help, list, team, top]"), server.run("join Alice", "tab Alice cp "));
    }

    @Test
    void helpShowsHeaderAndEveryLine() throws Exception {
        TestServer server = new TestServer(dir);
        server.run();

        // The help is a header plus 11 lines, 12 in all, and bare cp and cp team print the same
        // lines.
        List<String> help = server.run("cp help");
        assertEquals("CONSOLE: &6CapturePoints commands:", help.get(0));
        assertEquals("CONSOLE: &e/cp help &7- show this help", help.get(1));
        assertEquals(12, help.size());
        assertEquals(help, server.run("cp"));
        assertEquals(help, server.run("cp team"));
    }

    /**
     * The third printed line is the create reply, after the lines from join and op. The point
     * takes Alice's exact position, radius 8.0 and capture time 15, and gets a neutral bar that no
     * one sees yet.
     */
    @Test
    void createPutsPointAtThePlayerWithItsBar() throws Exception {
        TestServer server = new TestServer(dir);

        assertEquals(List.of("Alice: &aCreated point &eRidge &aat world 1.5, 70.0, -3.5 with radius 8.0."),
                server.run("join Alice", "op Alice", "tp Alice 1.5 70 -3.5", "as Alice cp create Ridge").subList(2, 3));
        assertTrue(server.file("points.yml").contains("""
                  Ridge:
                    world: world
                    x: 1.5
                    y: 70.0
                    z: -3.5
                    radius: 8.0
                    capture-time-seconds: 15
                """));
        assertEquals(List.of("bar \"&fRidge &7(Neutral)\" WHITE 0.00 seen by []"), server.run("bars"));
    }

    /**
     * Delete finds Hill as hill and removes its bar and saved entry, so a second delete reports no
     * such point.
     */
    @Test
    void deleteRemovesPointAndBar() throws Exception {
        TestServer server = TestServer.arena(dir);

        assertEquals(List.of("CONSOLE: &aDeleted point &eHill&a."), server.run("cp delete hill"));
        assertEquals(List.of(), server.run("bars"));
        assertFalse(server.file("points.yml").contains("Hill"));
        assertEquals(List.of("CONSOLE: &cNo point named &eHill&c."), server.run("cp delete Hill"));
    }

    /**
     * bay is made 500 blocks off so Alice stays on Hill, which Red then owns. bay comes before
     * Hill, which only a case-insensitive order gives, since 'H' sorts before 'b' by character
     * code.
     */
    @Test
    void listSortsPointsAndColoursOwners() throws Exception {
        TestServer server = TestServer.arena(dir);
        server.run("tp Alice 500 64 0", "as Alice cp create bay", "tp Alice 0 64 0");
        server.seconds(15);

        assertEquals(List.of("CONSOLE: &6Capture points:",
                        "CONSOLE: &ebay &7world 500.0, 64.0, 0.0 r8.0 - owner &fNone &7(UNCONTESTED)",
                        "CONSOLE: &eHill &7world 0.0, 64.0, 0.0 r8.0 - owner &cRed &7(UNCONTESTED)"),
                server.run("cp list"));
    }

    /**
     * Scores are Green 7, Blue 3 and Red 0, and top-limit 2 keeps the first two. Bob, without
     * admin rights, may still run top.
     */
    @Test
    void topRanksTeamsByScoreUpToTheLimit() throws Exception {
        TestServer server = TestServer.arena(dir);
        server.run("cp team create Green GREEN");
        server.plugin().getDataStore().getTeam("Green").setScore(7);
        server.plugin().getDataStore().getTeam("Blue").setScore(3);
        server.configure("top-limit", 2);

        assertEquals(List.of("Bob: &6Top teams:",
                        "Bob: &7#1 &aGreen &7- &e7 &7points (0 members)",
                        "Bob: &7#2 &9Blue &7- &e3 &7points (1 members)"),
                server.run("as Bob cp top"));
    }

    /**
     * A team made without a colour is saved as WHITE, and the lower-case aqua is saved as AQUA.
     * New teams start at score 0 with no members.
     */
    @Test
    void teamCreateSavesTeamWhiteByDefault() throws Exception {
        TestServer server = new TestServer(dir);
        server.run();

        assertEquals(List.of("CONSOLE: &aCreated team &fGray&a.", "CONSOLE: &aCreated team &bSky&a."),
                server.run("cp team create Gray", "cp team create Sky aqua"));
        assertTrue(server.file("teams.yml").contains("Gray:\n    color: WHITE\n    score: 0\n    members: []\n  Sky:\n    color: AQUA"));
    }

    /**
     * Once Red owns Hill, deleting red leaves Alice in no team and removes owner-team from
     * points.yml. The bar goes back to neutral white at 0, still seen by Alice on the point.
     */
    @Test
    void teamDeleteFreesMembersAndNeutralisesPoints() throws Exception {
        TestServer server = TestServer.arena(dir);
        server.seconds(15);

        assertEquals(List.of("CONSOLE: &aDeleted team &eRed&a."), server.run("cp team delete red"));
        assertEquals(List.of("Alice: &eAlice &cis not in a team."), server.run("as Alice cp team leave"));
        assertFalse(server.file("teams.yml").contains("Red"));
        assertFalse(server.file("points.yml").contains("owner-team"));
        assertEquals(List.of("bar \"&fHill &7(Neutral)\" WHITE 0.00 seen by [Alice]"), server.run("bars"));
    }

    /**
     * Bob moves himself from Blue to Red. The console adds Carol, never seen, and teams.yml then
     * stores her name-based UUID with her name under member-names.
     */
    @Test
    void teamJoinMovesThePlayer() throws Exception {
        TestServer server = TestServer.arena(dir);

        assertEquals(List.of("Bob: &aYou joined team &cRed&a."), server.run("as Bob cp team join red"));
        assertEquals(List.of("CONSOLE: &eCarol &ajoined team &9Blue&a."), server.run("cp team join Blue Carol"));
        UUID carol = UUID.nameUUIDFromBytes("OfflinePlayer:Carol".getBytes(StandardCharsets.UTF_8));
        assertTrue(server.file("teams.yml").contains("  Blue:\n    color: BLUE\n    score: 0\n    member-names:\n      " + carol + ": Carol"));
    }

    /**
     * Alice leaves on her own, the console removes Bob, and a second leave by Alice is refused.
     * Both teams are then saved with empty member lists.
     */
    @Test
    void teamLeaveForSelfAndOthers() throws Exception {
        TestServer server = TestServer.arena(dir);

        assertEquals(List.of("Alice: &aYou left team &eRed&a.", "CONSOLE: &eBob &aleft team &eBlue&a.", "Alice: &eAlice &cis not in a team."),
                server.run("as Alice cp team leave", "cp team leave Bob", "as Alice cp team leave"));
        assertTrue(server.file("teams.yml").contains("members: []\n  Blue:\n    color: BLUE\n    score: 0\n    members: []"));
    }

    /**
     * Any player may list teams. Blue comes before Red, each with one member and no points.
     */
    @Test
    void teamListShowsColourMembersAndScore() throws Exception {
        TestServer server = TestServer.arena(dir);

        assertEquals(List.of("Bob: &6Teams:", "Bob: &9Blue &7- 1 members, &e0 &7points", "Bob: &cRed &7- 1 members, &e0 &7points"),
                server.run("as Bob cp team list"));
    }

    /**
     * The new neutral bar title shows in bars, with <green> written as &a. After cp reload, whose
     * first reply confirms it, team list uses the new header and the teams are kept.
     */
    @Test
    void reloadRereadsConfigAndKeepsData() throws Exception {
        TestServer server = TestServer.arena(dir);
        server.configure("bossbar.title-neutral", "<green>{point} is free");
        server.configure("messages.team-list-header", "&dAll teams:");

        assertEquals(List.of("bar \"&aHill is free\" WHITE 0.00 seen by []"), server.run("bars"));
        assertEquals("CONSOLE: &aCapturePoints configuration reloaded.", server.run("cp reload").get(0));
        assertEquals(List.of("CONSOLE: &dAll teams:", "CONSOLE: &9Blue &7- 1 members, &e0 &7points", "CONSOLE: &cRed &7- 1 members, &e0 &7points"),
                server.run("cp team list"));
    }

    /**
     * Subcommands are offered only to senders who may run them. Team names are matched by prefix
     * regardless of case, so r gives Red, and the player argument offers player names. Bob gets
     * nothing after delete.
     */
    @Test
    void tabCompletesOnlyWhatTheSenderMayRun() throws Exception {
        TestServer server = TestServer.arena(dir);

        assertEquals(List.of("Bob tab: [help, list, team, top]"), server.run("tab Bob cp "));
        assertEquals(List.of("Alice tab: [create, delete, help, list, reload, team, top]"), server.run("tab Alice cp "));
        assertEquals(List.of("Alice tab: [Red]"), server.run("tab Alice cp team join r"));
        assertEquals(List.of("Alice tab: [Alice, Bob]"), server.run("tab Alice cp team join Red "));
        assertEquals(List.of("Bob tab: []"), server.run("tab Bob cp delete "));
    }

    /**
     * The start is sent to Alice, Bob and the console, while only Alice, on the point, hears the
     * start sound. After one second the bar shows 1/15 as 7% and 0.07 in Red's colour. Fourteen
     * more seconds capture Hill and save owner-team. With Bob on the point, the next second's
     * third line is the contested broadcast, and the bar turns yellow at 100% for both.
     */
    @Test
    void captureLoopCapturesThenContests() throws Exception {
        TestServer server = TestServer.arena(dir);

        assertEquals(List.of("Alice: &cRed &7started capturing &eHill&7!", "Bob: &cRed &7started capturing &eHill&7!",
                "CONSOLE: &cRed &7started capturing &eHill&7!", "Alice hears minecraft:block.note_block.pling"), server.seconds(1));
        assertEquals(List.of("bar \"&cHill &7- Capturing (Red) &e7%\" RED 0.07 seen by [Alice]"), server.run("bars"));
        assertEquals(List.of("Alice: &cRed &acaptured &eHill&a!", "Bob: &cRed &acaptured &eHill&a!",
                "CONSOLE: &cRed &acaptured &eHill&a!", "Alice hears minecraft:entity.player.levelup"), server.seconds(14));
        assertTrue(server.file("points.yml").contains("owner-team: Red"));

        server.run("tp Bob 3 64 0");
        assertEquals("CONSOLE: &eHill &cis contested!", server.seconds(1).get(2));
        assertEquals(List.of("bar \"&eHill &c- CONTESTED &7(100%)\" YELLOW 1.00 seen by [Alice, Bob]"), server.run("bars"));
    }

    /**
     * Red captures Hill at 15 seconds. Scores of 5 at 20 seconds and 10 at 30 seconds show a
     * payment of 5 in each of those spans. Blue owns nothing and stays at 0.
     */
    @Test
    void scoringPaysOwnersEachInterval() throws Exception {
        TestServer server = TestServer.arena(dir);

        server.seconds(20);
        assertEquals(5, server.plugin().getDataStore().getTeam("Red").getScore());
        server.seconds(10);
        assertEquals(10, server.plugin().getDataStore().getTeam("Red").getScore());
        assertEquals(0, server.plugin().getDataStore().getTeam("Blue").getScore());
    }

    /**
     * With autosave every 5 seconds, the saved progress is still 0.0 after 4 seconds and 5/15
     * after 5. The sixth second is not written by the timer, yet stop saves it and removes every
     * bar, so a fresh server loads 6/15 with Red capturing.
     */
    @Test
    void savingFlushesDirtyDataOnTimerAndDisable() throws Exception {
        TestServer server = TestServer.arena(dir);
        server.configure("auto-save-interval-seconds", 5);

        server.seconds(4);
        assertTrue(server.file("points.yml").contains("progress: 0.0"));
        server.seconds(1);
        assertTrue(server.file("points.yml").contains("progress: 0.3333333333333333"));
        server.seconds(1);
        server.run("stop");
        assertEquals(List.of(), server.run("bars"));

        CapturePoint hill = new TestServer(dir).plugin().getDataStore().getPoint("Hill");
        assertEquals(6.0 / 15, hill.getProgress(), 1e-9);
        assertEquals("Red", hill.getCapturingTeam());
    }

    /**
     * Alice is stored as OldName, and Red has no colour, so its bar is WHITE. Quitting takes Alice
     * off the bar's viewers but keeps the bar. Her join replaced the stored name, and stop writes
     * it out.
     */
    @Test
    void joinRefreshesStoredNameAndQuitLeavesEveryBar() throws Exception {
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        TestServer.write(dir, "teams.yml", "teams:\n  Red:\n    members: ['" + alice + "']\n    member-names: {'" + alice + "': OldName}\n");
        TestServer server = new TestServer(dir);
        server.run("join Alice", "op Alice", "as Alice cp create Hill");
        server.seconds(1);

        assertEquals(List.of("bar \"&fHill &7- Capturing (Red) &e7%\" WHITE 0.07 seen by [Alice]"), server.run("bars"));
        server.run("quit Alice");
        assertEquals(List.of("bar \"&fHill &7- Capturing (Red) &e7%\" WHITE 0.07 seen by []"), server.run("bars"));
        server.run("stop");
        assertTrue(server.file("teams.yml").contains(alice + ": Alice"));
    }
}
