package net.jaltator.ore.vein;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.jaltator.ore.TactileOre;
import net.jaltator.ore.entity.OreShardEntity;
import net.jaltator.ore.registry.ModAttachments;

/**
 * Registre des veines de minerai : les {@link OrePiece} sont stockées par chunk dans
 * {@link net.jaltator.ore.registry.ModAttachments#ORE_PIECES} et synchronisées vers les joueurs qui suivent le chunk.
 */
public final class OreVeins {
    private OreVeins() {
    }

    public static void init() {
        TactileOre.LOGGER.info("Veines de minerai (attachement de chunk) prêtes.");
    }

    /** Un rocher vient d'être retiré : réévalue le support des veines voisines au prochain passage du serveur. */
    public static void onRockRemoved(ServerLevel world, BlockPos pos) {
        // The re-evaluation is queued on the server executor rather than run inside the current
        // removal.
        world.getServer().execute(() -> OreSupport.reevaluate(world, pos));
    }

    /** Les parcelles posées dans ce chunk (jamais null). */
    public static java.util.List<OrePiece> get(net.minecraft.world.level.chunk.LevelChunk chunk) {
        // A chunk with no attachment gets an immutable empty list. Callers copy the list before
        // changing it and write it back with setData.
        if (!chunk.hasData(ModAttachments.ORE_PIECES)) {
            return java.util.List.of();
        }
        java.util.List<OrePiece> pieces = chunk.getData(ModAttachments.ORE_PIECES);
        return pieces == null ? java.util.List.of() : pieces;
    }

    /** Supportée si au moins une de ses cellules est de la roche. */
    public static boolean isSupported(Level world, OrePiece piece) {
        for (BlockPos cell : piece.cells()) {
            if (isRock(world.getBlockState(cell))) {
                return true;
            }
        }
        return false;
    }

    /** Roche support des veines : tag vanilla base_stone_overworld. */
    public static boolean isRock(BlockState state) {
        return state.is(BlockTags.BASE_STONE_OVERWORLD);
    }

    /** Hôte solide : bloc non vide à collision pleine. */
    public static boolean isSolidHost(net.minecraft.world.level.BlockGetter world, BlockPos pos) {
        return isSolidHost(world, pos, world.getBlockState(pos));
    }

    /**
     * Variante avec un état de bloc déjà connu pour {@code pos}.
     */
    public static boolean isSolidHost(net.minecraft.world.level.BlockGetter world, BlockPos pos, BlockState st) {
        return !st.isAir() && st.isCollisionShapeFullBlock(world, pos);
    }

    /**
     * Each piece is stored in the chunk that contains its origin. Trackers are synced once per
     * touched chunk, after all pieces are added.
     */
    public static void addPieces(ServerLevel world, java.util.List<OrePiece> pieces) {
        java.util.Set<net.minecraft.world.level.chunk.LevelChunk> touched = new java.util.HashSet<>();
        for (OrePiece piece : pieces) {
            net.minecraft.world.level.chunk.LevelChunk chunk = world.getChunkAt(cellOf(piece));
            // The list is copied because get may return the immutable List.of().
            java.util.List<OrePiece> updated = new java.util.ArrayList<>(get(chunk));
            updated.add(piece);
            chunk.setData(ModAttachments.ORE_PIECES, updated);
            touched.add(chunk);
        }
        for (net.minecraft.world.level.chunk.LevelChunk chunk : touched) {
            OreVeinNetworking.pushToTrackers(world, chunk);
        }
    }

    /** Ajoute des parcelles à un chunk donné ; synchronise les clients si le chunk appartient à un monde serveur. */
    public static void addPiecesToChunk(net.minecraft.world.level.chunk.LevelChunk chunk, java.util.List<OrePiece> pieces) {
        // An empty list is skipped, so no attachment is created and no sync is sent.
        if (pieces.isEmpty()) {
            return;
        }
        java.util.List<OrePiece> updated = new java.util.ArrayList<>(get(chunk));
        updated.addAll(pieces);
        chunk.setData(ModAttachments.ORE_PIECES, updated);
        if (chunk.getLevel() instanceof ServerLevel serverLevel) {
            OreVeinNetworking.pushToTrackers(serverLevel, chunk);
        }
    }

    /** Tolérance de comparaison des positions de parcelle. */
    private static final double MATCH_EPS = 1e-6;

    /**
     * Retire un morceau d'une parcelle repérée par sa position dans le chunk, après validation de la frappe, puis
     * synchronise les clients et fait tomber le butin.
     */
    public static void chipEmbedded(ServerLevel world, ServerPlayer player, long chunkPosLong, double x, double y, double z, int cell, int part) {
        net.minecraft.world.level.ChunkPos cp = net.minecraft.world.level.ChunkPos.unpack(chunkPosLong);
        // Only already loaded chunks are handled. An unloaded position is ignored rather than
        // loaded.
        if (!world.hasChunk(cp.x(), cp.z())) {
            return;
        }
        net.minecraft.world.level.chunk.LevelChunk chunk = world.getChunk(cp.x(), cp.z());
        java.util.List<OrePiece> pieces = get(chunk);
        int idx = -1;
        for (int i = 0; i < pieces.size(); i++) {
            OrePiece p = pieces.get(i);
            // A piece is identified by its position within MATCH_EPS. If several pieces share a
            // position, the first one wins.
            if (Math.abs(p.x() - x) < MATCH_EPS && Math.abs(p.y() - y) < MATCH_EPS && Math.abs(p.z() - z) < MATCH_EPS) {
                idx = i;
                break;
            }
        }
        if (idx < 0) {
            return;
        }
        OrePiece piece = pieces.get(idx);
        // The cell index comes from the caller and must be a valid index into the piece's cells.
        if (cell < 0 || cell >= piece.cells().size()) {
            return;
        }
        // Nombre de morceaux de la cellule, déduit de l'état serveur.
        int bodySeed = OreBodyElements.bodySeed(piece.rotX(), piece.rotY(), piece.rotZ());
        int hero = OreBodyElements.heroCellIndex(piece.cells());
        int budget = OreBodyElements.morceauCount(bodySeed, piece.cells().get(cell), cell == hero, piece.role());
        // A part that is already removed is refused, so a repeated hit changes nothing and drops
        // no loot.
        if (part < 0 || part >= budget || piece.isPartRemoved(cell, part)) {
            return;
        }
        // Autorité : outil + portée (OreChip), comme toute frappe.
        if (!net.jaltator.ore.vein.OreChip.validate(player, world, piece.oreType(), piece.x(), piece.y(), piece.z())) {
            return;
        }
        net.minecraft.core.BlockPos cellPos = piece.cells().get(cell);
        double fxX = cellPos.getX() + 0.5;
        double fxY = cellPos.getY() + 0.5;
        double fxZ = cellPos.getZ() + 0.5;
        // Mode créatif : la parcelle entière disparaît, sans butin.
        if (player.getAbilities().instabuild) {
            java.util.List<OrePiece> updated = new java.util.ArrayList<>(pieces);
            updated.remove(idx);
            chunk.setData(ModAttachments.ORE_PIECES, updated);
            net.jaltator.ore.vein.OreVeinNetworking.pushToTrackers(world, chunk);
            net.jaltator.ore.vein.OreChip.impactFx(world, piece.oreType(), fxX, fxY, fxZ, budget, budget);
            return;
        }
        OrePiece next = piece.withPartRemoved(cell, part);
        java.util.List<OrePiece> updated = new java.util.ArrayList<>(pieces);
        // Emptiness reuses the same seed and hero cell, so it matches the budget used above.
        if (isEmpty(next, bodySeed, hero)) {
            updated.remove(idx); // parcelle vidée
        } else {
            updated.set(idx, next);
        }
        chunk.setData(ModAttachments.ORE_PIECES, updated);
        net.jaltator.ore.vein.OreVeinNetworking.pushToTrackers(world, chunk);
        // Effets centrés sur la cellule frappée.
        net.jaltator.ore.vein.OreChip.impactFx(world, piece.oreType(), fxX, fxY, fxZ, next.removedCount(cell), budget);
        dropLootShards(world, piece, cell, 1);
    }

    /**
     * Fait jaillir {@code count} éclats depuis la cellule {@code cell}, décalés et lancés vers ses faces non solides.
     */
    private static void dropLootShards(ServerLevel world, OrePiece piece, int cell, int count) {
        RandomSource random = world.getRandom();
        net.minecraft.core.BlockPos c = piece.cells().get(cell);
        int airMask = exposedAirMask(world, c);
        double ox = 0.0;
        double oy = 0.0;
        double oz = 0.0;
        for (Direction d : Direction.values()) {
            // The step vectors of the exposed faces are summed. For example, up and north give
            // (0,1,-1) with length √2, so the spawn point moves about 0.32 along Y and Z. Opposite
            // faces cancel each other out.
            if ((airMask & 1 << d.ordinal()) != 0) {
                ox += d.getStepX();
                oy += d.getStepY();
                oz += d.getStepZ();
            }
        }
        double len = Math.sqrt(ox * ox + oy * oy + oz * oz);
        double bx = c.getX() + 0.5;
        double by = c.getY() + 0.5;
        double bz = c.getZ() + 0.5;
        // With no exposed face, or with cancelling faces, the shards spawn at the cell centre.
        if (len > 0.001) {
            bx += ox / len * 0.45;
            by += oy / len * 0.45;
            bz += oz / len * 0.45;
        }
        OreShardEntity.spawnBurst(world, bx, by, bz, ox, oy, oz, piece.oreType(), piece.role(), count, random);
    }

    /** Vide = toutes les cellules ont perdu tous leurs morceaux. */
    private static boolean isEmpty(OrePiece piece, int bodySeed, int hero) {
        for (int i = 0; i < piece.cells().size(); i++) {
            if (piece.removedCount(i) < OreBodyElements.morceauCount(bodySeed, piece.cells().get(i), i == hero, piece.role())) {
                return false;
            }
        }
        return true;
    }

    public static net.minecraft.core.BlockPos cellOf(OrePiece piece) {
        return net.minecraft.core.BlockPos.containing(piece.x(), piece.y(), piece.z());
    }

    /** Masque des faces de la cellule dont le voisin n'est pas un hôte solide (bit = ordinal de la direction). */
    private static int exposedAirMask(ServerLevel world, BlockPos cell) {
        int mask = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (Direction d : Direction.values()) {
            p.set(cell.getX() + d.getStepX(), cell.getY() + d.getStepY(), cell.getZ() + d.getStepZ());
            // The bit index is the direction's ordinal, which is the same convention used when the
            // mask is read in dropLootShards.
            if (!isSolidHost(world, p)) {
                mask |= 1 << d.ordinal();
            }
        }
        return mask;
    }
}
