/*
 * Client-side store of ore pieces for each chunk, keyed by packed chunk position. Every store,
 * removal or clear is mirrored into OreSectionIndex so the two views stay in step. Asking for an
 * unknown chunk returns an empty list rather than null.
 */
package net.jaltator.ore.client;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.jaltator.ore.vein.OrePiece;

public final class OreClientPieces {
    private OreClientPieces() {}

    private static final Map<Long, List<OrePiece>> BY_CHUNK = new ConcurrentHashMap<>();

    public static void accept(long chunkPosLong, List<OrePiece> pieces) {
        // The chunk's whole list is replaced; new pieces are not merged with the old ones.
        BY_CHUNK.put(chunkPosLong, pieces);
        // Maintient l'index par section en parallèle.
        OreSectionIndex.update(chunkPosLong, pieces);
    }

    public static void remove(long chunkPosLong) {
        BY_CHUNK.remove(chunkPosLong);
        OreSectionIndex.remove(chunkPosLong);
    }

    public static void clear() {
        BY_CHUNK.clear();
        OreSectionIndex.clear();
    }

    public static List<OrePiece> get(long chunkPosLong) {
        return BY_CHUNK.getOrDefault(chunkPosLong, List.of());
    }

    public static List<OrePiece> get(ChunkPos pos) {
        return get(pos.pack());
    }
}
