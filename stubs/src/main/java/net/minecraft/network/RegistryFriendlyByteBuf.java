// Stand-in for Minecraft's RegistryFriendlyByteBuf: a FriendlyByteBuf that knows the registries.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

/**
 * Built from registries alone or from a byte array, whereas Minecraft's constructor wraps a Netty
 * ByteBuf.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public RegistryFriendlyByteBuf(byte[] bytes, RegistryAccess registryAccess) {
        super(bytes);
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
