// Stand-in for the host (Minecraft 26.1): a GPU buffer, here plain little-endian memory; no GPU behind it.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GpuBuffer implements AutoCloseable {
    public interface MappedView extends AutoCloseable {
        ByteBuffer data();

        @Override void close();
    }

    private final ByteBuffer bytes;
    private boolean closed;

    public GpuBuffer(long size) { bytes = ByteBuffer.allocate(Math.toIntExact(size)).order(ByteOrder.LITTLE_ENDIAN); }

    /** The stand-in's memory behind the buffer. */
    public ByteBuffer bytes() { return bytes; }

    public boolean isClosed() { return closed; }

    @Override public void close() { closed = true; }
}
