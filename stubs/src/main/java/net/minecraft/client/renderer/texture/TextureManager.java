// Stand-in for Minecraft's TextureManager: keeps registered textures by id until released.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new LinkedHashMap<>();

    public synchronized void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public synchronized void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) {
            old.close();
        }
    }

    /** The texture registered under the id, or null. */
    public synchronized AbstractTexture getTexture(Identifier id) {
        return textures.get(id);
    }

    public synchronized int size() {
        return textures.size();
    }
}
