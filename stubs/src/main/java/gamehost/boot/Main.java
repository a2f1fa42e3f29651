// Game stand-in: the launcher (Fabric Loader's part). Finds the mods, boots Mixin, and starts the
// game through a class loader that applies the mods' mixins to every class it loads.
package gamehost.boot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Throwable {
        Map<String, String> options = options(args);
        Map<Path, String> mods = findMods(Path.of(options.getOrDefault("mods", "mod/target")));
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(Path.of(entry).toUri().toURL());
        }
        for (Path root : mods.keySet()) {
            urls.add(root.toUri().toURL());
        }
        TransformingLoader loader = new TransformingLoader(urls.toArray(URL[]::new), Main.class.getClassLoader());
        HostMixinService.loader = loader;
        HostMixinService.side = options.containsKey("server") ? "SERVER" : "CLIENT";
        Thread.currentThread().setContextClassLoader(loader);

        MixinBootstrap.init();
        List<String> configs = new ArrayList<>();
        for (String json : mods.values()) {
            JsonObject meta = JsonParser.parseString(json).getAsJsonObject();
            if (meta.has("mixins")) {
                for (JsonElement config : meta.getAsJsonArray("mixins")) {
                    // Each entry must be a string here; Fabric Loader also accepts an object with
                    // config and environment, on which getAsString throws.
                    configs.add(config.getAsString());
                    Mixins.addConfiguration(config.getAsString());
                }
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = HostMixinService.factory.createTransformer();
        MixinExtrasBootstrap.init();
        loader.transformer = transformer;

        List<String> audit = audit(loader, configs);
        Class<?> game = Class.forName("gamehost.Game", true, loader);
        game.getMethod("main", Map.class, Map.class, List.class).invoke(null, options, mods, audit);
        System.exit(0);
    }

    /** {@code --key value} pairs; a flag without a value maps to "true". */
    static Map<String, String> options(String[] args) {
        Map<String, String> options = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            String key = args[i].replaceFirst("^--", "");
            boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("--");
            options.put(key, hasValue ? args[++i] : "true");
        }
        return options;
    }

    /** Each mod root (the folder itself when it holds fabric.mod.json, else its jars) with its fabric.mod.json. */
    static Map<Path, String> findMods(Path dir) throws IOException {
        Map<Path, String> mods = new LinkedHashMap<>();
        dir = dir.toAbsolutePath().normalize();
        if (Files.isRegularFile(dir.resolve("fabric.mod.json"))) {
            mods.put(dir, Files.readString(dir.resolve("fabric.mod.json")));
            return mods;
        }
        List<Path> jars;
        try (Stream<Path> list = Files.list(dir)) {
            // Only jars directly in this folder count; Fabric Loader also loads jars nested inside
            // a mod through its jars list.
            jars = list.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
        }
        for (Path jar : jars) {
            try (java.util.jar.JarFile file = new java.util.jar.JarFile(jar.toFile())) {
                var entry = file.getEntry("fabric.mod.json");
                if (entry != null) {
                    try (InputStream in = file.getInputStream(entry)) {
                        mods.put(jar, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            }
        }
        return mods;
    }

    /** Loads every mixin's targets and names each mixin that did not apply. */
    static List<String> audit(TransformingLoader loader, List<String> configs) throws IOException {
        List<String> lines = new ArrayList<>();
        int applied = 0;
        for (String config : configs) {
            JsonObject json;
            try (InputStream in = loader.getResourceAsStream(config)) {
                json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            String pkg = json.get("package").getAsString();
            List<String> names = new ArrayList<>();
            for (String side : List.of("mixins", HostMixinService.side.toLowerCase())) {
                if (json.has(side)) {
                    json.getAsJsonArray(side).forEach(e -> names.add(pkg + "." + e.getAsString()));
                }
            }
            for (String mixin : names) {
                String problem = null;
                try {
                    List<String> targets = targets(loader, mixin);
                    boolean found = false;
                    for (String target : targets) {
                        found |= applied(Class.forName(target, false, loader), mixin);
                    }
                    if (!found) {
                        problem = "not applied to " + targets;
                    }
                } catch (Throwable e) {
                    problem = e.toString();
                }
                if (problem == null) {
                    applied++;
                } else {
                    lines.add("[host] mixin audit: " + mixin + " FAILED: " + problem);
                }
            }
        }
        lines.add(0, "[host] mixin audit: " + applied + " applied, " + lines.size() + " failed");
        return lines;
    }

    /** Whether the target carries the mixin: as an added interface, or by members it merged. */
    private static boolean applied(Class<?> target, String mixin) {
        for (Class<?> iface : target.getInterfaces()) {
            if (iface.getName().equals(mixin)) {
                return true;
            }
        }
        List<java.lang.reflect.AnnotatedElement> members = new ArrayList<>(List.of(target.getDeclaredMethods()));
        members.addAll(List.of(target.getDeclaredFields()));
        return members.stream().map(m -> m.getAnnotation(MixinMerged.class))
                .anyMatch(merged -> merged != null && merged.mixin().equals(mixin));
    }

    private static List<String> targets(TransformingLoader loader, String mixin) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream in = loader.getResourceAsStream(mixin.replace('.', '/') + ".class")) {
            new ClassReader(in.readAllBytes()).accept(node, ClassReader.SKIP_CODE);
        }
        List<String> targets = new ArrayList<>();
        for (AnnotationNode annotation : node.invisibleAnnotations == null ? List.<AnnotationNode>of() : node.invisibleAnnotations) {
            if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") || annotation.values == null) {
                continue;
            }
            for (int i = 0; i < annotation.values.size(); i += 2) {
                Object value = annotation.values.get(i + 1);
                if (value instanceof List<?> list) {
                    for (Object item : list) {
                        targets.add(item instanceof org.objectweb.asm.Type type
                                ? type.getClassName() : item.toString().replace('/', '.'));
                    }
                }
            }
        }
        return targets;
    }
}
