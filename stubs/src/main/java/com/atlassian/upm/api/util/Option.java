/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;
import java.util.Objects;

/** A value that may be absent. */
public final class Option<T> {
    private static final Option<Object> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> some(T value) {
        return new Option<>(Objects.requireNonNull(value));
    }

    public static <T> Option<T> option(T value) {
        return value == null ? none() : some(value);
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Option && Objects.equals(value, ((Option<?>) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value == null ? "none()" : "some(" + value + ")";
    }
}
