// Stand-in for the host (Minecraft 26.1): the layer of a section mesh geometry goes into.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID
}
