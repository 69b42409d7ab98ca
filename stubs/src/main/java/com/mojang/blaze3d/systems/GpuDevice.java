// Stand-in for the host (Minecraft 26.1): the GPU device: makes buffers and hands its command encoder.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.util.function.Supplier;

public class GpuDevice {
    private final CommandEncoder encoder = new CommandEncoder();

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) { return new GpuBuffer(size); }

    public CommandEncoder createCommandEncoder() { return encoder; }
}
