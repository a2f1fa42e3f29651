// Stand-in for Minecraft's SoundManager: a played sound is printed.
package net.minecraft.client.sounds;

import gamehost.Game;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {
        Game.out("[sound] " + sound.sound().location());
    }
}
