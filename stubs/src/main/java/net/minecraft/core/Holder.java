// Stand-in for the host (Minecraft 26.1): a registry entry that knows its tags.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    record Reference<T>(Registry<T> registry, T value) implements Holder<T> {
        public boolean is(TagKey<T> tag) { return registry.isInTag(tag, value); }
    }
}
