/*
 * Stand-in for the game server: loads one plug-in jar, runs its scheduler at 20 ticks a second on
 * the main thread and takes console lines from standard input, each run between two ticks. The
 * lines (see run) join, move and quit offline-mode players and type commands as the console or a
 * player. What players and the console receive, sounds and the plug-in's log print as lines.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Plays the game server for one plug-in: enable reads plugin.yml and starts the main class,
 * runConsole interleaves console lines with ticks, and run turns each line into joins, moves,
 * commands or tab completions, printing what would reach players and the console. Players, ops and
 * positions live only in memory, so nothing carries over from one run to the next, unlike the
 * server, which keeps ops and player data on disk.
 */
public class StandInServer {

    private static final long TICK_NANOS = 50_000_000L;

    private final File workDir;
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    /**
     * Every player who has joined since the start, online or not, keyed by lowercased name.
     */
    private final Map<String, Player> knownPlayers = new LinkedHashMap<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final Set<String> everyonePermissions = new HashSet<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new Console();
    private JavaPlugin plugin;
    private volatile boolean running = true;

    /**
     * Plug-in data goes to plugins/NAME/ under workDir; every printed line goes to out.
     */
    public StandInServer(File workDir, PrintStream out) {
        this.workDir = workDir;
        this.out = out;
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            worlds.put(name, new World(name));
        }
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar server-standin-server.jar PLUGIN.jar");
            System.exit(2);
        }
        URL jar = new File(args[0]).toURI().toURL();
        StandInServer server = new StandInServer(new File("."), System.out);
        server.enable(new URLClassLoader(new URL[] {jar}, StandInServer.class.getClassLoader()));
        server.runConsole(System.in);
    }

    /**
     * Reads plugin.yml through the loader, creates the main class, gives it its data folder, logger
     * and commands, and enables it. A plug-in whose onEnable throws is logged and disabled.
     */
    public void enable(ClassLoader loader) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("The plug-in jar holds no plugin.yml");
            }
            description = new Yaml().load(in);
        }
        // Unlike the server, the description is not checked: a missing name gives the text "null",
        // and a missing main fails in loadClass.
        String name = String.valueOf(description.get("name"));
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(key -> commands.put(String.valueOf(key).toLowerCase(Locale.ROOT), new PluginCommand(String.valueOf(key))));
        }
        if (description.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((permission, settings) -> {
                if (settings instanceof Map<?, ?> map && Boolean.TRUE.equals(map.get("default"))) {
                    everyonePermissions.add(String.valueOf(permission));
                }
            });
        }

        Logger logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }
        };
        plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(new File(workDir, "plugins/" + name), logger, commands);
        logger.info("Enabling " + name + " v" + description.get("version"));
        try {
            plugin.onEnable();
        } catch (RuntimeException ex) {
            logger.severe("Error occurred while enabling " + name + ": " + ex);
            plugin.onDisable();
            commands.clear();
        }
    }

    /**
     * Runs the main loop until stop or the end of input: a tick every 50 ms, console lines in
     * between.
     */
    public void runConsole(InputStream in) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader lineReader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line = lineReader.readLine(); line != null; line = lineReader.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ex) {
                print("Console input failed: " + ex.getMessage());
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime() + TICK_NANOS;
        while (running) {
            String line = lines.poll(Math.max(0L, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                run(line);
            } else {
                tick(1);
                nextTick += TICK_NANOS;
            }
        }
    }

    /**
     * Runs one console line:
     * cp ARGS, as NAME cp ARGS, tab NAME cp ARGS, join NAME, quit NAME, tp NAME X Y Z [WORLD],
     * op NAME, gamemode MODE NAME, bars, stop.
     */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "cp" -> dispatch(console, line.trim());
                case "as" -> dispatch(onlinePlayer(words[1]), skipWords(line, 2));
                case "tab" -> complete(onlinePlayer(words[1]), skipWords(line, 2));
                case "join" -> join(words[1]);
                case "quit" -> quit(onlinePlayer(words[1]));
                case "tp" -> teleport(onlinePlayer(words[1]), words);
                // Op works on any known player, even an offline one, and lasts only for this run.
                case "op" -> knownPlayer(words[1]).setOp(true);
                case "gamemode" -> onlinePlayer(words[2]).setGameMode(GameMode.valueOf(words[1].toUpperCase(Locale.ROOT)));
                case "bars" -> printBars();
                case "stop" -> stop();
                default -> print("Unknown console line: " + words[0]);
            }
        } catch (IndexOutOfBoundsException ex) {
            print("Missing words in: " + line.trim());
        } catch (IllegalArgumentException ex) {
            print(ex.getMessage());
        }
    }

    /**
     * Runs that many server ticks at once, as the main loop would over ticks / 20 seconds.
     */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * Unlike a command, the completed line keeps a trailing empty word, the one being typed.
     */
    private void complete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        List<String> suggestions = command == null || command.getTabCompleter() == null
                ? List.of()
                : command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        print(sender.getName() + " tab: " + suggestions);
    }

    private void join(String name) {
        Player player = knownPlayers.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                key -> new Player(this, name, null));
        if (player.isOnline()) {
            // The server would disconnect the earlier session and let the new one in; here a
            // second join of an online name is refused with a printed message.
            throw new IllegalArgumentException(player.getName() + " is already online");
        }
        // Every join, first or not, starts at 0 64 0 in world, where the server would put a
        // returning player back at their last position.
        player.teleport(new Location(worlds.get("world"), 0.0d, 64.0d, 0.0d));
        player.setOnline(true);
        print(player.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        print(player.getName() + " left the game");
    }

    private void teleport(Player player, String[] words) {
        World world = words.length > 5 ? worlds.get(words[5]) : player.getWorld();
        if (world == null) {
            throw new IllegalArgumentException("No world named " + words[5]);
        }
        player.teleport(new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
    }

    private void printBars() {
        for (BossBar bar : bossBars) {
            if (bar.isInUse()) {
                print(String.format(Locale.ROOT, "bar \"%s\" %s %.2f seen by %s", bar.getTitle().replace('§', '&'),
                        bar.getColor(), bar.getProgress(), bar.getPlayers().stream().map(Player::getName).toList()));
            }
        }
    }

    private void stop() {
        if (plugin != null) {
            plugin.onDisable();
        }
        running = false;
    }

    private static String skipWords(String line, int count) {
        String rest = line.stripLeading();
        for (int i = 0; i < count; i++) {
            int space = rest.indexOf(' ');
            if (space < 0) {
                throw new IndexOutOfBoundsException(count);
            }
            rest = rest.substring(space + 1).stripLeading();
        }
        return rest;
    }

    private Player knownPlayer(String name) {
        Player player = getKnownPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " has joined");
        }
        return player;
    }

    private Player onlinePlayer(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        return player;
    }

    /**
     * Prints what a player or the console receives, prefixed with its name, with & colour codes.
     */
    public void print(String receiver, Component message) {
        print(receiver + ": " + LegacyComponentSerializer.legacyAmpersand().serialize(message));
    }

    public synchronized void print(String line) {
        out.println(line);
    }

    /**
     * True for permissions that plugin.yml gives "default: true".
     */
    public boolean grantsEveryone(String permission) {
        return everyonePermissions.contains(permission);
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<Player> getOnlinePlayers() {
        return knownPlayers.values().stream().filter(Player::isOnline).toList();
    }

    public Player getKnownPlayer(String name) {
        return knownPlayers.get(name.toLowerCase(Locale.ROOT));
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public BossBar createBossBar(String title, BarColor color) {
        BossBar bar = new BossBar(title, color);
        bossBars.add(bar);
        return bar;
    }

    private final class Console implements CommandSender {

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print(getName(), message);
        }
    }
}
