// Stand-in for Minecraft's game renderer: holds the main camera.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private final Camera camera;

    public GameRenderer(Minecraft minecraft) {
        this.camera = new Camera(minecraft);
    }

    public Camera mainCamera() {
        return camera;
    }
}
