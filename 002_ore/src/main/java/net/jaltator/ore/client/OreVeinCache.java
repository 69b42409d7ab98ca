package net.jaltator.ore.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.jaltator.ore.vein.OrePiece;

/**
 * Per-chunk cache of <b>exposed ore cells</b> around the player.
 *
 * <p>An ore cell is exposed when it is non-occluding itself, or has any
 * face-neighbour that does not occlude. Each exposed piece keeps a bit mask of
 * its exposed cells (first 32 cells) and the light taken from its air faces.
 *
 * <p>Chunks within {@link #EXPOSURE_RADIUS} of the player are rebuilt ring by
 * ring when missing, stale or older than {@link #REBUILD_INTERVAL} ticks, with
 * at most {@link #BUDGET} rebuilds per client tick. A client chunk unload drops
 * the chunk's entry.
 */
public final class OreVeinCache {

    private OreVeinCache() {}

    /** Chunks around the player whose caches are kept fresh. */
    private static final int EXPOSURE_RADIUS = 4;
    /** Periodic rebuild interval (ticks). */
    private static final int REBUILD_INTERVAL = 8;
    /** Max chunk rebuilds per client tick. */
    private static final int BUDGET = 40;

    /** One piece's exposed-cell bit mask plus its rendering light (computed once at build). */
    public record Exposed(OrePiece piece, int visibleMask, int light) {}

    /** A cached chunk: exposed pieces, the tick it was built and whether it must be rebuilt. */
    private record Entry(List<Exposed> exposed, long builtTick, boolean stale) {}

    /**
     * Keyed by ChunkPos.pack of the chunk. An entry lives until a client chunk unload, clear(), or
     * a rebuild in tick() replaces it.
     */
    private static final Map<Long, Entry> CACHE = new HashMap<>();
    private static long tickCounter;

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Unload event) -> {
            if (event.getLevel().isClientSide()) {
                // Only this cache's entry is dropped here. TactileOreClient drops the chunk's
                // pieces in its own unload listener.
                CACHE.remove(event.getChunk().getPos().pack());
            }
        });
    }

    public static void clear() {
        CACHE.clear();
    }

    /** Marks a chunk for rebuild. */
    public static void markStale(long chunkKey) {
        Entry e = CACHE.get(chunkKey);
        if (e != null) {
            // The old exposed list is kept, so readers still get the last result until tick()
            // rebuilds it. An unknown key is ignored: tick() builds any missing chunk in range
            // anyway.
            CACHE.put(chunkKey, new Entry(e.exposed(), e.builtTick(), true));
        }
    }

    /** Exposed pieces of a cached chunk (empty if not built). */
    public static List<Exposed> exposed(long chunkKey) {
        Entry e = CACHE.get(chunkKey);
        // Returns the stored list itself, not a copy.
        return e == null ? List.of() : e.exposed();
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel world = mc.level;
        if (world == null || mc.player == null) {
            return;
        }
        // Counts only ticks with a level and a player, so entry ages are measured in those ticks.
        tickCounter++;
        // An arithmetic shift floors toward negative infinity: block -1 gives chunk -1, block -17
        // gives chunk -2.
        int cx = mc.player.getBlockX() >> 4;
        int cz = mc.player.getBlockZ() >> 4;
        int budget = BUDGET;
        // Rings go from the player's chunk outward, so the nearest chunks are rebuilt first when
        // the budget runs out. Radius 4 is 9×9 = 81 chunks, more than BUDGET 40, so a full refresh
        // can span several ticks.
        for (int r = 0; r <= EXPOSURE_RADIUS && budget > 0; r++) {
            for (int dx = -r; dx <= r && budget > 0; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Chebyshev distance. Ring r > 0 has 8r chunks, and interior cells are visited
                    // but skipped.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue; // ring r only
                    }
                    long key = ChunkPos.pack(cx + dx, cz + dz);
                    Entry e = CACHE.get(key);
                    // Fresh means built fewer than 8 ticks ago: an entry built at tick 10 is
                    // reused through tick 17 and rebuilt at 18.
                    boolean fresh = e != null && !e.stale()
                            && tickCounter - e.builtTick() < REBUILD_INTERVAL;
                    if (fresh) {
                        continue;
                    }
                    // A chunk with no pieces still gets an entry (an empty list) and still costs
                    // one unit of budget.
                    CACHE.put(key, new Entry(
                            computeExposed(world, OreClientPieces.get(key)),
                            tickCounter, false));
                    budget--;
                    // This leaves only the dz loop. The dx and r loop conditions also test budget,
                    // so all three stop.
                    if (budget <= 0) {
                        break;
                    }
                }
            }
        }
    }

    private static List<Exposed> computeExposed(ClientLevel world, List<OrePiece> all) {
        if (all.isEmpty()) {
            return List.of();
        }
        List<Exposed> out = new ArrayList<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (OrePiece piece : all) {
            List<BlockPos> cells = piece.cells();
            int mask = 0;
            // int mask → max 32 cells
            for (int i = 0; i < cells.size() && i < 32; i++) {
                if (isExposed(world, cells.get(i), p)) {
                    mask |= 1 << i;
                }
            }
            // Pieces with no exposed cell are left out of the list.
            if (mask != 0) {
                out.add(new Exposed(piece, mask, bodyLight(world, cells, p)));
            }
        }
        return out;
    }

    /**
     * The light of a piece: the max light coord of the air blocks adjacent to
     * any of its cells. A buried body reads dark.
     */
    private static int bodyLight(ClientLevel world, List<BlockPos> cells, BlockPos.MutableBlockPos p) {
        // Scans every cell, not only the first 32. With no air neighbour the result stays 0.
        int best = 0;
        for (BlockPos cell : cells) {
            for (Direction d : Direction.values()) {
                p.set(cell.getX() + d.getStepX(), cell.getY() + d.getStepY(), cell.getZ() + d.getStepZ());
                // Only faces open to air count, not all 6 sides.
                if (world.getBlockState(p).isAir()) {
                    best = Math.max(best, LevelRenderer.getLightCoords(world, p));
                }
            }
        }
        return best;
    }

    /** A cell is exposed if it or any face-neighbour does not occlude. */
    private static boolean isExposed(ClientLevel world, BlockPos cell, BlockPos.MutableBlockPos scratch) {
        // A non-occluding ore cell counts as exposed without checking its neighbours.
        if (!world.getBlockState(cell).canOcclude()) {
            return true;
        }
        for (Direction d : Direction.values()) {
            scratch.set(cell.getX() + d.getStepX(), cell.getY() + d.getStepY(), cell.getZ() + d.getStepZ());
            if (!world.getBlockState(scratch).canOcclude()) {
                return true;
            }
        }
        return false;
    }
}
