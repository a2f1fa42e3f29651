/*
 * Registers the /jmqol command tree and turns each subcommand into calls on the shared
 * BiomeMapServer instance. Every subcommand except status is gated by editor(). Feature and level
 * arguments travel as lowercase words: features() and levelNames() offer them as suggestions, and
 * setLevel maps them back to enum constants and config keys before handing a key-to-value map to
 * the server. Results are reported in chat, and each command returns 1 on success and 0 on
 * failure.
 */
package de.quavarix.jmqol.command;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.quavarix.jmqol.config.AccessLevel;
import de.quavarix.jmqol.config.AccessLevels;
import de.quavarix.jmqol.config.BiomeMapRules;
import de.quavarix.jmqol.server.BiomeMapServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

public final class AddonCommands {
    /**
     * Single server object that every command reads from and writes to, so all commands share its
     * state.
     */
    private static final BiomeMapServer SERVER = BiomeMapServer.INSTANCE;

    private AddonCommands() {}

    /**
     * Sources without a ServerPlayer, such as the console or command blocks, are judged by the
     * gamemaster permission instead of the server's editor check.
     */
    private static boolean editor(CommandSourceStack s) {
        ServerPlayer player = s.getPlayer();
        return player == null ? s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER) : SERVER.editor(player);
    }

    /**
     * Used both in chat output and as the feature argument, e.g. SLIME_CHUNKS becomes
     * slime_chunks, so suggestions and parsing agree.
     */
    private static String name(AccessLevels.Feature feature) {
        return feature.name().toLowerCase(Locale.ROOT);
    }

    public static void register() {
        // Calling level with no arguments lists the current levels, while level with a feature and
        // a level changes them.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> dispatcher.register(
                literal("jmqol")
                        .then(literal("status")
                                .executes(c -> {
                                    c.getSource().sendSuccess(SERVER::status, false);
                                    return 1;
                                }))
                        .then(literal("enable")
                                .requires(AddonCommands::editor)
                                .executes(c -> set(c.getSource(), true)))
                        .then(literal("disable")
                                .requires(AddonCommands::editor)
                                .executes(c -> set(c.getSource(), false)))
                        .then(literal("reload")
                                .requires(AddonCommands::editor)
                                .executes(c -> {
                                    // Status is shown whether or not the reload succeeded; only
                                    // the command result carries the outcome, 0 on failure.
                                    boolean ok = SERVER.reload();
                                    c.getSource().sendSuccess(SERVER::status, false);
                                    return ok ? 1 : 0;
                                }))
                        .then(literal("access")
                                .requires(AddonCommands::editor)
                                .then(argument("player", EntityArgument.player())
                                        .executes(AddonCommands::access)))
                        .then(literal("level")
                                .requires(AddonCommands::editor)
                                .executes(c -> levels(c.getSource()))
                                .then(argument("feature", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(features(), b))
                                        .then(argument("level", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(levelNames(), b))
                                                .executes(AddonCommands::setLevel))))));
    }

    /**
     * Appends the pseudo-feature worldgen, which setLevel expands to every feature whose worldgen
     * flag is set.
     */
    private static List<String> features() {
        List<String> names = new ArrayList<>();
        for (AccessLevels.Feature f : AccessLevels.Feature.values()) names.add(name(f));
        names.add("worldgen");
        return names;
    }

    private static List<String> levelNames() {
        List<String> names = new ArrayList<>();
        for (AccessLevel l : AccessLevel.values()) names.add(l.name().toLowerCase(Locale.ROOT));
        return names;
    }

    /**
     * Splits features into allowed and denied by whether the player's rules mark them EVERYONE,
     * joining names with commas and showing - for an empty list.
     */
    private static int access(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        int level = SERVER.level(player);
        BiomeMapRules rules = SERVER.rules(player);
        StringBuilder granted = new StringBuilder();
        StringBuilder denied = new StringBuilder();
        for (AccessLevels.Feature f : AccessLevels.Feature.values()) {
            StringBuilder target = rules.levels().get(f) == AccessLevel.EVERYONE ? granted : denied;
            if (!target.isEmpty()) target.append(", ");
            target.append(name(f));
        }
        c.getSource().sendSuccess(() -> Component.translatableWithFallback(
                        "jmqol.command.access", "%s: permission level %s, may edit settings: %s. Allowed: %s. Denied: %s",
                        player.getName(), level, SERVER.editor(player),
                        granted.isEmpty() ? "-" : granted.toString(),
                        denied.isEmpty() ? "-" : denied.toString()),
                false);
        return 1;
    }

    /**
     * Shows the server-wide policy levels, one chat line per feature, not levels resolved for any
     * one player.
     */
    private static int levels(CommandSourceStack source) {
        AccessLevels levels = SERVER.policy().rules().levels();
        for (AccessLevels.Feature f : AccessLevels.Feature.values()) {
            source.sendSuccess(() -> Component.literal(name(f) + ": ")
                    .append(BiomeMapServer.levelName(levels.get(f))), false);
        }
        return 1;
    }

    private static int setLevel(CommandContext<CommandSourceStack> c) {
        String feature = StringArgumentType.getString(c, "feature");
        // Uppercased so typed names such as operators match the AccessLevel constants.
        String value = StringArgumentType.getString(c, "level").toUpperCase(Locale.ROOT);
        Map<String, String> changes = new LinkedHashMap<>();
        for (AccessLevels.Feature f : AccessLevels.Feature.values()) {
            // An exact feature name adds one key, and worldgen adds all seven worldgen features:
            // e.g. worldgen operators maps rules.levels.fullMap through rules.levels.structures to
            // OPERATORS. Any other word leaves the map empty.
            if (name(f).equals(feature) || feature.equals("worldgen") && f.worldgen) changes.put(f.key(), value);
        }
        try {
            // valueOf throws IllegalArgumentException for an unknown level name. It runs before
            // the empty check, so a bad level is reported ahead of a bad feature, and on either
            // error nothing reaches edit.
            AccessLevel.valueOf(value);
            if (changes.isEmpty()) throw new IllegalArgumentException("Unknown feature " + feature);
            SERVER.edit(changes);
            // The true flag also broadcasts the change to other operators.
            c.getSource().sendSuccess(() -> Component.translatableWithFallback("jmqol.command.level_set",
                    "BiomeMap: %s now needs %s", feature, BiomeMapServer.levelName(AccessLevel.valueOf(value))), true);
            return 1;
        } catch (Exception e) {
            c.getSource().sendFailure(Component.translatableWithFallback("jmqol.command.failed",
                    "BiomeMap: %s", e.getMessage()));
            return 0;
        }
    }

    private static int set(CommandSourceStack source, boolean enabled) {
        try {
            // IOException from enable is reported in chat rather than propagated, and the command
            // returns 0.
            SERVER.enable(enabled);
            source.sendSuccess(SERVER::status, true);
            return 1;
        } catch (IOException e) {
            source.sendFailure(Component.translatableWithFallback("jmqol.command.failed", "BiomeMap: %s", e.getMessage()));
            return 0;
        }
    }
}
