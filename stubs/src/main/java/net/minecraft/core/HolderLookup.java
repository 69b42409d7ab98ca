// Stand-in for the host (Minecraft 26.1): lookup of registry entries by key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    interface RegistryLookup<T> {
        Optional<Holder<T>> get(ResourceKey<T> key);

        default Holder<T> getOrThrow(ResourceKey<T> key) { return get(key).orElseThrow(); }
    }
}
