// Replacement for the DataFixerUpper library (not served by any reachable registry): encodes values to and parses them from Gson JSON.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public interface Codec<A> {
    Codec<Boolean> BOOL = primitive("boolean", JsonPrimitive::isBoolean, JsonPrimitive::getAsBoolean, JsonPrimitive::new);
    Codec<Integer> INT = primitive("number", JsonPrimitive::isNumber, p -> p.getAsNumber().intValue(), JsonPrimitive::new);
    Codec<Long> LONG = primitive("number", JsonPrimitive::isNumber, p -> p.getAsNumber().longValue(), JsonPrimitive::new);
    Codec<Float> FLOAT = primitive("number", JsonPrimitive::isNumber, p -> p.getAsNumber().floatValue(), JsonPrimitive::new);
    Codec<Double> DOUBLE = primitive("number", JsonPrimitive::isNumber, p -> p.getAsNumber().doubleValue(), JsonPrimitive::new);
    Codec<String> STRING = primitive("string", JsonPrimitive::isString, JsonPrimitive::getAsString, JsonPrimitive::new);

    DataResult<JsonElement> encodeStart(JsonOps ops, A input);

    DataResult<A> parse(JsonOps ops, JsonElement input);

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>(name, this, false, null);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new MapCodec<>(name, this, true, defaultValue);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public DataResult<JsonElement> encodeStart(JsonOps ops, S input) {
                return self.encodeStart(ops, from.apply(input));
            }

            @Override
            public DataResult<S> parse(JsonOps ops, JsonElement input) {
                DataResult<A> r = self.parse(ops, input);
                return r.isError() ? DataResult.error(r::message) : DataResult.success(to.apply(r.getOrThrow()));
            }
        };
    }

    static <E> Codec<List<E>> list(Codec<E> elementCodec) {
        return new Codec<>() {
            @Override
            public DataResult<JsonElement> encodeStart(JsonOps ops, List<E> input) {
                if (input == null) {
                    return DataResult.error(() -> "Cannot encode a null list");
                }
                JsonArray array = new JsonArray();
                for (E e : input) {
                    DataResult<JsonElement> r = elementCodec.encodeStart(ops, e);
                    if (r.isError()) {
                        return r;
                    }
                    array.add(r.getOrThrow());
                }
                return DataResult.success(array);
            }

            @Override
            public DataResult<List<E>> parse(JsonOps ops, JsonElement input) {
                if (input == null || !input.isJsonArray()) {
                    return DataResult.error(() -> "Not a JSON array: " + input);
                }
                List<E> out = new ArrayList<>();
                for (JsonElement e : input.getAsJsonArray()) {
                    DataResult<E> r = elementCodec.parse(ops, e);
                    // Parsing stops at the first bad element and keeps no partial list, whereas
                    // DataFixerUpper's list codec reads on and returns the good elements as a
                    // partial result beside the error.
                    if (r.isError()) {
                        return DataResult.error(r::message);
                    }
                    out.add(r.getOrThrow());
                }
                return DataResult.success(List.copyOf(out));
            }
        };
    }

    private static <A> Codec<A> primitive(String type, Predicate<JsonPrimitive> is,
            Function<JsonPrimitive, A> get, Function<A, JsonPrimitive> make) {
        return new Codec<>() {
            @Override
            public DataResult<JsonElement> encodeStart(JsonOps ops, A input) {
                return input == null ? DataResult.error(() -> "Cannot encode null as a " + type)
                        : DataResult.success(make.apply(input));
            }

            @Override
            public DataResult<A> parse(JsonOps ops, JsonElement input) {
                if (input != null && input.isJsonPrimitive() && is.test(input.getAsJsonPrimitive())) {
                    return DataResult.success(get.apply(input.getAsJsonPrimitive()));
                }
                return DataResult.error(() -> "Not a " + type + ": " + input);
            }
        };
    }
}
