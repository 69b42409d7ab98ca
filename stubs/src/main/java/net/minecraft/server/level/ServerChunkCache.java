// Stand-in for the host (Minecraft 26.1): the server's chunk source, with its chunk map.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkSource;

public final class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;

    public ServerChunkCache(ServerLevel level) {
        super(level);
        this.chunkMap = new ChunkMap(level);
    }
}
