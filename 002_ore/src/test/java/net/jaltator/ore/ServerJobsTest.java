/*
 * Drives the mod through TestHost and TestWorld the way a running server would: boot or start a
 * world, optionally seeded with boxes of ore blocks, join players, load chunks, tick, then check
 * pieces, entities, sounds, particles and chat. Chunk loading fires OreVeinConverter's listener,
 * so conversion, fusion, tentacles and falling all happen through the same event and tick paths as
 * in play. Several tests change static tuning fields of OreGen or OreVeinConverter; these are
 * global state shared by every test, so each one saves the old value and puts it back in a finally
 * block.
 */
package net.jaltator.ore;

import static net.jaltator.ore.TestWorld.chat;
import static net.jaltator.ore.TestWorld.id;
import static net.jaltator.ore.TestWorld.last;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.jaltator.ore.config.TactileOreConfig;
import net.jaltator.ore.entity.OreChunkEntity;
import net.jaltator.ore.entity.OreShardEntity;
import net.jaltator.ore.registry.ModAttachments;
import net.jaltator.ore.registry.ModEntities;
import net.jaltator.ore.type.OreCategory;
import net.jaltator.ore.type.OreType;
import net.jaltator.ore.type.OreTypes;
import net.jaltator.ore.vein.OreDensity;
import net.jaltator.ore.vein.OreGen;
import net.jaltator.ore.vein.OreLiaisonLinker;
import net.jaltator.ore.vein.OreOriginal;
import net.jaltator.ore.vein.OrePiece;
import net.jaltator.ore.vein.OreServerCollision;
import net.jaltator.ore.vein.OreSwapIndex;
import net.jaltator.ore.vein.OreVeinConverter;
import net.jaltator.ore.vein.OreVeinNetworking;
import net.jaltator.ore.vein.OreVeinNetworking.Sync;
import net.jaltator.ore.vein.OreVeins;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.Test;

/** One test per server job S1–S13 of JOBS.md, through the mod as the host starts it. */
class ServerJobsTest {

    /**
     * OreTypes keys a family by its drop item, so both iron ore blocks share this id (checked in
     * s2).
     */
    private static final Identifier IRON = id("raw_iron");

    @Test
    void s1ModLoadRegistersItsContent() {
        // Starts the mod as the host does, so the registry lookups below can find its entries.
        TestHost.boot();
        var entities = BuiltInRegistries.ENTITY_TYPE;
        assertSame(ModEntities.ORE_CHUNK.get(), entities.getValue(Identifier.parse("tactileore:ore_chunk")));
        assertSame(ModEntities.ORE_SHARD.get(), entities.getValue(Identifier.parse("tactileore:ore_shard")));
        var attachments = NeoForgeRegistries.ATTACHMENT_TYPES;
        assertSame(ModAttachments.ORE_PIECES.get(), attachments.getValue(Identifier.parse("tactileore:ore_pieces")));
        assertSame(ModAttachments.ORIGINAL_ORES.get(), attachments.getValue(Identifier.parse("tactileore:original_ores")));
        for (var type : List.of(Sync.TYPE, OreVeinNetworking.Request.TYPE, OreVeinNetworking.ChipRequest.TYPE,
                OreVeinNetworking.HarvestChunk.TYPE)) {
            // Every payload type must be registered at network version "1"; the supplier puts the
            // failing type's id in the message.
            assertEquals("1", NetworkRegistry.version(type), type.id()::toString);
        }
        // The config must be registered as the CLIENT config and already loaded, with ore texture
        // replacement off by default.
        assertSame(TactileOreConfig.SPEC, TestHost.CONTAINER.getConfig(ModConfig.Type.CLIENT).orElseThrow());
        assertEquals("replaceOreDropTextures", TactileOreConfig.REPLACE_ORE_TEXTURES.getPath());
        assertTrue(TactileOreConfig.SPEC.isLoaded());
        assertFalse(TactileOreConfig.replaceOreTextures());
        // Game listeners and commands: a started server knows /tactileore.
        TestWorld w = TestWorld.start();
        ServerPlayer p = w.join(8.5, 64, 8.5);
        // With no argument the command only reports the state; AUTO_CONVERT starts true, so the
        // reply is ON.
        w.run(p, "tactileore autoconvert");
        assertEquals("Conversion auto : ON", last(p));
    }

    @Test
    void s2OreTypesGroupBlocksByTheirDropAndClassifyThem() {
        TestWorld.start();
        // Stone and deepslate variants must map to the very same OreType instance, not merely
        // equal ones.
        OreType iron = OreTypes.forBlock(Blocks.IRON_ORE);
        assertSame(iron, OreTypes.forBlock(Blocks.DEEPSLATE_IRON_ORE));
        assertEquals(IRON, iron.id());
        assertSame(Blocks.IRON_ORE, iron.sourceBlock());
        assertEquals(OreCategory.RAW, iron.category());
        assertEquals(OreCategory.OTHER, OreTypes.forBlock(Blocks.DEEPSLATE_COAL_ORE).category());
        for (var gem : List.of(Blocks.DIAMOND_ORE, Blocks.LAPIS_ORE, Blocks.REDSTONE_ORE, Blocks.NETHER_QUARTZ_ORE)) {
            assertEquals(OreCategory.GEM, OreTypes.forBlock(gem).category(), gem::toString);
        }
        assertEquals(id("lapis_lazuli"), OreTypes.forBlock(Blocks.DEEPSLATE_LAPIS_ORE).id());
        // The loot roll decides, not the name: nether gold ore drops nuggets, its own family.
        assertEquals(id("gold_nugget"), OreTypes.forBlock(Blocks.NETHER_GOLD_ORE).id());
        assertEquals(id("raw_gold"), OreTypes.forBlock(Blocks.DEEPSLATE_GOLD_ORE).id());
        // Smeltable through the server's recipes only.
        assertEquals(OreCategory.RAW, OreTypes.forBlock(Blocks.ANCIENT_DEBRIS).category());
        // A non-ore block gives null, which is the test convert uses to skip blocks and whole
        // sections.
        assertNull(OreTypes.forBlock(Blocks.STONE));
        // An unknown id still yields a type, falling back to a stone drop and no source block.
        OreType unknown = OreTypes.byId(Identifier.parse("tactiletest:nothing"));
        assertSame(Items.STONE, unknown.dropItem());
        assertNull(unknown.sourceBlock());
    }

    @Test
    void s3ChunkLoadConvertsItsOre() {
        // Boxes are inclusive: iron 3x3x3 = 27 cells, coal 2 cells at y 63, copper 2 cells at y 30
        // to 31, so 31 originals in all.
        var blocks = TestHost.box(TestHost.blocks(), Blocks.IRON_ORE, 2, 20, 2, 4, 22, 4); // 27: a core
        TestHost.box(blocks, Blocks.COAL_ORE, 10, 63, 10, 11, 63, 10);                   // exposed: a petit
        TestHost.box(blocks, Blocks.COPPER_ORE, 12, 30, 3, 12, 31, 3);                   // buried: to fusion
        TestWorld w = TestWorld.start(blocks);
        // Chunk (8, 0): tracks chunk 0 (view distance 10) but is beyond fusion's 6 chunks.
        ServerPlayer p = w.join(8 * 16 + 8.5, 64, 8.5);
        try (TestWorld.Client client = new TestWorld.Client(p)) {
            w.load(1);
            // Each former ore position must read back as stone after conversion.
            for (BlockPos pos : blocks.keySet()) assertTrue(w.level.getBlockState(pos).is(Blocks.STONE), pos::toString);
            List<OreOriginal> originals = w.level.getChunk(0, 0).getData(ModAttachments.ORIGINAL_ORES);
            assertEquals(31, originals.size());
            assertTrue(originals.contains(new OreOriginal(new BlockPos(2, 20, 2), Blocks.IRON_ORE.defaultBlockState())));
            // Chunk (0, 0) packs to key 0, and its presence in the swap index is what makes
            // convert skip the chunk on any later load.
            assertTrue(Arrays.stream(OreSwapIndex.get(w.level).snapshot()).anyMatch(k -> k == 0L));
            // The expected density is the 27 iron cells over 9, the chunk count of a radius-1 load
            // (s13 sees 9 indexed chunks).
            assertEquals(27.0 / 9, OreDensity.density(w.level, IRON), 1e-9);
            List<OrePiece> pieces = w.pieces(0, 0);
            assertTrue(pieces.stream().anyMatch(q -> q.role() == OrePiece.ROLE_COEUR && q.oreType().equals(IRON)));
            // The 27-cell deposit reaches the core size; its centroid is the block containing
            // (3.5, 21.5, 3.5), i.e. (3, 21, 3), and the radius of 2 allows for where
            // emitFusedCoeur places the core.
            assertTrue(OreLiaisonLinker.hasClusterNear(w.level, new BlockPos(3, 21, 3), 2));
            // The coal pair touches air and becomes a petit; its cells keep scan order, x first,
            // so (10, 63, 10) comes before (11, 63, 10).
            assertTrue(pieces.stream().anyMatch(q -> q.role() == OrePiece.ROLE_PETIT
                    && q.cells().equals(List.of(new BlockPos(10, 63, 10), new BlockPos(11, 63, 10)))));
            // The buried copper went to fusion, which does not act while the player is 8 chunks
            // away.
            assertTrue(pieces.stream().noneMatch(q -> q.oreType().equals(id("raw_copper"))));
            // The last push to the client carries the chunk's whole piece list.
            assertEquals(new Sync(0L, pieces), client.last());
            // Within 6 chunks, fusion places the buried deposit (a rare type, so kept).
            p.setPos(8.5, 64, 8.5);
            w.tick(1);
            assertTrue(w.pieces(0, 0).stream().anyMatch(q -> q.oreType().equals(id("raw_copper"))));
        }
    }

    @Test
    void s4BuriedPetitsFuseIntoAMixedCoreNearAPlayer() {
        // These are static fields read by every test, so the defaults are saved here and restored
        // below.
        int minClusters = OreGen.fuseMinClusters, chance = OreGen.fuseChancePct;
        // Three clusters and a 100 percent chance make the three buried deposits (iron 2 cells,
        // copper 3, gold 1) fuse for certain once a player is close enough.
        OreGen.fuseMinClusters = 3;
        OreGen.fuseChancePct = 100;
        try {
            var blocks = TestHost.box(TestHost.blocks(), Blocks.IRON_ORE, 2, 30, 2, 2, 31, 2);
            TestHost.box(blocks, Blocks.COPPER_ORE, 8, 30, 8, 8, 32, 8);
            TestHost.box(blocks, Blocks.GOLD_ORE, 12, 30, 12, 12, 30, 12);
            TestWorld w = TestWorld.start(blocks);
            ServerPlayer p = w.join(7 * 16 + 8.5, 64, 8.5); // 7 chunks away
            w.load(1);
            w.tick(1);
            // At 7 chunks away fusion places nothing, even after a tick.
            assertEquals(List.of(), w.allPieces());
            p.setPos(8.5, 64, 8.5);
            w.tick(1);
            List<OrePiece> pieces = w.allPieces();
            Set<Identifier> group = Set.of(IRON, id("raw_copper"), id("raw_gold"));
            assertFalse(pieces.isEmpty());
            for (OrePiece q : pieces) {
                assertEquals(OrePiece.ROLE_COEUR, q.role());
                assertTrue(group.contains(q.oreType()), q.oreType()::toString);
            }
            // A mixed core shows up as core pieces of more than one type from the group.
            assertTrue(pieces.stream().map(OrePiece::oreType).distinct().count() > 1);
            assertTrue(OreLiaisonLinker.hasClusterNear(w.level, new BlockPos(2, 31, 2), 3));
        } finally {
            OreGen.fuseMinClusters = minClusters;
            OreGen.fuseChancePct = chance;
        }
    }

    @Test
    void s5CoresInReachGetOneTentaclePerPair() {
        // With no dangling tentacles, the only tentacle is the one joining the pair, so the count
        // is exactly 1.
        int dangling = OreGen.danglingChancePct;
        OreGen.danglingChancePct = 0;
        try {
            // 56 blocks apart along x at one height: three chunks apart, within tentacleReach.
            var blocks = TestHost.box(TestHost.blocks(), Blocks.IRON_ORE, 1, 20, 1, 3, 21, 3);
            // The centroids are (2, 21, 2) and (58, 21, 2): x averages 2.5 and 58.5, y averages
            // 21.0, z averages 2.5, each rounded down to its block.
            TestHost.box(blocks, Blocks.IRON_ORE, 57, 20, 1, 59, 21, 3);
            TestWorld w = TestWorld.start(blocks);
            w.join(30.5, 64, 8.5);
            // Radius 3 is needed to load chunk 3, which holds the second box at x 57 to 59.
            w.load(3);
            w.tick(2);
            assertTrue(w.pieces(0, 0).stream().anyMatch(q -> q.role() == OrePiece.ROLE_COEUR));
            assertTrue(w.pieces(3, 0).stream().anyMatch(q -> q.role() == OrePiece.ROLE_COEUR));
            List<OrePiece> tentacles = w.pieces(OrePiece.ROLE_TENTACULE);
            assertEquals(1, tentacles.size());
            assertEquals(IRON, tentacles.get(0).oreType());
            List<BlockPos> cells = tentacles.get(0).cells();
            // The tentacle must run from one core's centroid cell to the other's.
            assertTrue(cells.contains(new BlockPos(2, 21, 2)) && cells.contains(new BlockPos(58, 21, 2)), cells::toString);
        } finally {
            OreGen.danglingChancePct = dangling;
        }
    }

    @Test
    void s6ChipRequestRemovesOneMorceau() {
        TestWorld w = TestWorld.exposedIron(8);
        ServerPlayer p = w.join(8.5, 64, 9.5);
        w.load(1);
        OrePiece piece = w.pieces(0, 0).get(0);
        w.chip(p, piece, 0, 1);
        // Chipping morceau 1 of cell 0 sets bit 1 of that cell's mask, the same bit layout that
        // ProceduralOre.isRemoved reads.
        assertEquals(0b010, w.pieces(0, 0).get(0).removedMask(0));
        assertEquals(1, w.entities(OreShardEntity.class).size());
        assertTrue(w.level.playedSounds.contains(SoundEvents.NETHER_GOLD_ORE_BREAK));
        // A single chip plays the nether gold ore break sound; the copper break accent is kept for
        // the piece's last morceau.
        assertFalse(w.level.playedSounds.contains(SoundEvents.COPPER_BREAK));
        w.chip(p, piece, 0, 0);
        w.chip(p, piece, 0, 2);
        // After morceaux 0 and 2 are chipped too, the piece is gone from the chunk and each chip
        // has left one shard.
        assertEquals(List.of(), w.pieces(0, 0));
        assertTrue(w.level.playedSounds.contains(SoundEvents.COPPER_BREAK)); // the last morceau's break accent
        assertEquals(3, w.entities(OreShardEntity.class).size());
    }

    private static BlockParticleOption dust(Block block) {
        return new BlockParticleOption(ParticleTypes.BLOCK, block.defaultBlockState());
    }

    /** Empties the 5x5x5 blocks around a cell, reporting each as LevelChunkMixin does. */
    static void carve(TestWorld w, BlockPos cell) {
        // 5x5x5 = 125 blocks; onRockRemoved is called by hand for each because setBlock here does
        // not report the change.
        for (int dx = -2; dx <= 2; dx++)
            for (int dy = -2; dy <= 2; dy++)
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos pos = cell.offset(dx, dy, dz);
                    w.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    OreVeins.onRockRemoved(w.level, pos);
                }
    }

    @Test
    void s7RockRemovedDropsTheMorceauxLeftWithoutSupport() {
        TestWorld w = TestWorld.start().load(1);
        BlockPos a = new BlockPos(4, 40, 4), b = new BlockPos(12, 40, 12);
        OrePiece piece = w.addPiece(IRON, OrePiece.ROLE_PETIT, a, b); // a is the hero cell: 3 morceaux
        carve(w, a);
        // onRockRemoved only queues work, so the pieces stay unchanged until the next tick.
        assertEquals(List.of(piece), w.pieces(0, 0)); // nothing before the next tick
        w.tick(1);
        OrePiece left = w.pieces(0, 0).get(0);
        // Cell a lost its support, so all three of its morceaux fell (mask 0b111), one
        // OreChunkEntity each, while cell b is untouched.
        assertEquals(0b111, left.removedMask(0));
        assertEquals(0, left.removedMask(1));
        assertEquals(3, w.entities(OreChunkEntity.class).size());
        assertTrue(w.level.particles.contains(dust(Blocks.COAL_BLOCK)));
        assertTrue(w.level.playedSounds.contains(SoundEvents.STONE_BREAK));
        carve(w, b);
        w.tick(1);
        // Carving around b as well drops the rest, and the emptied piece leaves the chunk.
        assertEquals(List.of(), w.pieces(0, 0));
        assertTrue(w.entities(OreChunkEntity.class).size() > 3);
    }

    @Test
    void s8FallingChunkLandsWithAnImpactAndIsHarvested() {
        TestWorld w = TestWorld.start().load(0);
        ServerPlayer p = w.join(8.5, 64, 8.5);
        // Arguments in order: position, cell seed 42, 3 morceaux, morceau index 1, role, outward,
        // type, random, as the round-trip check below confirms.
        OreChunkEntity.spawn(w.level, 10.5, 67, 8.5, 42, 3, 1, OrePiece.ROLE_PETIT, new float[] {0, 1, 0}, IRON,
                RandomSource.create(1));
        OreChunkEntity e = w.entities(OreChunkEntity.class).get(0);
        w.tick(20);
        // Spawned at y 67, it must rest on the floor at y 64 after 20 ticks and play the landing
        // sound exactly once.
        assertEquals(64.0, e.getY(), 1e-9);
        assertEquals(1, Collections.frequency(w.level.playedSounds, SoundEvents.METAL_FALL));
        assertTrue(w.level.particles.contains(dust(Blocks.STONE)));

        OreChunkEntity copy = new OreChunkEntity(ModEntities.ORE_CHUNK.get(), w.level);
        // A JSON save and load must keep the position and every field that rebuilds the morceau's
        // shape.
        copy.load(new ValueInput(e.saveToJson()));
        assertEquals(e.position().x, copy.getX(), 1e-9);
        assertEquals(List.of(42, 3, 1, OrePiece.ROLE_PETIT, IRON),
                List.of(copy.getCellSeed(), copy.getMorceauCount(), copy.getMorceauIndex(), copy.getRole(),
                        copy.getOreType()));
        assertArrayEquals(new float[] {0, 1, 0}, copy.getOutward());

        // A harvest request from the client removes the chunk, plays the break sound and leaves
        // exactly one shard.
        NetworkRegistry.sendToServer(p, new OreVeinNetworking.HarvestChunk(e.getId()));
        w.tick(1);
        assertTrue(e.isRemoved());
        assertTrue(w.level.playedSounds.contains(SoundEvents.NETHER_GOLD_ORE_BREAK));
        assertEquals(1, w.entities(OreShardEntity.class).size());
    }

    @Test
    void s9ShardIsPickedUpAfterEightTicksAndDespawnsAfter6000() {
        TestWorld w = TestWorld.start().load(0);
        ServerPlayer p = w.join(8.5, 64, 8.5);
        OreShardEntity.spawn(w.level, 8.5, 64, 8.5, 0, 0, 0, IRON, 5, 1f, OrePiece.ROLE_PETIT, false);
        OreShardEntity near = w.entities(OreShardEntity.class).get(0);
        // A shard at the player's feet is still there after 8 ticks and is picked up on the 9th,
        // giving one raw iron.
        w.tick(8);
        assertFalse(near.isRemoved());
        w.tick(1);
        assertTrue(near.isRemoved());
        assertEquals(1, p.getInventory().countItem(Items.RAW_IRON));
        assertTrue(w.level.playedSounds.contains(SoundEvents.ITEM_PICKUP));

        // This shard is 6 blocks from the player, out of pickup reach, so only the despawn age can
        // remove it.
        OreShardEntity.spawn(w.level, 8.5, 64, 14.5, 0, 0, 0, id("diamond"), 9, 0.8f, OrePiece.ROLE_COEUR, false);
        OreShardEntity far = w.entities(OreShardEntity.class).get(0);
        w.tick(3000);
        OreShardEntity copy = new OreShardEntity(ModEntities.ORE_SHARD.get(), w.level);
        copy.load(new ValueInput(far.saveToJson())); // saved and loaded half way: the age goes with it
        far.discard();
        w.level.addFreshEntity(copy);
        assertEquals(List.of(id("diamond"), 9, 0.8f, OrePiece.ROLE_COEUR),
                List.of(copy.getOreType(), copy.getShapeSeed(), copy.getSize(), copy.getRole()));
        // The age survived the reload: 3000 ticks before plus 3000 after keeps it, and tick 6001
        // removes it.
        w.tick(3000);
        assertFalse(copy.isRemoved());
        w.tick(1);
        assertTrue(copy.isRemoved());
    }

    @Test
    void s10LivingEntitiesCollideWithExposedMorceaux() {
        TestWorld w = TestWorld.exposedIron(8).load(1);
        List<VoxelShape> shapes = new ArrayList<>();
        // The query box surrounds the exposed iron cell; every shape found must lie near it.
        OreServerCollision.collect(w.level, new AABB(7.2, 62.2, 7.2, 9.8, 64.8, 9.8), shapes::add);
        assertFalse(shapes.isEmpty());
        AABB around = new AABB(6, 61, 6, 11, 66, 11);
        for (VoxelShape s : shapes) assertTrue(s.bounds().intersects(around), s.bounds()::toString);
        List<VoxelShape> far = new ArrayList<>();
        // The same box shifted 32 blocks along z finds nothing.
        OreServerCollision.collect(w.level, new AABB(7.2, 62.2, 40.2, 9.8, 64.8, 42.8), far::add);
        assertEquals(List.of(), far);
    }

    @Test
    void s11ChunkSyncAnswersRequestsAndPushesEveryChange() {
        TestWorld w = TestWorld.exposedIron(8);
        ServerPlayer p = w.join(8.5, 64, 9.5);
        try (TestWorld.Client client = new TestWorld.Client(p)) {
            w.load(1);
            // Pushes from loading are cleared, so only the answer to the request is seen.
            client.received().clear();
            NetworkRegistry.sendToServer(p, new OreVeinNetworking.Request(0L));
            w.tick(1);
            assertEquals(List.of(new Sync(0L, w.pieces(0, 0))), client.received());
            OrePiece piece = w.pieces(0, 0).get(0);
            w.chip(p, piece, 0, 2);
            assertEquals(new Sync(0L, w.pieces(0, 0)), client.last());
            // Chipping morceau 2 pushes a new sync whose mask has bit 2 set.
            assertEquals(0b100, client.last().pieces().get(0).removedMask(0));
            p.setGameMode(GameType.CREATIVE); // the whole piece goes: an empty list is pushed
            w.chip(p, piece, 0, 0);
            assertEquals(new Sync(0L, List.of()), client.last());
        }
    }

    @Test
    void s12CommandsScanRegenAndAutoconvert() {
        // A buried core and, too close to it for a second core, a 20-cell exposed petit.
        var blocks = TestHost.box(TestHost.blocks(), Blocks.IRON_ORE, 2, 20, 2, 4, 22, 4);
        // The core box holds 27 cells and the second box 5x4 = 20, so the scan before conversion
        // counts 47 iron blocks.
        TestWorld w = TestWorld.start(TestHost.box(blocks, Blocks.IRON_ORE, 8, 63, 8, 12, 63, 11));
        ServerPlayer p = w.join(8.5, 64, 8.5);
        try {
            w.run(p, "tactileore autoconvert off");
            assertFalse(OreVeinConverter.AUTO_CONVERT);
            w.load(1);
            w.run(p, "tactileore scan 0");
            assertTrue(chat(p).contains("  minecraft:raw_iron : 47 blocs"), chat(p)::toString);
            w.run(p, "tactileore autoconvert on");
            w.run(p, "tactileore autoconvert");
            assertEquals("Conversion auto : ON", last(p));
            // The chunk was loaded while conversion was off, so it is not in the swap index and
            // converts on this reload.
            w.level.unloadChunk(0, 0);
            w.level.loadChunk(0, 0);
            w.tick(1);
            p.messages.clear();
            w.run(p, "tactileore scan 1");
            // Radius 1 covers the 3x3 chunks around the player.
            assertEquals("=== Scan : 9 chunks chargés (rayon 1) ===", chat(p).get(0));
            assertTrue(chat(p).contains("Blocs de minerai NON convertis : aucun."));
            assertTrue(chat(p).stream().anyMatch(m -> m.startsWith("  minecraft:raw_iron : ") && m.contains(" gisements, ")),
                    chat(p)::toString);
            w.run(p, "tactileore regen 1");
            assertTrue(last(p).startsWith("Régénéré : ") && last(p).endsWith("sur 9 chunks (rayon 1)."), last(p));
            // Rebuilt from the cells: the 20 petit cells or the core's blob make the one core.
            assertEquals(1, w.pieces(OrePiece.ROLE_COEUR).size(), last(p));
        } finally {
            // Restores the default so later tests still convert chunks on load.
            OreVeinConverter.AUTO_CONVERT = true;
        }
    }

    @Test
    void s13AttachmentsAndSwapIndexSurviveASave() {
        // A single exposed iron block becomes a petit; the 27 deepslate coal blocks form a buried
        // core.
        TestWorld w = TestWorld.start(TestHost.box(TestHost.box(TestHost.blocks(),
                Blocks.IRON_ORE, 8, 63, 8, 8, 63, 8), Blocks.DEEPSLATE_COAL_ORE, 2, 20, 2, 4, 22, 4));
        ServerPlayer p = w.join(8.5, 64, 9.5);
        w.load(1);
        OrePiece petit = w.pieces(OrePiece.ROLE_PETIT).get(0);
        w.chip(p, petit, 0, 1); // a harvested mask to save
        LevelChunk chunk = w.level.getChunk(0, 0);
        List<OrePiece> pieces = List.copyOf(OreVeins.get(chunk));
        List<OreOriginal> originals = List.copyOf(chunk.getData(ModAttachments.ORIGINAL_ORES));
        // Attachments are written out before unloading and read into the fresh chunk, which must
        // then equal the saved pieces and originals.
        JsonObject saved = chunk.saveAttachments();
        w.level.unloadChunk(0, 0);
        LevelChunk again = w.level.loadChunk(0, 0);
        again.loadAttachments(saved);
        assertEquals(pieces, OreVeins.get(again));
        assertEquals(originals, again.getData(ModAttachments.ORIGINAL_ORES));

        // Setting the disabled flag before saving checks that it survives the reload along with
        // the chunk keys.
        OreSwapIndex.get(w.level).setDisabled(true);
        long[] chunks = OreSwapIndex.get(w.level).snapshot();
        w.level.getDataStorage().save();
        w.level.getDataStorage().reload();
        OreSwapIndex index = OreSwapIndex.get(w.level);
        assertTrue(index.isDisabled());
        // Both key arrays are sorted before comparing, so only their contents must match, not
        // their order.
        Arrays.sort(chunks);
        long[] reloaded = index.snapshot();
        Arrays.sort(reloaded);
        assertArrayEquals(chunks, reloaded);
        // The radius-1 load converted and indexed all 9 chunks.
        assertEquals(9, reloaded.length);
    }
}
