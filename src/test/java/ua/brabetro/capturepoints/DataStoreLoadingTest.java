/*
 * What DataStore makes of bad or missing values in teams.yml and points.yml when the plug-in is
 * enabled with them.
 */
package ua.brabetro.capturepoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ua.brabetro.capturepoints.model.CapturePoint;
import ua.brabetro.capturepoints.storage.DataStore;

/**
 * Each test writes YAML into the directory before the server is built, so the plug-in loads it on
 * enable. The tests then check the logged warnings and what the store or the commands show.
 */
class DataStoreLoadingTest {

    /**
     * Name-based UUIDs from "OfflinePlayer:" plus the name, used as member keys the way the teams
     * file stores them.
     */
    private static final String ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)).toString();
    private static final String BOB = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8)).toString();

    @TempDir
    Path dir;

    /**
     * Red gets the WHITE fallback for crimson, shows score 0 for -5, drops not-a-uuid and keeps
     * Alice. blue trims its padded colour to dark_blue (&1) and skips Alice as a duplicate because
     * Red already holds her, keeping Bob. Loose, a number rather than a section, yields no team.
     */
    @Test
    void teamsFileWithBadValuesLoadsWhatItCan() throws Exception {
        TestServer.write(dir, "teams.yml", """
                teams:
                  Red:
                    color: crimson
                    score: -5
                    members: [not-a-uuid, %1$s]
                    member-names: {%1$s: Alice, bad: Nobody}
                  blue:
                    color: ' dark_blue '
                    score: 12
                    members: [%1$s, %2$s]
                  Loose: 7
                """.formatted(ALICE, BOB));
        TestServer server = new TestServer(dir);

        assertTrue(server.run().containsAll(List.of(
                "[WARNING] [CapturePoints] Invalid color 'crimson' for team 'Red', defaulting to WHITE.",
                "[WARNING] [CapturePoints] Skipping invalid UUID 'not-a-uuid' in team 'Red'.",
                "[WARNING] [CapturePoints] Player UUID " + ALICE + " appears in multiple teams; skipping duplicate in 'blue'.",
                "[WARNING] [CapturePoints] Skipping invalid UUID 'bad' in member-names of team 'Red'.")));
        assertEquals(List.of("CONSOLE: &6Teams:", "CONSOLE: &1blue &7- 1 members, &e12 &7points", "CONSOLE: &fRed &7- 1 members, &e0 &7points"),
                server.run("cp team list"));
        // The name kept in member-names lets lower-case alice resolve to her entry in Red.
        assertEquals(List.of("CONSOLE: &eAlice &aleft team &eRed&a."), server.run("cp team leave alice"));
    }

    /**
     * NoWorld lacks a world and is not loaded. Wide's negative radius and zero capture time become
     * 8.0 and 15, and progress 1.5 is capped at 1.0. Its owner RED matches Red, its capturing team
     * is cleared, and its padded state is trimmed to CONTESTED.
     */
    @Test
    void pointsFileWithBadValuesFallsBackToSafeState() throws Exception {
        TestServer.write(dir, "teams.yml", "teams:\n  Red: {color: RED}\n  Blue: {color: BLUE}\n");
        TestServer.write(dir, "points.yml", """
                points:
                  NoWorld: {x: 1}
                  Wide: {world: world, radius: -2, capture-time-seconds: 0, owner-team: RED, capturing-team: Blue, progress: 1.5, state: ' contested '}
                  Lost: {world: world, owner-team: Ghost, capturing-team: Blue, progress: 0.5, state: NEUTRALIZING}
                  Half: {world: world, x: 4, capturing-team: blue, progress: 0, state: sideways}
                  Stray: {world: world, owner-team: ' ', capturing-team: Ghost, progress: 0.5}
                """);
        DataStore store = new TestServer(dir).plugin().getDataStore();

        assertNull(store.getPoint("NoWorld"));
        // The lookup ignores case, so wide finds the point saved as Wide.
        CapturePoint wide = store.getPoint("wide");
        assertEquals(List.of(8.0, 15.0, 1.0), List.of(wide.getRadius(), (double) wide.getCaptureTimeSeconds(), wide.getProgress()));
        assertEquals("Red", wide.getOwnerTeam());
        assertNull(wide.getCapturingTeam());
        assertEquals(CapturePoint.CaptureState.CONTESTED, wide.getState());
        // Lost's unknown owner, Half's unknown state and Stray's blank owner with an unknown
        // capturing team all end neutral: no owner, no capturing team, progress 0 and UNCONTESTED.
        for (String neutral : List.of("Lost", "Half", "Stray")) {
            CapturePoint point = store.getPoint(neutral);
            assertEquals(List.of(CapturePoint.CaptureState.UNCONTESTED, 0.0), List.of(point.getState(), point.getProgress()), neutral);
            assertNull(point.getOwnerTeam(), neutral);
            assertNull(point.getCapturingTeam(), neutral);
        }
        // Half keeps its valid x even though its other capture fields were reset.
        assertEquals(4.0, store.getPoint("Half").getX());
    }
}
