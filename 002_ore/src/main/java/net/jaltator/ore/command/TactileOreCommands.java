/*
 * Registers the op-only `/tactileore` command tree and implements its handlers. `disable` and
 * `enable` hand off to `OreDisable` with a callback that relays each message to the sender and to
 * other ops. `regen` and `scan` walk the square of loaded chunks around the player's chunk.
 * `regen` empties the chunks' Tactile pieces, clears links and fusions for the same chunk keys,
 * then rebuilds pieces through `OreVeinConverter` and re-registers the small buried deposits.
 * `scan` only counts, without changing anything. `autoconvert` reads or writes the shared static
 * flag `OreVeinConverter.AUTO_CONVERT`.
 */
package net.jaltator.ore.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.jaltator.ore.registry.ModAttachments;
import net.jaltator.ore.type.OreType;
import net.jaltator.ore.type.OreTypes;
import net.jaltator.ore.vein.OreDisable;
import net.jaltator.ore.vein.OreFusion;
import net.jaltator.ore.vein.OreLiaisonLinker;
import net.jaltator.ore.vein.OrePiece;
import net.jaltator.ore.vein.OreVeinConverter;
import net.jaltator.ore.vein.OreVeinNetworking;
import net.jaltator.ore.vein.OreVeins;

/**
 * Commandes {@code /tactileore} : disable, enable, regen [rayon],
 * scan [rayon] et autoconvert [on|off].
 *
 * <p>{@code regen} vide les gisements Tactile des chunks chargés autour du
 * joueur, nettoie liaisons et fusions de la zone, puis reconstruit les cœurs
 * et enregistre les petits gisements enfouis.
 *
 * <p>Permission : op (niveau gamemaster).
 */
public final class TactileOreCommands {

    /** Rayon par défaut, en chunks autour du joueur. */
    private static final int DEFAULT_RADIUS = 4;

    /**
     * Private constructor: the class only holds static methods and cannot be instantiated.
     */
    private TactileOreCommands() {}

    /**
     * Must be called during mod setup, before commands are registered; the listener registers the
     * tree again each time `RegisterCommandsEvent` fires.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> {
            var dispatcher = e.getDispatcher();
            // The permission check sits on the root literal, so every subcommand inherits it. The
            // radius arguments are limited to 0–12 by Brigadier; with no argument the handlers get
            // `DEFAULT_RADIUS` 4, that is a 9×9 square of up to 81 chunks.
            dispatcher.register(Commands.literal("tactileore")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.literal("disable")
                            .executes(ctx -> {
                                CommandSourceStack src = ctx.getSource();
                                // Passing `true` to `sendSuccess` also broadcasts each message to
                                // other operators.
                                OreDisable.begin(src.getServer(),
                                        m -> src.sendSuccess(() -> m, true));
                                return 1;
                            }))
                    .then(Commands.literal("enable")
                            .executes(ctx -> {
                                CommandSourceStack src = ctx.getSource();
                                OreDisable.enable(src.getServer(),
                                        m -> src.sendSuccess(() -> m, true));
                                return 1;
                            }))
                    .then(Commands.literal("regen")
                            .executes(ctx -> regen(ctx, DEFAULT_RADIUS))
                            .then(Commands.argument("radius",
                                    IntegerArgumentType.integer(0, 12))
                                    .executes(ctx -> regen(ctx,
                                            IntegerArgumentType.getInteger(ctx,
                                                    "radius")))))
                    .then(Commands.literal("scan")
                            .executes(ctx -> scan(ctx, DEFAULT_RADIUS))
                            .then(Commands.argument("radius",
                                    IntegerArgumentType.integer(0, 12))
                                    .executes(ctx -> scan(ctx,
                                            IntegerArgumentType.getInteger(ctx,
                                                    "radius")))))
                    .then(Commands.literal("autoconvert")
                            .executes(TactileOreCommands::autoconvertReport)
                            .then(Commands.literal("on")
                                    .executes(ctx -> setAutoconvert(ctx, true)))
                            .then(Commands.literal("off")
                                    .executes(ctx -> setAutoconvert(ctx, false)))));
        });
    }

    /**
     * Returns 1 on success, and 0 when the sender is not a player or no Tactile piece is loaded in
     * the area.
     */
    private static int regen(CommandContext<CommandSourceStack> ctx,
            int radiusChunks) {
        CommandSourceStack source = ctx.getSource();
        // The centre of the area is the player's chunk, so the console and command blocks are
        // refused.
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal(
                    "Cette commande doit être exécutée par un joueur."));
            return 0;
        }
        ServerLevel world = source.getLevel();
        // Clamped again because this method is also reached with `DEFAULT_RADIUS` without going
        // through the argument's bounds.
        int r = Math.max(0, Math.min(radiusChunks, 12));
        ChunkPos center = player.chunkPosition();

        // 1. Collecte les cellules des gisements existants par type, puis vide
        //    les gisements de chaque chunk et synchronise les clients.
        Map<Identifier, List<BlockPos>> cellsByType = new LinkedHashMap<>();
        Set<Long> chunkKeys = new HashSet<>();
        int oldCount = 0;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int cx = center.x() + dx;
                int cz = center.z() + dz;
                // Chunks that are not loaded are skipped, so `getChunkAt` is only reached for
                // chunks already in memory.
                if (!world.hasChunk(cx, cz)) continue;
                LevelChunk chunk = world.getChunkAt(
                        new BlockPos(cx << 4, 0, cz << 4));
                List<OrePiece> pieces = OreVeins.get(chunk);
                if (!pieces.isEmpty()) {
                    for (OrePiece p : pieces) {
                        // Cells of every piece of the same type are pooled into a single list,
                        // whatever chunk they came from. The `LinkedHashMap` keeps the types in
                        // first-seen order, which becomes the order of `mixPool`.
                        cellsByType
                                .computeIfAbsent(p.oreType(), k -> new ArrayList<>())
                                .addAll(p.cells());
                    }
                    oldCount += pieces.size();
                    // The attachment is emptied before rebuilding so that `addPieces` does not add
                    // to the old pieces. `pushToTrackers` sends the emptied list to clients
                    // watching the chunk.
                    chunk.setData(ModAttachments.ORE_PIECES, List.of());
                    OreVeinNetworking.pushToTrackers(world, chunk);
                }
                // Every loaded chunk key is recorded, even without pieces, so the link and fusion
                // cleanup covers the whole scanned square.
                chunkKeys.add(ChunkPos.pack(cx, cz));
            }
        }
        // Nothing was emptied when this holds, since only chunks with pieces are cleared;
        // returning here leaves links and fusions untouched.
        if (cellsByType.isEmpty()) {
            source.sendFailure(Component.literal(
                    "Aucun gisement Tactile chargé dans la zone (rayon "
                            + r + " chunks)."));
            return 0;
        }

        // 2. Nettoie les liaisons et les fusions de la zone.
        OreLiaisonLinker.clearArea(world, chunkKeys);
        OreFusion.clearArea(world, chunkKeys);

        // 3. Reconstruit les cœurs à partir des cellules collectées, puis
        //    enregistre les petits gisements enfouis.
        RandomSource random = RandomSource.create(
                world.getSeed() ^ center.pack() ^ (System.nanoTime() & 0xFFFFL));
        List<Identifier> mixPool = new ArrayList<>(cellsByType.keySet());
        List<OrePiece> rebuilt = new ArrayList<>();
        List<OreFusion.Petit> buried = new ArrayList<>();
        // `rebuilt` and `buried` are output lists filled by the call and consumed just below.
        OreVeinConverter.buildCoeurs(world, cellsByType, mixPool, random,
                rebuilt, buried, true);
        OreVeins.addPieces(world, rebuilt);
        for (OreFusion.Petit p : buried) {
            OreFusion.registerPetit(world, p);
        }
        // Copied into locals that never change because the message lambda cannot capture
        // `oldCount` or `r`-dependent counters that were modified in the loop.
        int oldN = oldCount;
        int newN = rebuilt.size();
        int buriedN = buried.size();
        int chunks = chunkKeys.size();
        // `false`: the result is shown to the sender only, not broadcast.
        source.sendSuccess(() -> Component.literal("Régénéré : " + oldN + " → "
                + newN + " gisements + " + buriedN + " petits enfouis (fusion/"
                + "tentacules au fil des ticks) sur " + chunks
                + " chunks (rayon " + r + ")."), false);
        return 1;
    }

    /**
     * Read-only: reports raw ore blocks still present and converted pieces per type, and never
     * modifies a chunk.
     */
    private static int scan(CommandContext<CommandSourceStack> ctx,
            int radiusChunks) {
        CommandSourceStack source = ctx.getSource();
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal(
                    "Cette commande doit être exécutée par un joueur."));
            return 0;
        }
        ServerLevel world = source.getLevel();
        int r = Math.max(0, Math.min(radiusChunks, 12));
        ChunkPos center = player.chunkPosition();

        Map<Identifier, Integer> oreBlocks = new LinkedHashMap<>();
        Map<Identifier, int[]> pieces = new LinkedHashMap<>(); // gis, cases
        int chunks = 0;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int cx = center.x() + dx;
                int cz = center.z() + dz;
                if (!world.hasChunk(cx, cz)) continue;
                chunks++;
                LevelChunk chunk = world.getChunkAt(
                        new BlockPos(cx << 4, 0, cz << 4));
                // A section is skipped when it is null, all air, or its palette cannot hold a
                // block that `OreTypes` maps to a type. This avoids the 16×16×16 = 4096 lookups
                // for most sections.
                for (LevelChunkSection sec : chunk.getSections()) {
                    if (sec == null || sec.hasOnlyAir()
                            || !sec.getStates().maybeHas(
                                    st -> OreTypes.forBlock(st.getBlock()) != null)) {
                        continue;
                    }
                    for (int y = 0; y < 16; y++)
                        for (int z = 0; z < 16; z++)
                            for (int x = 0; x < 16; x++) {
                                OreType t = OreTypes.forBlock(sec
                                        .getBlockState(x, y, z).getBlock());
                                if (t != null) {
                                    // Counts raw blocks per type id; the first block of a type
                                    // inserts 1, then each further block adds 1.
                                    oreBlocks.merge(t.id(), 1, Integer::sum);
                                }
                            }
                }
                // Per type, `c[0]` counts pieces and `c[1]` sums their cells; two pieces of 3 and
                // 5 cells give [2, 8].
                for (OrePiece p : OreVeins.get(chunk)) {
                    int[] c = pieces.computeIfAbsent(p.oreType(),
                            k -> new int[2]);
                    c[0]++;
                    c[1] += p.cells().size();
                }
            }
        }

        // Final copy of the chunk counter so the message lambda can capture it.
        int chunksF = chunks;
        source.sendSuccess(() -> Component.literal("=== Scan : " + chunksF
                + " chunks chargés (rayon " + r + ") ==="), false);
        if (oreBlocks.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "Blocs de minerai NON convertis : aucun."), false);
        } else {
            source.sendSuccess(() -> Component.literal(
                    "Blocs de minerai NON convertis (worldgen en attente) :"),
                    false);
            // One chat line per type, in the order the types were first met during the walk.
            oreBlocks.forEach((id, n) -> source.sendSuccess(() -> Component
                    .literal("  " + id + " : " + n + " blocs"), false));
        }
        if (pieces.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "Gisements Tactile convertis : aucun."), false);
        } else {
            source.sendSuccess(() -> Component.literal(
                    "Gisements Tactile convertis :"), false);
            pieces.forEach((id, c) -> source.sendSuccess(() -> Component
                    .literal("  " + id + " : " + c[0] + " gisements, "
                            + c[1] + " cases"), false));
        }
        return 1;
    }

    /**
     * Reports the current state of the shared flag without changing it.
     */
    private static int autoconvertReport(
            CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Conversion auto : "
                        + (OreVeinConverter.AUTO_CONVERT ? "ON" : "OFF")),
                false);
        return 1;
    }

    private static int setAutoconvert(CommandContext<CommandSourceStack> ctx,
            boolean on) {
        // A static field: the change applies to every level on the server at once.
        OreVeinConverter.AUTO_CONVERT = on;
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Conversion auto = " + (on ? "ON."
                        : "OFF (minerai brut laissé en place dans les chunks neufs).")),
                false);
        return 1;
    }
}
