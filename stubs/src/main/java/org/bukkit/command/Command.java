/*
 * Stand-in for the game server's plug-in API: a command known to the server by its name.
 */
package org.bukkit.command;

public class Command {

    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
