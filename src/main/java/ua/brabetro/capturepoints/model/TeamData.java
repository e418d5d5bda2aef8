/*
 * Describes a team: its name, a color that maps to a boss-bar color, a chat color and a
 * MiniMessage tag, a non-negative score, and a set of member UUIDs. Constructors and setters keep
 * the color non-null, with WHITE as the default, and keep the score at zero or above, and addScore
 * saturates rather than wrapping. The member set is owned by the instance and exposed directly, so
 * storage code can iterate or clear it.
 */
package ua.brabetro.capturepoints.model;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.boss.BarColor;

/**
 * Team container with persistent score and member registry.
 */
public class TeamData {
    private final String name;
    private TeamColor color;
    private long score;
    private final Set<UUID> members;

    /**
     * Supported team colors and their UI/chat mappings.
     */
    public enum TeamColor {
        /**
         * BarColor offers fewer colors than chat, so several entries share a bar color: AQUA and
         * DARK_BLUE both use BLUE, GOLD uses YELLOW and GRAY uses WHITE.
         */
        RED(BarColor.RED, NamedTextColor.RED, "<red>"),
        BLUE(BarColor.BLUE, NamedTextColor.BLUE, "<blue>"),
        GREEN(BarColor.GREEN, NamedTextColor.GREEN, "<green>"),
        YELLOW(BarColor.YELLOW, NamedTextColor.YELLOW, "<yellow>"),
        WHITE(BarColor.WHITE, NamedTextColor.WHITE, "<white>"),
        AQUA(BarColor.BLUE, NamedTextColor.AQUA, "<aqua>"),
        PURPLE(BarColor.PURPLE, NamedTextColor.DARK_PURPLE, "<dark_purple>"),
        PINK(BarColor.PINK, NamedTextColor.LIGHT_PURPLE, "<light_purple>"),
        GOLD(BarColor.YELLOW, NamedTextColor.GOLD, "<gold>"),
        DARK_RED(BarColor.RED, NamedTextColor.DARK_RED, "<dark_red>"),
        DARK_BLUE(BarColor.BLUE, NamedTextColor.DARK_BLUE, "<dark_blue>"),
        DARK_GREEN(BarColor.GREEN, NamedTextColor.DARK_GREEN, "<dark_green>"),
        GRAY(BarColor.WHITE, NamedTextColor.GRAY, "<gray>");

        private final BarColor barColor;
        private final NamedTextColor textColor;
        private final String miniMessageTag;

        TeamColor(BarColor barColor, NamedTextColor textColor, String miniMessageTag) {
            this.barColor = barColor;
            this.textColor = textColor;
            this.miniMessageTag = miniMessageTag;
        }

        public BarColor getBarColor() {
            return barColor;
        }

        public NamedTextColor getTextColor() {
            return textColor;
        }

        public String getMiniMessageTag() {
            return miniMessageTag;
        }

        /**
         * Trims and upper-cases with the root locale before matching constant names, so " dark_red
         * " gives DARK_RED, while "dark red" or an unknown word gives empty instead of throwing.
         */
        public static Optional<TeamColor> parse(String raw) {
            if (raw == null || raw.isBlank()) {
                return Optional.empty();
            }
            try {
                return Optional.of(TeamColor.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ex) {
                return Optional.empty();
            }
        }
    }

    public TeamData(String name, TeamColor color) {
        this(name, color, 0L, Collections.emptySet());
    }

    public TeamData(String name, TeamColor color, long score, Set<UUID> members) {
        this.name = name;
        this.color = (color == null ? TeamColor.WHITE : color);
        this.score = Math.max(0L, score);
        // Copies into a new insertion-ordered set, so later changes to the caller's set do not
        // affect the team, and members are written back in the same order.
        this.members = new LinkedHashSet<>(members == null ? Collections.emptySet() : members);
    }

    public String getName() {
        return name;
    }

    public TeamColor getColor() {
        return color;
    }

    public void setColor(TeamColor color) {
        this.color = (color == null ? TeamColor.WHITE : color);
    }

    public long getScore() {
        return score;
    }

    public void setScore(long score) {
        this.score = Math.max(0L, score);
    }

    public void addScore(long delta) {
        // Zero and negative deltas are ignored, so addScore never lowers the score; only setScore
        // can do that.
        if (delta <= 0) {
            return;
        }
        // Saturate at Long.MAX_VALUE instead of overflowing
        if (score > Long.MAX_VALUE - delta) {
            score = Long.MAX_VALUE;
        } else {
            score += delta;
        }
    }

    public Set<UUID> getMembers() {
        // Returns the backing set itself, not a copy; DataStore.deleteTeam relies on this to clear
        // the members.
        return members;
    }

    public boolean addMember(UUID uuid) {
        // A null UUID returns false without touching the set; the result is true only when the
        // UUID was not already a member.
        return uuid != null && members.add(uuid);
    }

    public boolean removeMember(UUID uuid) {
        return uuid != null && members.remove(uuid);
    }

    public boolean hasMember(UUID uuid) {
        return uuid != null && members.contains(uuid);
    }
}
