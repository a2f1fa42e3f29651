// Stand-in for DataFixerUpper's DataResult: a value or an error message.
package com.mojang.serialization;

import java.util.Optional;

public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null, message);
    }

    public Optional<R> result() {
        return Optional.ofNullable(value);
    }

    /**
     * Returns the bare message; DataFixerUpper's error() gives an error object instead.
     */
    public Optional<String> error() {
        return Optional.ofNullable(error);
    }
}
