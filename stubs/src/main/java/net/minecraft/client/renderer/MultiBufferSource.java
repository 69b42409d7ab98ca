// Stand-in for the host (Minecraft 26.1): hands a recording buffer per render type; a batch end keeps what was drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> pending = new LinkedHashMap<>();
        /** The buffers of every ended batch, in order, for the host to read. */
        public final List<BufferBuilder> drawn = new ArrayList<>();

        @Override public VertexConsumer getBuffer(RenderType type) {
            return pending.computeIfAbsent(type, t -> new BufferBuilder());
        }

        public void endBatch() {
            drawn.addAll(pending.values());
            pending.clear();
        }
    }
}
