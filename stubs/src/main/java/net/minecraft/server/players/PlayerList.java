// Stand-in for Minecraft's PlayerList: the players online and the op list with permission levels.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        // A copy in this stub, whereas Minecraft's PlayerList returns its own live list, so adding
        // to or removing from the result here leaves the online players unchanged.
        return List.copyOf(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().name().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public void add(ServerPlayer player) {
        players.add(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    public boolean isOp(NameAndId player) {
        return ops.containsKey(player.id());
    }

    /** Sets a permission level; 0 takes op status away. */
    public void op(NameAndId player, int level) {
        if (level <= 0) {
            ops.remove(player.id());
        } else {
            ops.put(player.id(), level);
        }
    }

    /** The player's permission level: the owner of a singleplayer world has 4. */
    public int permissionLevel(NameAndId player) {
        return server.isSingleplayerOwner(player) ? 4 : ops.getOrDefault(player.id(), 0);
    }
}
