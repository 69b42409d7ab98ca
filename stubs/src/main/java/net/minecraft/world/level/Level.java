// Stand-in for the host (Minecraft 26.1): a level: chunks in a map, entities in a list, effects recorded.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public abstract class Level implements BlockGetter {
    public static final int MIN_Y = -64;
    public static final int SECTION_COUNT = 24;

    /** What the effects calls were given, for the host to read. */
    public final List<SoundEvent> playedSounds = new ArrayList<>();
    public final List<ParticleOptions> particles = new ArrayList<>();

    protected final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    /**
     * Fixed seed, so runs repeat; vanilla's level random is unseeded.
     */
    private final RandomSource random = RandomSource.create(0x5EEDL);
    private final ChunkSource chunkSource = new ChunkSource(this);

    public abstract boolean isClientSide();

    public abstract List<? extends Player> players();

    public RandomSource getRandom() { return random; }

    public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }

    public ChunkSource getChunkSource() { return chunkSource; }

    public boolean hasChunk(int x, int z) { return chunks.containsKey(ChunkPos.pack(x, z)); }

    public LevelChunk getChunk(int x, int z) { return chunks.get(ChunkPos.pack(x, z)); }

    /** Host side: posts {@link ChunkEvent.Unload} and drops the chunk (either side). */
    public void unloadChunk(int cx, int cz) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(cx, cz));
        if (chunk == null) return;
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(this, chunk));
        chunks.remove(ChunkPos.pack(cx, cz));
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /**
     * An unloaded chunk reads as air; vanilla's server would load or generate it.
     */
    @Override public BlockState getBlockState(BlockPos pos) {
        LevelChunk c = chunks.get(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        return c == null ? Blocks.AIR.defaultBlockState() : c.getBlockState(pos);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        LevelChunk c = chunks.get(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        return c != null && c.setBlockState(pos, state, flags) != null;
    }

    /**
     * Always accepts, even a duplicate, and posts no join event as NeoForge does.
     */
    public boolean addFreshEntity(Entity e) {
        entities.add(e);
        return true;
    }

    public void removeEntity(Entity e) { entities.remove(e); }

    public List<Entity> getEntities() { return List.copyOf(entities); }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    /**
     * Spectators count here, unlike vanilla, which skips them.
     */
    public Player getNearestPlayer(Entity from, double maxDist) {
        Player best = null;
        double bestD = maxDist * maxDist;
        for (Player p : players()) {
            double d = p.position().distanceToSqr(from.position());
            if (d <= bestD) { bestD = d; best = p; }
        }
        return best;
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playedSounds.add(sound);
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playedSounds.add(sound);
    }

    public void addParticle(ParticleOptions options, double x, double y, double z, double vx, double vy, double vz) {
        particles.add(options);
    }

    /** Ticks every entity, then posts {@link LevelTickEvent.Post}. */
    public void tick() {
        for (Entity e : List.copyOf(entities)) if (!e.isRemoved()) e.tick();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }
}
