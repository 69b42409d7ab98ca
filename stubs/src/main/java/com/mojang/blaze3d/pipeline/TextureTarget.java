// Stand-in for the host (Minecraft 26.1): an off-screen target: a colour texture and an optional depth texture.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

public class TextureTarget {
    private final GpuTexture color;
    private final GpuTexture depth;
    private final GpuTextureView colorView;
    private final GpuTextureView depthView;

    /**
     * Each texture here is plain zero-filled memory, width × height × 4 bytes, with no GPU texture
     * behind it, unlike in the host.
     */
    public TextureTarget(String name, int width, int height, boolean useDepth) {
        color = new GpuTexture(TextureFormat.RGBA8, width, height);
        colorView = new GpuTextureView(color);
        depth = useDepth ? new GpuTexture(TextureFormat.DEPTH32, width, height) : null;
        depthView = useDepth ? new GpuTextureView(depth) : null;
    }

    public GpuTexture getColorTexture() { return color; }

    public GpuTexture getDepthTexture() { return depth; }

    public GpuTextureView getColorTextureView() { return colorView; }

    public GpuTextureView getDepthTextureView() { return depthView; }

    public void destroyBuffers() {
        color.close();
        if (depth != null) depth.close();
    }
}
