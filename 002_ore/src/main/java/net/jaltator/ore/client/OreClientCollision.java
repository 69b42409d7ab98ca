package net.jaltator.ore.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.jaltator.ore.vein.OreCollisionIndex;
import net.jaltator.ore.vein.OreCollisionShapes;
import net.jaltator.ore.vein.OrePiece;

/**
 * Collision client de la roche : chaque cellule visible reçoit ses boîtes de collision.
 */
public final class OreClientCollision {
    private OreClientCollision() {}

    /** Kill-switch : false ⇒ la roche redevient non-bloquante. */
    public static boolean ENABLED = true;

    private static final OreCollisionIndex INDEX = new OreCollisionIndex(OreClientCollision::buildChunk);

    /** Rayonne les boîtes de collision de la roche dont l'AABB intersecte {@code box}
     *  (no-op si désactivé). */
    public static void collect(Level level, AABB box, Consumer<VoxelShape> out) {
        if (ENABLED) INDEX.collect(level, box, out);
    }

    /** (Re)construit les boîtes d'une chunk : une entrée par cellule VISIBLE. */
    private static Map<Long, List<VoxelShape>> buildChunk(Level level, int cx, int cz) {
        List<OreVeinCache.Exposed> exposed = OreVeinCache.exposed(ChunkPos.pack(cx, cz));
        // Returns an immutable empty map, so callers must not add to a chunk's result.
        if (exposed.isEmpty()) return Map.of();
        Map<Long, List<VoxelShape>> byBlock = new HashMap<>();
        for (OreVeinCache.Exposed ex : exposed) {
            OrePiece p = ex.piece();
            int mask = ex.visibleMask();
            List<BlockPos> cells = p.cells();
            // visibleMask is a 32-bit int, so only cells 0–31 can be flagged. Cells past index 31
            // never get collision boxes.
            for (int ci = 0; ci < cells.size() && ci < 32; ci++) {
                if ((mask & (1 << ci)) == 0) continue;            // cavée → passable
                OreCollisionShapes.registerCell(level, p, ci, cells.get(ci), byBlock);
            }
        }
        return byBlock;
    }

    public static void clear() {
        INDEX.clear();
    }
}
