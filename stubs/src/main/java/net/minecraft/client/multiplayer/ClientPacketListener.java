// Stand-in for Minecraft's ClientPacketListener: the client's side of a play connection and its player list.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new ConcurrentHashMap<>();

    public Collection<PlayerInfo> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    /** Host side: the server's player list changed. */
    public void playerList(Collection<GameProfile> profiles) {
        players.clear();
        for (GameProfile profile : profiles) {
            players.put(profile.id(), new PlayerInfo(profile));
        }
    }
}
