// Stand-in for Minecraft's ServerPlayer: a connected player on the server.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import gamehost.net.Protocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.PlayerTeam;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final GameProfile profile;
    public ServerGamePacketListenerImpl connection;
    private PlayerTeam team;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile.id(), profile.name());
        this.server = server;
        this.profile = profile;
    }

    /** The offline-mode id of a player name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public NameAndId nameAndId() {
        return new NameAndId(profile.id(), profile.name());
    }

    public PermissionSet permissions() {
        return PermissionSet.forLevel(server.getPlayerList().permissionLevel(nameAndId()));
    }

    public PlayerTeam getTeam() {
        return team;
    }

    public void setTeam(PlayerTeam team) {
        this.team = team;
    }

    /** A chat line to this player's client. */
    public void sendSystemMessage(Component message) {
        FriendlyByteBuf body = new FriendlyByteBuf();
        // The text is resolved with the server's current Language before it is sent; Minecraft
        // sends the component itself, so its translation keys are resolved on the client.
        body.writeUtf(message.getString());
        body.writeBoolean(false);
        connection.send(Protocol.MESSAGE, body.toByteArray());
    }
}
