// Stand-in for the host (Minecraft 26.1): the game renderer (its lighting setup).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Lighting;

public class GameRenderer {
    private final Lighting lighting = new Lighting();

    public Lighting getLighting() { return lighting; }
}
