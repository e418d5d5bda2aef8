/*
 * Stand-in for the game server's plug-in API: whoever runs a command, a player or the console.
 * Messages reach it through Adventure's Audience.sendMessage(Component).
 */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    String getName();

    boolean hasPermission(String permission);
}
