/*
 * Stand-in for the game server's plug-in API: a configuration that is read from a file.
 */
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
}
