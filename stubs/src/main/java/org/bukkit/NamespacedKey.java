/*
 * Stand-in for the game server's plug-in API: a "namespace:key" identifier such as
 * "minecraft:block.note_block.pling".
 */
package org.bukkit;

import java.util.regex.Pattern;

public record NamespacedKey(String namespace, String key) {

    private static final Pattern VALID_NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern VALID_KEY = Pattern.compile("[a-z0-9/._-]+");

    /**
     * "block.note_block.pling" and ":block.note_block.pling" both mean the minecraft namespace.
     * Returns null for text it can't parse: upper case, spaces, a second colon or an empty key.
     */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        String namespace = colon <= 0 ? "minecraft" : text.substring(0, colon);
        String key = text.substring(colon + 1);
        if (!VALID_NAMESPACE.matcher(namespace).matches() || !VALID_KEY.matcher(key).matches()) {
            return null;
        }
        return new NamespacedKey(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
