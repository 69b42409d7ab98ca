// Stand-in for the host (Minecraft 26.1): the built-in registries; Bootstrap fills them.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();
    /** Data-driven in the game; held here so that a level's registry access can serve it. */
    public static final Registry<Enchantment> ENCHANTMENTS = new Registry<>();
}
