// Stand-in for the host (Minecraft 26.1): the client's level: copies of server chunks (sharing their sections), its player.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class ClientLevel extends Level implements BlockAndTintGetter {
    private final List<LocalPlayer> players = new ArrayList<>();

    @Override public boolean isClientSide() { return true; }

    @Override public List<LocalPlayer> players() { return players; }

    /** Host side: the client receives a server chunk: a client chunk over the same sections; posts {@link ChunkEvent.Load}. */
    public LevelChunk loadChunk(LevelChunk serverChunk) {
        LevelChunk chunk = new LevelChunk(this, serverChunk.getPos(), serverChunk.getSections());
        chunks.put(serverChunk.getPos().pack(), chunk);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(this, chunk));
        return chunk;
    }
}
