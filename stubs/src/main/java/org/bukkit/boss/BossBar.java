/*
 * Stand-in for the game server's plug-in API: a bar at the top of the screen of the players added
 * to it. The StandInServer's "bars" line prints the bars in use.
 */
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {

    private String title;
    private BarColor color;
    private double progress = 1.0d;
    private final List<Player> players = new ArrayList<>();
    private boolean inUse = true;

    public BossBar(String title, BarColor color) {
        this.title = title;
        this.color = color;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        inUse = true;
    }

    public BarColor getColor() {
        return color;
    }

    public void setColor(BarColor color) {
        this.color = color;
        inUse = true;
    }

    public double getProgress() {
        return progress;
    }

    /**
     * Throws for a value outside 0 to 1, as the server does.
     */
    public void setProgress(double progress) {
        if (!(progress >= 0.0d && progress <= 1.0d)) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        this.progress = progress;
        inUse = true;
    }

    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
        }
        inUse = true;
    }

    public void removePlayer(Player player) {
        players.remove(player);
    }

    public void removeAll() {
        players.clear();
        inUse = false;
    }

    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    /**
     * Stand-in only: false once removeAll has emptied the bar and nothing has changed it since,
     * which is how a plug-in drops a bar.
     */
    public boolean isInUse() {
        return inUse;
    }
}
