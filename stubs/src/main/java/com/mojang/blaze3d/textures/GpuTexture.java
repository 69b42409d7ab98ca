// Stand-in for the host (Minecraft 26.1): a texture holding its bytes (width x height x pixel size); nothing draws into it.
package com.mojang.blaze3d.textures;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GpuTexture implements AutoCloseable {
    private final TextureFormat format;
    private final ByteBuffer bytes;
    private boolean closed;

    public GpuTexture(TextureFormat format, int width, int height) {
        this.format = format;
        this.bytes = ByteBuffer.allocate(width * height * format.pixelSize()).order(ByteOrder.LITTLE_ENDIAN);
    }

    public TextureFormat getFormat() { return format; }

    /** The stand-in's memory behind the texture (RGBA8: bytes R, G, B, A per pixel). */
    public ByteBuffer bytes() { return bytes; }

    public boolean isClosed() { return closed; }

    @Override public void close() { closed = true; }
}
