// Stand-in for the host (Minecraft 26.1): a view of a texture, as bound for drawing.
package com.mojang.blaze3d.textures;

public record GpuTextureView(GpuTexture texture) {
}
