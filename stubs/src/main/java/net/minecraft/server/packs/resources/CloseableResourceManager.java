// Stand-in for Minecraft's CloseableResourceManager: a resource manager from a (re)load.
package net.minecraft.server.packs.resources;

import java.util.Map;

import net.minecraft.resources.Identifier;

public class CloseableResourceManager extends ResourceManager implements AutoCloseable {
    public CloseableResourceManager(Map<Identifier, Resource> resources) {
        super(resources);
    }

    @Override
    public void close() {
    }
}
