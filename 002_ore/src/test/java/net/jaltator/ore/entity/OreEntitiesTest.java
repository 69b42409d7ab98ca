/*
 * Checks the server side of harvesting an ore chunk entity through the HarvestChunk packet, and of
 * picking up ore shards. The harvest test first sends three refused requests: an entity that is
 * not an ore chunk, an unknown id and a tool that is too weak. It then sends a valid request in
 * creative. The shard test keeps a spectator on top of a shard before switching that player to
 * survival.
 */
package net.jaltator.ore.entity;

import static net.jaltator.ore.TestWorld.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.jaltator.ore.TestWorld;
import net.jaltator.ore.vein.OrePiece;
import net.jaltator.ore.vein.OreVeinNetworking.HarvestChunk;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class OreEntitiesTest {

    @Test
    void harvestIsRefusedWithTheWrongToolAndGivesNoShardsInCreative() {
        TestWorld w = TestWorld.start().load(0);
        ServerPlayer p = w.join(8.5, 64, 8.5);
        // Spawns one diamond petit chunk a block from the player, with a seeded random so the
        // spawn is repeatable.
        OreChunkEntity.spawn(w.level, 9.5, 64, 8.5, 1, 2, 0, OrePiece.ROLE_PETIT, null, id("diamond"),
                RandomSource.create(1));
        OreChunkEntity chunk = w.entities(OreChunkEntity.class).get(0);
        NetworkRegistry.sendToServer(p, new HarvestChunk(p.getId()));  // not an ore chunk
        NetworkRegistry.sendToServer(p, new HarvestChunk(-1));         // no such entity
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE_PICKAXE)); // diamond needs iron
        NetworkRegistry.sendToServer(p, new HarvestChunk(chunk.getId()));
        // All three refusals are checked after one tick: the chunk stays and no sound is played.
        w.tick(1);
        assertFalse(chunk.isRemoved());
        assertEquals(List.of(), w.level.playedSounds);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        p.setGameMode(GameType.CREATIVE);
        // An iron pickaxe is enough for diamond, and in creative the chunk is removed without
        // dropping shards.
        NetworkRegistry.sendToServer(p, new HarvestChunk(chunk.getId()));
        w.tick(1);
        assertTrue(chunk.isRemoved());
        assertEquals(List.of(), w.entities(OreShardEntity.class));
    }

    @Test
    void shardOfAnUnknownOreGivesStoneAndSpectatorsPickNothingUp() {
        TestWorld w = TestWorld.start().load(0);
        ServerPlayer p = w.join(8.5, 64, 8.5);
        p.setGameMode(GameType.SPECTATOR);
        // The shard sits on the player, and its ore id belongs to no family.
        OreShardEntity.spawn(w.level, 8.5, 64, 8.5, 0, 0, 0, Identifier.parse("tactiletest:unknown"), 1, 1f, 0, false);
        OreShardEntity shard = w.entities(OreShardEntity.class).get(0);
        // After twelve ticks as a spectator the shard is still there.
        w.tick(12);
        assertFalse(shard.isRemoved());
        p.setGameMode(GameType.SURVIVAL);
        // One survival tick is enough to pick it up, and the unknown ore gives a single stone.
        w.tick(1);
        assertTrue(shard.isRemoved());
        assertEquals(1, p.getInventory().countItem(Items.STONE));
    }
}
