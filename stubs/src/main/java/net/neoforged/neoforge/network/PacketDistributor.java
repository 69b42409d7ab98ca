// Stand-in for NeoForge 26.1: sends payloads from the server over the loopback.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Reaches only the loopback player, unlike NeoForge, which sends over each player's
        // connection.
        NetworkRegistry.sendToClient(player, payload);
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos pos, CustomPacketPayload payload) {
        for (ServerPlayer p : level.getChunkSource().chunkMap.getPlayers(pos, false)) NetworkRegistry.sendToClient(p, payload);
    }
}
