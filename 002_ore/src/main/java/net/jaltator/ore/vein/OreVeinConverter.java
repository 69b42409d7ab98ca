package net.jaltator.ore.vein;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.jaltator.ore.TactileOre;
import net.jaltator.ore.registry.ModAttachments;
import net.jaltator.ore.type.OreType;
import net.jaltator.ore.type.OreTypes;

/**
 * Conversion du minerai vanilla. Au chargement d'un chunk serveur pas encore indexé, ses blocs de
 * minerai deviennent de la roche hôte (états d'origine gardés dans {@link ModAttachments#ORIGINAL_ORES}),
 * les gros gisements deviennent des cœurs, les petits exposés des petits, les petits enfouis vont
 * à la fusion.
 */
public final class OreVeinConverter {
    private OreVeinConverter() {}

    /** Conversion automatique des chunks neufs (ON par défaut). */
    public static boolean AUTO_CONVERT = true;

    /** Même repose que OreDisable : envoi aux clients, sans mise à jour des voisins. */
    private static final int PLACE_FLAGS = 18;

    public static void init() {
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Load e) -> {
            // Deferred to the server thread, as onRockRemoved defers its work.
            if (AUTO_CONVERT && e.getLevel() instanceof ServerLevel level && e.getChunk() instanceof LevelChunk chunk) {
                level.getServer().execute(() -> convert(level, chunk));
            }
        });
        TactileOre.LOGGER.info("Conversion du minerai vanilla (chunks chargés -> veines) prête.");
    }

    private static void convert(ServerLevel level, LevelChunk chunk) {
        long key = chunk.getPos().pack();
        OreSwapIndex index = OreSwapIndex.get(level);
        if (Arrays.stream(index.snapshot()).anyMatch(k -> k == key)) return;

        Map<Identifier, List<BlockPos>> cellsByType = new LinkedHashMap<>();
        List<OreOriginal> originals = new ArrayList<>();
        LevelChunkSection[] sections = chunk.getSections();
        int bx = chunk.getPos().x() << 4, bz = chunk.getPos().z() << 4;
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection sec = sections[i];
            if (sec == null || sec.hasOnlyAir()
                    || !sec.getStates().maybeHas(st -> OreTypes.forBlock(st.getBlock()) != null)) continue;
            int by = Level.MIN_Y + (i << 4);
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        BlockState state = sec.getBlockState(x, y, z);
                        OreType type = OreTypes.forBlock(state.getBlock());
                        if (type == null) continue;
                        BlockPos pos = new BlockPos(bx + x, by + y, bz + z);
                        originals.add(new OreOriginal(pos, state));
                        level.setBlock(pos, hostRock(level, pos), PLACE_FLAGS);
                        cellsByType.computeIfAbsent(type.id(), k -> new ArrayList<>()).add(pos);
                    }
        }
        if (!originals.isEmpty()) chunk.setData(ModAttachments.ORIGINAL_ORES, originals);

        Map<Identifier, Integer> counts = new LinkedHashMap<>();
        cellsByType.forEach((t, cells) -> counts.put(t, cells.size()));
        OreDensity.record(level, counts);

        RandomSource random = RandomSource.create(level.getSeed() ^ key);
        List<OrePiece> pieces = new ArrayList<>();
        List<OreFusion.Petit> buried = new ArrayList<>();
        buildCoeurs(level, cellsByType, new ArrayList<>(cellsByType.keySet()), random, pieces, buried, false);
        OreVeins.addPieces(level, pieces);
        for (OreFusion.Petit p : buried) OreFusion.registerPetit(level, p);
        index.add(key);
    }

    /** Roche d'une face voisine, sinon de la pierre. */
    private static BlockState hostRock(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos np = pos.relative(d);
            if (!loaded(level, np)) continue;
            BlockState n = level.getBlockState(np);
            if (OreVeins.isRock(n)) return n;
        }
        return Blocks.STONE.defaultBlockState();
    }

    /**
     * Sépare les cellules de chaque type en gisements (connexes par les faces). Un gisement d'au
     * moins {@code coeurMinCells} cellules, assez loin des autres cœurs, devient un cœur (mélange
     * de {@code mixPool} si {@code mixed}) ; un autre touchant l'air part dans {@code out} comme
     * petit ; un petit enfoui part dans {@code buried}.
     */
    public static void buildCoeurs(ServerLevel level, Map<Identifier, List<BlockPos>> cellsByType,
                                   List<Identifier> mixPool, RandomSource random,
                                   List<OrePiece> out, List<OreFusion.Petit> buried, boolean mixed) {
        Map<Identifier, Integer> weights = new LinkedHashMap<>();
        for (Identifier t : mixPool) weights.put(t, cellsByType.getOrDefault(t, List.of()).size());
        List<BlockPos> made = new ArrayList<>();
        for (var e : cellsByType.entrySet()) {
            for (List<BlockPos> deposit : deposits(e.getValue())) {
                BlockPos centroid = centroid(deposit);
                if (deposit.size() >= OreGen.coeurMinCells
                        && !OreFusion.tooClose(centroid, made, OreGen.coeurSpacing)
                        && !OreLiaisonLinker.hasClusterNear(level, centroid, OreGen.coeurSpacing)) {
                    Map<Identifier, Integer> mix = mixed ? weights : Map.of(e.getKey(), 1);
                    BlockPos placed = OreFusion.emitFusedCoeur(level, centroid, mix, out, random);
                    made.add(placed);
                    if (mixed) OreLiaisonLinker.registerCluster(level, placed, weights);
                    else OreLiaisonLinker.registerCluster(level, placed, e.getKey());
                } else if (touchesAir(level, deposit)) {
                    out.add(OreVeinGenerator.body(deposit, e.getKey(), random, OrePiece.ROLE_PETIT));
                } else {
                    buried.add(new OreFusion.Petit(centroid, e.getKey(), deposit));
                }
            }
        }
    }

    private static List<List<BlockPos>> deposits(List<BlockPos> cells) {
        Set<BlockPos> left = new HashSet<>(cells);
        List<List<BlockPos>> out = new ArrayList<>();
        for (BlockPos start : cells) {
            if (!left.remove(start)) continue;
            List<BlockPos> deposit = new ArrayList<>();
            Deque<BlockPos> todo = new ArrayDeque<>(List.of(start));
            while (!todo.isEmpty()) {
                BlockPos c = todo.poll();
                deposit.add(c);
                for (Direction d : Direction.values()) {
                    BlockPos n = c.relative(d);
                    if (left.remove(n)) todo.add(n);
                }
            }
            out.add(deposit);
        }
        return out;
    }

    private static boolean touchesAir(ServerLevel level, List<BlockPos> cells) {
        for (BlockPos c : cells)
            for (Direction d : Direction.values())
                if (air(level, c.relative(d))) return true;
        return false;
    }

    /**
     * Le chunk du bloc est chargé : un bloc d'un chunk non chargé n'est pas lu (la lecture le
     * chargerait), il ne compte ni comme air ni comme roche.
     */
    private static boolean loaded(ServerLevel level, BlockPos pos) {
        return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    private static boolean air(ServerLevel level, BlockPos pos) {
        return loaded(level, pos) && level.getBlockState(pos).isAir();
    }

    /** Bloc contenant la moyenne des centres de blocs. */
    private static BlockPos centroid(List<BlockPos> cells) {
        double x = 0, y = 0, z = 0;
        for (BlockPos c : cells) { x += c.getX() + 0.5; y += c.getY() + 0.5; z += c.getZ() + 0.5; }
        return BlockPos.containing(x / cells.size(), y / cells.size(), z / cells.size());
    }

    /** Première case d'air à {@code coeurSurfaceReach} couches : la position avance jusqu'à la couche d'avant. */
    public static BlockPos nudgeTowardAir(ServerLevel level, BlockPos pos) {
        for (int r = 1; r <= OreGen.coeurSurfaceReach; r++) {
            for (Direction d : Direction.values()) {
                if (air(level, pos.offset(d.getStepX() * r, d.getStepY() * r, d.getStepZ() * r))) {
                    return pos.offset(d.getStepX() * (r - 1), d.getStepY() * (r - 1), d.getStepZ() * (r - 1));
                }
            }
        }
        return pos;
    }

    /** Les cellules dont le bloc est de la roche. */
    public static List<BlockPos> clipToRock(ServerLevel level, List<BlockPos> cells) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos c : cells) if (loaded(level, c) && OreVeins.isRock(level.getBlockState(c))) out.add(c);
        return out;
    }

    /** Boule de rayon {@code radius} ; la couche extérieure est gardée à pile ou face. */
    public static List<BlockPos> coeurBlob(BlockPos center, int radius, RandomSource random) {
        int r2 = radius * radius, inner = (radius - 1) * (radius - 1);
        List<BlockPos> out = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++)
            for (int dy = -radius; dy <= radius; dy++)
                for (int dz = -radius; dz <= radius; dz++) {
                    int d2 = dx * dx + dy * dy + dz * dz;
                    if (d2 > r2 || (d2 > inner && !random.nextBoolean())) continue;
                    out.add(center.offset(dx, dy, dz));
                }
        return out;
    }

    /** Décale les cellules vers l'air proche de leur centroïde, limitées à la roche ; inchangées si rien ne reste. */
    public static List<BlockPos> pullToSurface(ServerLevel level, List<BlockPos> cells) {
        BlockPos c = centroid(cells);
        BlockPos n = nudgeTowardAir(level, c);
        List<BlockPos> moved = new ArrayList<>();
        for (BlockPos p : cells) moved.add(p.offset(n.getX() - c.getX(), n.getY() - c.getY(), n.getZ() - c.getZ()));
        List<BlockPos> kept = clipToRock(level, moved);
        return kept.isEmpty() ? cells : kept;
    }
}
