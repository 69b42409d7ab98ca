// Stand-in for the host (Minecraft 26.1): a projection matrix (orthographic here) on JOML.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

public class Projection {
    private final Matrix4f matrix = new Matrix4f();

    public void setupOrtho(float near, float far, float width, float height, boolean invertY) {
        matrix.setOrtho(0f, width, invertY ? height : 0f, invertY ? 0f : height, near, far);
    }

    Matrix4f matrix() { return matrix; }
}
