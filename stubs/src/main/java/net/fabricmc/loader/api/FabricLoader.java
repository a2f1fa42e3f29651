// Stand-in for Fabric Loader's FabricLoader: the game's folders and the loaded mods.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import gamehost.Game;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    /** A loaded mod as the loader shows it. */
    public interface ModContainer {
        Metadata getMetadata();
    }

    public interface Metadata {
        String getId();

        Version getVersion();
    }

    public interface Version {
        String getFriendlyString();
    }

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Game.get().gameDir;
    }

    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Lists only the mods in Game.get().mods; Fabric's own list also holds built-in entries such
     * as minecraft, java and fabricloader.
     */
    public Collection<ModContainer> getAllMods() {
        List<ModContainer> mods = new java.util.ArrayList<>();
        for (Game.Mod mod : Game.get().mods) {
            Metadata meta = new Metadata() {
                public String getId() {
                    return mod.id();
                }

                public Version getVersion() {
                    return mod::version;
                }
            };
            mods.add(() -> meta);
        }
        return mods;
    }
}
