/*
 * Stand-in for the game server's plug-in API: a player in offline mode. What the player receives
 * (messages, sounds) is printed by the StandInServer; the console moves it with tp and gamemode.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

import standin.StandInServer;

public class Player implements CommandSender, OfflinePlayer {

    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean online;
    private boolean op;

    /**
     * The id is the offline-mode one, derived from "OfflinePlayer:" and the name.
     */
    public Player(StandInServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    /**
     * An op has every permission; anyone else has those that plugin.yml grants everyone.
     */
    @Override
    public boolean hasPermission(String permission) {
        return op || server.grantsEveryone(permission);
    }

    @Override
    public void sendMessage(Component message) {
        server.print(name, message);
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        server.print(name + " hears " + sound.key());
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public double getX() {
        return location.getX();
    }

    public double getY() {
        return location.getY();
    }

    public double getZ() {
        return location.getZ();
    }

    public boolean teleport(Location destination) {
        this.location = destination;
        return true;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Set by the StandInServer on join and quit.
     */
    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * Nothing in the stand-in deals damage, so no player dies.
     */
    public boolean isDead() {
        return false;
    }
}
