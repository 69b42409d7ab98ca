// Stand-in for the host (Minecraft 26.1): takes submitted geometry; runs each renderer at once into a recording buffer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeCollector {
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    /** What was submitted, one buffer per render type, for the host to read. */
    public final Map<RenderType, BufferBuilder> buffers = new LinkedHashMap<>();

    public void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer) {
        renderer.render(poseStack.last(), buffers.computeIfAbsent(type, t -> new BufferBuilder()));
    }
}
