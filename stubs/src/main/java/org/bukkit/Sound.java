/*
 * Stand-in for the game server's plug-in API: a sound event. Only a short list of the server's
 * sounds is registered.
 */
package org.bukkit;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public record Sound(NamespacedKey key) {

    static final Map<NamespacedKey, Sound> REGISTERED = Stream.of(
                    "block.note_block.pling",
                    "block.note_block.bass",
                    "block.note_block.bell",
                    "block.beacon.activate",
                    "block.beacon.deactivate",
                    "entity.player.levelup",
                    "entity.experience_orb.pickup",
                    "ui.toast.challenge_complete")
            .map(NamespacedKey::fromString)
            .collect(Collectors.toMap(Function.identity(), Sound::new));
}
