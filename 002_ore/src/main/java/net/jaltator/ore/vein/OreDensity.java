package net.jaltator.ore.vein;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

/** In-memory, per-world tally of recorded chunks and ore cells per type, giving
 * the average number of cells of a type per recorded chunk. */
public final class OreDensity {
    private OreDensity() {}

    /**
     * Weak keys let a world's tally disappear once the world object is no longer reachable.
     */
    private static final Map<ServerLevel, Data> BY_WORLD = new WeakHashMap<>();

    private static final class Data {
        long chunks;
        final Map<Identifier, Long> cells = new HashMap<>();
    }

    /** Records one chunk's cell counts per ore type. */
    public static void record(ServerLevel world, Map<Identifier, Integer> cellCountByType) {
        Data d = BY_WORLD.computeIfAbsent(world, w -> new Data());
        // A chunk counts even when its map is empty, which lowers every type's average.
        d.chunks += 1;
        for (var e : cellCountByType.entrySet())
            d.cells.merge(e.getKey(), (long) e.getValue(), Long::sum);
    }

    public static double density(ServerLevel world, Identifier type) {
        Data d = BY_WORLD.get(world);
        if (d == null || d.chunks == 0) return 0d;
        Long c = d.cells.get(type);
        // For example, 30 cells over 12 chunks gives 2.5. A world with no recorded chunks gives 0.
        return c == null ? 0d : (double) c / d.chunks;
    }

    /** True when the type's recorded density is below {@code threshold}. */
    public static boolean isRare(ServerLevel world, Identifier type, int threshold) {
        // A type never recorded has density 0, so it is rare for any positive threshold.
        return density(world, type) < threshold;
    }

}
