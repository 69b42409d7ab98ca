// Stand-in for the host (Minecraft 26.1): a vertex buffer that records what it is given, for the host to read.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
    public static final class Vertex {
        public float x, y, z, u, v, nx, ny, nz;
        public int color, light, overlay;
    }

    private final List<Vertex> vertices = new ArrayList<>();

    public List<Vertex> vertices() { return vertices; }

    private Vertex last() { return vertices.get(vertices.size() - 1); }

    /**
     * Every attribute is stored and an unset one stays 0, whereas the host's builder throws when a
     * vertex lacks an element of its format.
     */
    @Override public VertexConsumer addVertex(float x, float y, float z) {
        Vertex v = new Vertex();
        v.x = x; v.y = y; v.z = z;
        vertices.add(v);
        return this;
    }

    @Override public VertexConsumer setColor(int argb) { last().color = argb; return this; }

    @Override public VertexConsumer setUv(float u, float v) { last().u = u; last().v = v; return this; }

    @Override public VertexConsumer setOverlay(int overlay) { last().overlay = overlay; return this; }

    @Override public VertexConsumer setLight(int light) { last().light = light; return this; }

    @Override public VertexConsumer setNormal(float x, float y, float z) {
        last().nx = x; last().ny = y; last().nz = z;
        return this;
    }
}
