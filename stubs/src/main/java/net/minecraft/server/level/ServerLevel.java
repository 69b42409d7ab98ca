// Stand-in for the host (Minecraft 26.1): a server level whose chunks are filled by a function and load on demand.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class ServerLevel extends Level {
    /** The world generator of the stand-in: the state at a block position. */
    public interface ChunkFiller {
        BlockState at(int x, int y, int z);
    }

    private final MinecraftServer server;
    private final long seed;
    private final ChunkFiller filler;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, long seed, ChunkFiller filler) {
        this.server = server;
        this.seed = seed;
        this.filler = filler;
        server.addLevel(this);
    }

    @Override public boolean isClientSide() { return false; }

    @Override public List<ServerPlayer> players() { return players; }

    public void addNewPlayer(ServerPlayer player) {
        players.add(player);
        addFreshEntity(player);
    }

    public MinecraftServer getServer() { return server; }

    public long getSeed() { return seed; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override public ServerChunkCache getChunkSource() { return chunkSource; }

    @Override public LevelChunk getChunk(int x, int z) {
        LevelChunk c = super.getChunk(x, z);
        return c != null ? c : loadChunk(x, z);
    }

    /** As on the host, a block of a chunk that is not loaded loads it first. */
    @Override public BlockState getBlockState(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    /** Host side: generates the chunk from the filler and posts {@link ChunkEvent.Load}. */
    public LevelChunk loadChunk(int cx, int cz) {
        LevelChunk chunk = new LevelChunk(this, new ChunkPos(cx, cz));
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++)
                for (int y = MIN_Y; y < MIN_Y + SECTION_COUNT * 16; y++) {
                    BlockState s = filler.at((cx << 4) + x, y, (cz << 4) + z);
                    if (!s.isAir()) chunk.setBlockState(new BlockPos((cx << 4) + x, y, (cz << 4) + z), s, 0);
                }
        chunks.put(ChunkPos.pack(cx, cz), chunk);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(this, chunk));
        return chunk;
    }

    public int sendParticles(ParticleOptions options, double x, double y, double z, int count,
                             double dx, double dy, double dz, double speed) {
        // The options are only recorded and nothing is sent. The count is returned as given, where
        // the game returns how many players it sent particles to.
        particles.add(options);
        return count;
    }

    /**
     * Only the data storage is saved, and all arguments are ignored; the game also saves chunks.
     */
    public void save(Object progress, boolean flush, boolean skip) { dataStorage.save(); }
}
