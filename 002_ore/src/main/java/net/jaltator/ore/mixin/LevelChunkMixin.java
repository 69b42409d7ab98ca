package net.jaltator.ore.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.jaltator.ore.vein.OreVeins;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Intercepts {@code LevelChunk.setBlockState}: when a solid ore host is replaced with a
 * non-host state on the server, the position is passed to
 * {@link OreVeins#onRockRemoved}.
 */
@Mixin(LevelChunk.class)
public abstract class LevelChunkMixin {

	/**
	 * At RETURN the new state is already written, so onRockRemoved sees the chunk after the
	 * change.
	 */
	@Inject(method = "setBlockState", at = @At("RETURN"))
	private void tactileore$releaseOnRockRemoved(BlockPos pos, BlockState state, int flags,
												 CallbackInfoReturnable<BlockState> cir) {
		BlockState old = cir.getReturnValue();
		if (old == null) return; // write did not change anything

		LevelChunk self = (LevelChunk) (Object) this;
		// Server-only.
		if (!(self.getLevel() instanceof ServerLevel serverLevel)) return;

		// Rock was destroyed (solid host -> non-host). Cheap host checks first; only then pay
		// the vein lookup. The empty guard skips work in chunks with no veins.
		if (OreVeins.isSolidHost(self, pos, old)
				&& !OreVeins.isSolidHost(self, pos, state)
				&& !OreVeins.get(self).isEmpty()) {
			// The incoming position may be a mutable one reused by the caller, so an immutable
			// copy is handed on.
			OreVeins.onRockRemoved(serverLevel, pos.immutable());
		}
	}
}
