/*
 * Stand-in for the game server's plug-in API: the static entry point. Every call is handed to the
 * StandInServer that was started last.
 */
package org.bukkit;

import java.util.Collection;

import net.kyori.adventure.text.Component;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

public final class Bukkit {

    private static StandInServer server;

    private Bukkit() {
    }

    /**
     * Called by the StandInServer constructor; a real server sets itself here the same way.
     */
    public static void setServer(StandInServer standInServer) {
        server = standInServer;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    /**
     * Null when no world has that name.
     */
    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    /**
     * The online player with that name, ignoring case, or null.
     */
    public static Player getPlayerExact(String name) {
        Player player = server.getKnownPlayer(name);
        return player != null && player.isOnline() ? player : null;
    }

    /**
     * Any player who has joined since the server started, online or not, or null.
     */
    public static OfflinePlayer getOfflinePlayerIfCached(String name) {
        return server.getKnownPlayer(name);
    }

    public static BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return server.createBossBar(title, color);
    }

    /**
     * Sends the message to every online player and the console; returns how many players got it.
     */
    public static int broadcast(Component message) {
        Collection<? extends Player> players = server.getOnlinePlayers();
        players.forEach(player -> player.sendMessage(message));
        server.getConsoleSender().sendMessage(message);
        return players.size();
    }
}
