// Stand-in for NeoForge 26.1: sends payloads from the client over the loopback.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        if (NetworkRegistry.connectedPlayer() != null) NetworkRegistry.sendToServer(NetworkRegistry.connectedPlayer(), payload);
    }
}
