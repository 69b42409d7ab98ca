// Stand-in for the host (Minecraft 26.1): the enchantment keys the mod reads, registered once.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {
    private Enchantments() {}

    public static final ResourceKey<Enchantment> SILK_TOUCH = register("silk_touch");
    public static final ResourceKey<Enchantment> FORTUNE = register("fortune");

    /**
     * Registers into a built-in registry; vanilla enchantments are data-driven, loaded from data
     * packs.
     */
    private static ResourceKey<Enchantment> register(String id) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(id));
        BuiltInRegistries.ENCHANTMENTS.register(key.identifier(), new Enchantment());
        return key;
    }
}
