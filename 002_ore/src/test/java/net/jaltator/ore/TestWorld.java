/*
 * Wraps a started server and its overworld for server-side tests. The factory methods turn a block
 * map into a chunk filler and start the server through TestHost; the helpers then load chunks,
 * tick, read the piece lists that OreVeins keeps per chunk, add pieces, run commands and send chip
 * requests as a client would. A chip request only takes effect during the tick that chip runs
 * after sending it. Client replaces the global OreVeinNetworking.CLIENT_SYNC hook with a capturing
 * one and puts the earlier hook back on close, so it belongs in try-with-resources.
 */
package net.jaltator.ore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.jaltator.ore.vein.OrePiece;
import net.jaltator.ore.vein.OreVeinGenerator;
import net.jaltator.ore.vein.OreVeinNetworking;
import net.jaltator.ore.vein.OreVeins;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** A started stand-in server with one level, for the server tests. */
public final class TestWorld {
    public final MinecraftServer server;
    public final ServerLevel level;

    /**
     * Every TestWorld starts its own server, and level is that server's overworld.
     */
    private TestWorld(Map<BlockPos, Block> blocks) {
        server = TestHost.startServer(TestHost.filler(blocks));
        level = server.overworld();
    }

    public static TestWorld start(Map<BlockPos, Block> blocks) { return new TestWorld(blocks); }

    /**
     * With an empty map the filler gives plain stone below y = 64 and air from 64 up.
     */
    public static TestWorld start() { return new TestWorld(Map.of()); }

    /** Exposed iron ore blocks at (x, 63, 8): each becomes a one-cell petit of 3 morceaux. */
    public static TestWorld exposedIron(int... xs) {
        // For example, exposedIron(0, 16) puts ore at (0, 63, 8) in chunk 0 and at (16, 63, 8) in
        // chunk 1, each with air above.
        var blocks = TestHost.blocks();
        for (int x : xs) TestHost.box(blocks, Blocks.IRON_ORE, x, 63, 8, x, 63, 8);
        return new TestWorld(blocks);
    }

    public static Identifier id(String path) { return Identifier.withDefaultNamespace(path); }

    /** An operator holding an iron pickaxe. */
    public ServerPlayer join(double x, double y, double z) {
        ServerPlayer p = TestHost.join(server, x, y, z);
        // The pickaxe is put in hand after TestHost.join has placed the player on the player list.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        return p;
    }

    /** Loads the chunks within r of chunk (0, 0) and runs one tick (they convert). */
    public TestWorld load(int r) {
        TestHost.loadAround(level, 0, 0, r);
        // The tick is needed because chunks loaded by loadAround only convert on the next tick.
        tick(1);
        return this;
    }

    public void tick(int n) { TestHost.tick(server, n); }

    public List<OrePiece> pieces(int cx, int cz) { return OreVeins.get(level.getChunk(cx, cz)); }

    /** The pieces of the loaded chunks within 2 of chunk (0, 0). */
    public List<OrePiece> allPieces() {
        List<OrePiece> out = new ArrayList<>();
        // Only chunks that are already loaded are read, because pieces() goes through getChunk and
        // would load the others; pieces more than two chunks from the origin are never returned.
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++)
                if (level.hasChunk(x, z)) out.addAll(pieces(x, z));
        return out;
    }

    public List<OrePiece> pieces(int role) {
        // Filters allPieces, so it covers only the loaded 5×5 chunks around the origin.
        return allPieces().stream().filter(p -> p.role() == role).toList();
    }

    public <T extends Entity> List<T> entities(Class<T> type) {
        return level.getEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** A piece of the given cells, added to the chunk of its core (as the mod adds its bodies). */
    public OrePiece addPiece(Identifier type, int role, BlockPos... cells) {
        // The fixed seed makes the same cells and role give the same body on every run.
        OrePiece p = OreVeinGenerator.body(List.of(cells), type, RandomSource.create(7), role);
        OreVeins.addPieces(level, List.of(p));
        return p;
    }

    public void run(ServerPlayer p, String command) {
        server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), command);
    }

    public static List<String> chat(ServerPlayer p) {
        return p.messages.stream().map(m -> m.getString()).toList();
    }

    /** The player's client sends a ChipRequest; the server runs it on its next tick. */
    public void chip(ServerPlayer p, OrePiece piece, int cell, int part) {
        chip(p, piece.x(), piece.y(), piece.z(), cell, part);
    }

    public void chip(ServerPlayer p, double x, double y, double z, int cell, int part) {
        // containing floors the coordinates, and >> 4 floors again to chunk coordinates, so x =
        // 24.5 gives block 24 and chunk 1, and x = -0.5 gives block -1 and chunk -1.
        BlockPos core = BlockPos.containing(x, y, z);
        long chunk = ChunkPos.pack(core.getX() >> 4, core.getZ() >> 4);
        NetworkRegistry.sendToServer(p, new OreVeinNetworking.ChipRequest(chunk, x, y, z, cell, part));
        tick(1);
    }

    public static String last(ServerPlayer p) {
        // Returns null when the player has received no messages at all.
        return p.messages.isEmpty() ? null : p.messages.get(p.messages.size() - 1).getString();
    }

    public ItemStack enchant(ItemStack stack, ResourceKey<Enchantment> ench, int lvl) {
        // The enchantment is looked up in the level's registries; getOrThrow fails if the key is
        // not registered.
        stack.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(ench), lvl);
        return stack;
    }

    /** The player's client: payloads sent to it reach the client handlers; Syncs are captured. */
    public static final class Client implements AutoCloseable {
        public final List<OreVeinNetworking.Sync> syncs = new ArrayList<>();
        /**
         * Captured at construction so that close restores whatever hook was installed before this
         * client.
         */
        private final BiConsumer<Long, List<OrePiece>> previous = OreVeinNetworking.CLIENT_SYNC;

        public Client(ServerPlayer player) {
            NetworkRegistry.connect(player, null);
            OreVeinNetworking.CLIENT_SYNC = (chunk, pieces) -> syncs.add(new OreVeinNetworking.Sync(chunk, pieces));
        }

        public List<OreVeinNetworking.Sync> received() {
            // Runs the queued client work first, so payloads already sent reach CLIENT_SYNC before
            // the list is read.
            NetworkRegistry.runClientWork();
            return syncs;
        }

        public OreVeinNetworking.Sync last() {
            List<OreVeinNetworking.Sync> r = received();
            return r.isEmpty() ? null : r.get(r.size() - 1);
        }

        @Override public void close() {
            // Drains pending work while the capturing hook is still installed, then restores the
            // previous hook and disconnects.
            NetworkRegistry.runClientWork();
            OreVeinNetworking.CLIENT_SYNC = previous;
            NetworkRegistry.connect(null, null);
        }
    }
}
