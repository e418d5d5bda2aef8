/*
 * The branches of the capture state machine, the bar range and the sound settings, driven by
 * players moving around the arena's point Hill (Red's Alice on it, Blue's Bob away).
 */
package ua.brabetro.capturepoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ua.brabetro.capturepoints.model.CapturePoint;

/**
 * Each test builds the arena with TestServer.arena, moves players with tp console lines, and
 * passes time with seconds, whose returned lines are the messages printed meanwhile. It then reads
 * Hill back from the data store to check its state, progress and teams. Progress is checked in
 * multiples of STEP, so every test relies on the point's 15-second capture time, where one second
 * of the right players standing on it moves progress one step. Moving Bob to x 3 puts him on the
 * point, and x 100 takes him well away.
 */
class CaptureRulesTest {

    /**
     * One second of a 15-second capture. Progress is compared against multiples of it with a 1e-9
     * tolerance because sums of 1/15 are not exact in double arithmetic.
     */
    private static final double STEP = 1.0 / 15;

    /**
     * JUnit gives each test a fresh directory, so every TestServer starts with its own plug-in
     * files.
     */
    @TempDir
    Path dir;

    /**
     * Looks the point up again on each call, so an assertion sees its values after the ticks just
     * run.
     */
    private static CapturePoint hill(TestServer server) {
        return server.plugin().getDataStore().getPoint("Hill");
    }

    /**
     * Counts exact matches, used where a broadcast must appear once rather than on every tick of a
     * span.
     */
    private static long count(List<String> lines, String line) {
        return lines.stream().filter(line::equals).count();
    }

    /**
     * Red gains three steps. During the two contested seconds progress stays at 3 * STEP. Once Bob
     * leaves, one more second brings it to 4 * STEP, and the start is announced again.
     */
    @Test
    void contestFreezesProgressAndCaptureResumesAnnounced() throws Exception {
        TestServer server = TestServer.arena(dir);

        // Three seconds of capturing print the start line once, not once per second.
        assertEquals(1, count(server.seconds(3), "CONSOLE: &cRed &7started capturing &eHill&7!"));
        server.run("tp Bob 3 64 0");
        assertEquals(1, count(server.seconds(2), "CONSOLE: &eHill &cis contested!"));
        assertEquals(CapturePoint.CaptureState.CONTESTED, hill(server).getState());
        assertEquals(3 * STEP, hill(server).getProgress(), 1e-9);

        server.run("tp Bob 100 64 0");
        assertEquals(1, count(server.seconds(1), "CONSOLE: &cRed &7started capturing &eHill&7!"));
        assertEquals(4 * STEP, hill(server).getProgress(), 1e-9);
    }

    /**
     * After 15 seconds Red owns Hill. With Blue alone on it, each second removes one step, so
     * 14/15 shows as 93% after one second. Fourteen more seconds clear the owner. The second after
     * that starts Blue's own capture from 0, leaving one step.
     */
    @Test
    void attackerNeutralisesOwnedPointThenCapturesWithoutNewStart() throws Exception {
        TestServer server = TestServer.arena(dir);
        server.seconds(15);
        server.run("tp Alice 100 64 0", "tp Bob 0 64 0");

        assertTrue(server.seconds(1).contains("CONSOLE: &9Blue &7is neutralizing &eHill&7!"));
        // While Blue drains the point, the bar keeps the owner's colour RED, and only Bob, the one
        // on the point, sees it.
        assertEquals(List.of("bar \"&9Hill &7- Neutralizing (Blue) &e93%\" RED 0.93 seen by [Bob]"), server.run("bars"));
        List<String> neutralised = server.seconds(14);
        assertTrue(neutralised.containsAll(List.of("CONSOLE: &eHill &7was neutralized by &9Blue&7!", "Bob hears minecraft:block.beacon.deactivate")));
        assertNull(hill(server).getOwnerTeam());
        // Once the owner is gone, Blue is saved as the capturing team.
        assertTrue(server.file("points.yml").contains("capturing-team: Blue"));

        // The empty list shows that Blue's first capturing second brings no start broadcast and no
        // sound.
        assertEquals(List.of(), server.seconds(1));
        assertEquals(STEP, hill(server).getProgress(), 1e-9);
    }

    /**
     * Blue drains three steps, leaving 12/15. One empty second refills the owned point to 13/15,
     * and a second with Alice back brings it to 14/15, while Red stays owner and the state is
     * UNCONTESTED.
     */
    @Test
    void ownedPointRefillsWhenEmptyAndWhenItsOwnerReturns() throws Exception {
        TestServer server = TestServer.arena(dir);
        server.seconds(15);
        server.run("tp Alice 100 64 0", "tp Bob 0 64 0");
        server.seconds(3);

        server.run("tp Bob 100 64 0");
        server.seconds(1);
        assertEquals(13 * STEP, hill(server).getProgress(), 1e-9);
        server.run("tp Alice 0 64 0");
        server.seconds(1);
        assertEquals(14 * STEP, hill(server).getProgress(), 1e-9);
        assertEquals(CapturePoint.CaptureState.UNCONTESTED, hill(server).getState());
        assertEquals("Red", hill(server).getOwnerTeam());
    }

    /**
     * Red reaches 5 steps. Blue's first second drains it to 4 and announces neutralizing. Four
     * silent seconds reach 0, with Blue kept as capturing team, and the next second starts Blue's
     * capture at one step.
     */
    @Test
    void anotherTeamsPartialCaptureDrainsBeforeANewOne() throws Exception {
        TestServer server = TestServer.arena(dir);
        server.seconds(5);
        server.run("tp Alice 100 64 0", "tp Bob 0 64 0");

        assertTrue(server.seconds(1).contains("CONSOLE: &9Blue &7is neutralizing &eHill&7!"));
        assertEquals(List.of(), server.seconds(4));
        assertEquals(0.0, hill(server).getProgress());
        assertEquals("Blue", hill(server).getCapturingTeam());
        assertTrue(server.seconds(1).contains("CONSOLE: &9Blue &7started capturing &eHill&7!"));
        assertEquals(STEP, hill(server).getProgress(), 1e-9);
    }

    /**
     * Red's 5 steps decay one per empty second: 3 after two seconds and 0 after three more, when
     * the capturing team is cleared. With decay-when-empty off, the 2 steps Alice gains stay
     * through three empty seconds.
     */
    @Test
    void emptyPointDrainsOnlyWhileDecayIsOn() throws Exception {
        TestServer server = TestServer.arena(dir);
        server.seconds(5);
        server.run("tp Alice 100 64 0");

        server.seconds(2);
        assertEquals(3 * STEP, hill(server).getProgress(), 1e-9);
        server.seconds(3);
        assertEquals(0.0, hill(server).getProgress());
        assertNull(hill(server).getCapturingTeam());

        server.run("tp Alice 0 64 0");
        server.seconds(2);
        server.configure("decay-when-empty", false);
        server.run("tp Alice 100 64 0");
        server.seconds(3);
        assertEquals(2 * STEP, hill(server).getProgress(), 1e-9);
    }

    /**
     * Spectator Alice, teamless Carol and Bob at x 13 add no progress and print nothing, yet all
     * see the bar. At x 15 Bob drops out of the bar's viewers.
     */
    @Test
    void spectatorsTeamlessAndNearbyPlayersOnlyWatch() throws Exception {
        TestServer server = TestServer.arena(dir);
        server.run("gamemode spectator Alice", "join Carol", "tp Bob 13 64 0");

        assertEquals(List.of(), server.seconds(2));
        assertEquals(0.0, hill(server).getProgress());
        assertEquals(List.of("bar \"&fHill &7(Neutral)\" WHITE 0.00 seen by [Alice, Bob, Carol]"), server.run("bars"));
        server.run("tp Bob 15 64 0");
        server.seconds(1);
        assertEquals(List.of("bar \"&fHill &7(Neutral)\" WHITE 0.00 seen by [Alice, Carol]"), server.run("bars"));
    }

    /**
     * configure returns the lines printed while the value is applied, so the captured-sound
     * warning is its second line. A bare key gets the minecraft namespace added. A blank value
     * warns of nothing, yet the filter on " hears " shows that the start, capture and contest
     * played no sound.
     */
    @Test
    void badSoundKeysAreLoggedAndSilenced() throws Exception {
        TestServer server = TestServer.arena(dir);

        assertEquals("[WARNING] [CapturePoints] Invalid sound key 'Not A Key' at sounds.start; sound disabled.",
                server.configure("sounds.start", "Not A Key").get(0));
        assertEquals("[WARNING] [CapturePoints] Unknown sound 'minecraft:block.not_there' at sounds.captured; sound disabled.",
                server.configure("sounds.captured", "block.not_there").get(1));
        server.configure("sounds.contested", " ");
        List<String> printed = new ArrayList<>(server.seconds(15));
        server.run("tp Bob 3 64 0");
        printed.addAll(server.seconds(1));

        assertTrue(printed.containsAll(List.of("CONSOLE: &cRed &acaptured &eHill&a!", "CONSOLE: &eHill &cis contested!")));
        assertEquals(List.of(), printed.stream().filter(line -> line.contains(" hears ")).toList());
    }

    /**
     * With points-per-interval at 0, Red owns Hill for about 15 seconds and still ends with score
     * 0.
     */
    @Test
    void scoringStopsAtZeroPointsPerInterval() throws Exception {
        TestServer server = TestServer.arena(dir);
        server.configure("points-per-interval", 0);

        server.seconds(30);
        assertEquals(0, server.plugin().getDataStore().getTeam("Red").getScore());
    }
}
