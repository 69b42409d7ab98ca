// Stand-in for the host (Minecraft 26.1): a GL render pass (mixin target): its pipeline, bound samplers, draw calls that draw nothing.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.HashMap;

public class GlRenderPass {
    protected GlRenderPipeline pipeline;
    protected final HashMap<String, GpuTextureView> samplers = new HashMap<>();

    public void draw(int firstVertex, int vertexCount) {}

    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {}
}
