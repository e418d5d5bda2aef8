/*
 * Runs the capture-point game loop. Each tickCapture call scans online players around every stored
 * point, collects the teams standing inside the capture radius and feeds them to
 * processStateMachine, which moves progress toward ownership, neutrality or decay. It then redraws
 * that point's boss bar. reloadSettings loads config values and rebuilds every bar, and tickScore
 * pays owning teams. The handle methods keep bar membership in step with quits and with point
 * creation and deletion. Bars are keyed by the lowercased point name, so names that differ only in
 * case share one bar. Progress changes mark the store dirty, while captures and neutralizations
 * force an immediate save.
 */
package ua.brabetro.capturepoints.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import ua.brabetro.capturepoints.model.CapturePoint;
import ua.brabetro.capturepoints.model.TeamData;
import ua.brabetro.capturepoints.storage.DataStore;
import ua.brabetro.capturepoints.util.MessageUtil;

public class CaptureManager {

    /**
     * Progress at or below this after a decrement is snapped to exactly 0, and progress at or
     * above 1 minus this after an increment is snapped to exactly 1.
     */
    public static final double EPS = 1.0E-9D;

    private final JavaPlugin plugin;
    private final DataStore dataStore;
    private final MessageUtil messageUtil;
    private final Logger logger;

    /**
     * Keyed by pointKey, the lowercased point name; entries stay until cleanupAllBossBars or
     * handlePointDeleted removes them.
     */
    private final Map<String, BossBar> bossBars = new HashMap<>();

    /**
     * Extra blocks beyond the capture radius in which players see the bar and hear sounds without
     * counting toward capture.
     */
    private double bossBarRadiusBuffer;
    private boolean decayWhenEmpty;
    /**
     * Score added to each owning team per tickScore call; zero disables scoring entirely.
     */
    private int pointsPerInterval;

    private String titleNeutral;
    private String titleCapturing;
    private String titleNeutralizing;
    private String titleOwned;
    private String titleContested;

    /**
     * Each sound is null when its configured key is blank, unparsable or not registered, and
     * playSoundToPlayers then skips it.
     */
    private Sound soundStart;
    private Sound soundCaptured;
    private Sound soundContested;
    private Sound soundNeutralized;

    public CaptureManager(JavaPlugin plugin, DataStore dataStore, MessageUtil messageUtil) {
        this.plugin = plugin;
        this.dataStore = dataStore;
        this.messageUtil = messageUtil;
        this.logger = plugin.getLogger();
        reloadSettings();
    }

    /**
     * Negative numeric settings are clamped to zero, so a bossbar-radius-buffer of -3 becomes 0.
     */
    public void reloadSettings() {
        FileConfiguration cfg = plugin.getConfig();

        this.bossBarRadiusBuffer = Math.max(0.0D, cfg.getDouble("bossbar-radius-buffer", 6.0D));
        this.decayWhenEmpty = cfg.getBoolean("decay-when-empty", true);
        this.pointsPerInterval = Math.max(0, cfg.getInt("points-per-interval", 5));

        this.titleNeutral = cfg.getString("bossbar.title-neutral", "&f{point} &7(Neutral)");
        this.titleCapturing = cfg.getString("bossbar.title-capturing", "{color}{point} &7- Capturing ({team}&7) &e{progress}%");
        this.titleNeutralizing = cfg.getString("bossbar.title-neutralizing", "{color}{point} &7- Neutralizing ({team}&7) &e{progress}%");
        this.titleOwned = cfg.getString("bossbar.title-owned", "{color}{point} &7- Controlled by {color}{team}");
        this.titleContested = cfg.getString("bossbar.title-contested", "&e{point} &c- CONTESTED &7({progress}%)");

        this.soundStart = resolveSound(cfg.getString("sounds.start", "block.note_block.pling"), "sounds.start");
        this.soundCaptured = resolveSound(cfg.getString("sounds.captured", "entity.player.levelup"), "sounds.captured");
        this.soundContested = resolveSound(cfg.getString("sounds.contested", "block.note_block.bass"), "sounds.contested");
        this.soundNeutralized = resolveSound(cfg.getString("sounds.neutralized", "block.beacon.deactivate"), "sounds.neutralized");

        // Bars are rebuilt from scratch, so all viewers drop off; new bars start empty and players
        // are re-added on the next tickCapture.
        cleanupAllBossBars();
        for (CapturePoint point : dataStore.getPoints()) {
            BossBar bar = getOrCreateBossBar(point);
            updateBossBarAppearance(point, bar);
        }
    }

    /**
     * Trims and lowercases the key, so " Block.Note_Block.Pling " becomes
     * "block.note_block.pling", and NamespacedKey.fromString assumes the minecraft namespace when
     * none is given. Returns null with a logged warning instead of failing the reload.
     */
    private Sound resolveSound(String rawKey, String configPath) {
        if (rawKey == null || rawKey.isBlank()) {
            return null;
        }

        String normalized = rawKey.trim().toLowerCase(Locale.ROOT);
        NamespacedKey key = NamespacedKey.fromString(normalized);
        if (key == null) {
            logger.warning("Invalid sound key '" + rawKey + "' at " + configPath + "; sound disabled.");
            return null;
        }

        Sound sound = Registry.SOUND_EVENT.get(key);
        if (sound == null) {
            logger.warning("Unknown sound '" + key + "' at " + configPath + "; sound disabled.");
        }
        return sound;
    }

    public void tickCapture() {
        for (CapturePoint point : dataStore.getPoints()) {
            World world = Bukkit.getWorld(point.getWorldName());
            // With the world not loaded, the bar is emptied and the point's state is left
            // untouched for this tick.
            if (world == null) {
                BossBar existing = bossBars.get(pointKey(point));
                if (existing != null) {
                    existing.removeAll();
                }
                continue;
            }

            // Squared distances avoid square roots; radius 5 with buffer 6 gives radiusSq 25 and
            // barRadiusSq 121.
            double radiusSq = point.getRadius() * point.getRadius();
            double barRadius = point.getRadius() + bossBarRadiusBuffer;
            double barRadiusSq = barRadius * barRadius;

            // A set, so any number of players from one team counts as a single team.
            Set<String> teamsInRadius = new LinkedHashSet<>();
            List<Player> barPlayers = new ArrayList<>();
            BossBar bossBar = getOrCreateBossBar(point);

            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!player.isOnline()) {
                    bossBar.removePlayer(player);
                    continue;
                }

                if (!player.getWorld().getName().equals(point.getWorldName())) {
                    bossBar.removePlayer(player);
                    continue;
                }

                double dx = player.getX() - point.getX();
                double dy = player.getY() - point.getY();
                double dz = player.getZ() - point.getZ();
                double distSq = (dx * dx) + (dy * dy) + (dz * dz);

                // Distance is full 3D, so the zone is a sphere. Bar membership is settled before
                // the dead, spectator and team checks, so those players still see the bar and hear
                // sounds but never count toward capture.
                if (distSq <= barRadiusSq) {
                    if (!bossBar.getPlayers().contains(player)) {
                        bossBar.addPlayer(player);
                    }
                    barPlayers.add(player);
                } else {
                    bossBar.removePlayer(player);
                }

                if (player.isDead() || player.getGameMode() == GameMode.SPECTATOR) {
                    continue;
                }

                TeamData team = dataStore.getPlayerTeam(player.getUniqueId());
                if (team == null) {
                    continue;
                }
                if (distSq <= radiusSq) {
                    teamsInRadius.add(team.getName());
                }
            }

            processStateMachine(point, teamsInRadius, barPlayers);
            updateBossBarAppearance(point, bossBar);
        }
    }

    /**
     * step is the progress change per call: captureTimeSeconds 20 gives 0.05, so 20 calls go from
     * 0 to 1, and values of 0 or below act as 1. Branches run in order: contested, empty, owner
     * holding, attacker draining an owned point, undoing another team's partial capture, plain
     * capture. Each branch returns.
     */
    private void processStateMachine(CapturePoint point, Set<String> teamsInRadius, List<Player> barPlayers) {
        double step = 1.0D / Math.max(1, point.getCaptureTimeSeconds());

        // Two or more teams freeze progress entirely. The contested broadcast and sound fire once,
        // until lastAnnouncedState moves away from CONTESTED.
        if (teamsInRadius.size() >= 2) {
            point.setState(CapturePoint.CaptureState.CONTESTED);
            if (point.getLastAnnouncedState() != CapturePoint.CaptureState.CONTESTED) {
                broadcastPointEvent("contested", point, null);
                playSoundToPlayers(soundContested, barPlayers);
                point.setLastAnnouncedState(CapturePoint.CaptureState.CONTESTED);
            }
            return;
        }

        // With decay on, an owned point refills toward 1 and an unowned partial capture drains
        // toward 0. With decay off, progress stays as it is.
        if (teamsInRadius.isEmpty()) {
            point.setState(CapturePoint.CaptureState.UNCONTESTED);
            if (decayWhenEmpty) {
                if (point.getOwnerTeam() != null) {
                    if (point.getProgress() < 1.0D) {
                        double next = Math.min(1.0D, point.getProgress() + step);
                        // Snaps float drift upward, e.g. 0.95 + 0.05 landing just under 1 becomes
                        // exactly 1.
                        if (next >= 1.0D - EPS) {
                            next = 1.0D;
                        }
                        point.setProgress(next);
                        dataStore.markPointsDirty();
                    }
                    point.setLastAnnouncedState(CapturePoint.CaptureState.UNCONTESTED);
                    point.setLastAnnouncedTeam(point.getOwnerTeam());
                } else {
                    if (point.getProgress() > 0.0D) {
                        double next = Math.max(0.0D, point.getProgress() - step);
                        if (next <= EPS) {
                            next = 0.0D;
                        }
                        point.setProgress(next);
                        if (next == 0.0D) {
                            // Clearing lastAnnouncedTeam at zero makes the next team to enter get
                            // a fresh capture-started broadcast, even if it is the same team.
                            point.setCapturingTeam(null);
                            point.setLastAnnouncedTeam(null);
                        }
                        dataStore.markPointsDirty();
                    } else {
                        point.setCapturingTeam(null);
                        point.setLastAnnouncedTeam(null);
                    }
                    point.setLastAnnouncedState(CapturePoint.CaptureState.UNCONTESTED);
                }
            } else {
                point.setLastAnnouncedState(CapturePoint.CaptureState.UNCONTESTED);
            }
            return;
        }

        // Exactly one team remains at this point, so the first element is the only one.
        String activeTeam = teamsInRadius.iterator().next();
        String ownerTeam = point.getOwnerTeam();
        String capturingTeam = point.getCapturingTeam();

        // Team names are compared case-insensitively here and below. The owner alone on its point
        // clears any capturing team and refills progress.
        if (ownerTeam != null && ownerTeam.equalsIgnoreCase(activeTeam)) {
            point.setState(CapturePoint.CaptureState.UNCONTESTED);
            point.setCapturingTeam(null);

            if (point.getProgress() < 1.0D) {
                double next = Math.min(1.0D, point.getProgress() + step);
                if (next >= 1.0D - EPS) {
                    next = 1.0D;
                }
                point.setProgress(next);
                dataStore.markPointsDirty();
            }

            point.setLastAnnouncedState(CapturePoint.CaptureState.UNCONTESTED);
            point.setLastAnnouncedTeam(ownerTeam);
            return;
        }

        // Another team on an owned point drains progress. It is announced once per attacking team,
        // or again after the state left NEUTRALIZING.
        if (ownerTeam != null) {
            if (point.getLastAnnouncedState() != CapturePoint.CaptureState.NEUTRALIZING
                    || !activeTeam.equalsIgnoreCase(point.getLastAnnouncedTeam())) {
                broadcastPointEvent("capture-neutralizing", point, activeTeam);
                playSoundToPlayers(soundStart, barPlayers);
                point.setLastAnnouncedState(CapturePoint.CaptureState.NEUTRALIZING);
                point.setLastAnnouncedTeam(activeTeam);
            }

            double next = Math.max(0.0D, point.getProgress() - step);
            if (next <= EPS) {
                next = 0.0D;
            }
            point.setProgress(next);
            dataStore.markPointsDirty();

            // At zero, ownership is dropped and the attacker becomes capturingTeam. Because
            // lastAnnouncedTeam is set to the attacker with UNCONTESTED, the next tick takes the
            // plain capture path without a second capture-started broadcast.
            if (next == 0.0D) {
                point.setOwnerTeam(null);
                point.setCapturingTeam(activeTeam);
                point.setState(CapturePoint.CaptureState.UNCONTESTED);

                broadcastPointEvent("point-neutralized", point, activeTeam);
                playSoundToPlayers(soundNeutralized, barPlayers);
                point.setLastAnnouncedState(CapturePoint.CaptureState.UNCONTESTED);
                point.setLastAnnouncedTeam(activeTeam);
                dataStore.savePointsImmediate();
            } else {
                point.setState(CapturePoint.CaptureState.NEUTRALIZING);
            }
            return;
        }

        // Applies only to an unowned point that still holds progress from a different team. That
        // progress must drain to 0 before the new team can build its own.
        if (capturingTeam != null && !capturingTeam.equalsIgnoreCase(activeTeam) && point.getProgress() > 0.0D) {
            if (point.getLastAnnouncedState() != CapturePoint.CaptureState.NEUTRALIZING
                    || !activeTeam.equalsIgnoreCase(point.getLastAnnouncedTeam())) {
                broadcastPointEvent("capture-neutralizing", point, activeTeam);
                playSoundToPlayers(soundStart, barPlayers);
                point.setLastAnnouncedState(CapturePoint.CaptureState.NEUTRALIZING);
                point.setLastAnnouncedTeam(activeTeam);
            }

            double next = Math.max(0.0D, point.getProgress() - step);
            if (next <= EPS) {
                next = 0.0D;
            }
            point.setProgress(next);
            dataStore.markPointsDirty();

            // Here lastAnnouncedTeam is cleared, unlike the owned case, so the next tick
            // broadcasts capture-started for the new team.
            if (next == 0.0D) {
                point.setCapturingTeam(activeTeam);
                point.setState(CapturePoint.CaptureState.UNCONTESTED);
                point.setLastAnnouncedTeam(null);
                point.setLastAnnouncedState(CapturePoint.CaptureState.UNCONTESTED);
            } else {
                point.setState(CapturePoint.CaptureState.NEUTRALIZING);
            }
            return;
        }

        // Plain capture by the sole team present. It is announced when the team differs from the
        // last announced one or when the point was last contested.
        point.setState(CapturePoint.CaptureState.UNCONTESTED);
        point.setCapturingTeam(activeTeam);

        if (!activeTeam.equalsIgnoreCase(point.getLastAnnouncedTeam())
                || point.getLastAnnouncedState() == CapturePoint.CaptureState.CONTESTED) {
            broadcastPointEvent("capture-started", point, activeTeam);
            playSoundToPlayers(soundStart, barPlayers);
            point.setLastAnnouncedState(CapturePoint.CaptureState.UNCONTESTED);
            point.setLastAnnouncedTeam(activeTeam);
        }

        double next = Math.min(1.0D, point.getProgress() + step);
        if (next >= 1.0D - EPS) {
            next = 1.0D;
        }
        point.setProgress(next);
        dataStore.markPointsDirty();

        // Completion sets the owner and clears capturingTeam. It also saves at once rather than
        // waiting for the dirty flag.
        if (next >= 1.0D) {
            point.setProgress(1.0D);
            point.setOwnerTeam(activeTeam);
            point.setCapturingTeam(null);
            point.setLastAnnouncedState(CapturePoint.CaptureState.UNCONTESTED);
            point.setLastAnnouncedTeam(activeTeam);

            broadcastPointEvent("capture-completed", point, activeTeam);
            playSoundToPlayers(soundCaptured, barPlayers);
            dataStore.savePointsImmediate();
        }
    }

    /**
     * Each owned point adds pointsPerInterval to its owner, so a team holding 3 points at 5 per
     * interval gains 15. Owners whose name no longer resolves to a team get nothing, and the dirty
     * flag is set once for the whole pass.
     */
    public void tickScore() {
        if (pointsPerInterval <= 0) {
            return;
        }

        boolean anyChanged = false;
        for (CapturePoint point : dataStore.getPoints()) {
            String ownerName = point.getOwnerTeam();
            if (ownerName == null) {
                continue;
            }

            TeamData owner = dataStore.getTeam(ownerName);
            if (owner == null) {
                continue;
            }

            owner.addScore(pointsPerInterval);
            anyChanged = true;
        }

        if (anyChanged) {
            dataStore.markTeamsDirty();
        }
    }

    /**
     * Removes the player from every bar, not only bars near them.
     */
    public void handlePlayerQuit(Player player) {
        if (player == null) {
            return;
        }

        for (BossBar bar : bossBars.values()) {
            bar.removePlayer(player);
        }
    }

    public void handlePointCreated(CapturePoint point) {
        if (point == null) {
            return;
        }
        BossBar bar = getOrCreateBossBar(point);
        updateBossBarAppearance(point, bar);
    }

    public void handlePointDeleted(String pointName) {
        if (pointName == null) {
            return;
        }

        // Lowercased to match pointKey, so deletion is case-insensitive.
        BossBar bar = bossBars.remove(pointName.toLowerCase(Locale.ROOT));
        if (bar != null) {
            bar.removeAll();
        }
    }

    public void refreshAllBossBars() {
        for (CapturePoint point : dataStore.getPoints()) {
            BossBar bar = getOrCreateBossBar(point);
            updateBossBarAppearance(point, bar);
        }
    }

    public void cleanupAllBossBars() {
        for (BossBar bar : bossBars.values()) {
            bar.removeAll();
        }
        bossBars.clear();
    }

    /**
     * Case-insensitive lookup; returns null when no bar has been created for that name yet.
     */
    public BossBar getBossBar(String pointName) {
        if (pointName == null) {
            return null;
        }
        return bossBars.get(pointName.toLowerCase(Locale.ROOT));
    }

    /**
     * New bars start white, solid and flagless, titled with the raw point name until
     * updateBossBarAppearance restyles them.
     */
    private BossBar getOrCreateBossBar(CapturePoint point) {
        return bossBars.computeIfAbsent(pointKey(point), k ->
                Bukkit.createBossBar(point.getName(), BarColor.WHITE, BarStyle.SOLID)
        );
    }

    private void updateBossBarAppearance(CapturePoint point, BossBar bar) {
        // Clamped because BossBar.setProgress rejects values outside 0 to 1. The percentage is
        // rounded, so 0.333 shows as 33.
        double clampedProgress = Math.max(0.0D, Math.min(1.0D, point.getProgress()));
        bar.setProgress(clampedProgress);

        bar.setColor(resolveBarColor(point));

        String pct = String.valueOf(Math.round(clampedProgress * 100.0D));
        String activeTeamName = resolveDisplayTeamName(point);
        TeamData activeTeam = activeTeamName == null ? null : dataStore.getTeam(activeTeamName);
        String colorTag = activeTeam == null
                ? TeamData.TeamColor.WHITE.getMiniMessageTag()
                : activeTeam.getColor().getMiniMessageTag();

        // Template priority: contested, neutralizing, owned, capturing with progress above 0, then
        // neutral. A capturing team with zero progress therefore shows the neutral title.
        String template;
        if (point.getState() == CapturePoint.CaptureState.CONTESTED) {
            template = titleContested;
        } else if (point.getState() == CapturePoint.CaptureState.NEUTRALIZING) {
            template = titleNeutralizing;
        } else if (point.getOwnerTeam() != null) {
            template = titleOwned;
        } else if (point.getCapturingTeam() != null && clampedProgress > 0.0D) {
            template = titleCapturing;
        } else {
            template = titleNeutral;
        }

        // {point}, {team} and {progress} go in the unparsed map, and the team color tag alone goes
        // in the parsed map.
        Map<String, String> unparsed = Map.of(
                "point", point.getName(),
                "team", activeTeamName == null ? "None" : activeTeamName,
                "progress", pct
        );
        Map<String, String> parsed = Map.of("color", colorTag);

        bar.setTitle(messageUtil.formatLegacyString(template, unparsed, parsed));
    }

    /**
     * While neutralizing, the last announced team (the attacker) is shown ahead of the owner.
     * Otherwise owner beats capturing team, and the literal "None" is returned when neither is
     * set.
     */
    private String resolveDisplayTeamName(CapturePoint point) {
        if (point.getState() == CapturePoint.CaptureState.NEUTRALIZING) {
            if (point.getLastAnnouncedTeam() != null) {
                return point.getLastAnnouncedTeam();
            }
            return point.getOwnerTeam() != null ? point.getOwnerTeam() : point.getCapturingTeam();
        }

        if (point.getOwnerTeam() != null) {
            return point.getOwnerTeam();
        }
        if (point.getCapturingTeam() != null) {
            return point.getCapturingTeam();
        }
        return "None";
    }

    /**
     * Contested is always yellow. Otherwise the owner's color is used, or the capturing team's
     * color while progress is above 0; white covers neutral points and team names that no longer
     * resolve.
     */
    private BarColor resolveBarColor(CapturePoint point) {
        if (point.getState() == CapturePoint.CaptureState.CONTESTED) {
            return BarColor.YELLOW;
        }
        if (point.getOwnerTeam() != null) {
            TeamData owner = dataStore.getTeam(point.getOwnerTeam());
            return owner == null ? BarColor.WHITE : owner.getColor().getBarColor();
        }
        if (point.getCapturingTeam() != null && point.getProgress() > 0.0D) {
            TeamData capturing = dataStore.getTeam(point.getCapturingTeam());
            return capturing == null ? BarColor.WHITE : capturing.getColor().getBarColor();
        }
        return BarColor.WHITE;
    }

    /**
     * An unknown or null team falls back to the white tag and the name "None".
     */
    private void broadcastPointEvent(String messageKey, CapturePoint point, String teamName) {
        TeamData team = teamName == null ? null : dataStore.getTeam(teamName);
        String colorTag = team == null ? TeamData.TeamColor.WHITE.getMiniMessageTag() : team.getColor().getMiniMessageTag();

        Map<String, String> unparsed = Map.of(
                "point", point.getName(),
                "team", teamName == null ? "None" : teamName
        );
        Map<String, String> parsed = Map.of("color", colorTag);

        messageUtil.broadcast(messageKey, unparsed, parsed);
    }

    /**
     * Players who went offline since the tick's scan are skipped. Volume and pitch are fixed at 1.
     */
    private void playSoundToPlayers(Sound sound, List<Player> players) {
        if (sound == null || players == null || players.isEmpty()) {
            return;
        }

        for (Player player : players) {
            if (player.isOnline()) {
                player.playSound(player.getLocation(), sound, 1.0F, 1.0F);
            }
        }
    }

    /**
     * Single source of the map key, used for both creating and looking up bars.
     */
    private static String pointKey(CapturePoint point) {
        return point.getName().toLowerCase(Locale.ROOT);
    }
}
