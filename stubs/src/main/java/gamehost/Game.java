// Game stand-in: the host's part. Plays Minecraft's and Fabric Loader's part in starting the mod:
// calls the entrypoints in order, starts the server and the client, reads typed lines and ticks.
package gamehost;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gamehost.client.ClientHost;
import gamehost.map.MapHost;
import gamehost.screen.ScreenHost;
import gamehost.server.ServerHost;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public final class Game {
    /** A loaded mod: its fabric.mod.json facts and where its classes are. */
    public record Mod(String id, String version, Path root, Map<String, List<String>> entrypoints) {
    }

    /** A typed line's handler; gets the rest of the line after the verb. */
    public interface Handler {
        void run(String args) throws Exception;
    }

    private static Game instance;

    public final Path gameDir;
    public final long seed;
    public final String name;
    /** {@code --server}: a dedicated server only, its console reads the lines. */
    public final boolean dedicated;
    public final int port;
    /** {@code --connect host:port}: a client joining a dedicated server, or null. */
    public final String connect;
    public final List<Mod> mods;
    private final Map<String, Handler> lines = new LinkedHashMap<>();
    private final List<Runnable> tickers = new ArrayList<>();
    private boolean running = true;

    private Game(Map<String, String> options, List<Mod> mods) {
        this.gameDir = Path.of(options.getOrDefault("game-dir", "run")).toAbsolutePath().normalize();
        this.seed = Long.parseLong(options.getOrDefault("seed", "12345"));
        this.name = options.getOrDefault("name", "Player");
        this.dedicated = options.containsKey("server");
        this.port = Integer.parseInt(options.getOrDefault("port", "25565"));
        this.connect = options.get("connect");
        this.mods = List.copyOf(mods);
    }

    public static Game get() {
        return instance;
    }

    /** Called by gamehost.boot.Main through the transforming class loader. */
    public static void main(Map<String, String> options, Map<Path, String> modJson, List<String> audit) throws Exception {
        List<Mod> mods = new ArrayList<>();
        modJson.forEach((root, json) -> {
            JsonObject meta = JsonParser.parseString(json).getAsJsonObject();
            Map<String, List<String>> entrypoints = new LinkedHashMap<>();
            if (meta.has("entrypoints")) {
                // Every entry must be a plain class-name string here; Fabric Loader also accepts
                // an object holding an adapter and a value.
                meta.getAsJsonObject("entrypoints").entrySet().forEach(e -> entrypoints.put(e.getKey(),
                        e.getValue().getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList()));
            }
            mods.add(new Mod(meta.get("id").getAsString(), meta.get("version").getAsString(), root, entrypoints));
        });
        instance = new Game(options, mods);
        instance.run(audit);
    }

    public static synchronized void out(String text) {
        System.out.println(text);
        System.out.flush();
    }

    public boolean client() {
        return !dedicated;
    }

    public boolean integratedServer() {
        return connect == null;
    }

    /** Registers a typed line by its first word. */
    public void line(String verb, Handler handler) {
        lines.put(verb, handler);
    }

    /** Runs each game tick, in the order added (server, then packets, then client). */
    public void addTicker(Runnable ticker) {
        tickers.add(ticker);
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            for (Runnable ticker : List.copyOf(tickers)) {
                ticker.run();
            }
        }
    }

    public void stop() {
        running = false;
    }

    /** Creates each entrypoint object of that key, in mod order. */
    public <T> List<T> entrypoints(String key, Class<T> type) throws ReflectiveOperationException {
        List<T> result = new ArrayList<>();
        for (Mod mod : mods) {
            for (String name : mod.entrypoints().getOrDefault(key, List.of())) {
                Class<?> c = Class.forName(name, true, Game.class.getClassLoader());
                // Each name is a class built by its no-argument constructor; Fabric Loader also
                // accepts Class::member references to a static field or method.
                result.add(type.cast(c.getDeclaredConstructor().newInstance()));
                out("[host] entrypoint " + key + ": " + name);
            }
        }
        return result;
    }

    private void run(List<String> audit) throws Exception {
        line("tick", args -> tick(args.isBlank() ? 1 : Integer.parseInt(args.trim())));
        line("quit", args -> stop());
        ServerHost.install(this);
        ClientHost.install(this);
        MapHost.install(this);
        ScreenHost.install(this);
        for (Mod mod : mods) {
            out("[host] loaded mod " + mod.id() + " " + mod.version() + " from " + mod.root());
        }
        for (ModInitializer init : entrypoints("main", ModInitializer.class)) {
            init.onInitialize();
        }
        // Only the main and client keys run; Fabric Loader also runs server entrypoints after main
        // on a dedicated server.
        if (client()) {
            ClientHost.create(this);
            for (ClientModInitializer init : entrypoints("client", ClientModInitializer.class)) {
                init.onInitializeClient();
            }
        }
        if (integratedServer()) {
            ServerHost.start(this);
        }
        if (client()) {
            MapHost.start(this);
            ClientHost.join(this);
        }
        audit.forEach(Game::out);
        out("[host] ready");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String text;
            while (running && (text = in.readLine()) != null) {
                type(text.strip());
            }
        } finally {
            if (client()) {
                ClientHost.leave(this);
            }
            if (integratedServer()) {
                ServerHost.stop(this);
            }
            out("[host] stopped");
        }
    }

    /** One typed line: a chat command, or a verb registered with {@link #line}. */
    public void type(String text) {
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        try {
            if (text.startsWith("/")) {
                if (dedicated) {
                    ServerHost.console(this, text.substring(1));
                } else {
                    ClientHost.chat(this, text);
                }
                return;
            }
            int space = text.indexOf(' ');
            String verb = space < 0 ? text : text.substring(0, space);
            Handler handler = lines.get(verb);
            if (handler == null) {
                out("[host] unknown line: " + verb);
                return;
            }
            handler.run(space < 0 ? "" : text.substring(space + 1).strip());
        } catch (Exception | LinkageError e) {
            out("[host] error: " + e);
            e.printStackTrace(System.out);
        }
    }
}
