package net.jaltator.ore.vein;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.jaltator.ore.TactileOre;

/**
 * Tisseur de liaisons entre CŒURS. Chaque cœur tisse un RÉSEAU de tentacules vers les
 * cœurs voisins à portée ({@code tentacleReach}, jusqu'à {@code maxTentacles} par cœur),
 * plus parfois une tentacule pendante.
 *
 * Chaque connexion porte un MÉLANGE de minerai (poids par cœur, blend par cellule) :
 * zones pures (blend 0) jusqu'à pleine dispersion (blend 100).
 */
public final class OreLiaisonLinker {
    private OreLiaisonLinker() {
    }

    /** Cœur mixte : ancre + poids de composition {type -> part}. */
    public record Cluster(BlockPos anchor, Map<Identifier, Integer> mix) {
    }

    /**
     * Same square radius as fusion: a chunk is linked only while some player is within 6 chunks of
     * it on both axes.
     */
    private static final int CHUNK_RADIUS = 6;
    /**
     * At most this many pending chunks are linked per level tick.
     */
    private static final int MAX_PER_TICK = 6;

    private static final Map<ServerLevel, Map<Long, List<Cluster>>> CLUSTERS = new WeakHashMap<>();
    private static final Map<ServerLevel, Set<Long>> PENDING = new WeakHashMap<>();
    /**
     * Pair keys of linked cores for the whole level. Unload leaves them in place, so a pair is not
     * relinked after a reload. Only clearArea empties the set.
     */
    private static final Map<ServerLevel, Set<Long>> LINKED = new WeakHashMap<>();

    public static void init() {
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            if (e.getLevel() instanceof ServerLevel level) onTick(level);
        });
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Unload e) -> {
            if (e.getLevel() instanceof ServerLevel level) {
                Map<Long, List<Cluster>> m = CLUSTERS.get(level);
                // Drops the chunk's cores and its pending key; their pairs stay in LINKED.
                if (m != null) m.remove(e.getChunk().getPos().pack());
                Set<Long> pend = PENDING.get(level);
                if (pend != null) pend.remove(e.getChunk().getPos().pack());
            }
        });
        TactileOre.LOGGER.info("Liant de gisements (cœurs + tentacules) prêt.");
    }

    /** Enregistre un cœur d'un seul type ; la liaison proche le tissera. */
    public static void registerCluster(ServerLevel level, BlockPos anchor, Identifier type) {
        // A single entry with weight 1, so pickWeighted always returns this type.
        registerCluster(level, anchor, Map.of(type, 1));
    }

    public static void registerCluster(ServerLevel level, BlockPos anchor, Map<Identifier, Integer> mix) {
        long ck = ChunkPos.pack(anchor.getX() >> 4, anchor.getZ() >> 4);
        CLUSTERS.computeIfAbsent(level, w -> new HashMap<>())
                .computeIfAbsent(ck, k -> new ArrayList<>()).add(new Cluster(anchor, mix));
        PENDING.computeIfAbsent(level, w -> new HashSet<>()).add(ck);
    }

    /** A la demande (rollback), purge les cœurs des chunks défaits et toutes les paires liées
     *  -> la liaison peut se refaire (seed-déterministe) si l'on regénère. */
    public static void clearArea(ServerLevel level, Set<Long> chunkKeys) {
        Map<Long, List<Cluster>> m = CLUSTERS.get(level);
        if (m != null) for (long k : chunkKeys) m.remove(k);
        Set<Long> pend = PENDING.get(level);
        if (pend != null) pend.removeAll(chunkKeys);
        Set<Long> linked = LINKED.get(level);
        if (linked != null) linked.clear(); // toutes les paires, pas seulement celles de la zone
    }

    /** Teste si un cœur existe déjà dans {@code radius} autour de pos (anti-chevauchement). */
    public static boolean hasClusterNear(ServerLevel level, BlockPos pos, int radius) {
        Map<Long, List<Cluster>> m = CLUSTERS.get(level);
        if (m == null) return false;
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        // Chunk search radius is one more than the radius in whole chunks: radius 50 gives 50 >> 4
        // = 3, so 4, scanning 9x9 chunks.
        int cr = (radius >> 4) + 1;
        int r2 = radius * radius;
        for (int dx = -cr; dx <= cr; dx++)
            for (int dz = -cr; dz <= cr; dz++) {
                List<Cluster> l = m.get(ChunkPos.pack(cx + dx, cz + dz));
                if (l == null) continue;
                for (Cluster c : l) if (c.anchor().distSqr(pos) <= r2) return true;
            }
        return false;
    }

    private static void onTick(ServerLevel level) {
        Set<Long> pending = PENDING.get(level);
        if (pending == null || pending.isEmpty()) return;
        List<ServerPlayer> players = level.players();
        if (players.isEmpty()) return;

        int budget = MAX_PER_TICK;
        List<Long> done = new ArrayList<>();
        for (long ck : pending) {
            if (budget <= 0) break;
            ChunkPos cp = ChunkPos.unpack(ck);
            if (!nearAnyPlayer(players, cp) || !level.hasChunk(cp.x(), cp.z())) continue;
            linkChunk(level, ck);
            done.add(ck);
            budget--;
        }
        // Removed after the loop to avoid changing the set while iterating it. Skipped chunks stay
        // pending.
        pending.removeAll(done);
    }

    private static boolean nearAnyPlayer(List<ServerPlayer> players, ChunkPos cp) {
        for (ServerPlayer p : players) {
            ChunkPos pc = p.chunkPosition();
            if (Math.abs(pc.x() - cp.x()) <= CHUNK_RADIUS && Math.abs(pc.z() - cp.z()) <= CHUNK_RADIUS) return true;
        }
        return false;
    }

    /** Connecte chaque cœur du chunk aux cœurs voisins à portée (chaque paire une seule fois). */
    private static void linkChunk(ServerLevel level, long ck) {
        Map<Long, List<Cluster>> m = CLUSTERS.get(level);
        if (m == null) return;
        List<Cluster> here = m.get(ck);
        if (here == null || here.isEmpty()) return;

        ChunkPos cp = ChunkPos.unpack(ck);
        List<Cluster> candidates = new ArrayList<>();
        // Partners within tentacleReach, chunk radius derived as in hasClusterNear.
        int cr = (OreGen.tentacleReach >> 4) + 1;
        for (int dx = -cr; dx <= cr; dx++)
            for (int dz = -cr; dz <= cr; dz++) {
                List<Cluster> l = m.get(ChunkPos.pack(cp.x() + dx, cp.z() + dz));
                if (l != null) candidates.addAll(l);
            }
        Set<Long> linked = LINKED.computeIfAbsent(level, w -> new HashSet<>());
        int reach2 = OreGen.tentacleReach * OreGen.tentacleReach;
        for (Cluster a : here) {
            int made = 0;
            for (Cluster b : candidates) {
                // made counts only new links, so pairs that are already linked do not use up the
                // limit.
                if (made >= OreGen.maxTentacles) break;
                if (a == b || a.anchor().distSqr(b.anchor()) > reach2) continue;
                int bcx = b.anchor().getX() >> 4, bcz = b.anchor().getZ() >> 4;
                // The partner must be in a loaded chunk. A skipped pair is not recorded and can
                // link later.
                if (!level.hasChunk(bcx, bcz)) continue;
                // The pair is recorded before createTentacle, so it counts as linked even when the
                // path is too short to emit.
                if (!linked.add(pairKey(a.anchor(), b.anchor()))) continue; // déjà liés
                createTentacle(level, a, b);
                made++;
            }
            // Tentacule pendante (danglingChancePct %, seed par cœur) : racine libre. Once per core:
            // the core paired with itself marks it, so linking the chunk again does not regrow it.
            RandomSource danglingRandom = RandomSource.create(a.anchor().asLong() ^ 0x7ed55d16L);
            if (linked.add(pairKey(a.anchor(), a.anchor()))
                    && danglingRandom.nextInt(100) < OreGen.danglingChancePct) createDangling(level, a, danglingRandom);
        }
    }

    /**
     * Tisse la courbe de liaison entre deux cœurs AVEC mélange (blend) : chaque cellule prend
     * la composition du cœur dont elle est le plus proche le long de l'axe, la MARGE est
     * dentelée (blend) pour une intermixation. Entièrement seed-déterministe.
     */
    public static void createTentacle(ServerLevel level, Cluster a, Cluster b) {
        // pairKey ignores argument order, so A->B and B->A give the same seed and path.
        int seed = (int) (pairKey(a.anchor(), b.anchor()) ^ level.getSeed());
        List<BlockPos> path = curvedPath(a.anchor(), b.anchor(), OreGen.tentacleWobble, OreGen.tentacleThickness, seed);
        // Paths of fewer than three cells produce nothing.
        if (path.size() < 3) return;

        // Le blend suit l'AXE : t = la projection de la cellule sur le vecteur A->B
        // (0 = côté A, 1 = côté B).
        Vec3 A = Vec3.atCenterOf(a.anchor());
        Vec3 dir = Vec3.atCenterOf(b.anchor()).subtract(A);
        double len2 = dir.lengthSqr();
        float blend = OreGen.tentacleBlendPct / 100f; // 1.0 = pleine dispersion, 0 = zones pures
        Map<Identifier, List<BlockPos>> byType = new LinkedHashMap<>();
        for (BlockPos cell : path) {
            if (!OreVeins.isSolidHost(level, cell)) continue;
            // On a 10-block link, a cell 3 blocks along the axis has t = 0.3. A degenerate axis
            // puts every cell at the midpoint.
            double t = len2 > 1e-6 ? Vec3.atCenterOf(cell).subtract(A).dot(dir) / len2 : 0.5;
            t = Math.max(0, Math.min(1, t));
            // Jitter lies in [-blend/2, blend/2). With blend 1, a cell at t = 0.3 takes B's mix
            // when its noise is at least 0.7. With blend 0, the split falls exactly at the
            // midpoint.
            float jitter = (whiteNoise(seed, cell.getX(), cell.getY(), cell.getZ()) - 0.5f) * blend;
            Map<Identifier, Integer> mix = ((float) t + jitter) >= 0.5f ? b.mix() : a.mix();
            // Offset seed keeps the type draw independent of the side draw.
            Identifier type = pickWeighted(mix, whiteNoise(seed + 40503, cell.getX(), cell.getY(), cell.getZ()));
            byType.computeIfAbsent(type, k -> new ArrayList<>()).add(cell);
        }
        emitBodies(level, byType, seed);
    }

    /** Tentacule pendante : du cœur vers une direction au hasard (seedée), sur
     *  {@code danglingLength} blocs. Pas de B, pas de blend : seule la composition de A. */
    private static void createDangling(ServerLevel level, Cluster a, RandomSource rnd) {
        // The vertical part is scaled by 0.6 before normalizing, so dangling tentacles lean toward
        // horizontal.
        double ax = rnd.nextDouble() * 2 - 1, ay = (rnd.nextDouble() * 2 - 1) * 0.6, az = rnd.nextDouble() * 2 - 1;
        Vec3 d = new Vec3(ax, ay, az).normalize().scale(OreGen.danglingLength);
        BlockPos end = BlockPos.containing(a.anchor().getX() + d.x, a.anchor().getY() + d.y, a.anchor().getZ() + d.z);
        // Differs from the dangling random's seed, so the path noise is not tied to the direction
        // draw.
        int seed = (int) (a.anchor().asLong() * 31L + 17L);
        List<BlockPos> path = curvedPath(a.anchor(), end, OreGen.tentacleWobble, OreGen.tentacleThickness, seed);
        Map<Identifier, List<BlockPos>> byType = new LinkedHashMap<>();
        for (BlockPos cell : path) {
            if (!OreVeins.isSolidHost(level, cell)) continue;
            Identifier type = pickWeighted(a.mix(), whiteNoise(seed, cell.getX(), cell.getY(), cell.getZ()));
            byType.computeIfAbsent(type, k -> new ArrayList<>()).add(cell);
        }
        emitBodies(level, byType, seed);
    }

    /** Émet les cellules minerai d'une tentacule en bodies (un par type). */
    private static void emitBodies(ServerLevel level, Map<Identifier, List<BlockPos>> byType, int seed) {
        // One stream per seed, so a link's bodies come out the same each time.
        RandomSource rnd = RandomSource.create(seed);
        for (var e : byType.entrySet())
            if (!e.getValue().isEmpty())
                OreVeins.addPieces(level, List.of(OreVeinGenerator.body(e.getValue(), e.getKey(), rnd, OrePiece.ROLE_TENTACULE)));
    }

    /** Bruit blanc [0,1) par cellule (hash entier seedé). */
    private static float whiteNoise(int seed, int x, int y, int z) {
        int h = seed * 0x9E3779B1;
        h = (h ^ x) * 0x85EBCA77;
        h = (h ^ y) * 0xC2B2AE3D;
        h = (h ^ z) * 0x27D4EB2F;
        h ^= h >>> 15;
        // Keeps the low 24 bits: 0 maps to 0 and 0xFFFFFF to just under 1.
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }

    /** Tire un type selon la composition pondérée du cœur, par une valeur aléatoire r∈[0,1]. */
    private static Identifier pickWeighted(Map<Identifier, Integer> mix, float r) {
        int total = 0;
        for (int w : mix.values()) total += w;
        // All weights zero gives the first type. An empty mix makes iterator().next() throw
        // NoSuchElementException.
        if (total <= 0) return mix.keySet().iterator().next();
        float acc = 0;
        Identifier last = null;
        for (var e : mix.entrySet()) {
            last = e.getKey();
            acc += e.getValue() / (float) total;
            // With {A:3, B:1}, r up to 0.75 gives A and above gives B. If rounding leaves acc just
            // under r at the end, the last type is returned.
            if (r <= acc) return e.getKey();
        }
        return last;
    }

    /**
     * Ligne A->B courbée par deux perpendiculaires bruitées (amplitude nulle aux bouts).
     * Si {@code thickness} = 0 -> chaîne d'un bloc. Si {@code thickness} > 0 -> cylindre
     * épais autour du squelette (rayon {@code thickness}). Chaque bloc n'est gardé qu'une fois.
     */
    private static List<BlockPos> curvedPath(BlockPos a, BlockPos b, int wobble, int thickness, int seed) {
        Vec3 A = Vec3.atCenterOf(a);
        Vec3 dir = Vec3.atCenterOf(b).subtract(A);
        double len = dir.length();
        // Endpoints less than a block apart yield no cells.
        if (len < 1) return List.of();
        Vec3 u = dir.scale(1 / len);
        // The reference axis switches when u is near vertical, so the cross product never
        // collapses to zero.
        Vec3 ref = Math.abs(u.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 p1 = u.cross(ref).normalize();
        // p1 and p2 are perpendicular to the axis and to each other, spanning the lateral plane.
        Vec3 p2 = u.cross(p1).normalize();

        LinkedHashSet<BlockPos> cells = new LinkedHashSet<>();
        // A 10-block link gives 30 steps, so 31 samples.
        int steps = (int) Math.ceil(len) * 3; // 3 échantillons/bloc -> pas de trous
        for (int s = 0; s <= steps; s++) {
            double t = s / (double) steps;
            double amp = Math.sin(Math.PI * t) * wobble; // amplitude latérale (0 aux bouts)
            // Noise is sampled along a single axis from t * 40, so the curve depends only on the
            // seed and t.
            double n1 = OreBodyElements.densityAt(seed, t * 40, 0, 0) * 2 - 1;
            double n2 = OreBodyElements.densityAt(seed + 91, 0, t * 40, 0) * 2 - 1;
            Vec3 pos = A.add(dir.scale(t)).add(p1.scale(n1 * amp)).add(p2.scale(n2 * amp));
            addThick(cells, pos, thickness);
        }
        return new ArrayList<>(cells);
    }

    /** Ajoute le bloc contenant pos ; si r>0, toute la boule autour jusqu'au rayon r. */
    private static void addThick(LinkedHashSet<BlockPos> cells, Vec3 pos, int r) {
        // floor, not a cast, so negative coordinates land in the right block.
        int bx = (int) Math.floor(pos.x), by = (int) Math.floor(pos.y), bz = (int) Math.floor(pos.z);
        if (r <= 0) { cells.add(new BlockPos(bx, by, bz)); return; }
        int r2 = r * r;
        // r = 1 gives 7 cells and r = 2 gives 33.
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++)
                    if (dx * dx + dy * dy + dz * dz <= r2)
                        cells.add(new BlockPos(bx + dx, by + dy, bz + dz));
    }

    private static long pairKey(BlockPos a, BlockPos b) {
        long la = a.asLong(), lb = b.asLong();
        // Putting the smaller value first makes the key independent of argument order. The
        // arithmetic wraps on overflow, and the result is only used as a set key.
        return la < lb ? la * 31 + lb : lb * 31 + la;
    }
}
