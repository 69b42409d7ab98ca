// Stand-in for the host (Minecraft 26.1): the registries a level can look up.
package net.minecraft.core;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public final class RegistryAccess {
    public static final RegistryAccess INSTANCE = new RegistryAccess();

    private RegistryAccess() {}

    @SuppressWarnings("unchecked")
    public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        // Only the block, item and enchantment keys resolve in this stub, all from the built-in
        // registries; the game serves many more registries, and it loads enchantments from data
        // packs.
        Map<ResourceKey<?>, Registry<?>> all = Map.of(Registries.BLOCK, BuiltInRegistries.BLOCK,
                Registries.ITEM, BuiltInRegistries.ITEM, Registries.ENCHANTMENT, BuiltInRegistries.ENCHANTMENTS);
        Registry<?> r = all.get(key);
        if (r == null) throw new IllegalStateException("Missing registry " + key);
        return (HolderLookup.RegistryLookup<T>) r;
    }
}
