// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the console), its
// permissions, and where its feedback goes (broadcast feedback also reaches the other ops).
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final String name;
    private final Consumer<String> output;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel, String name,
            Consumer<String> output) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.name = name;
        this.output = output;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public PermissionSet permissions() {
        return PermissionSet.forLevel(permissionLevel);
    }

    /**
     * Feedback goes out plain. Minecraft's version honours the silent flag and the
     * sendCommandFeedback game rule, and greys and italicises the copy sent to ops.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        String text = message.get().getString();
        output.accept(text);
        if (broadcastToAdmins) {
            for (ServerPlayer op : server.getPlayerList().getPlayers()) {
                if (op != player && server.getPlayerList().isOp(op.nameAndId())) {
                    op.sendSystemMessage(Component.literal("[" + name + ": " + text + "]"));
                }
            }
        }
    }

    public void sendFailure(Component message) {
        output.accept(message.getString());
    }
}
