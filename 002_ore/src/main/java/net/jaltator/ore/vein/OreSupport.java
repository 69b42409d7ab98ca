/*
 * Detaches ore parts that have lost contact with host rock around a changed block. reevaluate
 * gathers the pieces stored in the loaded chunks of the 3x3 square around origin. Every remaining
 * part of each cell not itself inside solid host becomes a Node with its centroid, and the node is
 * marked supported when any block of that part is solid host. Unsupported nodes spawn an
 * OreChunkEntity and are recorded as removed bits. Each affected chunk's piece list is then
 * rebuilt, dropping fully stripped pieces, stored and pushed to tracking clients, followed by dust
 * particles and one break sound.
 */
package net.jaltator.ore.vein;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.jaltator.ore.entity.OreChunkEntity;
import net.jaltator.ore.registry.ModAttachments;
import net.jaltator.ore.type.OreCategory;
import net.jaltator.ore.type.OreType;
import net.jaltator.ore.type.OreTypes;

public final class OreSupport {
	private OreSupport() {}

	private static final BlockParticleOption DETACH_DUST =
			new BlockParticleOption(
					ParticleTypes.BLOCK,
					Blocks.COAL_BLOCK.defaultBlockState());

	/**
	 * One unremoved part of one cell, holding its centroid and everything needed both to spawn its
	 * falling entity and to find its cell again by chunk key, piece index and cell index.
	 */
	private static final class Node {
		final double cx, cy, cz;
		final long chunkKey;
		final int pieceIndex;
		final int cell;
		final int morceau;
		final BlockPos cellPos;
		final int cellSeed;
		final int morceauCount;
		final int role;
		final float[] outward;
		final Identifier oreType;
		/**
		 * Set once in reevaluate from anchoredByRock; an unsupported node falls.
		 */
		boolean supported;

		Node(double cx, double cy, double cz, long chunkKey, int pieceIndex, int cell, int morceau, BlockPos cellPos,
			 int cellSeed, int morceauCount, int role, float[] outward, Identifier oreType) {
			this.cx = cx; this.cy = cy; this.cz = cz;
			this.chunkKey = chunkKey; this.pieceIndex = pieceIndex;
			this.cell = cell; this.morceau = morceau; this.cellPos = cellPos;
			this.cellSeed = cellSeed; this.morceauCount = morceauCount; this.role = role; this.outward = outward; this.oreType = oreType;
		}
	}

	public static void reevaluate(ServerLevel world, BlockPos origin) {
		// Arithmetic shift floors to the chunk coordinate, so x = -1 gives chunk -1, not 0.
		int pcx = origin.getX() >> 4;
		int pcz = origin.getZ() >> 4;

		Map<Long, LevelChunk> chunks = new HashMap<>();
		Map<Long, List<OrePiece>> piecesByChunk = new HashMap<>();
		for (int dcx = -1; dcx <= 1; dcx++) {
			for (int dcz = -1; dcz <= 1; dcz++) {
				int ccx = pcx + dcx;
				int ccz = pcz + dcz;
				// Unloaded chunks are skipped rather than loaded, and chunks with no pieces are
				// left out of both maps, so only chunks present there can be rewritten later.
				if (!world.hasChunk(ccx, ccz)) continue;
				LevelChunk chunk = world.getChunkAt(new BlockPos(ccx << 4, 0, ccz << 4));
				List<OrePiece> pieces = OreVeins.get(chunk);
				if (pieces.isEmpty()) continue;
				long key = ChunkPos.pack(ccx, ccz);
				chunks.put(key, chunk);
				piecesByChunk.put(key, pieces);
			}
		}
		if (chunks.isEmpty()) return;

		List<Node> nodes = new ArrayList<>();
		for (var e : piecesByChunk.entrySet()) {
			long chunkKey = e.getKey();
			List<OrePiece> pieces = e.getValue();
			for (int pi = 0; pi < pieces.size(); pi++) {
				OrePiece p = pieces.get(pi);
				int bodySeed = OreBodyElements.bodySeed(p.rotX(), p.rotY(), p.rotZ());
				int hero = OreBodyElements.heroCellIndex(p.cells());
				ShapeParams sp = ShapeParams.forRole(p.role());
				OreType type = OreTypes.byId(p.oreType());
				NodeShape ns = NodeShape.forCategory(type != null ? type.category()
						: OreCategory.RAW);
				for (int ci = 0; ci < p.cells().size(); ci++) {
					BlockPos cellPos = p.cells().get(ci);
					boolean isHero = ci == hero;
					// A cell whose own block is still solid host stays embedded, so none of its
					// parts become nodes.
					if (OreVeins.isSolidHost(world, cellPos)) continue;
					int m = OreBodyElements.morceauCount(bodySeed, cellPos, isHero, p.role());
					int removed = p.removedMask(ci);
					// Cells whose every part is already removed are skipped.
					if (OreShape.isComplete(removed, m)) continue;
					int cellSeed = OreBodyElements.cellSeed(bodySeed, ci);
					float[] outward = OreField.frozenOutward(world, cellPos);
					OreField.CellField cf = OreField.build(sp, ns, cellSeed,
							cellPos.getX() + 0.5f, cellPos.getY() + 0.5f, cellPos.getZ() + 0.5f, m, outward);
					for (int k = 0; k < m; k++) {
						if ((removed & (1 << k)) != 0) continue;
						float[] c = OreField.morceauCentroid(cf, k);
						// A part with no centroid produces no node.
						if (c == null) continue;
						Node node = new Node(c[0], c[1], c[2], chunkKey, pi, ci, k, cellPos,
								cellSeed, m, p.role(), outward, p.oreType());
						node.supported = anchoredByRock(world, OreField.morceauBlocks(cf, k));
						nodes.add(node);
					}
				}
			}
		}
		if (nodes.isEmpty()) return;

		// Every part no longer touching host rock falls off as an entity
		RandomSource random = world.getRandom();
		// Fallen parts keyed by chunk, then piece index, then cell; the value ORs one bit per
		// part, e.g. parts 0 and 2 of a cell give 0b101.
		Map<Long, Map<Integer, Map<Integer, Integer>>> fallen = new HashMap<>();
		Set<BlockPos> fxCells = new HashSet<>();
		for (Node n : nodes) {
			if (n.supported) continue;

			OreChunkEntity.spawn(world, n.cx, n.cy, n.cz, n.cellSeed, n.morceauCount, n.morceau, n.role,
					n.outward, n.oreType, random);
			fallen.computeIfAbsent(n.chunkKey, k -> new HashMap<>())
					.computeIfAbsent(n.pieceIndex, k -> new HashMap<>())
					.merge(n.cell, 1 << n.morceau, (x, y) -> x | y);
			fxCells.add(n.cellPos);
		}
		if (fallen.isEmpty()) return;

		for (var ce : fallen.entrySet()) {
			LevelChunk chunk = chunks.get(ce.getKey());
			List<OrePiece> original = piecesByChunk.get(ce.getKey());
			Map<Integer, Map<Integer, Integer>> pieceMap = ce.getValue();
			List<OrePiece> out = new ArrayList<>(original.size());
			// Rebuilds the list in its original order; pi matches the index stored in Node because
			// both come from the same list read at the start.
			for (int pi = 0; pi < original.size(); pi++) {
				OrePiece p = original.get(pi);
				Map<Integer, Integer> cellBits = pieceMap.get(pi);
				if (cellBits == null) {
					out.add(p);
					continue;
				}
				OrePiece cur = p;
				for (var cb : cellBits.entrySet()) {
					int cell = cb.getKey();
					int bits = cb.getValue();
					// Applies each set bit of the cell's fallen mask in turn, reading bits 0 to
					// 30.
					for (int k = 0; k < OreShape.MAX_BODY_ELEMENTS; k++) {
						if ((bits & (1 << k)) != 0) cur = cur.withPartRemoved(cell, k);
					}
				}
				// A piece whose every cell is fully stripped is removed from the chunk instead of
				// being stored.
				if (!fullyHarvested(cur)) out.add(cur);
			}
			// Replaces the chunk's stored list, then sends it to players tracking the chunk.
			chunk.setData(ModAttachments.ORE_PIECES, out);
			OreVeinNetworking.pushToTrackers(world, chunk);
		}

		for (BlockPos cell : fxCells) {
			world.sendParticles(DETACH_DUST,
					cell.getX() + 0.5, cell.getY() + 0.5, cell.getZ() + 0.5,
					6, 0.2, 0.2, 0.2, 0.02);
		}
		// One sound at origin, however many parts fell.
		world.playSound(null, origin, SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 0.4f, 1.1f);
	}

	private static boolean anchoredByRock(ServerLevel world, List<BlockPos> blocks) {
		for (BlockPos b : blocks) if (OreVeins.isSolidHost(world, b)) return true;
		return false;
	}

	private static boolean fullyHarvested(OrePiece p) {
		// Compares each cell's count of removed bits with that cell's part count; a piece with no
		// cells counts as fully harvested.
		int bodySeed = OreBodyElements.bodySeed(p.rotX(), p.rotY(), p.rotZ());
		int hero = OreBodyElements.heroCellIndex(p.cells());
		for (int i = 0; i < p.cells().size(); i++) {
			if (p.removedCount(i) < OreBodyElements.morceauCount(
					bodySeed, p.cells().get(i), i == hero, p.role())) return false;
		}
		return true;
	}

	private static int exposedAirMask(ServerLevel world, BlockPos cell) {
		int mask = 0;
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		for (Direction d : Direction.values()) {
			p.set(cell.getX() + d.getStepX(), cell.getY() + d.getStepY(), cell.getZ() + d.getStepZ());
			if (!OreVeins.isSolidHost(world, p)) mask |= 1 << d.ordinal();
		}
		return mask;
	}
}
