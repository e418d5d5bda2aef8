/*
 * Stand-in for the game server's plug-in API: a boss bar drawn whole or in segments.
 */
package org.bukkit.boss;

public enum BarStyle {
    SOLID,
    SEGMENTED_6,
    SEGMENTED_10,
    SEGMENTED_12,
    SEGMENTED_20
}
