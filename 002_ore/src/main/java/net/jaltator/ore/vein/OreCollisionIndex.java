package net.jaltator.ore.vein;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Cached per-chunk index of ore collision shapes, bucketed by block position.
 * Each chunk's map is built by a {@link ChunkBuilder} and reused for up to
 * {@link #REFRESH_MS}; a query scans exactly the blocks its box straddles.
 */
public final class OreCollisionIndex {

    /** Builds a chunk's collision shapes, keyed by {@link BlockPos#asLong} of
     * each block position they touch. */
    public interface ChunkBuilder {
        /**
         * Keys may name blocks outside the chunk, because a shape is registered under every block
         * it touches.
         */
        Map<Long, List<VoxelShape>> build(Level level, int chunkX, int chunkZ);
    }

    /** Maximum age of a cached chunk entry before it is rebuilt. */
    private static final long REFRESH_MS = 750L;

    /** Margin (blocks) added around the query box when picking chunks. */
    private static final int CHUNK_MARGIN = 2;

    /** A chunk's shapes keyed by packed block position, with its level and build time. */
    private record ChunkColl(Level level, long builtMs, Map<Long, List<VoxelShape>> byBlock) {}

    /** Packed chunk position → built block map. */
    private final Map<Long, ChunkColl> cache = new ConcurrentHashMap<>();

    private final ChunkBuilder builder;

    public OreCollisionIndex(ChunkBuilder builder) {
        this.builder = builder;
    }

    /**
     * Pushes the cached ore collision shapes for every block {@code box}
     * straddles into {@code out}.
     */
    public void collect(Level level, AABB box, Consumer<VoxelShape> out) {
        int bMinX = Mth.floor(box.minX), bMaxX = Mth.floor(box.maxX);
        int bMinY = Mth.floor(box.minY), bMaxY = Mth.floor(box.maxY);
        int bMinZ = Mth.floor(box.minZ), bMaxZ = Mth.floor(box.maxZ);

        long now = System.currentTimeMillis();
        // >> 4 floors toward negative infinity, so negative block coordinates map to the right
        // chunk. The 2-block margin also consults neighbouring chunks, whose shapes may be keyed
        // under blocks inside the box.
        int cMinX = (bMinX - CHUNK_MARGIN) >> 4, cMaxX = (bMaxX + CHUNK_MARGIN) >> 4;
        int cMinZ = (bMinZ - CHUNK_MARGIN) >> 4, cMaxZ = (bMaxZ + CHUNK_MARGIN) >> 4;

        for (int cx = cMinX; cx <= cMaxX; cx++) {
            for (int cz = cMinZ; cz <= cMaxZ; cz++) {
                Map<Long, List<VoxelShape>> byBlock = chunkColl(level, cx, cz, now).byBlock();
                if (byBlock.isEmpty()) continue;
                // A shape registered under several scanned blocks, or by several chunks, reaches
                // out once per registration.
                for (int bx = bMinX; bx <= bMaxX; bx++)
                for (int by = bMinY; by <= bMaxY; by++)
                for (int bz = bMinZ; bz <= bMaxZ; bz++) {
                    // Keys come from packing block coordinates with BlockPos.asLong, matching the
                    // ChunkBuilder contract.
                    List<VoxelShape> here = byBlock.get(BlockPos.asLong(bx, by, bz));
                    if (here == null) continue;
                    for (VoxelShape vs : here) out.accept(vs);
                }
            }
        }
    }

    private ChunkColl chunkColl(Level level, int cx, int cz, long now) {
        long ck = ChunkPos.pack(cx, cz);
        ChunkColl cc = cache.get(ck);
        // An entry younger than 750 ms of wall-clock time is reused. An older one is rebuilt, so
        // shapes can lag world changes by up to that long. Levels (dimensions) share chunk keys, so
        // an entry built for another level is rebuilt.
        if (cc != null && cc.level() == level && now - cc.builtMs() < REFRESH_MS) return cc;
        // Bound the cache by size; cleared entries are simply rebuilt on demand.
        if (cache.size() > 4096) cache.clear();
        Map<Long, List<VoxelShape>> byBlock = builder.build(level, cx, cz);
        cc = new ChunkColl(level, now, byBlock);
        cache.put(ck, cc);
        return cc;
    }

    public void clear() {
        cache.clear();
    }
}
