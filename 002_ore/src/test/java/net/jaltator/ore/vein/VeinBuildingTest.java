/*
 * Loads chunks of TestWorlds built from block boxes and checks the pieces, blocks, originals and
 * swap index that conversion leaves behind. Several tests change static OreGen fields (spacing,
 * reach, fusion, keep and dangling chances) and put them back in finally, since every test shares
 * them. twoCores builds the two-deposit world used for the tentacle reach check.
 */
package net.jaltator.ore.vein;

import static net.jaltator.ore.TestWorld.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.jaltator.ore.TestHost;
import net.jaltator.ore.TestWorld;
import net.jaltator.ore.registry.ModAttachments;

import org.junit.jupiter.api.Test;

/** Rules of conversion, fusion and tentacles. */
class VeinBuildingTest {

    @Test
    void conversionLeavesOreWhenOffAndNeverRedoesAnIndexedChunk() {
        // One buried iron ore at (8, 40, 8) in chunk (0, 0).
        TestWorld w = TestWorld.start(TestHost.box(TestHost.blocks(), Blocks.IRON_ORE, 8, 40, 8, 8, 40, 8));
        BlockPos ore = new BlockPos(8, 40, 8);
        OreVeinConverter.AUTO_CONVERT = false;
        try {
            w.load(0);
        } finally {
            // Restored before the assertions, so a failing load cannot leave conversion off for
            // other tests.
            OreVeinConverter.AUTO_CONVERT = true;
        }
        LevelChunk chunk = w.level.getChunk(0, 0);
        assertTrue(w.level.getBlockState(ore).is(Blocks.IRON_ORE));
        // Nothing is recorded and the index is empty, so the chunk is not marked as converted.
        assertFalse(chunk.hasData(ModAttachments.ORIGINAL_ORES));
        assertEquals(0, OreSwapIndex.get(w.level).size());
        w.level.unloadChunk(0, 0);
        w.level.loadChunk(0, 0);
        w.tick(1);
        // The reload with the flag on converts the chunk, and the lone buried ore becomes stone.
        assertTrue(w.level.getBlockState(ore).is(Blocks.STONE));
        // Loaded again (the stand-in regenerates its ore): the index says it is done.
        w.level.unloadChunk(0, 0);
        w.level.loadChunk(0, 0);
        w.tick(1);
        // The index already holds chunk (0, 0), so the regenerated ore is left as it is.
        assertTrue(w.level.getBlockState(ore).is(Blocks.IRON_ORE));
    }

    @Test
    void conversionReadsNoBlockOfAChunkThatIsNotLoaded() {
        // Buried iron on the border of chunk (1, 0), whose only opening lies in that chunk.
        var blocks = TestHost.box(TestHost.blocks(), Blocks.IRON_ORE, 15, 30, 8, 15, 31, 8);
        // The one air block at (16, 30, 8) is in chunk (1, 0) and is the only opening next to the
        // iron at x = 15.
        TestWorld w = TestWorld.start(TestHost.box(blocks, Blocks.AIR, 16, 30, 8, 16, 30, 8));
        // Radius 0 loads chunk (0, 0) alone.
        w.load(0);
        assertFalse(w.level.hasChunk(1, 0));
        // With its neighbour unread, the iron counts as buried and turns to stone.
        assertTrue(w.level.getBlockState(new BlockPos(15, 30, 8)).is(Blocks.STONE));
        assertEquals(List.of(), w.pieces(0, 0)); // buried: left to fusion, not an exposed petit
    }

    @Test
    void aGroupThatMissesItsFusionChanceIsPlacedAsPetits() {
        int minClusters = OreGen.fuseMinClusters, chance = OreGen.fuseChancePct;
        // A group needs 3 clusters to fuse and the fusion chance is 0, so no group fuses.
        OreGen.fuseMinClusters = 3;
        OreGen.fuseChancePct = 0;
        try {
            // Three clusters, one per type: iron of 2 cells, copper of 3 and gold of 1.
            var blocks = TestHost.box(TestHost.blocks(), Blocks.IRON_ORE, 2, 30, 2, 2, 31, 2);
            TestHost.box(blocks, Blocks.COPPER_ORE, 8, 30, 8, 8, 32, 8);
            TestHost.box(blocks, Blocks.GOLD_ORE, 12, 30, 12, 12, 30, 12);
            TestWorld w = TestWorld.start(blocks);
            w.join(8.5, 64, 8.5);
            w.load(1);
            List<OrePiece> pieces = w.allPieces();
            // Each cluster becomes one petit.
            assertEquals(3, pieces.size());
            assertTrue(pieces.stream().allMatch(p -> p.role() == OrePiece.ROLE_PETIT));
            assertEquals(Set.of(id("raw_iron"), id("raw_copper"), id("raw_gold")),
                    Set.copyOf(pieces.stream().map(OrePiece::oreType).toList()));
        } finally {
            OreGen.fuseMinClusters = minClusters;
            OreGen.fuseChancePct = chance;
        }
    }

    @Test
    void lonePetitsOfRareTypesAreKeptAndCommonOnesCulled() {
        int keep = OreGen.petitKeepPct;
        // At zero, a lone petit survives only by being of a rare type.
        OreGen.petitKeepPct = 0;
        try {
            var blocks = TestHost.box(TestHost.blocks(), Blocks.COAL_ORE, 2, 20, 2, 5, 23, 5); // 64 cells: common
            // A lone coal ore, common because of the 64-cell coal deposit, so it is culled.
            TestHost.box(blocks, Blocks.COAL_ORE, 12, 40, 12, 12, 40, 12);
            TestHost.box(blocks, Blocks.IRON_ORE, 12, 30, 3, 12, 30, 3);                // 1 cell: rare
            TestWorld w = TestWorld.start(blocks);
            w.join(8.5, 64, 8.5);
            w.load(0);
            List<OrePiece> petits = w.pieces(OrePiece.ROLE_PETIT);
            // Only the iron petit is left.
            assertEquals(List.of(id("raw_iron")), petits.stream().map(OrePiece::oreType).toList());
        } finally {
            OreGen.petitKeepPct = keep;
        }
    }

    /** Two iron cores 15.6 blocks apart in chunk 0. */
    private static TestWorld twoCores() {
        // The box centers are (2.5, 21, 2.5) and (13.5, 21, 13.5), 11 apart on both x and z, so
        // the distance is sqrt(242), about 15.6.
        var blocks = TestHost.box(TestHost.blocks(), Blocks.IRON_ORE, 1, 20, 1, 3, 21, 3);
        return TestWorld.start(TestHost.box(blocks, Blocks.IRON_ORE, 12, 20, 12, 14, 21, 14));
    }

    @Test
    void coresBeyondTentacleReachStayApart() {
        int spacing = OreGen.coeurSpacing, dangling = OreGen.danglingChancePct, reach = OreGen.tentacleReach;
        // A spacing of 10 is below 15.6, so both cores are kept; a reach of 15 is also below it,
        // so no tentacle joins them.
        OreGen.coeurSpacing = 10;
        // Zero keeps dangling tentacles out of the tentacle list.
        OreGen.danglingChancePct = 0;
        OreGen.tentacleReach = 15;
        try {
            TestWorld w = twoCores();
            w.join(8.5, 64, 8.5);
            w.load(1);
            assertEquals(2, w.pieces(OrePiece.ROLE_COEUR).size());
            assertEquals(List.of(), w.pieces(OrePiece.ROLE_TENTACULE));
        } finally {
            OreGen.coeurSpacing = spacing;
            OreGen.danglingChancePct = dangling;
            OreGen.tentacleReach = reach;
        }
    }

    @Test
    void aCoreGrowsItsDanglingTentacleOnlyOnce() {
        int dangling = OreGen.danglingChancePct;
        // At 100 the core always grows a dangling tentacle.
        OreGen.danglingChancePct = 100;
        try {
            TestWorld w = TestWorld.start(TestHost.box(TestHost.blocks(), Blocks.IRON_ORE, 1, 20, 1, 3, 21, 3));
            w.join(8.5, 64, 8.5);
            // Radius 2 loads 5 by 5 chunks.
            w.load(2);
            List<OrePiece> first = w.pieces(OrePiece.ROLE_TENTACULE);
            // The iron core has one dangling tentacle.
            assertEquals(1, first.size());
            // A core made later in the same chunk (as fusion or regen register theirs) links the chunk again.
            OreLiaisonLinker.registerCluster(w.level, new BlockPos(12, 20, 12), id("raw_gold"));
            w.tick(1);
            List<BlockPos> danglingCells = first.get(0).cells();
            // Exactly one piece has those cells after the relink, so the tentacle was not grown a
            // second time.
            assertEquals(1, w.allPieces().stream().filter(p -> p.cells().equals(danglingCells)).count());
        } finally {
            OreGen.danglingChancePct = dangling;
        }
    }
}
