/*
 * Turns the message templates under "messages" in config.yml into Adventure components and sends
 * them. A template may mix MiniMessage tags with & legacy codes and holds placeholders written
 * {name}. Values from the unparsed map go in as plain text, so a name holding "<red>" stays
 * literal; values from the parsed map are MiniMessage, so a color tag such as "<red>" colors what
 * follows it. Boss-bar titles get the same formatting as a legacy section-sign string.
 */
package ua.brabetro.capturepoints.util;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyFormat;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

public class MessageUtil {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([a-z0-9_-]+)}");
    private static final Pattern LEGACY_CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    private final JavaPlugin plugin;
    private ConfigurationSection messages;

    public MessageUtil(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Reads the messages section again; CapturePointsPlugin calls it after reloadConfig.
     */
    public void reload() {
        this.messages = plugin.getConfig().getConfigurationSection("messages");
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of(), Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> unparsed) {
        send(sender, key, unparsed, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> unparsed, Map<String, String> parsed) {
        sender.sendMessage(format(template(key), unparsed, parsed));
    }

    /**
     * Sends the message to every online player and the console.
     */
    public void broadcast(String key, Map<String, String> unparsed, Map<String, String> parsed) {
        Bukkit.broadcast(format(template(key), unparsed, parsed));
    }

    /**
     * The unformatted lines under messages.KEY; empty when there is no such list.
     */
    public List<String> getRawList(String key) {
        return messages == null ? List.of() : messages.getStringList(key);
    }

    public Component format(String line) {
        return format(line, Map.of(), Map.of());
    }

    /**
     * For BossBar.setTitle, which takes text with section-sign color codes.
     */
    public String formatLegacyString(String template, Map<String, String> unparsed, Map<String, String> parsed) {
        return LegacyComponentSerializer.legacySection().serialize(format(template, unparsed, parsed));
    }

    /**
     * A key missing from config.yml shows as the key itself, so a missing message stands out.
     */
    private String template(String key) {
        String template = messages == null ? null : messages.getString(key);
        return template == null ? key : template;
    }

    /**
     * Each {name} with a value becomes the MiniMessage tag <name>, resolved by a placeholder;
     * {name} without a value stays as typed. & codes in the template become MiniMessage tags
     * first, so they never touch the inserted values.
     */
    private Component format(String template, Map<String, String> unparsed, Map<String, String> parsed) {
        TagResolver.Builder resolvers = TagResolver.builder();
        unparsed.forEach((name, value) -> resolvers.resolver(Placeholder.unparsed(name, value)));
        parsed.forEach((name, value) -> resolvers.resolver(Placeholder.parsed(name, value)));

        String tagged = PLACEHOLDER.matcher(legacyCodesToTags(template)).replaceAll(match ->
                unparsed.containsKey(match.group(1)) || parsed.containsKey(match.group(1))
                        ? "<" + match.group(1) + ">"
                        : Matcher.quoteReplacement(match.group()));
        return MINI_MESSAGE.deserialize(tagged, resolvers.build());
    }

    /**
     * "&7" becomes "<gray>", "&l" "<bold>" and "&r" "<reset>", by Adventure's legacy code table.
     */
    private static String legacyCodesToTags(String text) {
        return LEGACY_CODE.matcher(text).replaceAll(match -> {
            LegacyFormat format = LegacyComponentSerializer.parseChar(match.group(1).charAt(0));
            if (format.color() instanceof NamedTextColor color) {
                return "<" + NamedTextColor.NAMES.key(color) + ">";
            }
            return format.decoration() != null ? "<" + TextDecoration.NAMES.key(format.decoration()) + ">" : "<reset>";
        });
    }
}
