// Stand-in for Minecraft's CustomPacketPayload: a modded packet with its type id.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The payload's channel id. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
