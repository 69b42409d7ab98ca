package net.jaltator.ore.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.jaltator.ore.TestHost;
import net.jaltator.ore.TestWorld;
import net.jaltator.ore.vein.OrePiece;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * The host's client part in the tests: {@code TactileOreClient} registered on the mod bus as FML does, one
 * client started over a resource folder, then the renderer and setup events posted, once per JVM.
 */
public final class ClientTestHost {
    private ClientTestHost() {}

    private static final Path ROOT = Path.of("target", "client-host").toAbsolutePath();
    public static final Path GAME_DIR = ROOT.resolve("game");
    public static final Path RESOURCES = ROOT.resolve("resources");
    public static final Minecraft MC;
    public static final EntityRenderersEvent.RegisterRenderers RENDERERS = new EntityRenderersEvent.RegisterRenderers();

    static {
        TestHost.boot();
        deleteTree(ROOT);
        try {
            Files.createDirectories(GAME_DIR);
            Files.createDirectories(RESOURCES);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        TestHost.MOD_BUS.register(TactileOreClient.class);
        MC = Minecraft.start(TestHost.MOD_BUS, GAME_DIR, List.of(RESOURCES));
        TestHost.MOD_BUS.post(RENDERERS);
        TestHost.MOD_BUS.post(new FMLClientSetupEvent());
    }

    /**
     * Nine exposed one-cell iron petits at x, z in {4, 8, 12} (y 63, under open sky), one more at (24, 63, 8) in
     * chunk (1, 0), and a buried 27-cell iron core around (3, 21, 3).
     */
    public static Map<BlockPos, Block> cave() {
        var blocks = TestHost.box(TestHost.blocks(), Blocks.IRON_ORE, 2, 20, 2, 4, 22, 4);
        for (int x = 4; x <= 12; x += 4)
            for (int z = 4; z <= 12; z += 4) TestHost.box(blocks, Blocks.IRON_ORE, x, 63, z, x, 63, z);
        return TestHost.box(blocks, Blocks.IRON_ORE, 24, 63, 8, 24, 63, 8);
    }

    /** An item model with one layer, {@code minecraft:item/<item>} drawn with {@code minecraft:<texture>}. */
    public static void writeItemModel(String item, String texture) {
        writeResource("assets/minecraft/models/item/" + item + ".json",
                "{\"parent\":\"minecraft:item/generated\",\"textures\":{\"layer0\":\"minecraft:" + texture + "\"}}");
    }

    /** The id of the pack serving a resource, null when none does. */
    public static String source(Identifier id) {
        return MC.getResourceManager().getResource(id).map(Resource::sourcePackId).orElse(null);
    }

    /** A file of the client's resource folder, e.g. {@code assets/minecraft/models/item/raw_iron.json}. */
    public static void writeResource(String path, String text) {
        try {
            Path p = RESOURCES.resolve(path);
            Files.createDirectories(p.getParent());
            Files.writeString(p, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A PNG of one row of ARGB pixels at {@code file}. */
    public static void writePng(Path file, int... argb) {
        try (NativeImage img = new NativeImage(argb.length, 1, false)) {
            for (int x = 0; x < argb.length; x++) img.setPixel(x, 0, argb[x]);
            Files.createDirectories(file.getParent());
            img.writeToFile(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An item texture {@code minecraft:textures/<path>.png} in the resource folder. */
    public static void writeTexture(String path, int... argb) {
        writePng(RESOURCES.resolve("assets/minecraft/textures/" + path + ".png"), argb);
    }

    public static void deleteTree(Path dir) {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A started server with the given blocks and an operator holding an iron pickaxe at (x, y, z), the chunks
     * within 1 of (0, 0) converted; then the client joins and loads those chunks, which asks the server for their
     * pieces, and takes the answer on its next tick.
     */
    public static final class Session implements AutoCloseable {
        public final TestWorld world;
        public final ServerPlayer serverPlayer;
        public final LocalPlayer player;

        public Session(Map<BlockPos, Block> blocks, double x, double y, double z) {
            world = TestWorld.start(blocks);
            serverPlayer = world.join(x, y, z);
            world.load(1);
            player = MC.connect(serverPlayer);
            for (int cx = -1; cx <= 1; cx++)
                for (int cz = -1; cz <= 1; cz++) MC.level.loadChunk(world.level.getChunk(cx, cz));
            world.tick(1);
            MC.tick();
        }

        /** Game ticks: the client's, then the server's (its answers reach the client on the next one). */
        public void tick(int n) {
            for (int i = 0; i < n; i++) {
                MC.tick();
                world.tick(1);
            }
        }

        /**
         * Stands both players two blocks south of the first one-cell petit of chunk (0, 0) whose morceaux the mod's
         * aim finds from there, facing that morceau.
         */
        public OreMiningClient.Target aim() {
            for (OrePiece p : OreClientPieces.get(0L)) {
                if (p.role() != OrePiece.ROLE_PETIT || p.cells().size() != 1) continue;
                BlockPos cell = p.cells().get(0);
                player.setPos(cell.getX() + 0.5, 64, cell.getZ() + 2.5);
                serverPlayer.setPos(cell.getX() + 0.5, 64, cell.getZ() + 2.5);
                OreMiningClient.Target t = aimAt(cell);
                if (t != null) return t;
            }
            throw new AssertionError("No morceau in sight");
        }

        private OreMiningClient.Target aimAt(BlockPos cell) {
            Vec3 eye = player.getEyePosition();
            for (int dy = 1; dy <= 12; dy++)
                for (int dx = -4; dx <= 4; dx++)
                    for (int dz = -4; dz <= 4; dz++) {
                        double tx = cell.getX() + 0.5 + dx * 0.1 - eye.x, ty = cell.getY() + 1 + dy * 0.05 - eye.y;
                        double tz = cell.getZ() + 0.5 + dz * 0.1 - eye.z;
                        player.snapTo(player.getX(), player.getY(), player.getZ(), (float) Math.toDegrees(Math.atan2(-tx, tz)),
                                (float) Math.toDegrees(-Math.atan2(ty, Math.hypot(tx, tz))));
                        OreMiningClient.Target t = OreMiningClient.findTarget(MC);
                        if (t != null && t.piece().cells().contains(cell)) return t;
                    }
            return null;
        }

        /** Releases attack, leaves, and lets the client tick empty so its predictions and debris run out. */
        @Override public void close() {
            MC.options.keyAttack.setDown(false);
            MC.screen = null;
            MC.disconnect();
            for (int i = 0; i < 12; i++) MC.tick();
        }
    }
}
