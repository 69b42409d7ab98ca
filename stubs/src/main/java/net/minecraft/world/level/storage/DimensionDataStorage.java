// Stand-in for the host (Minecraft 26.1): a level's saved data, kept as encoded JSON between "restarts".
package net.minecraft.world.level.storage;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class DimensionDataStorage {
    private final Map<Identifier, SavedData> live = new HashMap<>();
    private final Map<Identifier, SavedDataType<?>> types = new HashMap<>();
    private final Map<Identifier, JsonElement> saved = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        types.put(type.id(), type);
        return (T) live.computeIfAbsent(type.id(), id -> {
            JsonElement json = saved.get(id);
            if (json == null) {
                T fresh = type.constructor().get();
                fresh.setDirty();
                return fresh;
            }
            return type.codec().parse(JsonOps.INSTANCE, json).getOrThrow();
        });
    }

    /** Writes every dirty data through its codec. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void save() {
        live.forEach((id, data) -> {
            if (!data.isDirty()) return;
            saved.put(id, (JsonElement) ((SavedDataType) types.get(id)).codec().encodeStart(JsonOps.INSTANCE, data).getOrThrow());
            data.setDirty(false);
        });
    }

    /** Host side: forgets the live data, as a restart does; the next read decodes what was saved. */
    public void reload() { live.clear(); }
}
