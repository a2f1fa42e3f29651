// Stand-in for Minecraft's EntityArgument: a player named by a word (or @s), looked up when used.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    /** A parsed player selector. */
    public record Selector(String name) {
    }

    private EntityArgument() {
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String wanted = context.getArgument(name, Selector.class).name();
        CommandSourceStack source = context.getSource();
        // Only @s is treated as a selector; any other text, @p or @a included, is looked up as a
        // player name, whereas Minecraft parses full selectors with filters and also accepts
        // UUIDs.
        ServerPlayer player = wanted.equals("@s") ? source.getPlayer()
                : source.getServer().getPlayerList().getPlayerByName(wanted);
        if (player == null) {
            throw new CommandSyntaxException("No player was found");
        }
        return player;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        String word = reader.readUnquotedString();
        if (word.isEmpty()) {
            throw new CommandSyntaxException("Expected a player");
        }
        return new Selector(word);
    }
}
