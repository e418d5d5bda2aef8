/*
 * Stand-in for the game server's plug-in API: the server's registries, looked up by key.
 */
package org.bukkit;

public interface Registry<T> {

    Registry<Sound> SOUND_EVENT = Sound.REGISTERED::get;

    /**
     * Null when nothing is registered under the key.
     */
    T get(NamespacedKey key);
}
