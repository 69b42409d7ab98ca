// Stand-in for the host (Minecraft 26.1): 16x16x16 values, with the set of values ever stored as its palette.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

public final class PalettedContainer<T> {
    private final T defaultValue;
    private final Set<T> palette = new LinkedHashSet<>();
    private Object[] data;

    public PalettedContainer(T defaultValue) {
        this.defaultValue = defaultValue;
        palette.add(defaultValue);
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) { return data == null ? defaultValue : (T) data[(y << 8) | (z << 4) | x]; }

    public T getAndSet(int x, int y, int z, T value) {
        T old = get(x, y, z);
        if (data == null) {
            // Values are kept in a plain 4096-slot array made on the first write, rather than in
            // the game's bit-packed palette indices.
            data = new Object[4096];
            java.util.Arrays.fill(data, defaultValue);
        }
        data[(y << 8) | (z << 4) | x] = value;
        palette.add(value);
        return old;
    }

    public boolean maybeHas(Predicate<T> predicate) { return palette.stream().anyMatch(predicate); }
}
