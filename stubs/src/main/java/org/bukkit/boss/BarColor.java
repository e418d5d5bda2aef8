/*
 * Stand-in for the game server's plug-in API: the colours a boss bar can have.
 */
package org.bukkit.boss;

public enum BarColor {
    PINK,
    BLUE,
    RED,
    GREEN,
    YELLOW,
    PURPLE,
    WHITE
}
