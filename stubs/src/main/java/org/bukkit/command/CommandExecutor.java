/*
 * Stand-in for the game server's plug-in API: runs a command.
 */
package org.bukkit.command;

public interface CommandExecutor {

    /**
     * args are the words after the label; returns false when the command was used wrongly.
     */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
