/*
 * Builds the interior of one ore cell from a seed: a cloud of tapered, tilted grains grouped by
 * morceau, then answers geometry questions about each group. build places morceau centers, samples
 * grain positions biased toward the cell center, orients each grain through axisFor with cone or
 * randomDir, and assigns it to the nearest morceau, adding a grain for any morceau left empty. The
 * per-morceau queries read the same CellField arrays, pairing grains[i] with morceau[i].
 * outwardDir and its cache supply the open-air direction used by the void orientation mode.
 */
package net.jaltator.ore.vein;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;

public final class OreField {
    private OreField() {}

    private static final int GRID = 16;
    /**
     * Largest tilt, reached at lean 100; lean 50 allows 35 degrees.
     */
    private static final float MAX_TILT = (float) Math.toRadians(70.0);

    /**
     * Units are blocks, since widths and heights are sixteenths divided by 16. (ax, ay, az) is the
     * axis along which base(), center() and apex() are laid out from the bottom point.
     */
    public record Element(float cx, float cz, float y0, float w, float shaftH, float tipH,
                          float taper, float ax, float ay, float az, float phase) {
        public float[] base() { return new float[]{cx, y0, cz}; }

        public float[] apex() {
            float len = shaftH + tipH;
            return new float[]{cx + ax * len, y0 + ay * len, cz + az * len};
        }

        public float[] center() {
            float half = (shaftH + tipH) * 0.5f;
            return new float[]{cx + ax * half, y0 + ay * half, cz + az * half};
        }
    }

    /**
     * morceau[i] is the morceau index of grains[i]; build returns both with equal length.
     */
    public record CellField(Element[] grains, int[] morceau) {}

    public static CellField build(ShapeParams role, NodeShape cat, int cellSeed,
                                  float ccx, float ccy, float ccz, int morceauCount, float[] outward) {
        // A non-positive count yields an empty field without drawing any random numbers.
        if (morceauCount <= 0) return new CellField(new Element[0], new int[0]);
        // The mask turns the int seed into a non-negative long; equal cellSeed values replay the
        // same sequence and so the same field.
        Random r = new Random(cellSeed & 0xffffffffL);
        float R = role.fillPct / 100f, s = role.nodeScalePct / 100f;
        int M = morceauCount;

        // Morceau centers as flat x,y,z triples inside a cube of half-size 0.6 R; fillPct 50 gives
        // R = 0.5 and offsets within ±0.3.
        float[] mc = new float[M * 3];
        for (int k = 0; k < M; k++) {
            mc[k * 3] = (r.nextFloat() * 2f - 1f) * R * 0.6f;
            mc[k * 3 + 1] = (r.nextFloat() * 2f - 1f) * R * 0.6f;
            mc[k * 3 + 2] = (r.nextFloat() * 2f - 1f) * R * 0.6f;
        }

        int samples = M;
        List<Element> grains = new ArrayList<>(samples);
        // Room for one grain per sample plus one fallback per morceau, the most build can add.
        int[] assign = new int[samples + M];
        float[] axis = new float[3];
        // R times sqrt(3) is the cube-corner distance, so nr runs from 0 at the center to 1 at a
        // corner; the floor avoids dividing by zero when fillPct is 0.
        float invR = 1f / Math.max(0.001f, R * 1.732f);
        for (int k = 0; k < samples; k++) {
            float ox = (r.nextFloat() * 2f - 1f) * R;
            float oy = (r.nextFloat() * 2f - 1f) * R;
            float oz = (r.nextFloat() * 2f - 1f) * R;
            // The drop chance is 0.7 nr squared: 0 at the center, 35% at nr ≈ 0.71, 70% at a
            // corner.
            float nr = (float) Math.sqrt(ox * ox + oy * oy + oz * oz) * invR;
            // Samples further from the center are more likely to be dropped.
            if (r.nextFloat() < nr * nr * 0.7f) continue;
            // The first kept grain is drawn 1.5 times larger than the rest.
            float sc = (grains.isEmpty() ? 1.5f : 1f) * s;
            int best = nearest(mc, M, ox, oy, oz);
            grains.add(fieldNode(cat, role, r, ccx + ox, ccy + oy, ccz + oz, ox, oy, oz, sc, outward, axis));
            assign[grains.size() - 1] = best;
        }

        // Every morceau gets at least one grain.
        boolean[] has = new boolean[M];
        // Only the first grains.size() entries of assign are filled at this point.
        for (int i = 0, g = grains.size(); i < g; i++) has[assign[i]] = true;
        for (int k = 0; k < M; k++) {
            if (!has[k]) {
                // A morceau without grains gets one placed exactly on its center, at the plain
                // scale s.
                grains.add(fieldNode(cat, role, r, ccx + mc[k * 3], ccy + mc[k * 3 + 1], ccz + mc[k * 3 + 2],
                        mc[k * 3], mc[k * 3 + 1], mc[k * 3 + 2], s, outward, axis));
                assign[grains.size() - 1] = k;
            }
        }
        Element[] ga = grains.toArray(new Element[0]);
        // copyOf trims the unused tail so both arrays match.
        return new CellField(ga, Arrays.copyOf(assign, ga.length));
    }

    private static Element fieldNode(NodeShape cat, ShapeParams role, Random r,
                                     float x, float y, float z, float ox, float oy, float oz,
                                     float scale, float[] outward, float[] axisOut) {
        // Minimums of one sixteenth for width and shaft and zero for tip apply before scaling; a
        // pick of 4 at scale 1.5 gives width 0.375.
        float w = Math.max(1, pick(cat.widthMin, cat.widthMax, r)) / 16f * scale;
        float shaftH = Math.max(1, pick(cat.shaftMin, cat.shaftMax, r)) / 16f * scale;
        float tipH = Math.max(0, pick(cat.tipMin, cat.tipMax, r)) / 16f * scale;
        float taper = clamp01(pick(cat.taperMin, cat.taperMax, r) / 100f);
        axisFor(role, r, ox, oy, oz, outward, axisOut);
        float phase = r.nextFloat() * (float) (Math.PI * 2.0);
        float H = shaftH + tipH;
        // The base sits half the length below the sample point, so only an upright grain is
        // centered on it.
        return new Element(x, z, y - H * 0.5f, w, shaftH, tipH, taper,
                axisOut[0], axisOut[1], axisOut[2], phase);
    }

    private static void axisFor(ShapeParams role, Random r, float ox, float oy, float oz,
                                float[] outward, float[] out) {
        // ORIENT_RADIATE points away from the cell center, or straight up when the sample sits on
        // it. ORIENT_VOID follows the open-face direction, or a random one when there is none. Any
        // other mode is uniformly random.
        switch (role.orientMode) {
            case ShapeParams.ORIENT_RADIATE -> {
                float l = (float) Math.sqrt(ox * ox + oy * oy + oz * oz);
                if (l < 1e-4f) cone(0f, 1f, 0f, role.lean, r, out);
                else cone(ox / l, oy / l, oz / l, role.lean, r, out);
            }
            case ShapeParams.ORIENT_VOID -> {
                if (outward != null) cone(outward[0], outward[1], outward[2], role.lean, r, out);
                else randomDir(r, out);
            }
            default -> randomDir(r, out);
        }
    }

    // Random direction within a cone around (bx, by, bz), opening set by leanPct.
    private static void cone(float bx, float by, float bz, int leanPct, Random r, float[] out) {
        float maxTilt = (leanPct / 100f) * MAX_TILT;
        float tilt = r.nextFloat() * maxTilt;
        float az = r.nextFloat() * (float) (Math.PI * 2.0);
        float upx, upy, upz;
        // The reference switches to x when the base is near vertical, so the cross product does
        // not collapse.
        if (Math.abs(by) < 0.99f) { upx = 0; upy = 1; upz = 0; } else { upx = 1; upy = 0; upz = 0; }
        float ux = by * upz - bz * upy, uy = bz * upx - bx * upz, uz = bx * upy - by * upx;
        float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (ul < 1e-6f) { ux = 0; uy = 1; uz = 0; } else { ux /= ul; uy /= ul; uz /= ul; }
        float vx = by * uz - bz * uy, vy = bz * ux - bx * uz, vz = bx * uy - by * ux;
        float ct = (float) Math.cos(tilt), st = (float) Math.sin(tilt);
        float ca = (float) Math.cos(az), sa = (float) Math.sin(az);
        // r is a direction perpendicular to the base at azimuth az; blending with cos and sin of
        // tilt leans the base by tilt toward r.
        float rx = ux * ca + vx * sa, ry = uy * ca + vy * sa, rz = uz * ca + vz * sa;
        out[0] = bx * ct + rx * st;
        out[1] = by * ct + ry * st;
        out[2] = bz * ct + rz * st;
    }

    private static void randomDir(Random r, float[] out) {
        // A uniform z and a uniform angle spread directions evenly over the sphere; z becomes the
        // y component.
        float z = r.nextFloat() * 2f - 1f;
        float a = r.nextFloat() * (float) (Math.PI * 2.0);
        float s = (float) Math.sqrt(Math.max(0f, 1f - z * z));
        out[0] = s * (float) Math.cos(a); out[1] = z; out[2] = s * (float) Math.sin(a);
    }

    /**
     * Sums the steps toward air neighbors and normalizes; air above and to the east gives about
     * (0.71, 0.71, 0). Opposite faces cancel, so air both above and below returns null, as does no
     * air at all.
     */
    public static float[] outwardDir(BlockGetter world, BlockPos cell) {
        float dx = 0, dy = 0, dz = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (Direction d : Direction.values()) {
            p.set(cell.getX() + d.getStepX(), cell.getY() + d.getStepY(), cell.getZ() + d.getStepZ());
            if (world.getBlockState(p).isAir()) {
                dx += d.getStepX(); dy += d.getStepY(); dz += d.getStepZ();
            }
        }
        float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        return l < 1e-4f ? null : new float[]{dx / l, dy / l, dz / l};
    }

    private static final ConcurrentHashMap<Long, float[]> OUTWARD_CACHE = new ConcurrentHashMap<>();

    private static final float CONTACT_SCALE = 0.85f;
    private static final float PROBE_STEP = 0.2f;

    /**
     * Returns the first direction computed for a position even after its neighbors change. Null
     * results are not cached, and the whole cache is dropped once it holds more than 32768
     * entries.
     */
    public static float[] frozenOutward(BlockGetter world, BlockPos cell) {
        long k = cell.asLong();
        float[] cached = OUTWARD_CACHE.get(k);
        if (cached != null) return cached;
        float[] dir = outwardDir(world, cell);
        if (dir != null) {
            if (OUTWARD_CACHE.size() > 32768) OUTWARD_CACHE.clear();
            OUTWARD_CACHE.put(k, dir);
        }
        return dir;
    }

    /**
     * Compares squared distances; ties keep the lower index.
     */
    private static int nearest(float[] flat, int M, float x, float y, float z) {
        int best = 0;
        float bd = Float.MAX_VALUE;
        for (int k = 0; k < M; k++) {
            float dx = x - flat[k * 3], dy = y - flat[k * 3 + 1], dz = z - flat[k * 3 + 2];
            float d = dx * dx + dy * dy + dz * dz;
            if (d < bd) { bd = d; best = k; }
        }
        return best;
    }

    public static int pick(int min, int max, Random r) {
        int a = Math.min(min, max), b = Math.max(min, max);
        // Inclusive bounds in either order; pick(5, 2, r) returns 2 to 5, and equal bounds return
        // without drawing.
        return b > a ? a + r.nextInt(b - a + 1) : a;
    }

    public static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }

    /**
     * Averages the grain midpoints of morceau k; null when no grain belongs to it.
     */
    public static float[] morceauCentroid(CellField cf, int k) {
        float sx = 0, sy = 0, sz = 0; int n = 0;
        for (int g = 0; g < cf.grains().length; g++) {
            if (cf.morceau()[g] != k) continue;
            float[] c = cf.grains()[g].center();
            sx += c[0]; sy += c[1]; sz += c[2]; n++;
        }
        return n == 0 ? null : new float[]{sx / n, sy / n, sz / n};
    }

    /**
     * Distance from the centroid to the farthest grain endpoint plus that grain's base width; 0
     * for an empty morceau.
     */
    public static double morceauRadius(CellField cf, int k) {
        float[] c = morceauCentroid(cf, k);
        if (c == null) return 0;
        double best = 0;
        for (int g = 0; g < cf.grains().length; g++) {
            if (cf.morceau()[g] != k) continue;
            Element e = cf.grains()[g];
            best = Math.max(best, dist(c, e.base()) + e.w());
            best = Math.max(best, dist(c, e.apex()) + e.w());
        }
        return best;
    }

    private static double dist(float[] a, float[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Box over each grain's base and apex padded by its base width, as {minX, minY, minZ, maxX,
     * maxY, maxZ}, or null for an empty morceau.
     */
    public static float[] morceauAABB(CellField cf, int k) {
        float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
        float maxX = Float.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        boolean any = false;
        for (int g = 0; g < cf.grains().length; g++) {
            if (cf.morceau()[g] != k) continue;
            Element e = cf.grains()[g];
            float[] base = e.base(), apex = e.apex();
            float w = e.w();
            minX = Math.min(minX, Math.min(base[0], apex[0]) - w);
            maxX = Math.max(maxX, Math.max(base[0], apex[0]) + w);
            minY = Math.min(minY, Math.min(base[1], apex[1]) - w);
            maxY = Math.max(maxY, Math.max(base[1], apex[1]) + w);
            minZ = Math.min(minZ, Math.min(base[2], apex[2]) - w);
            maxZ = Math.max(maxZ, Math.max(base[2], apex[2]) + w);
            any = true;
        }
        return any ? new float[]{minX, minY, minZ, maxX, maxY, maxZ} : null;
    }

    /**
     * Walks each grain's axis in steps of at most PROBE_STEP; a length of 1.0 gives 5 steps and 6
     * probe points. Each point adds its own block and six blocks offset along the world axes by
     * 0.85 times the local radius, deduplicated in first-seen order.
     */
    public static List<BlockPos> morceauBlocks(CellField cf, int k) {
        Set<Long> seen = new HashSet<>();
        List<BlockPos> out = new ArrayList<>();
        for (int g = 0; g < cf.grains().length; g++) {
            if (cf.morceau()[g] != k) continue;
            Element e = cf.grains()[g];
            float[] base = e.base();
            float len = e.shaftH() + e.tipH();
            int steps = Math.max(1, (int) Math.ceil(len / PROBE_STEP));
            for (int i = 0; i <= steps; i++) {
                float along = len * i / steps;
                float px = base[0] + e.ax() * along;
                float py = base[1] + e.ay() * along;
                float pz = base[2] + e.az() * along;
                float r = radiusAt(e, along) * CONTACT_SCALE;
                addBlock(seen, out, px, py, pz);
                if (r > 1e-4f) {
                    addBlock(seen, out, px - r, py, pz);
                    addBlock(seen, out, px + r, py, pz);
                    addBlock(seen, out, px, py - r, pz);
                    addBlock(seen, out, px, py + r, pz);
                    addBlock(seen, out, px, py, pz - r);
                    addBlock(seen, out, px, py, pz + r);
                }
            }
        }
        return out;
    }

    /**
     * The radius narrows linearly from w to w times taper over the shaft, then to 0 over the tip.
     * With w 0.25, taper 0.5, shaft 1 and tip 0.5, it is 0.1875 at along 0.5 and 0.0625 at along
     * 1.25.
     */
    private static float radiusAt(Element e, float along) {
        float w = e.w(), wTop = w * e.taper();
        // A near-zero shaft skips straight to the tip profile.
        if (e.shaftH() > 1e-5f && along <= e.shaftH()) {
            return w + (wTop - w) * (along / e.shaftH());
        }
        if (e.tipH() <= 1e-5f) return wTop;
        float f = (along - e.shaftH()) / e.tipH();
        return wTop * (1f - clamp01(f));
    }

    private static void addBlock(Set<Long> seen, List<BlockPos> out, double x, double y, double z) {
        // floor rather than a plain cast, so -0.3 lands in block -1, not 0.
        int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
        if (seen.add(BlockPos.asLong(bx, by, bz))) out.add(new BlockPos(bx, by, bz));
    }
}
