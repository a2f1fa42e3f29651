// Stand-in for Minecraft's RegistryOps: DynamicOps that also see the world's registries.
package net.minecraft.resources;

import java.util.Map;
import java.util.stream.Stream;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.RegistryAccess;

/**
 * Minecraft's RegistryOps delegates every DynamicOps operation; this stub forwards only
 * createString, createNumeric, createList and createMap.
 */
public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final RegistryAccess registries;

    private RegistryOps(DynamicOps<T> delegate, RegistryAccess registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, RegistryAccess registries) {
        return new RegistryOps<>(delegate, registries);
    }

    public RegistryAccess registries() {
        return registries;
    }

    @Override
    public T createString(String value) {
        return delegate.createString(value);
    }

    @Override
    public T createNumeric(Number value) {
        return delegate.createNumeric(value);
    }

    @Override
    public T createList(Stream<T> values) {
        return delegate.createList(values);
    }

    @Override
    public T createMap(Map<T, T> entries) {
        return delegate.createMap(entries);
    }
}
