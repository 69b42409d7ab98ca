/*
 * Turns the ore conversion off for a world and puts vanilla ore back, spreading the work over
 * server ticks. begin records the disabled flag in the overworld's swap index and stops automatic
 * conversion. It then gathers the indexed chunks plus the loaded chunks around players and queues
 * them. onServerTick restores up to eight queued chunks per tick and, once the queue drains, saves
 * the levels and announces the total. The static queue, level array, counters and server reference
 * are shared by these calls and reset on each server start, where the stored flag decides whether
 * conversion starts on or off.
 */
package net.jaltator.ore.vein;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.jaltator.ore.TactileOre;
import net.jaltator.ore.registry.ModAttachments;
import net.jaltator.ore.type.OreType;
import net.jaltator.ore.type.OreTypes;

public final class OreDisable {
    private OreDisable() {}

    /**
     * Flag value passed to the setBlock calls made while restoring ore.
     */
    private static final int PLACE_FLAGS = 18;
    /**
     * Chunks restored per server tick; 1,000 queued chunks take 125 ticks.
     */
    private static final int CHUNKS_PER_TICK = 8;

    /**
     * Raised only once a non-empty queue is built; while true, begin refuses to start again and
     * the tick handler drains the queue.
     */
    private static volatile boolean running;

    /**
     * Each entry is {index into levels, packed chunk key}, so one queue serves every dimension.
     */
    private static final Deque<long[]> QUEUE = new ArrayDeque<>();
    private static ServerLevel[] levels;
    private static int total;
    private static int done;
    private static int restoredBlocks;
    private static MinecraftServer server;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(OreDisable::onServerTick);
        // The disabled flag is stored on the overworld index, so conversion stays off after a
        // restart. A restore left running by the previous server is forgotten.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> {
            // Static state outlives a single server run, so it is reset here before the flag is
            // read.
            running = false;
            QUEUE.clear();
            levels = null;
            server = null;
            boolean disabled = OreSwapIndex.get(e.getServer().overworld()).isDisabled();
            OreVeinConverter.AUTO_CONVERT = !disabled;
            if (disabled) {
                TactileOre.LOGGER.info("Tactile: Ore — mod DÉSACTIVÉ pour ce monde (conversion coupée au démarrage).");
            }
        });
    }

    /**
     * Clears the stored flag and turns automatic conversion back on; nothing is queued or
     * rewritten here.
     */
    public static void enable(MinecraftServer srv, Consumer<Component> feedback) {
        OreSwapIndex.get(srv.overworld()).setDisabled(false);
        OreVeinConverter.AUTO_CONVERT = true;
        feedback.accept(Component.literal("§aTactile: Ore réactivé. La conversion reprendra au fil de l'exploration."));
    }

    public static void begin(MinecraftServer srv, Consumer<Component> feedback) {
        if (running) {
            feedback.accept(Component.literal("§eDésactivation déjà en cours…"));
            return;
        }
        // The flag is written before any work is queued, so a restart during a restore still comes
        // up with conversion off.
        OreSwapIndex.get(srv.overworld()).setDisabled(true);
        OreVeinConverter.AUTO_CONVERT = false;

        List<ServerLevel> levelList = new ArrayList<>();
        for (ServerLevel level : srv.getAllLevels()) {
            levelList.add(level);
        }
        levels = levelList.toArray(new ServerLevel[0]);
        QUEUE.clear();
        // One chunk beyond the view distance; with view distance 10, each player contributes up to
        // a 23 by 23 square of loaded chunks.
        int vd = srv.getPlayerList().getViewDistance() + 1;
        for (int li = 0; li < levels.length; li++) {
            ServerLevel level = levels[li];
            // A set, so a chunk that is both indexed and near a player, or near two players, is
            // queued once.
            Set<Long> keys = new HashSet<>();
            for (long key : OreSwapIndex.get(level).snapshot()) {
                keys.add(key);
            }
            // Also cover every loaded chunk around players, converted or not yet indexed.
            for (ServerPlayer player : level.players()) {
                ChunkPos c = player.chunkPosition();
                for (int dz = -vd; dz <= vd; dz++) {
                    for (int dx = -vd; dx <= vd; dx++) {
                        int cx = c.x() + dx;
                        int cz = c.z() + dz;
                        if (level.hasChunk(cx, cz)) keys.add(ChunkPos.pack(cx, cz));
                    }
                }
            }
            // Fusion and liaison data for the whole area are cleared before any chunk is restored.
            OreFusion.clearArea(level, keys);
            OreLiaisonLinker.clearArea(level, keys);
            // li is stored as a long and cast back to an index into levels when polled.
            for (long key : keys) QUEUE.add(new long[]{li, key});
        }
        total = QUEUE.size();
        done = 0;
        restoredBlocks = 0;
        server = srv;

        // With nothing to restore the flag stays set but running is never raised, so no tick work
        // or final save follows.
        if (total == 0) {
            feedback.accept(Component.literal("§aTactile: Ore désactivé. Aucun chunk converti à restaurer."));
            server = null;
            return;
        }
        running = true;
        feedback.accept(Component.literal("§eDésactivation lancée : repose du minerai vanilla sur "
                + total + " chunk(s) (chargés + index). Patiente…"));
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        if (!running) return;

        int budget = CHUNKS_PER_TICK;
        // Post-decrement allows exactly CHUNKS_PER_TICK iterations, fewer if the queue empties
        // first.
        while (budget-- > 0 && !QUEUE.isEmpty()) {
            long[] entry = QUEUE.poll();
            ServerLevel level = levels[(int) entry[0]];
            long key = entry[1];
            int cx = ChunkPos.getX(key), cz = ChunkPos.getZ(key);
            try {
                // Fetching the chunk this way can load one that is not in memory.
                LevelChunk chunk = level.getChunk(cx, cz);
                restoreChunk(level, chunk);
            } catch (Exception ex) {
                TactileOre.LOGGER.error("Tactile: Ore — repose du chunk {},{} ratée : {}", cx, cz, ex.toString());
            }
            // The key leaves the index and counts as done even when restoring threw, so a failed
            // chunk is not retried.
            OreSwapIndex.get(level).remove(key);
            done++;
            if (done % 50 == 0) {
                broadcast("§eDésactivation : " + done + "/" + total + " chunks…");
            }
        }

        // Reached in the same tick that polls the last entry, so completion does not wait a tick.
        if (QUEUE.isEmpty()) {
            running = false;
            for (ServerLevel level : levels) {
                // Each level is saved so the restored blocks and emptied attachments are written
                // before players are told the mod can be removed.
                level.save(null, false, false);
            }
            broadcast("§aDésactivation terminée : " + restoredBlocks + " bloc(s) de minerai vanilla reposé(s) sur "
                    + done + " chunks. Tu peux retirer le mod en sécurité.");
            server = null;
            levels = null;
        }
    }

    /**
     * Prefers the recorded original block states and rebuilds ore from the pieces' source blocks
     * only when none are recorded. In both cases a position is overwritten only if
     * OreVeins.isSolidHost accepts it, and both attachments end up as empty lists.
     */
    private static void restoreChunk(ServerLevel world, LevelChunk chunk) {
        List<OreOriginal> originals = chunk.hasData(ModAttachments.ORIGINAL_ORES)
                ? chunk.getData(ModAttachments.ORIGINAL_ORES) : List.of();
        for (OreOriginal o : originals) {
            BlockState current = world.getBlockState(o.pos());
            if (OreVeins.isSolidHost(world, o.pos(), current)) {
                world.setBlock(o.pos(), o.state(), PLACE_FLAGS);
                restoredBlocks++;
            }
        }
        // Without recorded originals, fall back to the source ore of each piece.
        if (originals.isEmpty()) {
            for (OrePiece piece : OreVeins.get(chunk)) {
                OreType type = OreTypes.byId(piece.oreType());
                // Ore types without a source block are skipped, leaving their cells as they are.
                if (type.sourceBlock() == null) continue;
                BlockState ore = type.sourceBlock().defaultBlockState();
                for (BlockPos cell : piece.cells()) {
                    if (OreVeins.isSolidHost(world, cell)) {
                        world.setBlock(cell, ore, PLACE_FLAGS);
                        restoredBlocks++;
                    }
                }
            }
        }
        if (chunk.hasData(ModAttachments.ORE_PIECES)) {
            chunk.setData(ModAttachments.ORE_PIECES, new ArrayList<>());
            // Players tracking the chunk are sent the emptied piece list.
            OreVeinNetworking.pushToTrackers(world, chunk);
        }
        if (chunk.hasData(ModAttachments.ORIGINAL_ORES)) {
            chunk.setData(ModAttachments.ORIGINAL_ORES, new ArrayList<>());
        }
    }

    private static void broadcast(String msg) {
        // Null before begin and after completion, so calls then send nothing.
        if (server != null) {
            server.getPlayerList().broadcastSystemMessage(Component.literal(msg), false);
        }
    }
}
