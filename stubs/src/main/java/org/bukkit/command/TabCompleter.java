/*
 * Stand-in for the game server's plug-in API: suggests the next word of a command.
 */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    /**
     * args are the words after the label; the last one is the word being typed and may be empty.
     */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
