// Stand-in for the host (Minecraft 26.1): chunk tracking: the players within view distance of a loaded chunk.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

public final class ChunkMap {
    private final ServerLevel level;

    ChunkMap(ServerLevel level) { this.level = level; }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnBoundary) {
        List<ServerPlayer> out = new ArrayList<>();
        if (!level.hasChunk(pos.x(), pos.z())) return out;
        int vd = level.getServer().getPlayerList().getViewDistance();
        for (ServerPlayer p : level.players()) {
            ChunkPos c = p.chunkPosition();
            if (Math.max(Math.abs(c.x() - pos.x()), Math.abs(c.z() - pos.z())) <= vd) out.add(p);
        }
        return out;
    }
}
