// Replacement for the DataFixerUpper library (not served by any reachable registry): the success-or-error result of encoding or decoding.
package com.mojang.serialization;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final Supplier<String> error;

    private DataResult(R value, Supplier<String> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    /**
     * No partial result is kept beside an error here, unlike DataFixerUpper's DataResult.error,
     * which can carry one.
     */
    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, Objects.requireNonNull(message));
    }

    public R getOrThrow() {
        if (error != null) {
            throw new IllegalStateException(error.get());
        }
        return value;
    }

    public Optional<R> result() {
        return error == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public boolean isError() {
        return error != null;
    }

    String message() {
        return error == null ? null : error.get();
    }
}
