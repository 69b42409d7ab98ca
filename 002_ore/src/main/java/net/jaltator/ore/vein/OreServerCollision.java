/*
 * Supplies extra collision shapes for ore pieces to a server collision query, through a per-chunk
 * index whose entries buildChunk produces. Only cells exposed to air contribute shapes, and clear
 * discards the indexed data.
 */
package net.jaltator.ore.vein;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class OreServerCollision {
	private OreServerCollision() {}

	/**
	 * Mutable switch; when it is false, collect adds no shapes.
	 */
	public static boolean ENABLED = true;

	private static final OreCollisionIndex INDEX =
			new OreCollisionIndex(OreServerCollision::buildChunk);

	public static void collect(Level level, AABB box, Consumer<VoxelShape> out) {
		if (!ENABLED) return;
		INDEX.collect(level, box, out);
	}

	private static Map<Long, List<VoxelShape>> buildChunk(Level level, int cx, int cz) {
		// getChunkNow returns null for a chunk that is not loaded, which yields an empty map
		// instead of loading the chunk.
		LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
		if (chunk == null) return Map.of();
		List<OrePiece> pieces = OreVeins.get(chunk);
		if (pieces.isEmpty()) return Map.of();

		Map<Long, List<VoxelShape>> byBlock = new HashMap<>();
		BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
		for (OrePiece p : pieces) {
			List<BlockPos> cells = p.cells();
			// Only the first 32 cells of a piece are considered; each exposed one is passed to
			// registerCell, which fills byBlock.
			for (int ci = 0; ci < cells.size() && ci < 32; ci++) {
				BlockPos cellPos = cells.get(ci);
				if (!isExposed(level, cellPos, scratch)) continue;
				OreCollisionShapes.registerCell(level, p, ci, cellPos, byBlock);
			}
		}
		return byBlock;
	}

	/**
	 * True when the cell itself or any of its six face neighbours is air.
	 */
	private static boolean isExposed(Level level, BlockPos cell, BlockPos.MutableBlockPos scratch) {
		if (level.getBlockState(cell).isAir()) return true;
		for (Direction d : Direction.values()) {
			scratch.set(cell.getX() + d.getStepX(),
					cell.getY() + d.getStepY(),
					cell.getZ() + d.getStepZ());
			if (level.getBlockState(scratch).isAir()) return true;
		}
		return false;
	}

	public static void clear() {
		INDEX.clear();
	}
}
