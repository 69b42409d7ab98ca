// Stand-in for the host (Minecraft 26.1): a GPU buffer holding a projection matrix (64 bytes).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

public class ProjectionMatrixBuffer implements AutoCloseable {
    private final GpuBuffer buffer;

    public ProjectionMatrixBuffer(String name) {
        buffer = RenderSystem.getDevice().createBuffer(() -> name + " projection", 0, 64);
    }

    public GpuBufferSlice getBuffer(Projection projection) {
        float[] m = projection.matrix().get(new float[16]);
        for (int i = 0; i < 16; i++) buffer.bytes().putFloat(i * 4, m[i]);
        return new GpuBufferSlice(buffer, 0, 64);
    }

    @Override public void close() { buffer.close(); }
}
