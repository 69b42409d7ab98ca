/*
 * Indexes ore cells by the chunk section that holds them, so that per-section lookups can find
 * which pieces touch a section. update replaces everything a chunk contributed with entries for
 * its current pieces, and remove and clear drop entries. Writers are synchronized and store
 * immutable lists, so has and cells read without locking.
 */
package net.jaltator.ore.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.jaltator.ore.vein.OreBodyElements;
import net.jaltator.ore.vein.OrePiece;

public final class OreSectionIndex {

    /**
     * ownerChunk ties an entry to the chunk whose update added it, which allows removal by chunk
     * alone.
     */
    public record CellRef(OrePiece piece, int cellIndex, int bodySeed, int hero, long ownerChunk) {}

    private static final Map<Long, List<CellRef>> BY_SECTION = new ConcurrentHashMap<>();

    /**
     * Reverse index: the sections each chunk added entries to. It is only touched inside
     * synchronized methods.
     */
    private static final Map<Long, Set<Long>> CHUNK_SECTIONS = new HashMap<>();

    private OreSectionIndex() {}

    public static boolean has(long sectionKey) {
        List<CellRef> l = BY_SECTION.get(sectionKey);
        return l != null && !l.isEmpty();
    }

    public static List<CellRef> cells(long sectionKey) {
        return BY_SECTION.getOrDefault(sectionKey, List.of());
    }

    public static synchronized void update(long chunkKey, List<OrePiece> pieces) {
        removeContribution(chunkKey);
        if (pieces == null || pieces.isEmpty()) return;

        Map<Long, List<CellRef>> add = new HashMap<>();
        for (OrePiece piece : pieces) {
            List<BlockPos> cells = piece.cells();
            int bodySeed = OreBodyElements.bodySeed(piece.rotX(), piece.rotY(), piece.rotZ());
            int hero = OreBodyElements.heroCellIndex(cells);
            for (int i = 0; i < cells.size(); i++) {
                BlockPos c = cells.get(i);
                // Example: a cell at (33, -5, 16) falls in section (2, -1, 1).
                long sk = SectionPos.asLong(c.getX() >> 4, c.getY() >> 4, c.getZ() >> 4);
                add.computeIfAbsent(sk, k -> new ArrayList<>())
                        .add(new CellRef(piece, i, bodySeed, hero, chunkKey));
            }
        }

        Set<Long> touched = new HashSet<>(add.size() * 2);
        for (var e : add.entrySet()) {
            long sk = e.getKey();
            // Merges with entries other chunks already placed in the section, because pieces from
            // several chunks can reach into one section.
            List<CellRef> cur = BY_SECTION.get(sk);
            List<CellRef> merged = new ArrayList<>((cur == null ? 0 : cur.size()) + e.getValue().size());
            if (cur != null) merged.addAll(cur);
            merged.addAll(e.getValue());
            BY_SECTION.put(sk, List.copyOf(merged));
            touched.add(sk);
        }
        CHUNK_SECTIONS.put(chunkKey, touched);
    }

    public static synchronized void remove(long chunkKey) {
        removeContribution(chunkKey);
    }

    public static synchronized void clear() {
        BY_SECTION.clear();
        CHUNK_SECTIONS.clear();
    }

    /**
     * Rebuilds each section list the chunk touched without its entries, dropping the key entirely
     * once the list is empty.
     */
    private static void removeContribution(long chunkKey) {
        Set<Long> old = CHUNK_SECTIONS.remove(chunkKey);
        if (old == null) return;
        for (long sk : old) {
            List<CellRef> cur = BY_SECTION.get(sk);
            if (cur == null) continue;
            List<CellRef> kept = new ArrayList<>(cur.size());
            for (CellRef r : cur) if (r.ownerChunk() != chunkKey) kept.add(r);
            if (kept.isEmpty()) BY_SECTION.remove(sk);
            else BY_SECTION.put(sk, List.copyOf(kept));
        }
    }
}
