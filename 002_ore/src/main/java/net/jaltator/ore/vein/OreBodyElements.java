package net.jaltator.ore.vein;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Pure-function helpers that derive deterministic per-body / per-cell layout
 * (how many morceaux a cell holds) from the body's orientation and a 3D value
 * noise field, so every caller computes the same result for the same body.
 */
public final class OreBodyElements {

    private OreBodyElements() {}

    /** Stable per-body seed derived from the raw bits of the 3 orientation floats. */
    public static int bodySeed(float rx, float ry, float rz) {
        // Equal orientation floats always give the same seed. Because raw bits are used, 0.0f and
        // -0.0f give different seeds. Products wrap on overflow, and the result stays
        // deterministic.
        int h = Float.floatToIntBits(rx);
        h = h * 31 + Float.floatToIntBits(ry);
        h = h * 31 + Float.floatToIntBits(rz);
        // Folds the high bits into the low ones, so the low bits depend on all three inputs.
        h ^= h >>> 16;
        return h;
    }

    /** Per-cell subseed for per-morceau field evaluation. */
    public static int cellSeed(int bodySeed, int cellIndex) {
        // The cell index is mixed into the body seed, so neighbouring cells of one body get
        // unrelated subseeds.
        int h = bodySeed * 31 + cellIndex;
        h ^= h >>> 16;
        h *= 0x45d9f3b;
        h ^= h >>> 16;
        return h;
    }

    /** Wavelength (in blocks) of the density noise that drives morceau count. */
    private static final float DENSITY_SCALE = 3.2f;

    /**
     * Returns a value in [0,1] describing how dense this cell is. Hero cells are
     * pinned to 1.
     */
    public static float cellDensity(int bodySeed, BlockPos cell, boolean hero) {
        if (hero) return 1.0f;
        // Lattice points of the noise sit every 3.2 blocks. For example, cell x = 8 samples the
        // noise at 2.5.
        float x = cell.getX() / DENSITY_SCALE;
        float y = cell.getY() / DENSITY_SCALE;
        float z = cell.getZ() / DENSITY_SCALE;
        // Each hash value is in [0,1), and the interpolation weights are in [0,1], so vnoise stays
        // in [0,1). The clamp only absorbs float rounding.
        return clamp01(vnoise(x, y, z, bodySeed));
    }

    /** Clamped [0,1] density value at an arbitrary world position (default scale). */
    public static float densityAt(int bodySeed, double x, double y, double z) {
        return densityAt(bodySeed, x, y, z, DENSITY_SCALE);
    }

    /**
     * Clamped [0,1] density value at an arbitrary world position, sampled from the
     * same noise field that drives {@link #cellDensity}, with the given wavelength.
     */
    public static float densityAt(int bodySeed, double x, double y, double z, float scale) {
        return clamp01(vnoise((float) (x / scale), (float) (y / scale), (float) (z / scale), bodySeed));
    }

    /**
     * Returns how many morceaux live in this cell: the role's pieceMin..pieceMax
     * range interpolated by the cell's density, clamped to [0,31] so it fits a
     * removal bitmask.
     */
    public static int morceauCount(int bodySeed, BlockPos cell, boolean hero, int role) {
        ShapeParams sp = ShapeParams.forRole(role);
        // A negative pieceMin counts as 0, and a pieceMax below min is raised to min, so the range
        // never inverts.
        int min = Math.max(0, sp.pieceMin);
        int max = Math.max(min, sp.pieceMax);
        // Example: min 2, max 6, density 0.6 gives 2 + round(2.4) = 4. A hero cell (density 1)
        // always gets max.
        int c = min + Math.round(cellDensity(bodySeed, cell, hero) * (max - min));
        // The cap of 31 keeps every morceau index k within bits 0..30 of an int removal mask.
        return Math.min(OreShape.MAX_BODY_ELEMENTS, Math.max(0, c));
    }

    // ─── Value noise (trilinear over smoothed lattice hashes) ───

    private static float vnoise(float x, float y, float z, int seed) {
        // Math.floor rather than an int cast, so negative coordinates land in the right lattice
        // cell. For example, -0.5 maps to -1, not 0.
        int xi = (int) Math.floor(x), yi = (int) Math.floor(y), zi = (int) Math.floor(z);
        // Smoothstep has zero slope at lattice points, which avoids visible creases between cells.
        float u = smooth(x - xi), v = smooth(y - yi), w = smooth(z - zi);

        float c000 = hash(xi,     yi,     zi,     seed);
        float c100 = hash(xi + 1, yi,     zi,     seed);
        float c010 = hash(xi,     yi + 1, zi,     seed);
        float c110 = hash(xi + 1, yi + 1, zi,     seed);
        float c001 = hash(xi,     yi,     zi + 1, seed);
        float c101 = hash(xi + 1, yi,     zi + 1, seed);
        float c011 = hash(xi,     yi + 1, zi + 1, seed);
        float c111 = hash(xi + 1, yi + 1, zi + 1, seed);

        float x00 = lerp(c000, c100, u);
        float x10 = lerp(c010, c110, u);
        float x01 = lerp(c001, c101, u);
        float x11 = lerp(c011, c111, u);
        return lerp(lerp(x00, x10, v), lerp(x01, x11, v), w);
    }

    private static float hash(int x, int y, int z, int seed) {
        int h = seed + x * 374761393 + y * 668265263 + z * 2147483647;
        h = (h ^ (h >>> 13)) * 1274126177;
        h = h ^ (h >>> 16);
        // The top 24 bits divided by 2^24 give a value in [0,1). 24 bits fit a float mantissa
        // exactly.
        return (h >>> 8) / 16777216.0f;
    }

    private static float smooth(float t) { return t * t * (3 - 2 * t); }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /**
     * Picks the index of the "hero" cell — the one closest to the centroid of
     * the body; -1 for an empty list.
     */
    public static int heroCellIndex(List<BlockPos> cells) {
        // Callers compare the index with ci == hero, so -1 never marks any cell as the hero.
        if (cells.isEmpty()) return -1;
        double cx = 0, cy = 0, cz = 0;
        for (BlockPos c : cells) { cx += c.getX(); cy += c.getY(); cz += c.getZ(); }
        cx /= cells.size(); cy /= cells.size(); cz /= cells.size();
        int best = 0; double bestD = Double.MAX_VALUE;
        for (int i = 0; i < cells.size(); i++) {
            BlockPos c = cells.get(i);
            double d = (c.getX() - cx) * (c.getX() - cx)
                     + (c.getY() - cy) * (c.getY() - cy)
                     + (c.getZ() - cz) * (c.getZ() - cz);
            // Strict < means that on a tie the earliest cell in the list wins.
            if (d < bestD) { bestD = d; best = i; }
        }
        return best;
    }
}
