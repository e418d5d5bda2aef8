/*
 * Sets up and runs the capture-point plugin. On enable it writes the default config, builds the
 * message helper and data store, and loads stored data using config defaults. Only then does it
 * create the capture manager and the /cp command handler, which share that store. Three repeating
 * scheduler tasks drive play: capture progress every second, scoring, and auto-save. Join and quit
 * events are forwarded to the store and manager. On disable the tasks stop first, then boss bars
 * are cleared and everything is saved.
 */
package ua.brabetro.capturepoints;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import ua.brabetro.capturepoints.command.CaptureCommand;
import ua.brabetro.capturepoints.manager.CaptureManager;
import ua.brabetro.capturepoints.storage.DataStore;
import ua.brabetro.capturepoints.util.MessageUtil;

public class CapturePointsPlugin extends JavaPlugin implements Listener {

    private MessageUtil messageUtil;
    private DataStore dataStore;
    private CaptureManager captureManager;

    private BukkitTask captureTask;
    private BukkitTask scoreTask;
    private BukkitTask autoSaveTask;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so values an admin has edited
        // survive restarts.
        saveDefaultConfig();

        this.messageUtil = new MessageUtil(this);
        this.dataStore = new DataStore(this);
        // Loads before the manager and command are built, so both receive a store that already
        // holds the saved points and teams.
        loadStoredData();
        this.captureManager = new CaptureManager(this, dataStore, messageUtil);

        CaptureCommand captureCommand = new CaptureCommand(this, dataStore, captureManager, messageUtil);
        PluginCommand cpCommand = getCommand("cp");
        if (cpCommand != null) {
            cpCommand.setExecutor(captureCommand);
            cpCommand.setTabCompleter(captureCommand);
        } else {
            // Without the command entry the plugin keeps running; listeners and timers still
            // start, but /cp does nothing.
            getLogger().severe("Command 'cp' is missing from plugin.yml!");
        }

        Bukkit.getPluginManager().registerEvents(this, this);
        startTasks();
    }

    @Override
    public void onDisable() {
        // Timers stop before the final save so no capture or score tick changes data after it is
        // written.
        cancelTasks();

        // The null checks cover a disable that follows an enable which failed before these fields
        // were assigned.
        if (captureManager != null) {
            captureManager.cleanupAllBossBars();
        }

        if (dataStore != null) {
            dataStore.saveAll();
        }
    }

    /**
     * Config is reloaded first so messages, manager settings and the restarted timers read the new
     * values. Stored points and teams are not reloaded from disk; the in-memory data is kept.
     */
    public void reloadPlugin() {
        reloadConfig();
        messageUtil.reload();
        captureManager.reloadSettings();

        cancelTasks();
        startTasks();
    }

    private void loadStoredData() {
        // A non-positive, NaN or infinite radius falls back to 8.0; for example, -3 becomes 8.0.
        double defaultRadius = getConfig().getDouble("default-radius", 8.0d);
        if (defaultRadius <= 0 || !Double.isFinite(defaultRadius)) {
            defaultRadius = 8.0d;
        }
        // Capture time is clamped to at least one second, so 0 or -5 becomes 1.
        int defaultCaptureTime = Math.max(1, getConfig().getInt("default-capture-time-seconds", 15));

        dataStore.loadAll(defaultRadius, defaultCaptureTime);
    }

    private void startTasks() {
        // Runs every 20 ticks, which is one second at the normal tick rate, with the first run
        // after one second.
        captureTask = Bukkit.getScheduler().runTaskTimer(this, () -> captureManager.tickCapture(), 20L, 20L);

        // Seconds are converted to ticks in long arithmetic, so 10 becomes 200 ticks; 0 or a
        // negative value is raised to 1 second (20 ticks).
        long scorePeriodTicks = Math.max(1, getConfig().getInt("score-interval-seconds", 10)) * 20L;
        scoreTask = Bukkit.getScheduler().runTaskTimer(this, () -> captureManager.tickScore(), scorePeriodTicks, scorePeriodTicks);

        // Auto-save has a 5-second floor, so a configured 3 becomes 100 ticks.
        long autoSavePeriodTicks = Math.max(5, getConfig().getInt("auto-save-interval-seconds", 60)) * 20L;
        autoSaveTask = Bukkit.getScheduler().runTaskTimer(this, () -> dataStore.saveIfDirty(), autoSavePeriodTicks, autoSavePeriodTicks);
    }

    /**
     * Nulling each field makes a repeat call harmless, for example onDisable running after a
     * reload has already restarted the tasks.
     */
    private void cancelTasks() {
        if (captureTask != null) {
            captureTask.cancel();
            captureTask = null;
        }
        if (scoreTask != null) {
            scoreTask.cancel();
            scoreTask = null;
        }
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
            autoSaveTask = null;
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (captureManager != null) {
            captureManager.handlePlayerQuit(event.getPlayer());
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (dataStore != null) {
            // Refreshing the stored name on every join keeps name-based lookups such as /cp team
            // join <team> <player> matching the player's current name.
            dataStore.updateMemberName(event.getPlayer().getUniqueId(), event.getPlayer().getName());
        }
    }

    public MessageUtil getMessageUtil() {
        return messageUtil;
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    public CaptureManager getCaptureManager() {
        return captureManager;
    }
}
