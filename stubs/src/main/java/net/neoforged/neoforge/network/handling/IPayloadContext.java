// Stand-in for NeoForge 26.1: the side a payload arrived on, its player, and work queued there.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    void enqueueWork(Runnable work);
}
