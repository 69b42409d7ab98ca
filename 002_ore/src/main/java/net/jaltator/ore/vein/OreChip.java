package net.jaltator.ore.vein;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.jaltator.ore.type.OreCategory;
import net.jaltator.ore.type.OreType;
import net.jaltator.ore.type.OreTypes;

/**
 * Server-side ore-breaking helpers: reach and tool validation, enchantment
 * queries, and vanilla particle / sound feedback per ore category.
 */
public final class OreChip {

    /** Extra allowance (blocks) added to the player's block interaction range. */
    private static final double REACH_FUDGE = 1.5;

    private OreChip() {}

    /**
     * Built once and shared. Every category gets stone dust, whatever the ore.
     */
    private static final BlockParticleOption CHIP_DUST =
        new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState());

    /**
     * Rejects breaks by spectators, of unknown ore types, from beyond reach (eye
     * to the given point, widened by {@link #REACH_FUDGE}), or with a tool that
     * cannot harvest the ore's source block. True = proceed.
     */
    public static boolean validate(ServerPlayer player, ServerLevel world, Identifier oreTypeId,
                                   double x, double y, double z) {
        // Spectators are rejected before any ore-type lookup.
        if (player.isSpectator()) return false;
        OreType type = OreTypes.byId(oreTypeId);
        if (type == null || type.sourceBlock() == null) return false;
        // The distances are compared squared to avoid a square root. For example, a range of 4.5
        // plus 1.5 gives a limit of 36.
        double reach = player.blockInteractionRange() + REACH_FUDGE;
        if (player.getEyePosition().distanceToSqr(x, y, z) > reach * reach) return false;
        // Vanilla tier gate: the held item must be the correct tool for the source block.
        return player.getMainHandItem().isCorrectToolForDrops(type.sourceBlock().defaultBlockState());
    }

    /** Whether the main-hand item carries Silk Touch. */
    public static boolean hasSilkTouch(ServerPlayer player) {
        return enchantLevel(player, Enchantments.SILK_TOUCH) > 0;
    }

    /** Fortune level on the main-hand item (0 when absent). */
    public static int fortuneLevel(ServerPlayer player) {
        return enchantLevel(player, Enchantments.FORTUNE);
    }

    private static int enchantLevel(ServerPlayer player, ResourceKey<Enchantment> key) {
        // lookupOrThrow throws if the world has no enchantment registry. An enchantment missing
        // from the registry yields level 0.
        HolderLookup.RegistryLookup<Enchantment> reg =
            player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        Holder<Enchantment> ench = reg.get(key).orElse(null);
        return ench == null ? 0 : EnchantmentHelper.getItemEnchantmentLevel(ench, player.getMainHandItem());
    }

    /**
     * Per-hit feedback: stone dig-dust particles plus the category's chip sounds,
     * whose pitch rises with {@code frac} (0..1).
     */
    public static void chipFx(ServerLevel world, Identifier oreTypeId, double x, double y, double z, float frac) {
        OreType type = OreTypes.byId(oreTypeId);
        // An unknown ore type falls back to the OTHER sounds.
        OreCategory cat = type != null ? type.category() : OreCategory.OTHER;
        // 5 particles, spread 0.12 on each axis, speed 0.02.
        world.sendParticles(CHIP_DUST, x, y, z, 5, 0.12, 0.12, 0.12, 0.02);
        playChip(world, BlockPos.containing(x, y, z), cat, frac);
    }

    /** Heavier break sounds in the ore's category register. */
    public static void breakAccent(ServerLevel world, Identifier oreTypeId, double x, double y, double z) {
        OreType type = OreTypes.byId(oreTypeId);
        OreCategory cat = type != null ? type.category() : OreCategory.OTHER;
        playBreak(world, BlockPos.containing(x, y, z), cat);
    }

    /** One hit's whole feedback: the chip, plus the break accent when this hit
     * removed the last morceau. */
    public static void impactFx(ServerLevel world, Identifier oreTypeId, double x, double y, double z,
                                int removedCount, int total) {
        // removedCount includes this hit. With total 5, the first hit gives frac 0 and the third
        // gives 2/4 = 0.5. A total of 0 or 1 gives 1, and the break accent then always plays.
        float frac = total > 1 ? (float) (removedCount - 1) / (total - 1) : 1f;
        chipFx(world, oreTypeId, x, y, z, frac);
        if (removedCount >= total) breakAccent(world, oreTypeId, x, y, z);
    }

    /** Per-hit pitch: base 0.7, up to +0.3 with {@code frac}, plus ±0.05
     * randomness. Category picks the sounds. */
    private static void playChip(ServerLevel world, BlockPos pos, OreCategory cat, float frac) {
        // The jitter is in [-0.05, 0.05), so the chip pitch spans roughly 0.65 to 1.05.
        float jitter = (world.getRandom().nextFloat() - 0.5f) * 0.1f;
        float pitch = 0.7f + frac * 0.3f + jitter;
        switch (cat) {
            case RAW -> {
                world.playSound(null, pos, SoundEvents.NETHER_GOLD_ORE_BREAK, SoundSource.BLOCKS, 0.6f, pitch);
                // The second layer is quieter and pitched lower, so it sits under the main break
                // sound.
                world.playSound(null, pos, SoundEvents.COPPER_HIT, SoundSource.BLOCKS, 0.22f, pitch - 0.1f);
            }
            case GEM -> {
                world.playSound(null, pos, SoundEvents.DEEPSLATE_BREAK, SoundSource.BLOCKS, 0.55f, pitch);
                world.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.BLOCKS, 0.3f, pitch - 0.15f);
            }
            default -> world.playSound(null, pos, SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 0.6f, pitch);
        }
    }

    /** Break accent with fixed pitch and volume. */
    private static void playBreak(ServerLevel world, BlockPos pos, OreCategory cat) {
        // A null player argument excludes no one, so the breaker hears the sound too.
        switch (cat) {
            case RAW -> {
                world.playSound(null, pos, SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 0.8f, 0.75f);
                world.playSound(null, pos, SoundEvents.COPPER_BREAK, SoundSource.BLOCKS, 0.5f, 0.85f);
            }
            case GEM -> {
                world.playSound(null, pos, SoundEvents.DEEPSLATE_BREAK, SoundSource.BLOCKS, 0.8f, 0.7f);
                world.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.BLOCKS, 0.5f, 0.8f);
            }
            default -> world.playSound(null, pos, SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 0.9f, 0.8f);
        }
    }

    /** A single category-specific fall thud with a slightly random pitch, played
     * with no source player so nearby clients hear it. */
    public static void playImpact(Level world, double x, double y, double z,
                                  OreCategory cat, RandomSource random) {
        // The pitch is in [0.75, 0.9).
        float pitch = 0.75f + random.nextFloat() * 0.15f;
        SoundEvent sound = switch (cat) {
            case RAW -> SoundEvents.METAL_FALL;
            case GEM -> SoundEvents.AMETHYST_BLOCK_FALL;
            default -> SoundEvents.STONE_FALL;
        };
        world.playSound(null, x, y, z, sound, SoundSource.BLOCKS, 0.6f, pitch);
    }
}
