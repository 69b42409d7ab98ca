// Stand-in for the host (Minecraft 26.1): a stack of model poses (position and normal matrices) on JOML.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new Pose(new Matrix4f(), new Matrix3f())); }

    public record Pose(Matrix4f pose, Matrix3f normal) {
        Pose copy() { return new Pose(new Matrix4f(pose), new Matrix3f(normal)); }
    }

    public Pose last() { return stack.peek(); }

    public void pushPose() { stack.push(last().copy()); }

    /**
     * Nothing stops the base pose from being popped here, which leaves the stack empty, whereas
     * the host throws instead.
     */
    public void popPose() { stack.pop(); }

    public void translate(float x, float y, float z) { last().pose().translate(x, y, z); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }

    public void scale(float x, float y, float z) {
        last().pose().scale(x, y, z);
        if (x != y || y != z) last().normal().scale(1f / x, 1f / y, 1f / z);
        else if (x < 0) last().normal().scale(-1f);
    }

    public void mulPose(Quaternionf q) {
        last().pose().rotate(q);
        last().normal().rotate(q);
    }
}
