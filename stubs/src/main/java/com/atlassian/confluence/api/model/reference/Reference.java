/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.api.model.reference;

/** A reference to a model object; get() is null when it is not there. */
public final class Reference<T> {
    private final T value;

    private Reference(T value) {
        this.value = value;
    }

    public static <T> Reference<T> to(T value) {
        return new Reference<>(value);
    }

    public T get() {
        return value;
    }
}
