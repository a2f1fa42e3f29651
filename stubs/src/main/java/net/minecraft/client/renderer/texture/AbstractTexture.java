// Stand-in for Minecraft's AbstractTexture: something the texture manager keeps under an id.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
