// Stand-in for the host (Minecraft 26.1): a texture's pixel format and its size in bytes.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8(4),
    DEPTH32(4);

    private final int pixelSize;

    TextureFormat(int pixelSize) { this.pixelSize = pixelSize; }

    public int pixelSize() { return pixelSize; }
}
