/*
 * Sends OreVeinNetworking.Request packets from two players and uses a TestWorld.Client to check
 * that no reply reaches them. This holds for chunks with no pieces, chunks never loaded, and
 * chunks the player is too far away to track.
 */
package net.jaltator.ore.vein;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.jaltator.ore.TestWorld;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class NetworkingTest {

    @Test
    void requestsGetNoAnswerForEmptyUnloadedOrUntrackedChunks() {
        TestWorld w = TestWorld.exposedIron(8).load(1);
        ServerPlayer near = w.join(8.5, 64, 8.5);
        // 12 * 16 + 8.5 = 200.5, which lies inside chunk 12.
        ServerPlayer far = w.join(12 * 16 + 8.5, 64, 8.5); // beyond view distance 10
        try (TestWorld.Client client = new TestWorld.Client(near)) {
            NetworkRegistry.sendToServer(near, new OreVeinNetworking.Request(ChunkPos.pack(1, 0)));  // no pieces
            NetworkRegistry.sendToServer(near, new OreVeinNetworking.Request(ChunkPos.pack(5, 5)));  // not loaded
            w.tick(1);
            // Neither request got a reply.
            assertEquals(List.of(), client.received());
            // The request did not load the chunk.
            assertFalse(w.level.hasChunk(5, 5));
        }
        try (TestWorld.Client client = new TestWorld.Client(far)) {
            // 0L is chunk (0, 0) packed, the chunk that holds the iron, which the far player does
            // not track.
            NetworkRegistry.sendToServer(far, new OreVeinNetworking.Request(0L));
            w.tick(1);
            assertEquals(List.of(), client.received());
        }
    }
}
