/*
 * Sends chip requests through TestWorld.chip and compares pieces, played sounds and shard entities
 * before and after. A request names a piece, a cell index into its cells list and a morceau index
 * from 0 to 2. A removed morceau shows up as a set bit in removedMask for that cell. pieceAt tells
 * pieces apart by the x of their first cell.
 */
package net.jaltator.ore.vein;

import static net.jaltator.ore.TestWorld.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.jaltator.ore.TestWorld;
import net.jaltator.ore.entity.OreShardEntity;

import org.junit.jupiter.api.Test;

/** Rules of chipping: validation refusals, creative, Fortune and Silk Touch, reach. */
class ChipTest {

    /**
     * Throws when no piece in chunk (0, 0) has its first cell at x, which fails the calling test.
     */
    private static OrePiece pieceAt(TestWorld w, int x) {
        return w.pieces(0, 0).stream().filter(p -> p.cells().get(0).getX() == x).findFirst().orElseThrow();
    }

    @Test
    void invalidChipRequestsChangeNothing() {
        TestWorld w = TestWorld.exposedIron(8);
        ServerPlayer p = w.join(8.5, 64, 9.5);
        w.load(1);
        OrePiece iron = w.pieces(0, 0).get(0);
        // This second piece has an ore id that belongs to no family. It comes after the iron piece
        // in the chunk's list, hence get(1).
        w.addPiece(Identifier.parse("tactiletest:unknown"), OrePiece.ROLE_PETIT, new BlockPos(6, 63, 9));
        OrePiece unknown = w.pieces(0, 0).get(1);
        // Copied so that the later comparison is made against the state before any request.
        List<OrePiece> before = List.copyOf(w.pieces(0, 0));
        int sounds = w.level.playedSounds.size();

        w.chip(p, unknown, 0, 0);                              // a type with no source block
        w.chip(p, iron, 0, 3);                                 // past the cell's 3 morceaux
        w.chip(p, iron, 1, 0);                                 // no such cell
        // Pieces are found by their core coordinates, and half a block off matches none.
        w.chip(p, iron.x() + 0.5, iron.y(), iron.z(), 0, 0);   // no piece has that core
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WOODEN_PICKAXE)); // iron needs stone
        w.chip(p, iron, 0, 0);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        p.setGameMode(GameType.SPECTATOR);
        w.chip(p, iron, 0, 0);
        p.setGameMode(GameType.SURVIVAL);
        p.setPos(8.5, 64, 16.5);                               // 8 blocks away
        w.chip(p, iron, 0, 0);
        // None of the eight requests above changed the pieces, the sounds or the shards.
        assertEquals(before, w.pieces(0, 0));
        assertEquals(sounds, w.level.playedSounds.size());
        assertEquals(List.of(), w.entities(OreShardEntity.class));

        p.setPos(8.5, 64, 9.5);
        // Back in reach, in survival, with an iron pickaxe, this chip succeeds and drops one
        // shard.
        w.chip(p, iron, 0, 0);
        List<OrePiece> once = List.copyOf(w.pieces(0, 0));
        w.chip(p, iron, 0, 0);                                 // already removed
        assertEquals(once, w.pieces(0, 0));
        // Repeating the chip on a removed morceau added no shard.
        assertEquals(1, w.entities(OreShardEntity.class).size());
    }

    @Test
    void creativeRemovesTheWholePieceWithoutShards() {
        TestWorld w = TestWorld.exposedIron(8);
        ServerPlayer p = w.join(8.5, 64, 9.5);
        w.load(1);
        p.setGameMode(GameType.CREATIVE);
        // Only morceau 1 is named, yet creative takes the whole piece, plays the copper break
        // sound and drops nothing.
        w.chip(p, w.pieces(0, 0).get(0), 0, 1);
        assertEquals(List.of(), w.pieces(0, 0));
        assertEquals(List.of(), w.entities(OreShardEntity.class));
        assertTrue(w.level.playedSounds.contains(SoundEvents.COPPER_BREAK));
    }

    @Test
    void fortuneAddsShardsAndSilkTouchGivesOneThatYieldsTheOreBlock() {
        TestWorld w = TestWorld.exposedIron(8, 12);
        // Standing between the pieces at x = 8 and x = 12 keeps both in reach.
        ServerPlayer p = w.join(10.5, 64, 9.5);
        w.load(1);
        OrePiece a = pieceAt(w, 8), b = pieceAt(w, 12);
        p.setItemInHand(InteractionHand.MAIN_HAND, w.enchant(new ItemStack(Items.IRON_PICKAXE), Enchantments.FORTUNE, 3));
        // Chips all three morceaux of cell 0 of the first piece.
        for (int part = 0; part < 3; part++) w.chip(p, a, 0, part);
        int fortune = w.entities(OreShardEntity.class).size();
        // Without Fortune this would be 3 shards; the bound of 12 allows up to 4 per morceau, 3
        // times 4.
        assertTrue(fortune > 3 && fortune <= 12, () -> fortune + " shards");

        ItemStack silk = w.enchant(new ItemStack(Items.IRON_PICKAXE), Enchantments.SILK_TOUCH, 1);
        // Silk Touch and Fortune III are on the same pickaxe.
        p.setItemInHand(InteractionHand.MAIN_HAND, w.enchant(silk, Enchantments.FORTUNE, 3));
        w.chip(p, b, 0, 0);
        // Silk Touch wins: exactly one shard and no Fortune extras.
        assertEquals(fortune + 1, w.entities(OreShardEntity.class).size());
        p.setPos(12.5, 64, 8.5); // on the cell, away from the Fortune shards
        // Ten ticks let the player pick up the silk shard, which gives the iron ore block instead
        // of raw iron.
        w.tick(10);
        assertEquals(1, p.getInventory().countItem(Items.IRON_ORE));
        assertEquals(0, p.getInventory().countItem(Items.RAW_IRON));
    }

    @Test
    void reachIsMeasuredToTheChippedCellNotThePieceCore() {
        TestWorld w = TestWorld.start().load(1);
        BlockPos[] line = new BlockPos[19]; // a tentacle along x = 2..20 on the surface, core at x = 11.5
        for (int i = 0; i < line.length; i++) line[i] = new BlockPos(2 + i, 63, 8);
        // The tentacle has 19 cells, and cell 0 is (2, 63, 8).
        OrePiece t = w.addPiece(id("raw_iron"), OrePiece.ROLE_TENTACULE, line);
        // The player stands next to cell 0, about 9 blocks from the core.
        ServerPlayer p = w.join(2.5, 64, 9.5);
        w.chip(p, t, 0, 0);
        // Bit 0 of cell 0's mask is set, so morceau 0 is gone.
        assertEquals(1, w.pieces(0, 0).get(0).removedMask(0));
        p.setPos(11.5, 64, 9.5);                               // by the core, 9 blocks from cell 0
        w.chip(p, t, 0, 1);
        // Morceau 1 is refused: the mask is still 1 even though the player now stands by the core.
        assertEquals(1, w.pieces(0, 0).get(0).removedMask(0));
    }
}
