// Stand-in for the host (Minecraft 26.1): the vanilla items the mod and its jobs meet; sets the ores' loot.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    private Items() {}

    public static final Item AIR = register("air", new Item());
    public static final Item STONE = block(Blocks.STONE);
    public static final Item COAL = register("coal", new Item());
    public static final Item CHARCOAL = register("charcoal", new Item());
    public static final Item RAW_IRON = register("raw_iron", new Item());
    public static final Item RAW_COPPER = register("raw_copper", new Item());
    public static final Item RAW_GOLD = register("raw_gold", new Item());
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item());
    public static final Item REDSTONE = register("redstone", new Item());
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item());
    public static final Item DIAMOND = register("diamond", new Item());
    public static final Item EMERALD = register("emerald", new Item());
    public static final Item QUARTZ = register("quartz", new Item());
    public static final Item IRON_INGOT = register("iron_ingot", new Item());
    public static final Item COPPER_INGOT = register("copper_ingot", new Item());
    public static final Item GOLD_INGOT = register("gold_ingot", new Item());
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item());
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", new Item(0, 2f));
    public static final Item GOLDEN_PICKAXE = register("golden_pickaxe", new Item(0, 12f));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new Item(1, 4f));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(2, 6f));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item(3, 8f));
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new Item(4, 9f));

    public static final Item COAL_ORE = ore(Blocks.COAL_ORE, COAL, 1, 1);
    public static final Item DEEPSLATE_COAL_ORE = ore(Blocks.DEEPSLATE_COAL_ORE, COAL, 1, 1);
    public static final Item IRON_ORE = ore(Blocks.IRON_ORE, RAW_IRON, 1, 1);
    public static final Item DEEPSLATE_IRON_ORE = ore(Blocks.DEEPSLATE_IRON_ORE, RAW_IRON, 1, 1);
    public static final Item COPPER_ORE = ore(Blocks.COPPER_ORE, RAW_COPPER, 2, 5);
    public static final Item DEEPSLATE_COPPER_ORE = ore(Blocks.DEEPSLATE_COPPER_ORE, RAW_COPPER, 2, 5);
    public static final Item GOLD_ORE = ore(Blocks.GOLD_ORE, RAW_GOLD, 1, 1);
    public static final Item DEEPSLATE_GOLD_ORE = ore(Blocks.DEEPSLATE_GOLD_ORE, RAW_GOLD, 1, 1);
    public static final Item NETHER_GOLD_ORE = ore(Blocks.NETHER_GOLD_ORE, GOLD_NUGGET, 2, 6);
    public static final Item REDSTONE_ORE = ore(Blocks.REDSTONE_ORE, REDSTONE, 4, 5);
    public static final Item DEEPSLATE_REDSTONE_ORE = ore(Blocks.DEEPSLATE_REDSTONE_ORE, REDSTONE, 4, 5);
    public static final Item LAPIS_ORE = ore(Blocks.LAPIS_ORE, LAPIS_LAZULI, 4, 9);
    public static final Item DEEPSLATE_LAPIS_ORE = ore(Blocks.DEEPSLATE_LAPIS_ORE, LAPIS_LAZULI, 4, 9);
    public static final Item DIAMOND_ORE = ore(Blocks.DIAMOND_ORE, DIAMOND, 1, 1);
    public static final Item DEEPSLATE_DIAMOND_ORE = ore(Blocks.DEEPSLATE_DIAMOND_ORE, DIAMOND, 1, 1);
    public static final Item EMERALD_ORE = ore(Blocks.EMERALD_ORE, EMERALD, 1, 1);
    public static final Item DEEPSLATE_EMERALD_ORE = ore(Blocks.DEEPSLATE_EMERALD_ORE, EMERALD, 1, 1);
    public static final Item NETHER_QUARTZ_ORE = ore(Blocks.NETHER_QUARTZ_ORE, QUARTZ, 1, 1);
    public static final Item ANCIENT_DEBRIS = block(Blocks.ANCIENT_DEBRIS);

    static {
        // The tag is filled in code; in the game c:raw_materials is loaded from tag data files.
        BuiltInRegistries.ITEM.tag(TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", "raw_materials")),
                RAW_IRON, RAW_COPPER, RAW_GOLD);
    }

    private static Item register(String id, Item item) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(id), item);
    }

    /**
     * Registers a plain Item under the block's id; vanilla makes a BlockItem that places the
     * block.
     */
    private static Item block(Block block) {
        Item item = BuiltInRegistries.ITEM.register(BuiltInRegistries.BLOCK.getKey(block), new Item());
        block.setItem(item);
        return item;
    }

    /**
     * Sets the block's drop here; in the game, ore drops come from data-driven loot tables, not
     * from item registration.
     */
    private static Item ore(Block block, Item drop, int min, int max) {
        block.setLoot(drop, min, max);
        return block(block);
    }
}
