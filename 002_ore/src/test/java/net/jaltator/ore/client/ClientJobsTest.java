/*
 * Drives the mod's client side through the NeoForge event bus and the client classes, one test per
 * job. The jobs are: syncs filling and clearing OreClientPieces, OreVeinCache and OreSectionIndex;
 * section and per-frame geometry; the entity renderers; client collision matched against server
 * collision; held-attack chipping and harvesting; debris lifetime and dust; generated item icons;
 * palettes read from drop textures; and the render-pass hook that fills missing sampler slots.
 * Expected geometry is made by calling the ProceduralOre emitters directly and comparing vertices.
 * Tests share static client state through ClientTestHost.MC, so most open a Session in
 * try-with-resources to have it closed even when an assertion fails.
 */
package net.jaltator.ore.client;

import static net.jaltator.ore.client.ClientTestHost.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.opengl.GlProgram;
import com.mojang.blaze3d.opengl.GlRenderPipeline;
import com.mojang.blaze3d.opengl.Uniform;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferBuilder.Vertex;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.jaltator.ore.TestHost;
import net.jaltator.ore.TestWorld;
import net.jaltator.ore.client.ClientTestHost.Session;
import net.jaltator.ore.client.icon.OreIconPack;
import net.jaltator.ore.client.procedural.OrePalette;
import net.jaltator.ore.client.procedural.ProceduralOre;
import net.jaltator.ore.client.render.OreChunkEntityRenderer;
import net.jaltator.ore.client.render.OreShardEntityRenderer;
import net.jaltator.ore.config.TactileOreConfig;
import net.jaltator.ore.entity.OreChunkEntity;
import net.jaltator.ore.entity.OreShardEntity;
import net.jaltator.ore.mixin.client.GlRenderPassMixin;
import net.jaltator.ore.registry.ModEntities;
import net.jaltator.ore.type.OreCategory;
import net.jaltator.ore.type.OreType;
import net.jaltator.ore.type.OreTypes;
import net.jaltator.ore.vein.OrePiece;
import net.jaltator.ore.vein.OreServerCollision;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** One test per client job C1–C10 of JOBS.md, through the client as TactileOreClient registers it. */
class ClientJobsTest {

    /**
     * Default-namespace id "raw_iron", the same one OreTypes.byId resolves in c4.
     */
    private static final Identifier IRON = TestWorld.id("raw_iron");
    /** An exposed one-cell petit of {@link ClientTestHost#cave()}, in section (0, 3, 0). */
    static final BlockPos PETIT = new BlockPos(8, 63, 8);
    /**
     * Block particles of stone; c6 treats their appearance as the sign that a chip has landed.
     */
    static final BlockParticleOption STONE_DUST = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState());

    static Session cave() {
        // The player joins at x 8.5, z 10.5, two blocks along z from PETIT's column, at y 64.
        return new Session(ClientTestHost.cave(), 8.5, 64, 10.5);
    }

    /** The server's piece holding a cell, null once it is gone. */
    static OrePiece serverPiece(Session s, BlockPos cell) {
        // Searches only the loaded chunks within two of the origin and returns the first piece
        // whose cells include the given cell.
        return s.world.allPieces().stream().filter(p -> p.cells().contains(cell)).findFirst().orElse(null);
    }

    /** A section compile: what the mod adds to the section's solid layer. */
    static List<Vertex> sectionVertices(BlockPos origin) {
        // post returns the event; runRenderers fills one buffer per layer, and a missing SOLID
        // buffer means the mod added nothing, which is returned as an empty list.
        var ctx = NeoForge.EVENT_BUS.post(new AddSectionGeometryEvent(origin, MC.level)).runRenderers();
        BufferBuilder b = ctx.buffers.get(ChunkSectionLayer.SOLID);
        return b == null ? List.of() : b.vertices();
    }

    /** A frame's custom geometry (camera at the origin). */
    static List<Vertex> frame() {
        SubmitNodeCollector collector = new SubmitNodeCollector();
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(new LevelRenderState(), new PoseStack(), collector));
        // A null buffer means nothing was submitted to the mod's solid layer this frame.
        BufferBuilder b = collector.buffers.get(ProceduralOre.SOLID_LAYER);
        return b == null ? List.of() : b.vertices();
    }

    static List<List<Float>> xyz(List<Vertex> vertices) {
        // Keeps positions only, so comparisons ignore light and every other vertex attribute.
        return vertices.stream().map(v -> List.of(v.x, v.y, v.z)).toList();
    }

    @Test
    void c1SetupRegistersTheConfigScreenAndBothRenderers() {
        var renderers = ClientTestHost.RENDERERS.renderers();
        // orElseThrow fails the test when no config screen factory is registered on the container.
        IConfigScreenFactory factory = TestHost.CONTAINER.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        assertInstanceOf(ConfigurationScreen.class, factory.createScreen(TestHost.CONTAINER, null));
        var ctx = new EntityRendererProvider.Context();
        assertInstanceOf(OreChunkEntityRenderer.class, renderers.get(ModEntities.ORE_CHUNK.get()).create(ctx));
        assertInstanceOf(OreShardEntityRenderer.class, renderers.get(ModEntities.ORE_SHARD.get()).create(ctx));
    }

    @Test
    void c2SyncFillsTheStoreAndUnloadsEmptyIt() {
        // Cleared first so the dirty-section checks below only see sections marked during this
        // session.
        MC.levelRenderer.dirtySections.clear();
        long chunk1 = ChunkPos.pack(1, 0);
        // Section y 3 covers blocks 48–63 and holds PETIT, section y 1 covers 16–31 and holds the
        // buried core, and other is section 3 of chunk (1, 0).
        long petit = SectionPos.asLong(0, 3, 0), core = SectionPos.asLong(0, 1, 0), other = SectionPos.asLong(1, 3, 0);
        try (Session s = cave()) {
            // Converted before the client joined: the pieces are the answers to its chunk loads' requests.
            assertEquals(s.world.pieces(0, 0), OreClientPieces.get(0L));
            assertEquals(s.world.pieces(1, 0), OreClientPieces.get(chunk1));
            assertFalse(OreClientPieces.get(chunk1).isEmpty());
            for (long section : List.of(petit, core, other)) {
                assertTrue(OreSectionIndex.has(section));
                assertTrue(MC.levelRenderer.dirtySections.contains(section));
            }
            // Unloading chunk (0, 0) drops only that chunk's entries; chunk 1's section and
            // exposed cells stay until the disconnect below.
            MC.level.unloadChunk(0, 0);
            assertEquals(List.of(), OreClientPieces.get(0L));
            assertEquals(List.of(), OreVeinCache.exposed(0L));
            assertFalse(OreSectionIndex.has(petit));
            assertTrue(OreSectionIndex.has(other));
            assertFalse(OreVeinCache.exposed(chunk1).isEmpty());
            MC.disconnect();
            assertEquals(List.of(), OreClientPieces.get(chunk1));
            assertEquals(List.of(), OreVeinCache.exposed(chunk1));
            assertFalse(OreSectionIndex.has(other));
        }
    }

    @Test
    void c3SectionGeometryShowsTheExposedCellsOnly() {
        try (Session s = cave()) {
            // Origin y 48 is section (0, 3, 0), the one holding PETIT.
            List<Vertex> exposed = sectionVertices(new BlockPos(0, 48, 0));
            assertFalse(exposed.isEmpty());
            for (Vertex v : exposed) {
                // Section-relative: around the cells' centres (4.5 to 12.5, 15.5, 4.5 to 12.5), lit by the sky above.
                assertTrue(v.x > 3.5 && v.x < 13.5 && v.y > 14.5 && v.y < 16.5 && v.z > 3.5 && v.z < 13.5,
                        v.x + " " + v.y + " " + v.z);
                // 15 << 20 packs sky light 15 with block light 0, which is open sky at y 64.
                assertEquals(15 << 20, v.light);
            }
            // The core's section is indexed, yet its compile adds nothing, because only exposed
            // cells are drawn.
            assertTrue(OreSectionIndex.has(SectionPos.asLong(0, 1, 0)));
            assertEquals(List.of(), sectionVertices(new BlockPos(0, 16, 0))); // the buried core
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<Vertex> submit(Entity entity) {
        EntityRenderer renderer = ClientTestHost.RENDERERS.renderers().get(entity.getType())
                .create(new EntityRendererProvider.Context());
        EntityRenderState state = renderer.createRenderState();
        // Partial tick 0, so the entity is drawn at its current position.
        renderer.extractRenderState(entity, state, 0f);
        SubmitNodeCollector collector = new SubmitNodeCollector();
        renderer.submit(state, new PoseStack(), collector, new CameraRenderState());
        // get returns null if nothing reached ProceduralOre.SOLID_LAYER, and the call then throws,
        // failing the test.
        return collector.buffers.get(ProceduralOre.SOLID_LAYER).vertices();
    }

    @Test
    void c4EntityRenderersSubmitTheMorceauAndTheShardWithTheirLight() {
        // Loading radius 0 loads chunk (0, 0) alone, which is enough for both spawns at x 8.5 and
        // 9.5.
        TestWorld w = TestWorld.start().load(0);
        float[] up = {0, 1, 0};
        OreChunkEntity.spawn(w.level, 8.5, 64, 8.5, 42, 3, 1, OrePiece.ROLE_PETIT, up, IRON, RandomSource.create(1));
        OreShardEntity.spawn(w.level, 9.5, 64, 8.5, 0, 0, 0, IRON, 5, 1f, OrePiece.ROLE_PETIT, false);
        int sky = 15 << 20;
        OreType iron = OreTypes.byId(IRON);
        BufferBuilder morceau = new BufferBuilder(), shard = new BufferBuilder();
        // The expected geometry is emitted with the same arguments the spawn used: seed 42, the
        // values 3 and 1, the role and the up vector.
        ProceduralOre.emitFallenMorceau(new PoseStack().last(), morceau, sky, iron, OrePiece.ROLE_PETIT, 42, 3, 1, up);
        ProceduralOre.emitShard(new PoseStack().last(), shard, iron, sky, 5, 1f, OrePiece.ROLE_PETIT);

        List<Vertex> chunkDrawn = submit(w.entities(OreChunkEntity.class).get(0));
        // The morceau is compared position by position, while the shard is compared by vertex
        // count and by light only.
        assertEquals(xyz(morceau.vertices()), xyz(chunkDrawn));
        List<Vertex> shardDrawn = submit(w.entities(OreShardEntity.class).get(0));
        assertEquals(shard.vertices().size(), shardDrawn.size());
        assertFalse(shardDrawn.isEmpty());
        for (Vertex v : chunkDrawn) assertEquals(sky, v.light);
        for (Vertex v : shardDrawn) assertEquals(sky, v.light);
    }

    static List<VoxelShape> clientShapes(AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        OreClientCollision.collect(MC.level, box, out::add); // as EntityCollisionMixin asks for the local player
        return out;
    }

    @Test
    void c5ExposedCellsAroundThePlayerCollide() {
        try (Session s = cave()) {
            // A player-sized box around PETIT at (8, 63, 8).
            AABB around = new AABB(7.2, 62.2, 7.2, 9.8, 64.8, 9.8);
            List<VoxelShape> shapes = clientShapes(around);
            assertFalse(shapes.isEmpty());
            // Every shape only has to touch this wider box, which allows for shapes that reach
            // just past the query box.
            AABB near = new AABB(6, 61, 6, 11, 66, 11);
            for (VoxelShape shape : shapes) assertTrue(shape.bounds().intersects(near), shape.bounds()::toString);
            // The box lies in section y 1 near the core, whose cells are buried and do not
            // collide.
            assertEquals(List.of(), clientShapes(new AABB(1.2, 19.2, 1.2, 5.8, 23.8, 5.8))); // the buried core

            OrePiece petit = serverPiece(s, PETIT);
            assertTrue(OreVeinCache.exposed(0L).stream().anyMatch(e -> e.piece().equals(petit)));
            // In creative mode one chip removes the whole piece.
            s.serverPlayer.setGameMode(GameType.CREATIVE);
            s.world.chip(s.serverPlayer, petit, 0, 0); // the whole piece goes
            // The extra tick lets the client receive the Sync that removes the piece.
            s.tick(1);
            assertTrue(OreVeinCache.exposed(0L).stream().noneMatch(e -> e.piece().cells().contains(PETIT)));

            // A Sync that removes part of a piece: the next client tick collides as the server does.
            BlockPos east = new BlockPos(24, 63, 8);
            OrePiece piece = serverPiece(s, east);
            assertTrue(OreVeinCache.exposed(ChunkPos.pack(1, 0)).stream().anyMatch(e -> e.piece().equals(piece)));
            // In survival mode a chip removes a part, and the player is moved next to the east
            // cell at (24, 63, 8) in chunk 1.
            s.serverPlayer.setGameMode(GameType.SURVIVAL);
            s.serverPlayer.setPos(24.5, 64, 10.5);
            s.world.chip(s.serverPlayer, piece, 0, 0);
            s.tick(1);
            AABB box = new AABB(23.2, 62.2, 7.2, 25.8, 64.8, 9.8);
            List<VoxelShape> server = new ArrayList<>();
            OreServerCollision.collect(s.world.level, box, server::add);
            // Bounds are compared in order, so both sides must yield the same shapes in the same
            // sequence.
            assertEquals(bounds(server), bounds(clientShapes(box)));
        }
    }

    static List<List<Double>> bounds(List<VoxelShape> shapes) {
        return shapes.stream().map(VoxelShape::bounds).map(b -> List.of(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ)).toList();
    }

    /** Client ticks to break a morceau of iron ore: its break speed, added once a tick. */
    static int breakTicks(Session s) {
        float delta = Blocks.IRON_ORE.defaultBlockState().getDestroyProgress(s.player, MC.level, PETIT);
        int ticks = 0;
        // Counts ticks until the summed progress reaches 1; with a delta of 0.25 progress runs 0,
        // 0.25, 0.5, 0.75, which gives 4 ticks.
        for (float progress = 0; progress < 1f; progress += delta) ticks++;
        return ticks;
    }

    /** The vanilla attack about to act, as the client's key handling posts it. */
    static InputEvent.InteractionKeyMappingTriggered attack() {
        return new InputEvent.InteractionKeyMappingTriggered(MC.options.keyAttack, InteractionHand.MAIN_HAND);
    }

    @Test
    void c6HoldingAttackChipsTheAimedMorceauOnce() {
        try (Session s = cave()) {
            OreMiningClient.Target t = s.aim();
            BlockPos cell = t.piece().cells().get(0);
            // A cancelled event with no hand swing means the vanilla attack is suppressed while
            // the mod does the mining.
            var attack = NeoForge.EVENT_BUS.post(attack());
            assertTrue(attack.isCanceled());
            assertFalse(attack.shouldSwingHand());
            int ticks = breakTicks(s);

            MC.options.keyAttack.setDown(true);
            // With the key held, ticks - 1 ticks fall one tick short, so nothing is removed and no
            // dust appears yet.
            s.tick(ticks - 1);
            assertEquals(0, serverPiece(s, cell).removedMask(0));
            assertFalse(MC.level.particles.contains(STONE_DUST));
            s.tick(1);
            // Exactly the aimed part's bit is set in the mask.
            assertEquals(1 << t.part(), serverPiece(s, cell).removedMask(0));
            assertTrue(MC.level.particles.contains(STONE_DUST));
            assertTrue(MC.level.playedSounds.contains(SoundEvents.COPPER_HIT));
            assertTrue(s.player.swings > 0 && MC.gameMode.stopDestroyCalls > 0);
            // Five more ticks with the key still held leave a single bit set, so holding chips
            // only once.
            s.tick(5);
            assertEquals(1, Integer.bitCount(serverPiece(s, cell).removedMask(0)));

            // A loose chunk under the crosshair is harvested instead, in the same time.
            OreChunkEntity.spawn(s.world.level, s.player.getX() + 1, 64, s.player.getZ(), 42, 3, 1, OrePiece.ROLE_PETIT,
                    null, IRON, RandomSource.create(1));
            OreChunkEntity loose = s.world.entities(OreChunkEntity.class).get(0);
            int shards = s.world.entities(OreShardEntity.class).size();
            // Setting the hit result to the entity makes the client aim at the loose chunk instead
            // of the morceau.
            MC.hitResult = new EntityHitResult(loose);
            s.tick(ticks);
            assertTrue(loose.isRemoved());
            // Harvesting the loose chunk adds exactly one shard.
            assertEquals(shards + 1, s.world.entities(OreShardEntity.class).size());

            MC.hitResult = null;
            // Pitch -90 looks straight up, so nothing is aimed at and the attack is left to
            // vanilla.
            s.player.snapTo(s.player.getX(), s.player.getY(), s.player.getZ(), 0f, -90f); // at the sky
            assertFalse(NeoForge.EVENT_BUS.post(attack()).isCanceled());
        }
    }

    /** The summed length of the quads' first two edges: what moving or turning leaves, and shrinking does not. */
    static double edges(List<Vertex> quads) {
        double sum = 0;
        // Treats each four consecutive vertices as one quad and sums the edges v0–v1 and v1–v2; a
        // unit square quad adds 2.
        for (int i = 0; i + 2 < quads.size(); i += 4)
            for (int k = i; k < i + 2; k++) {
                Vertex a = quads.get(k), b = quads.get(k + 1);
                sum += Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y) + (a.z - b.z) * (a.z - b.z));
            }
        return sum;
    }

    @Test
    void c7DebrisFliesSettlesFadesAndPiecesShedDust() {
        try (Session s = cave()) {
            s.player.setGameMode(GameType.CREATIVE);
            s.serverPlayer.setGameMode(GameType.CREATIVE);
            OreChunkEntity.spawn(s.world.level, 8.5, 64, 12.5, 42, 3, 1, OrePiece.ROLE_PETIT, null, IRON,
                    RandomSource.create(1));
            MC.hitResult = new EntityHitResult(s.world.entities(OreChunkEntity.class).get(0));
            // No custom geometry is drawn before the hit.
            assertEquals(List.of(), frame());
            MC.options.keyAttack.setDown(true);
            s.tick(1); // creative: shattered at once
            MC.options.keyAttack.setDown(false);
            List<Vertex> first = frame();
            assertFalse(first.isEmpty());
            // One client tick moves the debris, so the vertex positions must change.
            MC.tick();
            assertNotEquals(xyz(first), xyz(frame()));
            int ticks = 1;
            boolean shrank = false;
            List<Vertex> before = first, shards;
            while (!(shards = frame()).isEmpty()) {
                for (Vertex v : shards) assertTrue(v.y > 63.5, "through the floor at " + v.y);
                // shrank is only set when the vertex count is unchanged and the edges drop by over
                // 1%, so a shard vanishing from the frame does not count as shrinking.
                shrank |= shards.size() == before.size() && edges(shards) < 0.99 * edges(before);
                before = shards;
                MC.tick();
                ticks++;
            }
            // Landed shards last 28 ticks on the ground, none more than 60 in all, and shrink before they go.
            assertTrue(ticks > 28 && ticks <= 61, "gone after " + ticks);
            assertTrue(shrank);

            MC.level.particles.clear();
            // Up to 4000 client ticks for the remaining pieces to shed ash particles.
            for (int i = 0; i < 4000 && !MC.level.particles.contains(ParticleTypes.ASH); i++) MC.tick();
            assertTrue(MC.level.particles.contains(ParticleTypes.ASH));
        }
    }

    @Test
    void c8IconsAreWrittenOfferedAndDroppedWithTheOption() throws Exception {
        // Starting a server registers the ore types the icon writer needs.
        TestWorld.start(); // the ore types
        Path icons = ClientTestHost.GAME_DIR.resolve("tactileore-icons");
        // Deleting the folder first means the PNG and manifest must be written by this test.
        ClientTestHost.deleteTree(icons);
        ClientTestHost.writeItemModel("raw_iron", "item/raw_iron");
        ClientTestHost.writeTexture("item/raw_iron", 0xFFB08060, 0xFFD8AF93);
        Identifier texture = Identifier.parse("minecraft:textures/item/raw_iron.png");
        Path png = icons.resolve("assets/minecraft/textures/item/raw_iron.png");
        // A tick with the option still off is needed before the option is turned on.
        MC.tick(); // the option is seen off first
        int drawn = MC.renderBuffers().bufferSource().drawn.size();
        TactileOreConfig.REPLACE_ORE_TEXTURES.set(true);
        try {
            // The icon pack may take a number of ticks to become the source of the texture, so up
            // to 20 are allowed.
            for (int i = 0; i < 20 && !"tactileore/generated_icons".equals(ClientTestHost.source(texture)); i++) MC.tick();
            assertEquals("tactileore/generated_icons", ClientTestHost.source(texture));
            try (InputStream in = Files.newInputStream(png); NativeImage icon = NativeImage.read(in)) {
                assertEquals(16, icon.getWidth());
            }
            // The manifest records the current key of the icon pack.
            assertEquals(OreIconPack.currentKey(), Files.readString(icons.resolve("manifest.txt")));
            assertFalse(Files.exists(icons.resolve("assets/minecraft/textures/item/emerald.png"))); // no model, no icon
            // The morceau was drawn into the icon target, and the output went back to the screen.
            assertTrue(MC.renderBuffers().bufferSource().drawn.size() > drawn);
            assertNull(RenderSystem.outputColorTextureOverride);
        } finally {
            TactileOreConfig.REPLACE_ORE_TEXTURES.set(false);
        }
        // Two ticks after the option is switched off, the texture comes from the normal resources
        // again, but the PNG stays on disk.
        MC.tick();
        MC.tick();
        assertEquals(ClientTestHost.RESOURCES.toString(), ClientTestHost.source(texture));
        assertTrue(Files.exists(png));
    }

    static int lum(int rgb) {
        // Rec. 709 luminance: 0xFF5A3A08 (r 90, g 58, b 8) gives 19.1 + 41.5 + 0.6, which is 61.
        return (int) (0.2126f * ARGB.red(rgb) + 0.7152f * ARGB.green(rgb) + 0.0722f * ARGB.blue(rgb));
    }

    @Test
    void c9PaletteAndTonesComeFromTheDropTexture() {
        ClientTestHost.writeItemModel("raw_gold", "item/raw_gold");
        // Dark to bright gold, and all but transparent blue pixels that do not count.
        ClientTestHost.writeTexture("item/raw_gold", 0xFF5A3A08, 0xFF9A6A10, 0xFFD8A020, 0xFFF8E070,
                0x100000FF, 0x100000FF, 0x100000FF, 0x100000FF);
        // A type with a test-namespace id but the vanilla raw gold item, so the texture is found
        // through the item model written above.
        OreType gold = new OreType(Identifier.parse("tactiletest:c9_gold"), Items.RAW_GOLD, OreCategory.RAW, Blocks.GOLD_ORE);
        assertEquals(Identifier.parse("minecraft:item/raw_gold"), OrePalette.itemTextureId(gold));
        int[] palette = OrePalette.forType(gold);
        // Six entries, each redder than it is blue and each brighter than the one before; counting
        // the transparent blue pixels would break the red-over-blue check.
        assertEquals(6, palette.length);
        for (int i = 0; i < palette.length; i++) {
            assertTrue(ARGB.red(palette[i]) > ARGB.blue(palette[i]), Integer.toHexString(palette[i]));
            if (i > 0) assertTrue(lum(palette[i]) > lum(palette[i - 1]));
        }
        int[] tones = OrePalette.tones(gold);
        assertEquals(3, tones.length);
        assertTrue(lum(tones[0]) < lum(tones[1]) && lum(tones[1]) < lum(tones[2]));
        for (int tone : tones) assertTrue(ARGB.red(tone) > ARGB.blue(tone), Integer.toHexString(tone));
    }

    /** The woven pass: the mixin's members over the stand-in pass's. */
    static final class WovenPass extends GlRenderPassMixin {
        WovenPass(GlProgram program, Map<String, GpuTextureView> bound) {
            pipeline = new GlRenderPipeline(program);
            // The map is copied into a HashMap so the hook can add slots to it.
            samplers = new HashMap<>(bound);
        }

        Object samplers() { return samplers; }
    }

    @Test
    void c10MissingSamplerSlotsReuseABoundTexture() throws Exception {
        GlProgram program = new GlProgram();
        // Sampler0 and Sampler2 are sampler uniforms, while ModelViewMat is not one and must never
        // be filled.
        program.getUniforms().put("Sampler0", new Uniform.Sampler(0, 0));
        program.getUniforms().put("Sampler2", new Uniform.Sampler(1, 2));
        program.getUniforms().put("ModelViewMat", new Uniform() {});
        GpuTextureView bound = new GpuTextureView(new GpuTexture(TextureFormat.RGBA8, 1, 1));
        // The injected handlers are private, so they are reached through reflection.
        var onDraw = GlRenderPassMixin.class.getDeclaredMethod("tactileore$onDraw", int.class, int.class, CallbackInfo.class);
        var onDrawIndexed = GlRenderPassMixin.class.getDeclaredMethod("tactileore$onDrawIndexed",
                int.class, int.class, int.class, int.class, CallbackInfo.class);
        onDraw.setAccessible(true);
        onDrawIndexed.setAccessible(true);

        WovenPass drawn = new WovenPass(program, Map.of("Sampler0", bound));
        // In a plain draw, the missing Sampler2 slot is filled with the texture bound to Sampler0.
        onDraw.invoke(drawn, 0, 3, new CallbackInfo("draw", false));
        assertEquals(Map.of("Sampler0", bound, "Sampler2", bound), drawn.samplers());
        WovenPass indexed = new WovenPass(program, Map.of("Sampler2", bound));
        // In an indexed draw, the reverse happens: Sampler0 is filled from Sampler2.
        onDrawIndexed.invoke(indexed, 0, 0, 6, 1, new CallbackInfo("drawIndexed", false));
        assertEquals(Map.of("Sampler0", bound, "Sampler2", bound), indexed.samplers());
        WovenPass unbound = new WovenPass(program, Map.of()); // nothing to reuse
        onDraw.invoke(unbound, 0, 3, new CallbackInfo("draw", false));
        assertEquals(Map.of(), unbound.samplers());

        // Both client hooks (this one and EntityCollisionMixin, C5) are listed and load.
        JsonObject config;
        // Reads the mixin config from the test classpath.
        try (var in = new InputStreamReader(getClass().getResourceAsStream("/tactileore.mixins.json"), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(in).getAsJsonObject();
        }
        List<String> client = new ArrayList<>();
        config.getAsJsonArray("client").forEach(e -> client.add(e.getAsString()));
        assertTrue(client.containsAll(List.of("client.EntityCollisionMixin", "client.GlRenderPassMixin")), client::toString);
        // Class.forName throws if any listed client mixin class cannot be loaded, which fails the
        // test.
        for (String m : client) Class.forName(config.get("package").getAsString() + "." + m);
    }
}
