// Stand-in for Minecraft's camera: where the eye of the camera entity is.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private final Minecraft minecraft;

    public Camera(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Vec3 position() {
        LocalPlayer player = minecraft.player;
        return player == null ? new Vec3(0, 0, 0) : player.getEyePosition();
    }
}
