// Replacement for the DataFixerUpper library (not served by any reachable registry): builds a JSON object codec from record fields.
package com.mojang.serialization.codecs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Builds record codecs for JSON only: every field is encoded and parsed through JsonOps.INSTANCE
 * whatever ops are passed in, where DataFixerUpper's record codecs work with any DynamicOps.
 */
public final class RecordCodecBuilder<O, F> {
    /** Writes the field(s) of an object into a JSON object; returns an error result, or null on success. */
    private final BiFunction<O, JsonObject, DataResult<?>> encoder;
    private final Function<JsonObject, DataResult<F>> decoder;

    private RecordCodecBuilder(BiFunction<O, JsonObject, DataResult<?>> encoder,
            Function<JsonObject, DataResult<F>> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> field) {
        Codec<F> codec = field.codec();
        return new RecordCodecBuilder<>((object, out) -> {
            DataResult<JsonElement> r = codec.encodeStart(JsonOps.INSTANCE, getter.apply(object));
            if (r.isError()) {
                return r;
            }
            for (Map.Entry<String, JsonElement> e : r.getOrThrow().getAsJsonObject().entrySet()) {
                out.add(e.getKey(), e.getValue());
            }
            return null;
        }, json -> codec.parse(JsonOps.INSTANCE, json));
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        return new Codec<>() {
            @Override
            public DataResult<JsonElement> encodeStart(JsonOps ops, O input) {
                if (input == null) {
                    return DataResult.error(() -> "Cannot encode a null record");
                }
                JsonObject out = new JsonObject();
                DataResult<?> error = record.encoder.apply(input, out);
                return error != null ? cast(error) : DataResult.success(out);
            }

            @Override
            public DataResult<O> parse(JsonOps ops, JsonElement input) {
                if (input == null || !input.isJsonObject()) {
                    return DataResult.error(() -> "Not a JSON object: " + input);
                }
                return record.decoder.apply(input.getAsJsonObject());
            }
        };
    }

    /** An error result carries no value, so it may stand for any result type. */
    @SuppressWarnings("unchecked")
    private static <R> DataResult<R> cast(DataResult<?> error) {
        return (DataResult<R>) error;
    }

    private static <O> RecordCodecBuilder<O, O> combine(List<RecordCodecBuilder<O, ?>> fields,
            Function<Object[], O> constructor) {
        return new RecordCodecBuilder<>((object, out) -> {
            for (RecordCodecBuilder<O, ?> field : fields) {
                DataResult<?> error = field.encoder.apply(object, out);
                if (error != null) {
                    return error;
                }
            }
            return null;
        }, json -> {
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                DataResult<?> r = fields.get(i).decoder.apply(json);
                if (r.isError()) {
                    return cast(r);
                }
                values[i] = r.getOrThrow();
            }
            return DataResult.success(constructor.apply(values));
        });
    }

    @FunctionalInterface
    public interface Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10);
    }

    public static final class Instance<O> {
        private Instance() {
        }

        /**
         * Groups of only two or ten fields exist in this stub; DataFixerUpper's Instance offers
         * groups of one to sixteen fields.
         */
        public <T1, T2> P2<O, T1, T2> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2) {
            return new P2<>(List.of(f1, f2));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> group(
                RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6,
                RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9,
                RecordCodecBuilder<O, T10> f10) {
            return new P10<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10));
        }
    }

    public static final class P2<O, T1, T2> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P2(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        /**
         * The instance argument is ignored in this stub, while DataFixerUpper applies the fields
         * through it.
         */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<T1, T2, O> function) {
            return combine(fields, v -> function.apply((T1) v[0], (T2) v[1]));
        }
    }

    public static final class P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P10(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance,
                Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, O> function) {
            return combine(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4],
                    (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9]));
        }
    }
}
