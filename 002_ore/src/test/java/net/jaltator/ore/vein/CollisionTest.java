/*
 * Checks the server collision shapes of ore pieces through OreServerCollision.collect, and checks
 * that its mixins are listed in the mixin config. Pieces are placed with OreVeins.addPieces or
 * TestWorld.addPiece. The number of shapes met near a cell shows how many morceaux still collide
 * there. A second ServerLevel shows that pieces collide only in their own level.
 */
package net.jaltator.ore.vein;

import static net.jaltator.ore.TestWorld.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.jaltator.ore.TestHost;
import net.jaltator.ore.TestWorld;

import org.junit.jupiter.api.Test;

/** Rules of the server collision (S10) and its woven hooks. */
class CollisionTest {

    /** The shapes met by a box around a cell at (x, y, z), as EntityCollisionServerMixin asks. */
    private static int shapesAround(Level level, int x, int y, int z) {
        // The box runs from 0.8 below to 1.8 above each coordinate, which is the cell's unit cube
        // widened by 0.8 on every side.
        List<VoxelShape> out = new ArrayList<>();
        OreServerCollision.collect(level, new AABB(x - 0.8, y - 0.8, z - 0.8, x + 1.8, y + 1.8, z + 1.8), out::add);
        return out.size();
    }

    @Test
    void onlyMorceauxLeftInExposedCellsCollide() {
        TestWorld w = TestWorld.start().load(1);
        // One-cell pieces of the same rotation, so of the same layout: whole, one morceau out, all out.
        OrePiece whole = w.addPiece(id("raw_iron"), OrePiece.ROLE_PETIT, new BlockPos(3, 63, 5));
        // These copies keep the first piece's rotation, so a harvested mask names the same
        // morceaux: 0b001 takes out morceau 0 and 0b111 takes out all three.
        OreVeins.addPieces(w.level, List.of(
                at(whole, 7, 63, 5, List.of(0b001)),
                at(whole, 11, 63, 5, List.of(0b111)),
                at(whole, 7, 40, 11, List.of())));        // buried
        // full counts every morceau of the whole piece, and less counts the two left at x = 7, so
        // it is smaller but not zero.
        int full = shapesAround(w.level, 3, 63, 5);
        int less = shapesAround(w.level, 7, 63, 5);
        assertTrue(full > less && less > 0, () -> full + " / " + less);
        // With all morceaux out nothing collides, and the buried cell collides neither, even
        // though none of its morceaux is harvested.
        assertEquals(0, shapesAround(w.level, 11, 63, 5));
        assertEquals(0, shapesAround(w.level, 7, 40, 11));
    }

    private static OrePiece at(OrePiece p, int x, int y, int z, List<Integer> harvested) {
        // The core is the cell's center, half a block in from its corner.
        return new OrePiece(x + 0.5, y + 0.5, z + 0.5, p.rotX(), p.rotY(), p.rotZ(), p.oreType(),
                List.of(new BlockPos(x, y, z)), harvested, p.role());
    }

    @Test
    void eachLevelCollidesWithItsOwnPieces() {
        TestWorld w = TestWorld.start().load(1);
        // A second level with seed 99 and an empty block map, loaded around chunk (0, 0) like the
        // first.
        ServerLevel nether = new ServerLevel(w.server, 99L, TestHost.filler(Map.of()));
        TestHost.loadAround(nether, 0, 0, 1);
        w.tick(1);
        // The piece goes only into the first level.
        w.addPiece(id("raw_iron"), OrePiece.ROLE_PETIT, new BlockPos(9, 63, 3));
        assertTrue(shapesAround(w.level, 9, 63, 3) > 0);
        // The same coordinates in the other level meet no shape.
        assertEquals(0, shapesAround(nether, 9, 63, 3));
    }

    @Test
    void serverHooksAreListedInTheMixinConfig() throws Exception {
        JsonObject config;
        // Read from the root of the test classpath.
        try (var in = new InputStreamReader(CollisionTest.class.getResourceAsStream("/tactileore.mixins.json"),
                StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(in).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        List<String> mixins = new ArrayList<>();
        config.getAsJsonArray("mixins").forEach(e -> mixins.add(e.getAsString()));
        // Both collision hooks must be listed.
        assertTrue(mixins.containsAll(List.of("LevelChunkMixin", "EntityCollisionServerMixin")), mixins::toString);
        // Class.forName throws for any listed name that has no class in the package, which fails
        // the test.
        for (String m : mixins) Class.forName(pkg + "." + m);
    }
}
