package net.jaltator.ore.vein;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.jaltator.ore.TactileOre;
import net.jaltator.ore.entity.OreShardEntity;
import net.jaltator.ore.registry.ModAttachments;

/**
 * Registre des veines de minerai. Chaque {@link OrePiece} est rangée dans
 * l'attachement {@link ModAttachments#ORE_PIECES} du chunk qui contient
 * son cœur ; toute modification est poussée aux trackers du chunk.
 */
public final class OreVeins {

    private OreVeins() {}

    public static void init() {
        TactileOre.LOGGER.info("Veines de minerai (attachement de chunk) prêtes.");
    }

    /**
     * Une pierre vient de disparaître : le support des veines voisines est
     * réévalué plus tard sur le thread serveur.
     */
    public static void onRockRemoved(ServerLevel level, BlockPos pos) {
        level.getServer().execute(() -> OreSupport.reevaluate(level, pos));
    }

    /**
     * Les pieces d'un chunk, lues directement dans l'attachement, sans effet
     * de bord : liste vide si le chunk n'en a pas.
     */
    public static List<OrePiece> get(LevelChunk chunk) {
        // Checking hasData first keeps a read from creating the attachment. The returned list is
        // the stored one, so callers copy it before changing it.
        if (!chunk.hasData(ModAttachments.ORE_PIECES)) return List.of();
        List<OrePiece> pieces = chunk.getData(ModAttachments.ORE_PIECES);
        return pieces == null ? List.of() : pieces;
    }

    /** Une piece pend-elle encore à de la roche via l'une de ses cellules ? */
    public static boolean isSupported(Level level, OrePiece piece) {
        // One rock cell is enough. A piece with no cells is never supported.
        for (BlockPos cell : piece.cells()) {
            if (isRock(level.getBlockState(cell))) return true;
        }
        return false;
    }

    /** Roche qui supporte : tout {@code #minecraft:base_stone_overworld}. */
    public static boolean isRock(BlockState state) {
        return state.is(BlockTags.BASE_STONE_OVERWORLD);
    }

    /**
     * Hôte solide : un bloc non-air dont la forme de collision est un cube
     * plein.
     */
    public static boolean isSolidHost(BlockGetter level, BlockPos pos) {
        return isSolidHost(level, pos, level.getBlockState(pos));
    }

    /** Même test avec l'état déjà lu. */
    public static boolean isSolidHost(BlockGetter level, BlockPos pos, BlockState state) {
        return !state.isAir() && state.isCollisionShapeFullBlock(level, pos);
    }

    /**
     * Ajoute des pieces aux attachements des chunks qui contiennent leurs
     * cœurs. Chunks touchés → {@link OreVeinNetworking#pushToTrackers}.
     */
    public static void addPieces(ServerLevel level, List<OrePiece> pieces) {
        // The set gives each touched chunk a single push, however many pieces land in it.
        Set<LevelChunk> touched = new HashSet<>();
        for (OrePiece piece : pieces) {
            // The chunk is picked from the core, as cellOf defines it, so lookups by the core's
            // chunk find the piece.
            LevelChunk chunk = level.getChunkAt(cellOf(piece));
            List<OrePiece> updated = new ArrayList<>(get(chunk));
            updated.add(piece);
            chunk.setData(ModAttachments.ORE_PIECES, updated);
            touched.add(chunk);
        }
        for (LevelChunk chunk : touched) OreVeinNetworking.pushToTrackers(level, chunk);
    }

    /**
     * Ajoute des pieces à un chunk en une écriture et notifie les clients si
     * chunk serveur.
     */
    public static void addPiecesToChunk(LevelChunk chunk, List<OrePiece> pieces) {
        // An empty list causes no write and no push.
        if (pieces.isEmpty()) return;
        List<OrePiece> updated = new ArrayList<>(get(chunk));
        updated.addAll(pieces);
        chunk.setData(ModAttachments.ORE_PIECES, updated);
        // On a client chunk the data is only stored.
        if (chunk.getLevel() instanceof ServerLevel serverLevel) {
            OreVeinNetworking.pushToTrackers(serverLevel, chunk);
        }
    }

    /**
     * Minage du morceau {@code part} de la cellule {@code cell} de la piece
     * dont le cœur est en (x, y, z). Validation serveur (cellule, budget,
     * morceau non retiré, {@link OreChip#validate}) ; en instabuild la piece
     * entière disparaît.
     */
    public static void chipEmbedded(ServerLevel level, ServerPlayer player, long chunkPos,
                                    double x, double y, double z, int cell, int part) {
        ChunkPos cp = ChunkPos.unpack(chunkPos);
        if (!level.hasChunk(cp.x(), cp.z())) return;
        LevelChunk chunk = level.getChunk(cp.x(), cp.z());
        List<OrePiece> pieces = get(chunk);

        // The piece is found by its core position within MATCH_EPS, and the first match wins.
        int idx = -1;
        for (int i = 0; i < pieces.size(); i++) {
            OrePiece p = pieces.get(i);
            if (Math.abs(p.x() - x) < MATCH_EPS && Math.abs(p.y() - y) < MATCH_EPS
                    && Math.abs(p.z() - z) < MATCH_EPS) { idx = i; break; }
        }
        if (idx < 0) return;
        OrePiece piece = pieces.get(idx);
        if (cell < 0 || cell >= piece.cells().size()) return;
        // A cell's budget depends on the rotation seed, the cell position, whether it is the hero
        // cell, and the role. isEmpty must get the same seed and hero index.
        int bodySeed = OreBodyElements.bodySeed(piece.rotX(), piece.rotY(), piece.rotZ());
        int hero = OreBodyElements.heroCellIndex(piece.cells());
        int budget = OreBodyElements.morceauCount(bodySeed, piece.cells().get(cell),
                cell == hero, piece.role());
        if (part < 0 || part >= budget) return;
        // Morceau déjà miné : rien à extraire.
        if (piece.isPartRemoved(cell, part)) return;

        // Effets centrés sur la cellule touchée.
        BlockPos cellPos = piece.cells().get(cell);
        // Validation runs after every index check and before any change to the chunk data. Reach
        // is measured to the chipped cell: a tentacle's core can lie far from the cell mined.
        if (!OreChip.validate(player, level, piece.oreType(),
                cellPos.getX() + 0.5, cellPos.getY() + 0.5, cellPos.getZ() + 0.5)) return;
        // This is the block centre: cell (3, 64, -2) gives (3.5, 64.5, -1.5).
        double fxX = cellPos.getX() + 0.5;
        double fxY = cellPos.getY() + 0.5;
        double fxZ = cellPos.getZ() + 0.5;

        // In instabuild the whole piece goes at once, and the effect reports the cell as fully
        // mined (budget of budget). No shards drop on this path.
        if (player.getAbilities().instabuild) {
            List<OrePiece> updated = new ArrayList<>(pieces);
            updated.remove(idx);
            chunk.setData(ModAttachments.ORE_PIECES, updated);
            OreVeinNetworking.pushToTrackers(level, chunk);
            OreChip.impactFx(level, piece.oreType(), fxX, fxY, fxZ, budget, budget);
            return;
        }

        OrePiece next = piece.withPartRemoved(cell, part);
        List<OrePiece> updated = new ArrayList<>(pieces);
        // The piece is dropped once every cell has used up its budget; otherwise the updated copy
        // replaces it.
        if (isEmpty(next, bodySeed, hero)) {
            updated.remove(idx);
        } else {
            updated.set(idx, next);
        }
        chunk.setData(ModAttachments.ORE_PIECES, updated);
        OreVeinNetworking.pushToTrackers(level, chunk);
        // The effect gets the cell's removed count after this chip. Shards below still drop even
        // when this chip emptied the piece.
        OreChip.impactFx(level, piece.oreType(), fxX, fxY, fxZ, next.removedCount(cell), budget);

        // Éclats à récolter, émis côté serveur après la mise à jour.
        dropLootShards(level, player, piece, cell);
    }

    /**
     * Fait jaillir les éclats de la cellule {@code cell}, décalés vers ses
     * faces exposées ; Fortune en ajoute, sauf avec Silk Touch.
     */
    private static void dropLootShards(ServerLevel level, ServerPlayer player,
                                       OrePiece piece, int cell) {
        RandomSource rand = level.getRandom();
        BlockPos c = piece.cells().get(cell);
        int airMask = exposedAirMask(level, c);
        double ox = 0.0;
        double oy = 0.0;
        double oz = 0.0;
        // Each exposed face adds its unit step, and opposite faces cancel. With only UP and EAST
        // exposed, the sum is (1, 1, 0) with length about 1.414, so the spawn point shifts about
        // 0.32 along x and along y.
        for (Direction d : Direction.values()) {
            if ((airMask & (1 << d.ordinal())) != 0) {
                ox += d.getStepX();
                oy += d.getStepY();
                oz += d.getStepZ();
            }
        }
        double len = Math.sqrt(ox * ox + oy * oy + oz * oz);
        double bx = c.getX() + 0.5;
        double by = c.getY() + 0.5;
        double bz = c.getZ() + 0.5;
        // A zero sum (no exposed face, or only cancelling pairs) leaves the spawn at the block
        // centre.
        if (len > 0.001) {
            bx += ox / len * 0.45;
            by += oy / len * 0.45;
            bz += oz / len * 0.45;
        }
        boolean silk = OreChip.hasSilkTouch(player);
        int count = 1;
        // Silk Touch always yields exactly one shard.
        if (!silk) {
            int fortune = OreChip.fortuneLevel(player);
            // nextInt(fortune + 1) adds 0 to fortune shards, so Fortune III yields 1 to 4.
            if (fortune > 0) count += rand.nextInt(fortune + 1);
        }
        // The unnormalized sum is passed as the burst direction.
        OreShardEntity.spawnBurst(level, bx, by, bz, ox, oy, oz,
                piece.oreType(), piece.role(), count, silk, rand);
    }

    /**
     * True once every cell's removed count reaches its budget. hero must be the heroCellIndex of
     * these same cells.
     */
    private static boolean isEmpty(OrePiece piece, int bodySeed, int hero) {
        for (int i = 0; i < piece.cells().size(); i++) {
            if (piece.removedCount(i) < OreBodyElements.morceauCount(
                    bodySeed, piece.cells().get(i), i == hero, piece.role())) return false;
        }
        return true;
    }

    /** Bloc qui contient le cœur de la piece. */
    public static BlockPos cellOf(OrePiece piece) {
        // BlockPos.containing floors each coordinate, so a core at (-0.5, 64.2, 3.9) lies in block
        // (-1, 64, 3).
        return BlockPos.containing(piece.x(), piece.y(), piece.z());
    }

    /**
     * This is the tolerance for matching a client-sent core position against stored ones.
     */
    private static final double MATCH_EPS = 1e-6;

    /** Masque 6 bits des faces d'une cellule dont le voisin n'est pas un hôte solide. */
    private static int exposedAirMask(ServerLevel level, BlockPos cell) {
        // The bit index is Direction.ordinal(), from DOWN as bit 0 to EAST as bit 5. Any neighbour
        // that is not a full solid block counts as exposed, not only air.
        int mask = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (Direction d : Direction.values()) {
            p.set(cell.getX() + d.getStepX(), cell.getY() + d.getStepY(), cell.getZ() + d.getStepZ());
            if (!isSolidHost(level, p)) mask |= (1 << d.ordinal());
        }
        return mask;
    }

}
