package net.jaltator.ore.vein;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.jaltator.ore.type.OreCategory;
import net.jaltator.ore.type.OreType;
import net.jaltator.ore.type.OreTypes;

/**
 * Effets de frappe du minage : particules de poussière et sons, selon la catégorie de minerai.
 */
public final class OreChip {
    /** Marge ajoutée à la portée d'interaction du joueur. */
    private static final double REACH_FUDGE = 1.5;

    private OreChip() {
    }

    /**
     * One shared option, so chip dust is always stone particles whatever the ore type.
     */
    private static final BlockParticleOption CHIP_DUST = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState());

    /**
     * Autorise une frappe : joueur non spectateur, bon outil en main et cible à portée.
     */
    public static boolean validate(ServerPlayer player, ServerLevel world, Identifier oreTypeId, double x, double y, double z) {
        // Spectators are rejected before the ore type is even looked up.
        if (player.isSpectator()) {
            return false;
        }
        OreType type = OreTypes.byId(oreTypeId);
        // An unknown type or one without a source block is refused here, because the tool check
        // below reads the source block's default state.
        if (type == null || type.sourceBlock() == null) {
            return false;
        }
        double reach = player.blockInteractionRange() + REACH_FUDGE;
        // Squared distances are compared, so no square root is taken. A range of 4.5 plus the 1.5
        // margin gives 6, which is compared against 36.
        if (player.getEyePosition().distanceToSqr(x, y, z) > reach * reach) {
            return false;
        }
        return player.getMainHandItem().isCorrectToolForDrops(type.sourceBlock().defaultBlockState());
    }

    /**
     * Frappe acceptée : poussière de pierre + son de copeau dont la hauteur suit la progression {@code frac}.
     */
    public static void chipFx(ServerLevel world, Identifier oreTypeId, double x, double y, double z, float frac) {
        OreType type = OreTypes.byId(oreTypeId);
        // An unknown ore type falls back to OTHER, so effects still play with the plain stone
        // sounds.
        OreCategory cat = type != null ? type.category() : OreCategory.OTHER;
        world.sendParticles(CHIP_DUST, x, y, z, 5, 0.12, 0.12, 0.12, 0.02);
        playChip(world, BlockPos.containing(x, y, z), cat, frac);
    }

    /**
     * Accent sonore de cassure d'une parcelle, selon la catégorie de minerai.
     */
    public static void breakAccent(ServerLevel world, Identifier oreTypeId, double x, double y, double z) {
        OreType type = OreTypes.byId(oreTypeId);
        OreCategory cat = type != null ? type.category() : OreCategory.OTHER;
        playBreak(world, BlockPos.containing(x, y, z), cat);
    }

    /**
     * Frappe d'une parcelle : effets de copeau selon la progression, puis accent de cassure au dernier morceau.
     */
    public static void impactFx(ServerLevel world, Identifier oreTypeId, double x, double y, double z, int removedCount, int total) {
        // removedCount already includes this hit, so the first hit gives 0 and the last gives 1.
        // For example, with 4 pieces the hits give 0, 1/3, 2/3 and 1. A total of 1 or less always
        // gives 1, which avoids dividing by zero.
        float frac = total > 1 ? (removedCount - 1f) / (total - 1) : 1f;
        chipFx(world, oreTypeId, x, y, z, frac);
        // The check is >= rather than ==, so a count past the total still plays the break accent.
        if (removedCount >= total) {
            breakAccent(world, oreTypeId, x, y, z);
        }
    }

    /**
     * Son de copeau : hauteur croissante avec la progression, légèrement aléatoire.
     */
    private static void playChip(ServerLevel world, BlockPos pos, OreCategory cat, float frac) {
        // The base pitch rises from 0.7 at frac 0 to 1.0 at frac 1, with a random offset of ±0.05.
        // For example, frac 0.5 gives 0.80 to 0.90.
        float pitch = 0.7F + frac * 0.3F + (world.getRandom().nextFloat() - 0.5F) * 0.1F;
        switch (cat) {
            case RAW -> {
                world.playSound(null, pos, SoundEvents.NETHER_GOLD_ORE_BREAK, SoundSource.BLOCKS, 0.6F, pitch);
                world.playSound(null, pos, SoundEvents.COPPER_HIT, SoundSource.BLOCKS, 0.22F, pitch - 0.1F);
            }
            case GEM -> {
                world.playSound(null, pos, SoundEvents.DEEPSLATE_BREAK, SoundSource.BLOCKS, 0.55F, pitch);
                world.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.BLOCKS, 0.3F, pitch - 0.15F);
            }
            default -> world.playSound(null, pos, SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 0.6F, pitch);
        }
    }

    /**
     * Son de cassure d'une parcelle : cassure feutrée, plus bris de cristal pour les gemmes.
     */
    private static void playBreak(ServerLevel world, BlockPos pos, OreCategory cat) {
        switch (cat) {
            case RAW -> {
                world.playSound(null, pos, SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 0.8F, 0.75F);
                world.playSound(null, pos, SoundEvents.COPPER_BREAK, SoundSource.BLOCKS, 0.5F, 0.85F);
            }
            case GEM -> {
                world.playSound(null, pos, SoundEvents.DEEPSLATE_BREAK, SoundSource.BLOCKS, 0.8F, 0.7F);
                world.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.BLOCKS, 0.5F, 0.8F);
            }
            default -> world.playSound(null, pos, SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 0.9F, 0.8F);
        }
    }

    /** Son d'impact de chute, par catégorie de minerai. */
    public static void playImpact(Level world, double x, double y, double z, OreCategory cat, RandomSource random) {
        float pitch = 0.75F + random.nextFloat() * 0.15F;
        net.minecraft.sounds.SoundEvent sound = switch (cat) {
            case RAW -> SoundEvents.METAL_FALL;
            case GEM -> SoundEvents.AMETHYST_BLOCK_FALL;
            default -> SoundEvents.STONE_FALL;
        };
        world.playSound(null, x, y, z, sound, SoundSource.BLOCKS, 0.6F, pitch);
    }
}
