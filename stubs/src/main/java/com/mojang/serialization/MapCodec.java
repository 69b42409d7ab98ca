// Replacement for the DataFixerUpper library (not served by any reachable registry): one named field inside a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public final class MapCodec<A> {
    private final String name;
    private final Codec<A> elementCodec;
    private final boolean optional;
    private final A defaultValue;

    MapCodec(String name, Codec<A> elementCodec, boolean optional, A defaultValue) {
        this.name = name;
        this.elementCodec = elementCodec;
        this.optional = optional;
        this.defaultValue = defaultValue;
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /**
     * Works only on JSON elements, whereas the library's codec() takes any DynamicOps format. The
     * field is written as a one-key object.
     */
    public Codec<A> codec() {
        return new Codec<>() {
            @Override
            public DataResult<JsonElement> encodeStart(JsonOps ops, A input) {
                DataResult<JsonElement> r = elementCodec.encodeStart(ops, input);
                if (r.isError()) {
                    return DataResult.error(() -> "Field \"" + name + "\": " + r.message());
                }
                JsonObject object = new JsonObject();
                object.add(name, r.getOrThrow());
                return DataResult.success(object);
            }

            @Override
            public DataResult<A> parse(JsonOps ops, JsonElement input) {
                if (input == null || !input.isJsonObject()) {
                    return DataResult.error(() -> "Not a JSON object: " + input);
                }
                JsonElement value = input.getAsJsonObject().get(name);
                if (value == null || value.isJsonNull()) {
                    return optional ? DataResult.success(defaultValue)
                            : DataResult.error(() -> "No key " + name + " in " + input);
                }
                DataResult<A> r = elementCodec.parse(ops, value);
                return r.isError() ? DataResult.error(() -> "Field \"" + name + "\": " + r.message()) : r;
            }
        };
    }
}
