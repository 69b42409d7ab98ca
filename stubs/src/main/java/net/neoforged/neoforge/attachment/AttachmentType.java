// Stand-in for NeoForge 26.1: a kind of data attached to a chunk, with its default and its codec.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final MapCodec<T> serializer;

    private AttachmentType(Supplier<T> defaultValue, MapCodec<T> serializer) {
        this.defaultValue = defaultValue;
        this.serializer = serializer;
    }

    public T defaultValue() { return defaultValue.get(); }

    public MapCodec<T> serializer() { return serializer; }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(defaultValue); }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private MapCodec<T> serializer;

        private Builder(Supplier<T> defaultValue) { this.defaultValue = defaultValue; }

        public Builder<T> serialize(MapCodec<T> codec) {
            this.serializer = codec;
            return this;
        }

        public AttachmentType<T> build() { return new AttachmentType<>(defaultValue, serializer); }
    }
}
