/*
 * Stand-in for the game server's plug-in API: the base class of a plug-in's main class. The
 * StandInServer gives it its data folder, logger and commands, then calls onEnable.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {

    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;

    /**
     * Called by the StandInServer once, before onEnable; commands are keyed by lowercased name.
     */
    public final void init(File dataFolder, Logger logger, Map<String, PluginCommand> commands) {
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Null when plugin.yml does not declare the command.
     */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Read from config.yml in the data folder on first use and on reloadConfig.
     */
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    /**
     * Copies the config.yml bundled in the plug-in jar into the data folder, unless one is there.
     */
    public void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        if (target.exists()) {
            return;
        }
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (bundled == null) {
                throw new IllegalArgumentException("The plug-in jar holds no config.yml");
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(bundled, target.toPath());
        } catch (IOException ex) {
            throw new UncheckedIOException("Could not save config.yml to " + target, ex);
        }
    }
}
