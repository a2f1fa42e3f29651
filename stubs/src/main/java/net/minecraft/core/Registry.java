// Stand-in for Minecraft's Registry: values under resource keys, each with a reference holder.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** The host's registration: returns the new holder. */
    public Holder.Reference<T> register(ResourceKey<T> id, T value, List<Identifier> tags) {
        Holder.Reference<T> holder = new Holder.Reference<>(id, value, tags);
        // Registering the same key again quietly replaces the holder here. Minecraft's registries
        // throw on a duplicate key and reject registrations once frozen.
        byKey.put(id, holder);
        return holder;
    }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> id) {
        return Optional.ofNullable(byKey.get(id));
    }

    public Optional<T> getOptional(ResourceKey<T> id) {
        return get(id).map(Holder::value);
    }

    public T getValue(Identifier id) {
        Holder.Reference<T> holder = byKey.get(ResourceKey.create(key, id));
        return holder == null ? null : holder.value();
    }

    public Identifier getKey(T value) {
        for (Holder.Reference<T> holder : byKey.values()) {
            if (holder.value() == value) {
                return holder.key().identifier();
            }
        }
        return null;
    }

    public Stream<Holder.Reference<T>> listElements() {
        return new ArrayList<>(byKey.values()).stream();
    }
}
