/*
 * Keeps all teams and capture points in memory and mirrors them to teams.yml and points.yml in the
 * plugin data folder. Both maps are keyed by lower-cased names, while each object keeps its name
 * in the original case, so lookups ignore case and files are written in the stored case. A reverse
 * index from player UUID to team name and a cache from UUID to player name are rebuilt from
 * teams.yml along with the teams. Creating, joining, leaving and deleting save at once, while
 * callers that change live state mark a file dirty and rely on saveIfDirty to flush it later.
 */
package ua.brabetro.capturepoints.storage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import ua.brabetro.capturepoints.model.CapturePoint;
import ua.brabetro.capturepoints.model.TeamData;

/**
 * Flat-file storage for teams and capture points.
 */
public class DataStore {
    private final JavaPlugin plugin;
    private final Logger logger;
    private final File teamsFile;
    private final File pointsFile;

    /**
     * Insertion-ordered, so teams and points are saved in the order they were loaded or created.
     */
    private final Map<String, TeamData> teams = new LinkedHashMap<>();
    private final Map<String, CapturePoint> points = new LinkedHashMap<>();

    /**
     * Must agree with the member sets: every UUID here maps to the canonical name of the one team
     * that contains it.
     */
    private final Map<UUID, String> playerToTeam = new HashMap<>();
    /**
     * May hold names for players who are no longer in a team, because leaveTeam and deleteTeam
     * leave entries here.
     */
    private final Map<UUID, String> memberNames = new HashMap<>();

    private boolean teamsDirty;
    private boolean pointsDirty;

    public DataStore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.teamsFile = new File(plugin.getDataFolder(), "teams.yml");
        this.pointsFile = new File(plugin.getDataFolder(), "points.yml");
    }

    public void loadAll(double defaultRadius, int defaultCaptureTimeSeconds) {
        // Teams must load first, because loadPoints resolves owner and capturing team names
        // through getTeam.
        loadTeams();
        loadPoints(defaultRadius, defaultCaptureTimeSeconds);
    }

    public void loadTeams() {
        // Clears all in-memory state and the dirty flag first, so a missing or empty file leaves
        // the store empty rather than holding stale data.
        teams.clear();
        playerToTeam.clear();
        memberNames.clear();
        teamsDirty = false;

        if (!teamsFile.exists()) {
            return;
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(teamsFile);
        ConfigurationSection section = yaml.getConfigurationSection("teams");
        if (section == null) {
            return;
        }

        for (String teamKey : section.getKeys(false)) {
            ConfigurationSection teamSec = section.getConfigurationSection(teamKey);
            if (teamSec == null) {
                continue;
            }

            // An absent color falls back to "WHITE"; an unrecognized value is logged and also
            // becomes WHITE.
            String rawColor = teamSec.getString("color", "WHITE");
            TeamData.TeamColor color = TeamData.TeamColor.parse(rawColor).orElseGet(() -> {
                logger.warning("Invalid color '" + rawColor + "' for team '" + teamKey + "', defaulting to WHITE.");
                return TeamData.TeamColor.WHITE;
            });

            long score = Math.max(0L, teamSec.getLong("score", 0L));
            TeamData team = new TeamData(teamKey, color, score, Collections.emptySet());

            for (String uuidStr : teamSec.getStringList("members")) {
                UUID uuid;
                try {
                    uuid = UUID.fromString(uuidStr);
                } catch (IllegalArgumentException ex) {
                    logger.warning("Skipping invalid UUID '" + uuidStr + "' in team '" + teamKey + "'.");
                    continue;
                }

                // A player listed under several teams stays in the first team processed; later
                // occurrences are logged and skipped, which keeps one team per player.
                if (playerToTeam.containsKey(uuid)) {
                    logger.warning("Player UUID " + uuid + " appears in multiple teams; skipping duplicate in '" + teamKey + "'.");
                    continue;
                }

                team.addMember(uuid);
                playerToTeam.put(uuid, team.getName());
            }

            // Names are cached for any valid UUID key, even one skipped above or not listed as a
            // member; blank names are ignored.
            ConfigurationSection namesSec = teamSec.getConfigurationSection("member-names");
            if (namesSec != null) {
                for (String uuidStr : namesSec.getKeys(false)) {
                    try {
                        UUID uuid = UUID.fromString(uuidStr);
                        String playerName = namesSec.getString(uuidStr);
                        if (playerName != null && !playerName.isBlank()) {
                            memberNames.put(uuid, playerName);
                        }
                    } catch (IllegalArgumentException ex) {
                        logger.warning("Skipping invalid UUID '" + uuidStr + "' in member-names of team '" + teamKey + "'.");
                    }
                }
            }

            // The key is lower-cased for lookup, while the TeamData keeps the name as written in
            // the file.
            teams.put(teamKey.toLowerCase(Locale.ROOT), team);
        }
    }

    public void loadPoints(double defaultRadius, int defaultCaptureTimeSeconds) {
        points.clear();
        pointsDirty = false;

        if (!pointsFile.exists()) {
            return;
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(pointsFile);
        ConfigurationSection section = yaml.getConfigurationSection("points");
        if (section == null) {
            return;
        }

        for (String pointKey : section.getKeys(false)) {
            ConfigurationSection pointSec = section.getConfigurationSection(pointKey);
            if (pointSec == null) {
                continue;
            }

            String worldName = pointSec.getString("world");
            // Points without a world are dropped entirely; the coordinates below default to 0 when
            // absent.
            if (worldName == null || worldName.isBlank()) {
                logger.warning("Skipping capture point '" + pointKey + "': missing world name.");
                continue;
            }

            double x = pointSec.getDouble("x");
            double y = pointSec.getDouble("y");
            double z = pointSec.getDouble("z");

            double radius = pointSec.getDouble("radius", defaultRadius);
            if (radius <= 0 || !Double.isFinite(radius)) {
                logger.warning("Invalid radius for point '" + pointKey + "', using default " + defaultRadius + ".");
                // Falls back to the configured default, or to 8.0 when that default is itself not
                // positive.
                radius = defaultRadius > 0 ? defaultRadius : 8.0d;
            }

            int captureTime = pointSec.getInt("capture-time-seconds", defaultCaptureTimeSeconds);
            // For example, a stored 0 with a default of 30 gives 30, and a default of 0 gives 1.
            if (captureTime < 1) {
                captureTime = Math.max(1, defaultCaptureTimeSeconds);
            }

            String ownerTeam = pointSec.getString("owner-team");
            // Blank strings are treated as no team, so from here on only null means unset.
            if (ownerTeam != null && ownerTeam.isBlank()) {
                ownerTeam = null;
            }

            String capturingTeam = pointSec.getString("capturing-team");
            if (capturingTeam != null && capturingTeam.isBlank()) {
                capturingTeam = null;
            }

            double progress = pointSec.getDouble("progress", 0.0d);
            String rawState = pointSec.getString("state", CapturePoint.CaptureState.UNCONTESTED.name());
            CapturePoint.CaptureState state;
            try {
                // Accepts any case and surrounding spaces, so " contested " parses as CONTESTED.
                state = CapturePoint.CaptureState.valueOf(rawState.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                logger.warning("Invalid state '" + rawState + "' for point '" + pointKey + "', defaulting to UNCONTESTED.");
                state = CapturePoint.CaptureState.UNCONTESTED;
            }

            // An owned point never keeps a capturing team; an unknown owner wipes all capture
            // state so that the point starts neutral.
            if (ownerTeam != null) {
                TeamData resolvedOwner = getTeam(ownerTeam);
                if (resolvedOwner == null) {
                    logger.warning("Point '" + pointKey + "' references unknown owner team '" + ownerTeam + "'; resetting ownership.");
                    ownerTeam = null;
                    capturingTeam = null;
                    progress = 0.0d;
                    state = CapturePoint.CaptureState.UNCONTESTED;
                } else {
                    // Replaces the stored name with the team's canonical case, so later
                    // equalsIgnoreCase checks and getTeam lookups agree.
                    ownerTeam = resolvedOwner.getName();
                    capturingTeam = null;
                }
            }

            if (capturingTeam != null) {
                TeamData resolvedCapturing = getTeam(capturingTeam);
                if (resolvedCapturing == null) {
                    logger.warning("Point '" + pointKey + "' references unknown capturing team '" + capturingTeam + "'; clearing.");
                    capturingTeam = null;
                    progress = 0.0d;
                    state = CapturePoint.CaptureState.UNCONTESTED;
                } else {
                    capturingTeam = resolvedCapturing.getName();
                }
            }

            // Without an owner, a capturing team is kept only while progress is positive; for
            // example, capturing-team "red" with progress 0 loads with no capturing team.
            if (ownerTeam == null && progress <= 0.0d) {
                capturingTeam = null;
            }

            // Progress outside 0..1 and non-finite progress are clamped by the CapturePoint
            // constructor, not here.
            CapturePoint point = new CapturePoint(
                    pointKey,
                    worldName,
                    x,
                    y,
                    z,
                    radius,
                    captureTime,
                    ownerTeam,
                    capturingTeam,
                    progress,
                    state
            );
            points.put(pointKey.toLowerCase(Locale.ROOT), point);
        }
    }

    public void saveTeamsImmediate() {
        ensureDataFolder();

        YamlConfiguration yaml = new YamlConfiguration();
        yaml.createSection("teams");

        for (TeamData team : teams.values()) {
            // Uses the stored-case name as the YAML key; loadTeams lower-cases it again for the
            // map.
            String base = "teams." + team.getName();
            yaml.set(base + ".color", team.getColor().name());
            yaml.set(base + ".score", team.getScore());

            List<String> memberIds = new ArrayList<>(team.getMembers().size());
            for (UUID uuid : team.getMembers()) {
                memberIds.add(uuid.toString());

                // Only names of current members are written, so cached names of former members do
                // not survive a reload.
                String cachedName = memberNames.get(uuid);
                if (cachedName != null && !cachedName.isBlank()) {
                    yaml.set(base + ".member-names." + uuid, cachedName);
                }
            }

            yaml.set(base + ".members", memberIds);
        }

        try {
            yaml.save(teamsFile);
            // The dirty flag is cleared only after a successful write, so after a failed save the
            // next saveIfDirty tries again.
            teamsDirty = false;
        } catch (IOException ex) {
            logger.severe("Failed to save teams.yml: " + ex.getMessage());
        }
    }

    public void savePointsImmediate() {
        ensureDataFolder();

        YamlConfiguration yaml = new YamlConfiguration();
        yaml.createSection("points");

        for (CapturePoint point : points.values()) {
            String base = "points." + point.getName();
            yaml.set(base + ".world", point.getWorldName());
            yaml.set(base + ".x", point.getX());
            yaml.set(base + ".y", point.getY());
            yaml.set(base + ".z", point.getZ());
            yaml.set(base + ".radius", point.getRadius());
            yaml.set(base + ".capture-time-seconds", point.getCaptureTimeSeconds());
            // A null owner or capturing team removes the key from the file, and loadPoints then
            // reads it as no team.
            yaml.set(base + ".owner-team", point.getOwnerTeam());
            yaml.set(base + ".capturing-team", point.getCapturingTeam());
            yaml.set(base + ".progress", point.getProgress());
            yaml.set(base + ".state", point.getState().name());
        }

        try {
            yaml.save(pointsFile);
            pointsDirty = false;
        } catch (IOException ex) {
            logger.severe("Failed to save points.yml: " + ex.getMessage());
        }
    }

    /**
     * Writes only the files whose flag was set by markTeamsDirty, markPointsDirty or
     * updateMemberName, and skips unchanged ones.
     */
    public void saveIfDirty() {
        if (teamsDirty) {
            saveTeamsImmediate();
        }
        if (pointsDirty) {
            savePointsImmediate();
        }
    }

    public void saveAll() {
        saveTeamsImmediate();
        savePointsImmediate();
    }

    public void markTeamsDirty() {
        this.teamsDirty = true;
    }

    public void markPointsDirty() {
        this.pointsDirty = true;
    }

    private void ensureDataFolder() {
        File dir = plugin.getDataFolder();
        // A failure to create the folder is only logged; the save that follows still goes ahead.
        if (!dir.exists() && !dir.mkdirs()) {
            logger.warning("Could not create plugin data folder: " + dir.getAbsolutePath());
        }
    }

    public Collection<TeamData> getTeams() {
        // A read-only view over the live map, so it reflects later changes but cannot be used to
        // add or remove teams.
        return Collections.unmodifiableCollection(teams.values());
    }

    public TeamData getTeam(String name) {
        if (name == null) {
            return null;
        }
        return teams.get(name.toLowerCase(Locale.ROOT));
    }

    public boolean teamExists(String name) {
        return getTeam(name) != null;
    }

    /**
     * The new team is WHITE when color is null and starts with score 0 and no members; teams.yml
     * is rewritten at once.
     */
    public TeamData createTeam(String name, TeamData.TeamColor color) {
        TeamData team = new TeamData(name, color);
        teams.put(name.toLowerCase(Locale.ROOT), team);
        saveTeamsImmediate();
        return team;
    }

    public TeamData getPlayerTeam(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        String teamName = playerToTeam.get(uuid);
        // Looks the stored name up again in the team map, so the result is whatever TeamData is
        // currently registered under that name.
        return teamName == null ? null : getTeam(teamName);
    }

    public void joinTeam(UUID uuid, String playerName, TeamData targetTeam) {
        TeamData previous = getPlayerTeam(uuid);
        // Removing the player from the old team first keeps one team per player; when the target
        // is the same team, the UUID is removed and added back, so membership is unchanged.
        if (previous != null) {
            previous.removeMember(uuid);
        }

        targetTeam.addMember(uuid);
        playerToTeam.put(uuid, targetTeam.getName());
        // A null or blank name keeps any cached name instead of erasing it.
        if (playerName != null && !playerName.isBlank()) {
            memberNames.put(uuid, playerName);
        }
        saveTeamsImmediate();
    }

    public TeamData leaveTeam(UUID uuid) {
        TeamData current = getPlayerTeam(uuid);
        if (current == null) {
            return null;
        }
        current.removeMember(uuid);
        // The cached player name is kept, so findMemberUuidByName can still find the player after
        // leaving.
        playerToTeam.remove(uuid);
        saveTeamsImmediate();
        return current;
    }

    public boolean deleteTeam(String name) {
        TeamData team = getTeam(name);
        if (team == null) {
            return false;
        }

        String canonical = team.getName();

        // Iterates over a copy of the members while clearing the index, then empties the live set.
        for (UUID memberId : new ArrayList<>(team.getMembers())) {
            playerToTeam.remove(memberId);
        }
        team.getMembers().clear();
        teams.remove(canonical.toLowerCase(Locale.ROOT));

        // Points owned by the deleted team become neutral, and points it was only capturing lose
        // that capture but keep their owner. Announcement trackers are reset to match, and then
        // both files are saved.
        for (CapturePoint point : points.values()) {
            if (canonical.equalsIgnoreCase(point.getOwnerTeam())) {
                point.setOwnerTeam(null);
                point.setCapturingTeam(null);
                point.setProgress(0.0d);
                point.setState(CapturePoint.CaptureState.UNCONTESTED);
                point.resetAnnouncementTrackers();
            } else if (canonical.equalsIgnoreCase(point.getCapturingTeam())) {
                point.setCapturingTeam(null);
                point.setProgress(0.0d);
                point.setState(CapturePoint.CaptureState.UNCONTESTED);
                point.resetAnnouncementTrackers();
            }
        }

        saveAll();
        return true;
    }

    public void updateMemberName(UUID uuid, String playerName) {
        if (uuid == null || playerName == null || playerName.isBlank()) {
            return;
        }
        // Only players who are in a team are tracked, and only a real change sets the dirty flag;
        // nothing is written until saveIfDirty or a save method runs.
        if (playerToTeam.containsKey(uuid)) {
            String prev = memberNames.get(uuid);
            if (!playerName.equals(prev)) {
                memberNames.put(uuid, playerName);
                teamsDirty = true;
            }
        }
    }

    public Optional<UUID> findMemberUuidByName(String playerName) {
        if (playerName == null || playerName.isBlank()) {
            return Optional.empty();
        }
        // Matches case-insensitively over a hash map, so if two UUIDs share a name, which one is
        // returned is not defined.
        for (Map.Entry<UUID, String> entry : memberNames.entrySet()) {
            if (entry.getValue() != null && entry.getValue().equalsIgnoreCase(playerName)) {
                return Optional.of(entry.getKey());
            }
        }
        return Optional.empty();
    }

    public String getMemberName(UUID uuid) {
        return memberNames.get(uuid);
    }

    public Collection<CapturePoint> getPoints() {
        return Collections.unmodifiableCollection(points.values());
    }

    public CapturePoint getPoint(String name) {
        if (name == null) {
            return null;
        }
        return points.get(name.toLowerCase(Locale.ROOT));
    }

    public boolean pointExists(String name) {
        return getPoint(name) != null;
    }

    public CapturePoint createPoint(
            String name,
            String worldName,
            double x,
            double y,
            double z,
            double radius,
            int captureTimeSeconds
    ) {
        CapturePoint point = new CapturePoint(name, worldName, x, y, z, radius, captureTimeSeconds);
        // Overwrites any point with the same lower-cased name; an invalid radius or capture time
        // is normalized by the CapturePoint constructor.
        points.put(name.toLowerCase(Locale.ROOT), point);
        savePointsImmediate();
        return point;
    }

    public boolean deletePoint(String name) {
        if (name == null) {
            return false;
        }
        // Removal ignores case, and the file is rewritten only when a point was actually removed.
        CapturePoint removed = points.remove(name.toLowerCase(Locale.ROOT));
        if (removed == null) {
            return false;
        }
        savePointsImmediate();
        return true;
    }
}
