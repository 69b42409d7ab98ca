// Stand-in for the host (Minecraft 26.1): the render system's global state; nothing is drawn.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.joml.Matrix4fStack;

public final class RenderSystem {
    private RenderSystem() {}

    private static final GpuDevice DEVICE = new GpuDevice();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);

    public static GpuTextureView outputColorTextureOverride;
    public static GpuTextureView outputDepthTextureOverride;

    /** One thread here: always on it. */
    public static void assertOnRenderThread() {}

    public static GpuDevice getDevice() { return DEVICE; }

    /** Nothing is drawn, so nothing reads the projection. */
    public static void setProjectionMatrix(GpuBufferSlice buffer, ProjectionType type) {}

    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }
}
