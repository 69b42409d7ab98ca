package net.jaltator.ore;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** The host's part in the tests: the mod is constructed once per JVM (the game bus is static). */
public final class TestHost {
    private TestHost() {}

    public static final IEventBus MOD_BUS = BusBuilder.builder().build();
    public static final ModContainer CONTAINER = new ModContainer(TactileOre.MOD_ID, "1.0.0");

    static {
        new TactileOre(MOD_BUS, CONTAINER);
        MOD_BUS.post(new RegisterPayloadHandlersEvent());
    }

    public static void boot() {}

    /** Stone below y = 64, air above, with the given blocks over it. */
    public static ServerLevel.ChunkFiller filler(Map<BlockPos, Block> blocks) {
        return (x, y, z) -> {
            Block b = blocks.get(new BlockPos(x, y, z));
            if (b != null) return b.defaultBlockState();
            return (y < 64 ? Blocks.STONE : Blocks.AIR).defaultBlockState();
        };
    }

    /** A box of one block, inclusive corners, added to a block map. */
    public static Map<BlockPos, Block> box(Map<BlockPos, Block> into, Block b, int x0, int y0, int z0, int x1, int y1, int z1) {
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) into.put(new BlockPos(x, y, z), b);
        return into;
    }

    public static Map<BlockPos, Block> blocks() { return new HashMap<>(); }

    /** A started server with one level: commands registered, ServerStartedEvent posted. */
    public static MinecraftServer startServer(ServerLevel.ChunkFiller filler) {
        boot();
        MinecraftServer server = new MinecraftServer();
        new ServerLevel(server, 1234L, filler);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    /** An operator (level 2) joining at a position. */
    public static ServerPlayer join(MinecraftServer server, double x, double y, double z) {
        ServerPlayer p = new ServerPlayer(server.overworld(), 2);
        p.snapTo(x, y, z, 0f, 0f);
        server.getPlayerList().placeNewPlayer(p);
        return p;
    }

    /** Loads the chunks within r of (cx, cz) (they convert on the next tick). */
    public static void loadAround(ServerLevel level, int cx, int cz, int r) {
        for (int x = cx - r; x <= cx + r; x++)
            for (int z = cz - r; z <= cz + r; z++) level.getChunk(x, z);
    }

    public static void tick(MinecraftServer server, int n) {
        for (int i = 0; i < n; i++) server.tickServer();
    }
}
