/*
 * Starts a server level over the world function below and builds the mod on its own bus with the
 * client class registered. It posts the payload, renderer, client setup, command and
 * server-started events. A player placed in the cave connects the client, 25 chunks are handed to
 * the client level, and 300 ticks of server and client follow. It then prints the replies to two
 * tactileore commands and the piece count of each loaded chunk.
 */
package net.jaltator.ore.example;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.jaltator.ore.TactileOre;
import net.jaltator.ore.client.TactileOreClient;
import net.jaltator.ore.vein.OreVeins;

/** The host's part: loads the mod on the stand-in server and client, explores a small cave, asks /tactileore. */
public final class ExampleHost {
    private ExampleHost() {}

    /** Stone with a cave around (8, 40, 8) and ore deposits: two large (cores), some touching the cave, some buried. */
    static BlockState world(int x, int y, int z) {
        // Stone lies below y = 64 and air above; each later check overwrites the earlier ones, so
        // an ore box wins over the cave.
        Block b = y < 64 ? Blocks.STONE : Blocks.AIR;
        // The cave is 8 by 4 by 8 blocks of air: x and z from 4 to 11, y from 40 to 43.
        if (x >= 4 && x <= 11 && y >= 40 && y <= 43 && z >= 4 && z <= 11) b = Blocks.AIR;
        // Iron, 4 by 2 by 4 or 32 blocks, lies below the cave floor.
        if (x >= 2 && x <= 5 && y >= 35 && y <= 36 && z >= 2 && z <= 5) b = Blocks.IRON_ORE;
        // Copper, 3 by 3 by 3 or 27 blocks, lies at x 20 to 22 in chunk (1, 0), away from the
        // cave.
        if (x >= 20 && x <= 22 && y >= 38 && y <= 40 && z >= 4 && z <= 6) b = Blocks.COPPER_ORE;
        // Two coal blocks at x = 12 sit right against the cave wall at x = 11.
        if (x == 12 && y == 41 && (z == 6 || z == 7)) b = Blocks.COAL_ORE;
        // Two gold blocks at y = 39 sit just under the cave floor at y = 40.
        if ((x == 6 || x == 7) && y == 39 && z == 6) b = Blocks.GOLD_ORE;
        // One diamond at y = 20, far below the cave.
        if (x == 8 && y == 20 && z == 8) b = Blocks.DIAMOND_ORE;
        // Two redstone blocks at negative x, in chunk (-1, 0).
        if ((x == -5 || x == -4) && y == 30 && z == 3) b = Blocks.REDSTONE_ORE;
        return b.defaultBlockState();
    }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer();
        // Seed 42, with blocks taken from world.
        ServerLevel level = new ServerLevel(server, 42L, ExampleHost::world);

        IEventBus modBus = BusBuilder.builder().build();
        // The mod gets the mod bus in its constructor, so its listeners are on it before any event
        // below is posted.
        new TactileOre(modBus, new ModContainer(TactileOre.MOD_ID, "1.0.0"));
        modBus.register(TactileOreClient.class);
        modBus.post(new RegisterPayloadHandlersEvent());
        // A temporary directory holds the client's files.
        Minecraft mc = Minecraft.start(modBus, Files.createTempDirectory("tactileore-example"), List.of());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new FMLClientSetupEvent());
        // Registers the commands on the dispatcher that the player's commands below go through.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        // Built with 2, where the refused guest in CommandsTest has 0.
        ServerPlayer player = new ServerPlayer(level, 2);
        // The player is placed inside the cave air.
        player.snapTo(8, 40, 8, 0f, 0f);
        server.getPlayerList().placeNewPlayer(player);
        mc.connect(player);
        // Hands the 5 by 5 chunks, x and z from -2 to 2, to the client level.
        for (int cx = -2; cx <= 2; cx++)
            for (int cz = -2; cz <= 2; cz++) mc.level.loadChunk(level.getChunk(cx, cz));
        // 300 paired ticks give conversion and client syncing time to run before anything is
        // printed.
        for (int t = 0; t < 300; t++) {
            server.tickServer();
            mc.tick();
        }

        for (String command : List.of("tactileore scan 2", "tactileore autoconvert")) {
            System.out.println("> /" + command);
            // Cleared so that each printout holds only that command's replies.
            player.messages.clear();
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
            player.messages.stream().map(Component::getString).forEach(System.out::println);
        }
        System.out.println("Pieces per loaded chunk:");
        // OreVeins.get returns the chunk's pieces, and its size is printed.
        for (int cx = -2; cx <= 2; cx++)
            for (int cz = -2; cz <= 2; cz++)
                System.out.println("  chunk " + cx + "," + cz + " : " + OreVeins.get(level.getChunk(cx, cz)).size());
    }
}
