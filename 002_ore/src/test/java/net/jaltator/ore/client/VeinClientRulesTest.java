/*
 * Tests that what the client offers to mine, draws and hides agrees with the server, using Session
 * from ClientTestHost and helpers from ClientJobsTest. parts rebuilds a cell's morceau bounds from
 * the piece's rotations, its hero cell and its role. Each test chips through the server world or
 * the attack key, ticks the client so it receives the result, and then compares pieces, removal
 * masks, dirty sections and section vertex counts. Each Session is closed, so the client
 * disconnects and ticks empty before the next test.
 */
package net.jaltator.ore.client;

import static net.jaltator.ore.client.ClientJobsTest.breakTicks;
import static net.jaltator.ore.client.ClientJobsTest.cave;
import static net.jaltator.ore.client.ClientJobsTest.sectionVertices;
import static net.jaltator.ore.client.ClientJobsTest.serverPiece;
import static net.jaltator.ore.client.ClientTestHost.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.jaltator.ore.TestHost;
import net.jaltator.ore.client.ClientTestHost.Session;
import net.jaltator.ore.client.procedural.ProceduralOre;
import net.jaltator.ore.type.OreCategory;
import net.jaltator.ore.type.OreTypes;
import net.jaltator.ore.vein.NodeShape;
import net.jaltator.ore.vein.OreBodyElements;
import net.jaltator.ore.vein.OreField;
import net.jaltator.ore.vein.OrePiece;

import org.junit.jupiter.api.Test;

/** The rules the client's mining and drawing rest on: which parts it offers, draws, and hides meanwhile. */
class VeinClientRulesTest {

    /** The parts of a cell, as OreMiningClient lays them out to aim at (one entry a grain). */
    static List<float[]> parts(OrePiece p, int cell, int removed) {
        int bodySeed = OreBodyElements.bodySeed(p.rotX(), p.rotY(), p.rotZ());
        int hero = OreBodyElements.heroCellIndex(p.cells());
        float[] c = OreClusterView.cellLocals(p)[cell];
        BlockPos pos = p.cells().get(cell);
        // Whether the cell is the hero cell, together with the piece's role, sets how many
        // morceaux it holds; that count is the budget handed to fieldPartBounds.
        int budget = OreBodyElements.morceauCount(bodySeed, pos, cell == hero, p.role());
        return ProceduralOre.fieldPartBounds(bodySeed, cell, c[0], c[1], c[2], budget, p.role(), removed,
                OreTypes.byId(p.oreType()), OreField.frozenOutward(MC.level, pos));
    }

    @Test
    void everyPartOfferedIsAMorceauTheServerCounts() {
        // A 12-cell exposed deposit: one petit whose cells hold one to three morceaux.
        try (Session s = new Session(TestHost.box(TestHost.blocks(), Blocks.IRON_ORE, 7, 63, 7, 10, 63, 9), 8.5, 64, 8.5)) {
            // The box from x 7 to 10 and z 7 to 9 at y 63 is 4 × 3 = 12 cells, all in chunk (0,
            // 0), so the first piece the client holds there is this deposit.
            OrePiece p = OreClientPieces.get(0L).get(0);
            assertEquals(12, p.cells().size());
            for (int cell = 0; cell < p.cells().size(); cell++) {
                // The first float of each entry is the part index; the TreeSet folds the grains of
                // one morceau into a single index.
                Set<Integer> offered = new TreeSet<>();
                for (float[] part : parts(p, cell, 0)) offered.add((int) part[0]);
                for (int part : offered) {
                    s.world.chip(s.serverPlayer, p, cell, part);
                    // Once the last morceau goes, the server piece is null, so the check runs only
                    // while the piece still exists.
                    OrePiece now = serverPiece(s, p.cells().get(0));
                    if (now != null) assertTrue(now.isPartRemoved(cell, part), cell + "/" + part + " refused");
                }
            }
            // Chipping what was offered took every morceau.
            assertEquals(List.of(), s.world.pieces(0, 0));
        }
    }

    @Test
    void removedMorceauxAreNotDrawn() {
        try (Session s = cave()) {
            BlockPos origin = new BlockPos(0, 48, 0);
            int before = sectionVertices(origin).size();
            OrePiece petit = serverPiece(s, ClientJobsTest.PETIT);
            // Chips part 1 of cell 0; one client tick brings the change over.
            s.world.chip(s.serverPlayer, petit, 0, 1);
            MC.tick();
            // 0b010 has only bit 1 set: part 1 of cell 0 is removed.
            assertEquals(0b010, OreClientPieces.get(0L).stream().filter(p -> p.x() == petit.x() && p.z() == petit.z())
                    .findFirst().orElseThrow().removedMask(0));
            // Each grain is a prism of `sides` faces with a tip and a base: 3 quads a side.
            int sides = Math.max(3, NodeShape.forCategory(OreCategory.RAW).sides);
            long grains = parts(petit, 0, 0).stream().filter(part -> part[0] == 1).count();
            assertTrue(grains > 0);
            // A grain's sides × 3 quads of four vertices make sides × 12 vertices, e.g. 36 for
            // three sides.
            assertEquals(before - grains * sides * 12, sectionVertices(origin).size());

            // A piece gone whole (here the one of chunk (1, 0)) has its section marked for a new compile, drawn empty.
            long section = SectionPos.asLong(1, 3, 0);
            // Clearing the set first means the contains check below sees only the mark made by
            // this chip.
            MC.levelRenderer.dirtySections.clear();
            // In creative a chip takes the whole piece, as creativeBreaksOneTargetPerPress also
            // expects.
            s.serverPlayer.setGameMode(GameType.CREATIVE);
            s.serverPlayer.setPos(24.5, 64, 10.5);
            s.world.chip(s.serverPlayer, s.world.pieces(1, 0).get(0), 0, 0);
            MC.tick();
            assertEquals(List.of(), OreClientPieces.get(ChunkPos.pack(1, 0)));
            assertTrue(MC.levelRenderer.dirtySections.contains(section));
            assertEquals(List.of(), sectionVertices(new BlockPos(16, 48, 0)));
        }
    }

    /**
     * True when the client aims at nothing, or at another part, cell or piece than t.
     */
    static boolean hidden(OreMiningClient.Target t) {
        OreMiningClient.Target now = OreMiningClient.findTarget(MC);
        return now == null || now.part() != t.part() || now.cell() != t.cell() || !now.piece().equals(t.piece());
    }

    @Test
    void aChippedMorceauStaysHiddenForTenTicksWhenTheServerIsSilent() {
        try (Session s = cave()) {
            OreMiningClient.Target t = s.aim();
            int ticks = breakTicks(s);
            MC.options.keyAttack.setDown(true);
            // Only the client ticks here, so the server never gets to answer.
            for (int i = 0; i < ticks; i++) MC.tick(); // the request waits on the server, unanswered
            MC.options.keyAttack.setDown(false);
            assertTrue(hidden(t));
            for (int i = 0; i < 9; i++) MC.tick();
            assertTrue(hidden(t));
            // The tenth tick after release ends the hiding, since no answer came.
            MC.tick();
            assertTrue(!hidden(t), "still hidden after 10 ticks");
        }
    }

    @Test
    void creativeBreaksOneTargetPerPress() {
        try (Session s = cave()) {
            s.player.setGameMode(GameType.CREATIVE);
            s.serverPlayer.setGameMode(GameType.CREATIVE);
            BlockPos first = s.aim().piece().cells().get(0);
            MC.options.keyAttack.setDown(true);
            // Ten ticks with the key held break the whole first piece.
            s.tick(10);
            assertNull(serverPiece(s, first)); // the whole piece
            int left = s.world.pieces(0, 0).size();
            // Aiming at a second piece without releasing the key must not break it within three
            // ticks.
            BlockPos second = s.aim().piece().cells().get(0); // another, the key still held
            s.tick(3);
            assertNotNull(serverPiece(s, second));
            // Releasing for one tick and pressing again lets the second piece break, and the count
            // drops by exactly one.
            MC.options.keyAttack.setDown(false);
            s.tick(1);
            MC.options.keyAttack.setDown(true);
            s.tick(2);
            assertNull(serverPiece(s, second));
            assertEquals(left - 1, s.world.pieces(0, 0).size());
        }
    }
}
