package net.jaltator.ore.vein;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Métadonnée d'un bloc d'origine : sa position + son état, sérialisables via {@link #CODEC}.
 */
public record OreOriginal(BlockPos pos, BlockState state) {

    /**
     * Both fields use fieldOf, so each is required, and data lacking "pos" or "state" fails to
     * decode.
     */
    public static final Codec<OreOriginal> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockPos.CODEC.fieldOf("pos").forGetter(OreOriginal::pos),
            BlockState.CODEC.fieldOf("state").forGetter(OreOriginal::state)
    ).apply(i, OreOriginal::new));
}
