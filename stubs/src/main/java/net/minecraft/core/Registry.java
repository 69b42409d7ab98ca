// Stand-in for the host (Minecraft 26.1): a registry of id → value, with tags, in insertion order.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T>, HolderLookup.RegistryLookup<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<T>> tags = new HashMap<>();

    /** Host side: adds an entry. */
    public <V extends T> V register(Identifier id, V value) {
        // Registering an id again silently replaces its value in this stub; vanilla's registry
        // refuses a duplicate key.
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** Host side: puts values in a tag. */
    @SafeVarargs
    public final void tag(TagKey<T> tag, T... values) {
        tags.computeIfAbsent(tag, k -> new ArrayList<>()).addAll(List.of(values));
    }

    public Identifier getKey(T value) { return byValue.get(value); }

    public T getValue(Identifier id) { return byId.get(id); }

    public boolean containsKey(Identifier id) { return byId.containsKey(id); }

    public boolean isInTag(TagKey<T> tag, T value) { return tags.getOrDefault(tag, List.of()).contains(value); }

    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        List<Holder<T>> out = new ArrayList<>();
        for (T v : tags.getOrDefault(tag, List.of())) out.add(new Holder.Reference<>(this, v));
        return out;
    }

    public Holder.Reference<T> wrapAsHolder(T value) { return new Holder.Reference<>(this, value); }

    @Override public Optional<Holder<T>> get(ResourceKey<T> key) {
        T v = byId.get(key.identifier());
        return v == null ? Optional.empty() : Optional.of(wrapAsHolder(v));
    }

    @Override public Iterator<T> iterator() { return byId.values().iterator(); }
}
