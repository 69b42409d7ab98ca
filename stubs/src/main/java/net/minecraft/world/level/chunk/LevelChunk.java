// Stand-in for the host (Minecraft 26.1): a loaded chunk: its sections and its data attachments.
package net.minecraft.world.level.chunk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class LevelChunk extends ChunkAccess implements BlockGetter {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this(level, pos, new LevelChunkSection[Level.SECTION_COUNT]);
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    /** A chunk over given sections (the client's copy of a server chunk shares them). */
    public LevelChunk(Level level, ChunkPos pos, LevelChunkSection[] sections) {
        this.level = level;
        this.pos = pos;
        this.sections = sections;
    }

    @Override public ChunkPos getPos() { return pos; }

    public Level getLevel() { return level; }

    public LevelChunkSection[] getSections() { return sections; }

    private LevelChunkSection section(int y) {
        int i = (y >> 4) - (Level.MIN_Y >> 4);
        return i >= 0 && i < sections.length ? sections[i] : null;
    }

    @Override public BlockState getBlockState(BlockPos p) {
        LevelChunkSection s = section(p.getY());
        return s == null ? Blocks.AIR.defaultBlockState() : s.getBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15);
    }

    /** Returns the previous state, or null when nothing changed. */
    public BlockState setBlockState(BlockPos p, BlockState state, int flags) {
        LevelChunkSection s = section(p.getY());
        if (s == null) return null;
        // The flags are ignored. No neighbour updates, lighting, heightmaps or block entities are
        // touched here, unlike the game's chunk.
        BlockState old = s.setBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15, state);
        return old == state ? null : old;
    }

    public boolean hasData(Supplier<? extends AttachmentType<?>> type) { return attachments.containsKey(type.get()); }

    @SuppressWarnings("unchecked")
    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return (T) attachments.computeIfAbsent(type.get(), t -> t.defaultValue());
    }

    @SuppressWarnings("unchecked")
    public <T> T setData(Supplier<AttachmentType<T>> type, T data) { return (T) attachments.put(type.get(), data); }

    /** Host side: the serializable attachments, each encoded with its codec under its id (as a chunk save does). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public JsonObject saveAttachments() {
        JsonObject out = new JsonObject();
        attachments.forEach((type, value) -> {
            if (type.serializer() != null) {
                JsonElement e = (JsonElement) ((AttachmentType) type).serializer().codec().encodeStart(JsonOps.INSTANCE, value).getOrThrow();
                out.add(NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type).toString(), e);
            }
        });
        return out;
    }

    /** Host side: decodes attachments saved by {@link #saveAttachments} (as a chunk load does). */
    public void loadAttachments(JsonObject in) {
        for (AttachmentType<?> type : NeoForgeRegistries.ATTACHMENT_TYPES) {
            JsonElement e = in.get(NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type).toString());
            if (e != null) attachments.put(type, type.serializer().codec().parse(JsonOps.INSTANCE, e).getOrThrow());
        }
    }
}
