package net.jaltator.ore.vein;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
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
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.jaltator.ore.TactileOre;

/**
 * Fusion de gisements. Les petits gisements enfouis sont regroupés spatialement
 * (≥{@code fuseMinClusters} petits dans {@code fuseRadius}) ; un groupe éligible devient,
 * avec une chance de {@code fuseChancePct} %, un CŒUR MIXTE pondéré par sa composition.
 *
 * Pipeline :
 *  1. Chaque création de petit est enregistrée par chunk ({@link #registerPetit}).
 *  2. En tick, pour le chunk + ses 8 voisins, les petits à portée du germe sont groupés ;
 *     les groupes éligibles sont absorbés (retirés du suivi) et, selon la chance, fondus
 *     en un cœur mixte (blob au centre, composition pondérée) ou rendus comme petits.
 *  3. Les petits rendus sont gardés s'ils sont rares, sinon à {@code petitKeepPct} %.
 *  4. {@link OreLiaisonLinker} tisse ensuite les tentacules entre les cœurs mixtes.
 *  Budget par tick, chunks proches des joueurs uniquement.
 */
public final class OreFusion {
    private OreFusion() {
    }

    /** Un petit gisement enfoui (avant fusion) : centroïde, type et cellules. */
    public record Petit(BlockPos centroid, Identifier type, List<BlockPos> cells) {
    }

    /**
     * A chunk stays pending unless some player is within 6 chunks of it on both axes. That is a
     * 13x13 chunk square around each player.
     */
    private static final int CHUNK_RADIUS = 6;
    /**
     * At most this many pending chunks are fused per level tick. The rest wait for later ticks.
     */
    private static final int MAX_PER_TICK = 4;
    /** État par niveau. L'entrée d'un chunk de {@link #PETITS} est retirée quand il est
     *  déchargé ; {@link #PENDING} liste les chunks encore à traiter. */
    private static final Map<ServerLevel, Map<Long, List<Petit>>> PETITS = new WeakHashMap<>();
    private static final Map<ServerLevel, Set<Long>> PENDING = new WeakHashMap<>();

    public static void init() {
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            if (e.getLevel() instanceof ServerLevel level) onTick(level);
        });
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Unload e) -> {
            if (e.getLevel() instanceof ServerLevel level) {
                Map<Long, List<Petit>> m = PETITS.get(level);
                // The petit lists and the pending key are dropped on unload, so PENDING does not
                // grow with chunks left behind.
                if (m != null) m.remove(e.getChunk().getPos().pack());
                Set<Long> pend = PENDING.get(level);
                if (pend != null) pend.remove(e.getChunk().getPos().pack());
            }
        });
        TactileOre.LOGGER.info("Fusion de gisements (petits enfouis -> cœurs mixtes) prête.");
    }

    /** Enregistre un petit gisement pour le chunk contenant son centroïde. */
    public static void registerPetit(ServerLevel level, Petit petit) {
        // The shift floors, so negative coordinates map to the right chunk: x = -1 gives chunk -1.
        long ck = ChunkPos.pack(petit.centroid().getX() >> 4, petit.centroid().getZ() >> 4);
        PETITS.computeIfAbsent(level, w -> new HashMap<>())
                .computeIfAbsent(ck, k -> new ArrayList<>()).add(petit);
        PENDING.computeIfAbsent(level, w -> new HashSet<>()).add(ck);
    }

    /** Au rollback, purge le suivi des petits pour les chunks défaits. */
    public static void clearArea(ServerLevel level, Set<Long> chunkKeys) {
        Map<Long, List<Petit>> m = PETITS.get(level);
        if (m != null) for (long k : chunkKeys) m.remove(k);
        Set<Long> pend = PENDING.get(level);
        if (pend != null) pend.removeAll(chunkKeys);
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
            fuseChunk(level, ck);
            done.add(ck);
            budget--;
        }
        // Finished keys are removed after the loop, because removing from the set while iterating
        // it would throw. Skipped chunks stay pending.
        pending.removeAll(done);
    }

    private static boolean nearAnyPlayer(List<ServerPlayer> players, ChunkPos cp) {
        for (ServerPlayer p : players) {
            ChunkPos pc = p.chunkPosition();
            if (Math.abs(pc.x() - cp.x()) <= CHUNK_RADIUS && Math.abs(pc.z() - cp.z()) <= CHUNK_RADIUS) return true;
        }
        return false;
    }

    /** Fusionne les petits groupés autour du chunk (cœurs mixtes ou petits résiduels). */
    private static void fuseChunk(ServerLevel level, long ck) {
        Map<Long, List<Petit>> m = PETITS.get(level);
        if (m == null) return;
        List<Petit> here = m.get(ck);
        if (here == null || here.isEmpty()) return;

        ChunkPos cp = ChunkPos.unpack(ck);
        // Candidats : 3x3 chunks, pour que le regroupement traverse les frontières.
        // Les germes viennent de "here" ; les membres absorbés peuvent venir des voisins.
        List<Petit> cand = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                List<Petit> l = m.get(ChunkPos.pack(cp.x() + dx, cp.z() + dz));
                if (l != null) cand.addAll(l);
            }

        // Seeded from the chunk key and the level seed, so a chunk fuses the same way each time.
        // Every draw below consumes this stream in order, so reordering draws changes the outcome.
        RandomSource random = RandomSource.create(ck * 0x9E3779B97F4A7C15L ^ level.getSeed());
        int r2 = OreGen.fuseRadius * OreGen.fuseRadius;
        // Identity set: two Petit records with equal fields are still distinct entries.
        Set<Petit> consumed = Collections.newSetFromMap(new IdentityHashMap<>());
        List<BlockPos> newCenters = new ArrayList<>();
        List<OrePiece> out = new ArrayList<>();

        // Seeds come only from this chunk and are iterated over a copy. Members may come from any
        // of the 9 chunks.
        for (Petit seed : new ArrayList<>(here)) {
            if (consumed.contains(seed)) continue;
            List<Petit> group = new ArrayList<>();
            group.add(seed);
            for (Petit o : cand) {
                // A petit absorbed by an earlier seed cannot join a second group.
                if (o == seed || consumed.contains(o)) continue;
                if (seed.centroid().distSqr(o.centroid()) <= r2) group.add(o);
            }
            BlockPos center = seed.centroid();
            // The seed counts toward fuseMinClusters, so with 10 the seed plus 9 others within
            // fuseRadius suffice. Spacing is checked against cores made in this call and against
            // registered cores.
            boolean eligible = group.size() >= OreGen.fuseMinClusters
                    && !tooClose(center, newCenters, OreGen.coeurSpacing)
                    && !OreLiaisonLinker.hasClusterNear(level, center, OreGen.coeurSpacing);
            if (eligible) {
                consumed.addAll(group); // absorbés (retirés du suivi)
                if (random.nextInt(100) < OreGen.fuseChancePct) {
                    // CŒUR MIXTE, pondéré par le nombre de cellules de chaque type.
                    Map<Identifier, Integer> weight = new LinkedHashMap<>();
                    // A type's weight is its total cell count. Iron petits of 12 and 8 cells plus
                    // a copper of 10 give iron 20, copper 10. Insertion order fixes the draw table
                    // order.
                    for (Petit p : group) weight.merge(p.type(), p.cells().size(), Integer::sum);
                    BlockPos placed = emitFusedCoeur(level, center, weight, out, random);
                    newCenters.add(placed);
                    // Registering at once lets hasClusterNear see this core for the next seeds.
                    OreLiaisonLinker.registerCluster(level, placed, weight);
                } else {
                    // Regroupement non retenu : ses petits sont placés isolément.
                    for (Petit p : group) placePetit(level, out, p, random);
                }
            } else {
                // A lone seed is consumed, but petits near it stay tracked. They can still seed or
                // join groups when their own chunk is processed.
                consumed.add(seed);
                placePetit(level, out, seed, random);
            }
        }

        // Retrait des petits absorbés des 9 chunks.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                // Absorbed petits leave all 9 lists. Emptied lists are removed, so the map only
                // holds chunks that still have petits.
                long nk = ChunkPos.pack(cp.x() + dx, cp.z() + dz);
                List<Petit> l = m.get(nk);
                if (l != null) {
                    l.removeIf(consumed::contains);
                    if (l.isEmpty()) m.remove(nk);
                }
            }

        if (!out.isEmpty()) OreVeins.addPieces(level, out);
    }

    /** Cœur MIXTE : un blob compact autour du centre, composé selon {@code weight}.
     *  Renvoie le centre effectivement utilisé. */
    static BlockPos emitFusedCoeur(ServerLevel level, BlockPos center,
                                           Map<Identifier, Integer> weight, List<OrePiece> out, RandomSource random) {
        // The core is built around the nudged position, which is returned and then registered.
        BlockPos c = OreVeinConverter.nudgeTowardAir(level, center);
        // Pondération cumulée des types pour le tirage de chaque cellule.
        List<Identifier> types = new ArrayList<>(weight.keySet());
        int total = 0;
        for (int w : weight.values()) total += w;
        double[] cum = new double[types.size()];
        double acc = 0;
        for (int k = 0; k < types.size(); k++) {
            // Cumulative shares: weights 20 and 10 give cum = [0.667, 1.0].
            acc += weight.get(types.get(k)) / (double) total;
            cum[k] = acc;
        }
        // Noise seed tied to the used center, so the same center yields the same type layout.
        int seed = c.hashCode();
        // Blob compact limité à la roche ; le type de chaque cellule suit le bruit de densité.
        List<BlockPos> blob = OreVeinConverter.clipToRock(level,
                OreVeinConverter.coeurBlob(c, OreGen.coeurRadius, random));
        Map<Identifier, List<BlockPos>> byType = new LinkedHashMap<>();
        for (BlockPos cell : blob) {
            float n = OreBodyElements.densityAt(seed, cell.getX(), cell.getY(), cell.getZ());
            // Defaults to the last type, so a noise value above the final share, for example from
            // rounding, still gets a type.
            Identifier t = types.get(types.size() - 1);
            for (int k = 0; k < types.size(); k++) if (n <= cum[k]) { t = types.get(k); break; }
            byType.computeIfAbsent(t, key -> new ArrayList<>()).add(cell);
        }
        for (var e : byType.entrySet()) {
            out.add(OreVeinGenerator.body(e.getValue(), e.getKey(), random, OrePiece.ROLE_COEUR));
        }
        return c;
    }

    /** Petit isolé : gardé selon la rareté puis rapproché de la surface. */
    private static void placePetit(ServerLevel level, List<OrePiece> out, Petit p, RandomSource random) {
        // Les rares sont toujours gardés ; les autres à petitKeepPct %.
        boolean keep = OreDensity.isRare(level, p.type(), OreGen.cullDensityThreshold)
                || random.nextInt(100) < OreGen.petitKeepPct;
        if (keep) {
            List<BlockPos> cells = OreVeinConverter.pullToSurface(level, p.cells());
            out.add(OreVeinGenerator.body(cells, p.type(), random, OrePiece.ROLE_PETIT));
        }
    }

    static boolean tooClose(BlockPos c, List<BlockPos> centers, int spacing) {
        int s2 = spacing * spacing;
        // Inclusive: a center exactly spacing blocks away counts as too close.
        for (BlockPos o : centers) if (o.distSqr(c) <= s2) return true;
        return false;
    }
}
