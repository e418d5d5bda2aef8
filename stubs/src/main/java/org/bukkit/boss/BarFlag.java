/*
 * Stand-in for the game server's plug-in API: effects a boss bar can add to the sky and music.
 */
package org.bukkit.boss;

public enum BarFlag {
    DARKEN_SKY,
    PLAY_BOSS_MUSIC,
    CREATE_FOG
}
