// Stand-in for Minecraft's ResourceManager: the server's data files by id ("ns:path/file.json").
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

/**
 * One flat map of files, whereas Minecraft's ResourceManager is an interface over several merged
 * packs.
 */
public class ResourceManager {
    private final Map<Identifier, Resource> resources;

    public ResourceManager(Map<Identifier, Resource> resources) {
        this.resources = new TreeMap<>(resources);
    }

    public Map<Identifier, Resource> listResources(String prefix, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>();
        resources.forEach((id, resource) -> {
            if (id.getPath().startsWith(prefix + "/") && filter.test(id)) {
                found.put(id, resource);
            }
        });
        return found;
    }
}
