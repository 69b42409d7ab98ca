// Stand-in for the host (Minecraft 26.1): the shader lighting setups (nothing is lit here).
package com.mojang.blaze3d.platform;

public class Lighting {
    public enum Entry {
        ITEMS_3D
    }

    public void setupFor(Entry entry) {}
}
