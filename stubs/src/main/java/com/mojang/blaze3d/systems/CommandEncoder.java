// Stand-in for the host (Minecraft 26.1): GPU commands on plain memory: clears fill textures, copies copy bytes.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CommandEncoder {
    /** The colour texture is RGBA8 (bytes R, G, B, A); the depth texture holds floats. */
    public void clearColorAndDepthTextures(GpuTexture color, int clearColor, GpuTexture depth, double clearDepth) {
        ByteBuffer c = color.bytes();
        for (int i = 0; i + 4 <= c.capacity(); i += 4) {
            c.put(i, (byte) (clearColor >> 16)).put(i + 1, (byte) (clearColor >> 8))
                    .put(i + 2, (byte) clearColor).put(i + 3, (byte) (clearColor >>> 24));
        }
        ByteBuffer d = depth.bytes();
        for (int i = 0; i + 4 <= d.capacity(); i += 4) d.putFloat(i, (float) clearDepth);
    }

    /** Copies the texture's bytes into the buffer at the offset, then runs the callback (at once: no GPU to wait for). */
    public void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable callback, int mipLevel) {
        destination.bytes().put(Math.toIntExact(offset), source.bytes(), 0, source.bytes().capacity());
        callback.run();
    }

    public GpuBuffer.MappedView mapBuffer(GpuBuffer buffer, boolean read, boolean write) {
        ByteBuffer view = buffer.bytes().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        return new GpuBuffer.MappedView() {
            @Override public ByteBuffer data() { return view; }

            @Override public void close() {}
        };
    }
}
