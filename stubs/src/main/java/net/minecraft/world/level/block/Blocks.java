// Stand-in for the host (Minecraft 26.1): the vanilla blocks the mod and its jobs meet, with their tags.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;

/**
 * Only the blocks listed below exist in this stub, a small part of the game's full set of blocks.
 */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", 0f, false);
    public static final Block STONE = register("stone", 1.5f, true);
    public static final Block GRANITE = register("granite", 1.5f, true);
    public static final Block DIORITE = register("diorite", 1.5f, true);
    public static final Block ANDESITE = register("andesite", 1.5f, true);
    public static final Block TUFF = register("tuff", 1.5f, true);
    public static final Block DEEPSLATE = register("deepslate", 3f, true);
    public static final Block COAL_BLOCK = register("coal_block", 5f, true);
    public static final Block COAL_ORE = register("coal_ore", 3f, true);
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", 4.5f, true);
    public static final Block IRON_ORE = register("iron_ore", 3f, true);
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", 4.5f, true);
    public static final Block COPPER_ORE = register("copper_ore", 3f, true);
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", 4.5f, true);
    public static final Block GOLD_ORE = register("gold_ore", 3f, true);
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", 4.5f, true);
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore", 3f, true);
    public static final Block REDSTONE_ORE = register("redstone_ore", 3f, true);
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", 4.5f, true);
    public static final Block LAPIS_ORE = register("lapis_ore", 3f, true);
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", 4.5f, true);
    public static final Block DIAMOND_ORE = register("diamond_ore", 3f, true);
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", 4.5f, true);
    public static final Block EMERALD_ORE = register("emerald_ore", 3f, true);
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", 4.5f, true);
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", 3f, true);
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", 30f, true);

    public static final TagKey<Block> C_ORES = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", "ores"));

    static {
        // Tags are fixed in code here, once, when this class is first loaded. In the game, tags
        // come from data packs and are bound again on each load or reload, so a data pack cannot
        // change these tag members.
        var r = BuiltInRegistries.BLOCK;
        r.tag(BlockTags.BASE_STONE_OVERWORLD, STONE, GRANITE, DIORITE, ANDESITE, TUFF, DEEPSLATE);
        r.tag(C_ORES, COAL_ORE, DEEPSLATE_COAL_ORE, IRON_ORE, DEEPSLATE_IRON_ORE, COPPER_ORE, DEEPSLATE_COPPER_ORE,
                GOLD_ORE, DEEPSLATE_GOLD_ORE, NETHER_GOLD_ORE, REDSTONE_ORE, DEEPSLATE_REDSTONE_ORE, LAPIS_ORE,
                DEEPSLATE_LAPIS_ORE, DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE, EMERALD_ORE, DEEPSLATE_EMERALD_ORE,
                NETHER_QUARTZ_ORE, ANCIENT_DEBRIS);
        r.tag(BlockTags.NEEDS_STONE_TOOL, IRON_ORE, DEEPSLATE_IRON_ORE, COPPER_ORE, DEEPSLATE_COPPER_ORE,
                LAPIS_ORE, DEEPSLATE_LAPIS_ORE);
        r.tag(BlockTags.NEEDS_IRON_TOOL, GOLD_ORE, DEEPSLATE_GOLD_ORE, REDSTONE_ORE, DEEPSLATE_REDSTONE_ORE,
                DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE, EMERALD_ORE, DEEPSLATE_EMERALD_ORE);
        r.tag(BlockTags.NEEDS_DIAMOND_TOOL, ANCIENT_DEBRIS);
    }

    private static Block register(String id, float destroyTime, boolean solid) {
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(id), new Block(destroyTime, solid));
    }
}
