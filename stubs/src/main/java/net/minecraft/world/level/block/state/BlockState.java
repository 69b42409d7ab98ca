// Stand-in for the host (Minecraft 26.1): a block state (one per block here).
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    public static final Codec<BlockState> CODEC = Identifier.CODEC.xmap(
            id -> BuiltInRegistries.BLOCK.getValue(id).defaultBlockState(),
            s -> BuiltInRegistries.BLOCK.getKey(s.getBlock()));

    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }

    public boolean is(Block b) { return block == b; }

    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.isInTag(tag, block); }

    /**
     * Air here means any block that is not solid and has zero hardness. In the game, only the air
     * blocks themselves count as air, so a non-solid block that breaks instantly would count as
     * air in this stub.
     */
    public boolean isAir() { return !block.isSolid() && block.destroyTime() == 0f; }

    public boolean canOcclude() { return block.isSolid(); }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return block.isSolid(); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.isSolid() ? Shapes.block() : Shapes.empty();
    }

    /** The pickaxe tier the block needs: 3 diamond, 2 iron, 1 stone, 0 any. */
    public int requiredTier() {
        return is(BlockTags.NEEDS_DIAMOND_TOOL) ? 3 : is(BlockTags.NEEDS_IRON_TOOL) ? 2 : is(BlockTags.NEEDS_STONE_TOOL) ? 1 : 0;
    }

    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        float hardness = block.destroyTime();
        // Any hardness of zero or below gives full progress in one tick. The game returns 0 for a
        // hardness of -1, so unbreakable blocks never break there. Here the speed is only the held
        // item's, with no enchantment or effect factors.
        if (hardness <= 0f) return 1f;
        var stack = player.getMainHandItem();
        float speed = Math.max(1f, stack.getItem().destroySpeed());
        return speed / hardness / (stack.isCorrectToolForDrops(this) ? 30f : 100f);
    }

    @Override public String toString() { return "BlockState{" + BuiltInRegistries.BLOCK.getKey(block) + "}"; }
}
