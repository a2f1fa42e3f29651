// Stand-in for Minecraft's Holder: a registry value with its key and tags.
package net.minecraft.core;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    boolean is(TagKey<T> tag);

    static <T> Holder<T> direct(T value) {
        return new Holder<>() {
            public T value() {
                return value;
            }

            public Optional<ResourceKey<T>> unwrapKey() {
                return Optional.empty();
            }

            public boolean is(TagKey<T> tag) {
                return false;
            }
        };
    }

    /** A holder registered under a key. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private final List<Identifier> tags;

        Reference(ResourceKey<T> key, T value, List<Identifier> tags) {
            this.key = key;
            this.value = value;
            this.tags = List.copyOf(tags);
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public boolean is(TagKey<T> tag) {
            // Compares only the tag's identifier, while Minecraft compares whole tag keys,
            // registry included. The tag list here is fixed when the holder is built.
            return tags.contains(tag.location());
        }

        @Override
        public String toString() {
            return "Reference{" + key + "}";
        }
    }
}
