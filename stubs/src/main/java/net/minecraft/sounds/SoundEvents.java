// Stand-in for the host (Minecraft 26.1): the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent NETHER_GOLD_ORE_BREAK = of("nether_gold_ore_break");
    public static final SoundEvent COPPER_HIT = of("copper_hit");
    public static final SoundEvent DEEPSLATE_BREAK = of("deepslate_break");
    public static final SoundEvent AMETHYST_BLOCK_BREAK = of("amethyst_block_break");
    public static final SoundEvent STONE_BREAK = of("stone_break");
    public static final SoundEvent COPPER_BREAK = of("copper_break");
    public static final SoundEvent METAL_FALL = of("metal_fall");
    public static final SoundEvent AMETHYST_BLOCK_FALL = of("amethyst_block_fall");
    public static final SoundEvent STONE_FALL = of("stone_fall");
    public static final SoundEvent ITEM_PICKUP = of("item_pickup");
    public static final SoundEvent AMETHYST_BLOCK_HIT = of("amethyst_block_hit");
    public static final SoundEvent STONE_HIT = of("stone_hit");

    /**
     * Ids here are the constant names in lower case; the game's ids are dotted, such as
     * block.stone.break.
     */
    private static SoundEvent of(String id) { return new SoundEvent(Identifier.withDefaultNamespace(id)); }
}
