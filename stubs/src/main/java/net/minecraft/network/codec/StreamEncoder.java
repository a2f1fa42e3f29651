// Stand-in for Minecraft's StreamEncoder: writes a value into a buffer (buffer first).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<B, V> {
    void encode(B buffer, V value);
}
